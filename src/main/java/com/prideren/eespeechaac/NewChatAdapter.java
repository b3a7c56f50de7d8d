/*
 * Turns each EESChatContact in the list it shares with NewChatActivity into a chat_contact row
 * showing name, email and profile picture. Each holder it creates gets the activity's listener, so
 * row taps go back to NewChatActivity with a position.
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

class NewChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The same list instance the activity appends to, not a copy. The item count and bindings
     * always reflect the activity's current contents.
     */
    private final List<EESChatContact> chatContacts;
    private Context context;
    private IRecyclerViewItemListener mListener;

    NewChatAdapter(Context context, List<EESChatContact> contacts, IRecyclerViewItemListener listener) {
        this.context = context;
        chatContacts = contacts;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.chat_contact, viewGroup, false);

        // Every holder gets the same listener, which is what turns a row tap into
        // NewChatActivity.onItemClick.
        return new NewChatViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final EESChatContact contact = chatContacts.get(position);
        // onCreateViewHolder only ever creates NewChatViewHolder, so this check always passes
        // here.
        if(viewHolder instanceof NewChatViewHolder){
            NewChatViewHolder newChatViewHolder = (NewChatViewHolder)viewHolder;
            newChatViewHolder.txtName.setText(contact.contactUser.name);
            newChatViewHolder.txtEmail.setText(contact.contactUser.email);
            // Clears the image left over from a recycled row, so a previous contact's picture
            // isn't shown while Picasso loads this one.
            newChatViewHolder.userProfile.setImageDrawable(null);
            Picasso.with(context).load(contact.contactUser.profilePicLink).into(newChatViewHolder.userProfile);

        }
    }

    @Override
    public int getItemCount() {
        return chatContacts.size();
    }
}
