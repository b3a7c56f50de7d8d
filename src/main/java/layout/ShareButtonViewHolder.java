/*
 * Holds the views of one shared-button row and sends clicks on its delete button, its add button
 * and the whole row to one listener, together with the row's adapter position; the listener tells
 * the three apart by the clicked view's id.
 */
package layout;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prideren.Helper.CircleImageView;
import com.prideren.common.IRecyclerViewItemListener;
import com.prideren.eespeechaac.R;

class ShareButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView txtName;
    TextView txtEmail;
    CircleImageView btnPicView;

    private IRecyclerViewItemListener itemListener;

    ShareButtonViewHolder(View itemView, IRecyclerViewItemListener itemListener) {
        super(itemView);

        txtName = itemView.findViewById(R.id.sharedContactName);
        txtEmail = itemView.findViewById(R.id.sharedContactEmail);
        btnPicView = itemView.findViewById(R.id.btnImage);

        Button delete = itemView.findViewById(R.id.delete);
        Button add = itemView.findViewById(R.id.add);

        delete.setOnClickListener(this);
        add.setOnClickListener(this);
        this.itemListener = itemListener;
        //Handle item click
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition can be NO_POSITION while the row is being removed or rebound, so the
        // listener has to check it.
        itemListener.onItemClick(view, getAdapterPosition());
    }
}
