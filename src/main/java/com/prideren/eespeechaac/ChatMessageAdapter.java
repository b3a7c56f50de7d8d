/*
 * Renders ChatMessageActivity's message list, choosing one of two layouts for each message by its
 * sender. getItemViewType compares each message's fromID with the current user, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder then fills in the text, the
 * optional picture and the avatar. The list is the activity's own instance, so the adapter sees
 * appended messages once it is notified.
 */
package com.prideren.eespeechaac;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESChatMessage;
import com.prideren.common.IRecyclerViewItemListener;
import com.squareup.picasso.Picasso;

import java.util.List;

class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<EESChatMessage> chatMessages;
    private Context context;
    private String fromUserId;
    private String toProfile;
    private IRecyclerViewItemListener mListener;

    /**
     * toProfile is the other user's picture link; fromUserId decides which side each message
     * belongs to.
     */
    ChatMessageAdapter(Context context, List<EESChatMessage> chatMessages, String fromUserId, String toProfile, IRecyclerViewItemListener itemListener) {
        this.context = context;
        this.chatMessages = chatMessages;
        this.fromUserId = fromUserId;
        this.toProfile = toProfile;
        this.mListener = itemListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 gets chat_message_from and type 1 gets chat_message_to; getItemViewType returns
        // only these two values.
        if (viewType == ChatMessageActivity.VIEW_TYPE_FROM_MESSAGE) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_message_from, parent, false);
            return new ChatMessageViewHolder(view, mListener);
        }
        else

        if (viewType == ChatMessageActivity.VIEW_TYPE_TO_MESSAGE) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_message_to, parent, false);
            return new ChatMessageViewHolder(view, mListener);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull  RecyclerView.ViewHolder holder, int position) {

        EESChatMessage message = chatMessages.get(position);

        if (holder instanceof ChatMessageViewHolder) {
            ChatMessageViewHolder mholder = (ChatMessageViewHolder) holder;
            mholder.txtContent.setText(message.title);
            // Images are cleared first, because a recycled holder still shows the previous
            // message's pictures until Picasso loads the new ones.
            mholder.chatImage.setImageDrawable(null);
            mholder.userProfile.setImageDrawable(null);
            // A non-empty picPath shows the image resized to 400x400, with the launcher icon while
            // loading and on error. Otherwise the view is hidden but keeps its space.
            if (message.picPath != null && !message.picPath.equals("")) {
                mholder.chatImage.setVisibility(View.VISIBLE);
                Picasso.with(context).load(message.picPath)
                        .placeholder(R.mipmap.ic_launcher)
                        .resize(400, 400)
                        .error(R.mipmap.ic_launcher).into(mholder.chatImage);
            } else
                mholder.chatImage.setVisibility(View.INVISIBLE);
                // Runs for every message, with or without a picture: the other side's messages
                // show the other user's picture, and the user's own messages show a fixed profile
                // icon.
                if (!message.fromID.equals(fromUserId)) {

                    Picasso.with(context).load(toProfile).into(mholder.userProfile);
                } else {
                    mholder.userProfile.setImageResource(R.drawable.ic_action_profile);
                }

            }

    }

    @Override
    public int getItemViewType(int position) {
        // For example, a fromID equal to fromUserId gives VIEW_TYPE_FROM_MESSAGE (0), and any
        // other sender gives VIEW_TYPE_TO_MESSAGE (1).
        EESChatMessage message = chatMessages.get(position);

            if (message.fromID.equals(fromUserId))
                return ChatMessageActivity.VIEW_TYPE_FROM_MESSAGE;
            else
                return ChatMessageActivity.VIEW_TYPE_TO_MESSAGE;
    }


    @Override
    public int getItemCount() {
        return chatMessages.size();
    }
}
