/*
 * Binds a list of contacts to rows inflated from the chat_contact layout, showing each contact's
 * name, email and profile picture in a ShareContactViewHolder; row clicks go to the listener
 * passed in.
 */
package layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESChatContact;
import com.prideren.common.IRecyclerViewItemListener;
import com.prideren.eespeechaac.R;
import com.squareup.picasso.Picasso;

import java.util.List;

class ShareContactAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private IRecyclerViewItemListener mListener;
    private final List<EESChatContact> contactsToShare;
    public ShareContactAdapter(Context context, List<EESChatContact> contacts, IRecyclerViewItemListener mListener) {
        this.context = context;
        // Keeps the caller's list by reference, so the caller's later changes show once the
        // adapter is notified.
        this.contactsToShare = contacts;
        this.mListener = mListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.chat_contact, parent, false);
        return new ShareContactViewHolder(itemView, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final EESChatContact contact = contactsToShare.get(position);
        if (holder instanceof ShareContactViewHolder) {
            ShareContactViewHolder shareContactVH = (ShareContactViewHolder) holder;
            shareContactVH.txtName.setText(contact.contactUser.name);
            shareContactVH.txtEmail.setText(contact.contactUser.email);
            // Cleared before loading so a recycled row does not keep the previous contact's
            // picture while Picasso fetches the new one.
            shareContactVH.userProfile.setImageDrawable(null);
            Picasso.with(context).load(contact.contactUser.profilePicLink).into(shareContactVH.userProfile);
        }
    }

    @Override
    public int getItemCount() {
        return contactsToShare.size();
    }
}
