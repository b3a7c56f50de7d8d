package com.prideren.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prideren.Helper.CircleImageView;
import com.prideren.eespeechaac.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * List adapter for chat conversations. Each row shows the user's picture and name and the title of
 * the last message.
 */
public class EESChatAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<EESChatConversation> chatConversations;

    public EESChatAdapter(Context context, List<EESChatConversation> chatConversations) {
        mContext = context;
        this.chatConversations = chatConversations;
    }

    @Override
    public int getCount() {
        return chatConversations.size();
    }

    @Override
    public Object getItem(int i) {
        return chatConversations.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EESChatConversation cc = chatConversations.get(position);

        EESChatViewHolder holder;

        // Views are inflated and looked up once per row. Later binds reuse them through the holder
        // kept as the view's tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.chat_item, parent, false);

            CircleImageView picImageView = convertView.findViewById(R.id.personImg);
            TextView firstTextview = convertView.findViewById(R.id.firstLine);
            TextView secondTextview = convertView.findViewById(R.id.secondLine);

            holder = new EESChatViewHolder(firstTextview, secondTextview, picImageView);

            convertView.setTag(holder);
        } else {
            holder = (EESChatViewHolder) convertView.getTag();
        }

        // cc.user must be non-null. Only a non-empty profile link is loaded, resized to 400×400,
        // with the launcher icon as placeholder and on error. Without one, a recycled row drops
        // the earlier user's load and picture and shows the profile icon, as a new row does.
        if (cc.user.profilePicLink != null && !cc.user.profilePicLink.isEmpty()) {
            Picasso.with(mContext).load(cc.user.profilePicLink)
                    .placeholder(R.mipmap.ic_launcher)
                    .resize(400,400)
                    .error(R.mipmap.ic_launcher)
                    .into(holder.picImageView);
        } else {
            Picasso.with(mContext).cancelRequest(holder.picImageView);
            holder.picImageView.setImageResource(R.drawable.ic_action_profile);
        }

        holder.firstTextView.setText(cc.user.name);
        // lastMessage and its title may be null; the second line shows the title only when both
        // are present, and is empty otherwise.
        if(cc.lastMessage != null && cc.lastMessage.title != null) {
            holder.secondTextView.setText(cc.lastMessage.title);
        } else {
            holder.secondTextView.setText("");
        }

        return convertView;
    }

    private class EESChatViewHolder {
        private final TextView firstTextView;
        private final TextView secondTextView;
        private final CircleImageView picImageView;

        EESChatViewHolder(TextView firstTextView, TextView secondTextView, CircleImageView picImageView) {
            this.firstTextView = firstTextView;
            this.secondTextView = secondTextView;
            this.picImageView = picImageView;
        }
    }
}
