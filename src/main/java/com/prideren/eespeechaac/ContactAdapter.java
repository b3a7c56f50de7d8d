/*
 * Renders EESChatContact rows with a name, email, avatar and accept/deny buttons whose labels and
 * states come from the contact's acpt code. Every row uses one layout, and click handling is left
 * to ContactViewHolder's listener.
 */
package com.prideren.eespeechaac;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESChatContact;
import com.prideren.common.IRecyclerViewItemListener;
import com.squareup.picasso.Picasso;

import java.util.List;

class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private final List<EESChatContact> chatContacts;
    private Context context;
    private IRecyclerViewItemListener mListener;

    /**
     * Keeps the caller's list by reference, so the caller must notify the adapter after changing
     * it.
     */
    public ContactAdapter(Context context, List<EESChatContact> chatContacts, IRecyclerViewItemListener itemListener) {
        this.context = context;
        this.chatContacts = chatContacts;
        this.mListener = itemListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_contact, parent, false);
            return new ContactViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull  RecyclerView.ViewHolder holder, int position) {
        EESChatContact chatContact = chatContacts.get(position);

        if (holder instanceof ContactViewHolder) {
            ContactViewHolder mholder = (ContactViewHolder) holder;
            mholder.txtName.setText(chatContact.contactUser.name);
            mholder.txtEmail.setText(chatContact.contactUser.email);
            // Codes match EESUserManager: the user who added a contact stores P and sees a
            // disabled Pending button, while the user who was added stores A and gets enabled
            // Accept and Deny buttons. Y shows a disabled Accepted, and N shows a disabled Denied;
            // in each case the other button is hidden.
            switch (chatContact.acpt)
            {
                case "Y":
                    mholder.acceptBtn.setText("Accepted");
                    mholder.acceptBtn.setVisibility(View.VISIBLE);
                    mholder.acceptBtn.setEnabled(false);
                    // INVISIBLE keeps the hidden button's space, so the row layout does not shift
                    // between states.
                    mholder.denyBtn.setVisibility(View.INVISIBLE);
                    break;
                case "P":
                    mholder.acceptBtn.setText("Pending");
                    mholder.acceptBtn.setVisibility(View.VISIBLE);
                    mholder.acceptBtn.setEnabled(false);
                    mholder.denyBtn.setVisibility(View.INVISIBLE);
                    break;
                case "A":
                    mholder.acceptBtn.setText("Accept");
                    mholder.denyBtn.setText("Deny");
                    mholder.denyBtn.setVisibility(View.VISIBLE);
                    mholder.denyBtn.setEnabled(true);
                    mholder.acceptBtn.setVisibility(View.VISIBLE);
                    mholder.acceptBtn.setEnabled(true);
                    break;
                case "N":
                    mholder.denyBtn.setText("Denied");
                    mholder.denyBtn.setVisibility(View.VISIBLE);
                    mholder.denyBtn.setEnabled(false);
                    mholder.acceptBtn.setVisibility(View.INVISIBLE);
                    break;
            }
            // Cleared before loading, so a recycled row does not show the previous contact's
            // picture while Picasso fetches the new one.
            mholder.userProfile.setImageDrawable(null);
            Picasso.with(context)
                    .load(chatContact.contactUser.profilePicLink)
                    .into(mholder.userProfile);

        }
    }

    @Override
    public int getItemCount() {
        return chatContacts.size();
    }
}
