/*
 * Holds one chat row's text, avatar and picture views. A tap on the whole row is forwarded to the
 * item listener with the row's adapter position, which ChatMessageActivity uses to speak or play
 * that message.
 */
package com.prideren.eespeechaac;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prideren.Helper.CircleImageView;
import com.prideren.common.IRecyclerViewItemListener;

class ChatMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView txtContent;
    CircleImageView userProfile;
    ImageView chatImage;
    private IRecyclerViewItemListener itemListener;

    ChatMessageViewHolder(View itemView, IRecyclerViewItemListener itemListener) {
        super(itemView);
        txtContent = itemView.findViewById(R.id.chatMessage);
        userProfile = itemView.findViewById(R.id.imageViewProfile);
        chatImage = itemView.findViewById(R.id.chatImage);
        this.itemListener = itemListener;
        itemView.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition gives the row's current place in the adapter, not the place where it
        // was first bound.
        itemListener.onItemClick(view, getAdapterPosition());
    }
}
