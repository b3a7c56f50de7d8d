/*
 * Shows buttons that other users have shared. Each row gets the sender's name and email and the
 * shared button's picture, and ShareButtonViewHolder makes its delete and add buttons report to
 * the listener.
 */
package layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESSharedButton;
import com.prideren.common.IRecyclerViewItemListener;
import com.prideren.eespeechaac.R;
import com.squareup.picasso.Picasso;

import java.util.List;

class ViewSharedButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private IRecyclerViewItemListener mListener;
    private final List<EESSharedButton> sharedButtons;

    ViewSharedButtonAdapter(Context context, List<EESSharedButton> sharedButtons, IRecyclerViewItemListener mListener) {
        this.context = context;
        // This is the same list instance the fragment fills from the database, so the adapter
        // reflects changes only after notifyDataSetChanged.
        this.sharedButtons = sharedButtons;
        this.mListener = mListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.share_button_item, parent, false);
        return new ShareButtonViewHolder(itemView, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final EESSharedButton sharedBtn = sharedButtons.get(position);
        if (holder instanceof ShareButtonViewHolder) {
            ShareButtonViewHolder shareContactVH = (ShareButtonViewHolder) holder;
            shareContactVH.txtName.setText(sharedBtn.sharedFromUser.name);
            shareContactVH.txtEmail.setText(sharedBtn.sharedFromUser.email);
            // Cleared first because rows are recycled, so an old picture does not stay on screen
            // until the new load finishes.
            shareContactVH.btnPicView.setImageDrawable(null);
            // A null or empty picture path falls back to the launcher icon, so every row shows an
            // image.
            if (sharedBtn.sharedButton.picPath != null && !sharedBtn.sharedButton.picPath.isEmpty()) {
                Picasso.with(context).load(sharedBtn.sharedButton.picPath).into(shareContactVH.btnPicView);
            } else {
                Picasso.with(context).load(R.mipmap.ic_launcher).into(shareContactVH.btnPicView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return sharedButtons.size();
    }
}
