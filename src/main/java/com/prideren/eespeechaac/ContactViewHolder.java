/*
 * Binds one contact row's views. Taps on the row and on both of its buttons go to a single item
 * listener, together with the row's adapter position.
 */
package com.prideren.eespeechaac;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prideren.Helper.CircleImageView;
import com.prideren.common.IRecyclerViewItemListener;

class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtName;
        TextView txtEmail;
        CircleImageView userProfile;
        Button denyBtn;
        Button acceptBtn;
        private IRecyclerViewItemListener itemListener;

        ContactViewHolder(View itemView, IRecyclerViewItemListener itemListener) {
        super(itemView);
            txtName = itemView.findViewById(R.id.contactName);
            txtEmail = itemView.findViewById(R.id.contactEmail);
            userProfile = itemView.findViewById(R.id.profilePic);
            denyBtn = itemView.findViewById(R.id.deny);
            acceptBtn = itemView.findViewById(R.id.accept);
            // Accept, deny and the row itself share this one handler, so the listener can tell
            // them apart only by the View it receives.
            acceptBtn.setOnClickListener(this);
            denyBtn.setOnClickListener(this);
        this.itemListener = itemListener;
        itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
        // The clicked view is passed through unchanged, together with the row's current adapter
        // position.
        itemListener.onItemClick(view, getAdapterPosition());
        }
    }
