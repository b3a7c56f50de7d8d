/*
 * Holds the name, email and picture views of a contact row that reuses the chat_contact layout; it
 * hides that layout's deny and accept buttons and reports only whole-row clicks, with the adapter
 * position, to the listener.
 */
package layout;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prideren.Helper.CircleImageView;
import com.prideren.common.IRecyclerViewItemListener;
import com.prideren.eespeechaac.R;

class ShareContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView txtName;
    TextView txtEmail;
    CircleImageView userProfile;

    private IRecyclerViewItemListener itemListener;

    ShareContactViewHolder(View itemView, IRecyclerViewItemListener itemListener) {
        super(itemView);

        txtName = itemView.findViewById(R.id.contactName);
        txtEmail = itemView.findViewById(R.id.contactEmail);
        userProfile = itemView.findViewById(R.id.profilePic);
        Button deny = itemView.findViewById(R.id.deny);
        // Uses GONE rather than INVISIBLE, so the hidden buttons take up no space in the row.
        deny.setVisibility(View.GONE);
        Button accept = itemView.findViewById(R.id.accept);
        accept.setVisibility(View.GONE);


        this.itemListener = itemListener;
        //Handle item click
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        itemListener.onItemClick(view, getAdapterPosition());
    }
}
