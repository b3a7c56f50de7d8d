/*
 * Holds the views of one chat_contact row and reports a tap anywhere on the row to the given
 * listener as a position in the adapter.
 */
package com.prideren.eespeechaac;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prideren.Helper.CircleImageView;
import com.prideren.common.IRecyclerViewItemListener;

class NewChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView txtName;
    TextView txtEmail;
    CircleImageView userProfile;
    private IRecyclerViewItemListener itemListener;

    NewChatViewHolder(@NonNull View itemView, IRecyclerViewItemListener listener) {
        super(itemView);

        txtName = itemView.findViewById(R.id.contactName);
        txtEmail = itemView.findViewById(R.id.contactEmail);

        userProfile = itemView.findViewById(R.id.profilePic);

        // The chat_contact layout includes deny and accept buttons, which this list doesn't use.
        // INVISIBLE hides them but keeps their space in the layout.
        Button deny = itemView.findViewById(R.id.deny);
        Button accept = itemView.findViewById(R.id.accept);
        deny.setVisibility(View.INVISIBLE);
        accept.setVisibility(View.INVISIBLE);

        itemListener = listener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The listener receives the holder's position in the adapter, which NewChatActivity uses
        // as an index into its contact list.
        itemListener.onItemClick(view, getAdapterPosition());
    }
}
