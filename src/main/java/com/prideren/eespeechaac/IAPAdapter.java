/*
 * Every holder gets the same listener from the adapter and calls it with the row's adapter
 * position. Positions index the same list whose size getItemCount reports, so a clicked position
 * maps to subscriptions.get(position) for the list as last notified.
 */
package com.prideren.eespeechaac;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESSubscription;
import com.prideren.common.IRecyclerViewItemListener;

import java.util.List;

/**
 * Binds subscriptions to rows showing title, price and whether each is purchased. The list is the
 * activity's own, so its changes show here after a notify. A row click goes to the listener.
 */
class IAPAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<EESSubscription> subscriptions;
    private Context context;
    private IRecyclerViewItemListener mListener;

    IAPAdapter(Context context, List<EESSubscription> subscriptions, IRecyclerViewItemListener listener) {
        this.context = context;
        this.subscriptions = subscriptions;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false: RecyclerView attaches the row itself, while the parent
        // still supplies the layout params.
        View view = LayoutInflater.from(this.context).inflate(R.layout.iap_item, viewGroup, false);

        return new IAPViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // All three texts are set on every bind because holders are reused; a recycled row would
        // otherwise keep the previous subscription's values.
        EESSubscription subscription = subscriptions.get(position);
        // onCreateViewHolder creates only IAPViewHolder, so this check always passes here.
        if (viewHolder instanceof IAPViewHolder) {
            IAPViewHolder iapViewHolder = (IAPViewHolder) viewHolder;
            iapViewHolder.txtTitle.setText(subscription.title);
            iapViewHolder.txtPrice.setText(subscription.price);
            iapViewHolder.txtStatus.setText(subscription.isPurchased ? "Purchased" : "Not purchased");
        }
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    static class IAPViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtTitle;
        TextView txtPrice;
        TextView txtStatus;
        private IRecyclerViewItemListener itemListener;

        IAPViewHolder(@NonNull View itemView, IRecyclerViewItemListener listener) {
            super(itemView);

            txtTitle = itemView.findViewById(R.id.subscriptionTitle);
            txtPrice = itemView.findViewById(R.id.subscriptionPrice);
            txtStatus = itemView.findViewById(R.id.subscriptionStatus);

            itemListener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is RecyclerView.NO_POSITION while the row is being removed or before
            // layout.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemListener.onItemClick(view, position);
            }
        }
    }
}
