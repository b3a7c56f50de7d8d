/*
 * Builds grid cells for a list of buttons, each with its own download button, and sizes every
 * newly inflated cell from the parent's size and the stored row and column preferences. A cell is
 * inflated and sized only when convertView is null, and its child views are kept in a holder set
 * as the view's tag. Recycled cells keep their size and only get fresh picture, title, colour and
 * click listeners. Taps on the cell and on its download button go to the IDownloadViewItemListener
 * with the item position.
 */
package layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prideren.common.EESButton;
import com.prideren.common.EESButtonAdapter;
import com.prideren.eespeechaac.R;
import com.squareup.picasso.Picasso;

import java.util.List;

class EESDefinedButtonAdapter extends EESButtonAdapter {

    // ViewHolder holding the item's member views.
    private class EESButtonViewHolder {
        private final TextView titleTextView;
        private final ImageView picImageView;
        private final Button downloadBtnView;

        EESButtonViewHolder(TextView titleView, ImageView picImageView, Button downloadButton) {
            this.titleTextView = titleView;
            this.picImageView = picImageView;
            downloadBtnView = downloadButton;
        }
    }

    /**
     * Called directly on every click, so it must not be null.
     */
    private IDownloadViewItemListener mListener;

    public EESDefinedButtonAdapter(Context context, List<EESButton> eesButtons, IDownloadViewItemListener listener) {
        super(context, eesButtons);
        this.mListener = listener;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // buttons and mContext are inherited from EESButtonAdapter.
        EESButton eesButton = buttons.get(position);
        // Inflating new view
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.button_download_item, parent, false);
            // Referencing member views
            ImageView picImageView = convertView.findViewById(R.id.image);
            TextView titleTextView = convertView.findViewById(R.id.text);
            Button downloadBtnView = convertView.findViewById(R.id.button_download);

            // Measured only when a cell is first inflated; recycled cells keep the size computed
            // then.
            int linearLayoutHeight = parent.getHeight();
            int linearLayoutWidth = parent.getWidth();

            // Getting user preferences for rows and columns of the buttons
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("EES", Context.MODE_PRIVATE);
            // Preferences are stored as strings with a default of "3"; a non-numeric value makes
            // parseInt throw NumberFormatException.
            String rowPref = sharedPreferences.getString("NumOfRow", "3");
            String colPref = sharedPreferences.getString("NumOfColumn", "3");
            int numOfRow = Integer.parseInt(rowPref);
            int numOfColumn = Integer.parseInt(colPref);

            // Fixed Magics
            int columnGap = 10;
            int rowGap = 20;

            // Creating/fixing TextView layout parameters
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            // Fixed title height in pixels, also used in the picture-height formula below.
            int titleViewHeight = 60;
            linearLayoutParams.height = titleViewHeight;
            int topMargin = linearLayoutParams.topMargin;
            titleTextView.setLayoutParams(linearLayoutParams);

            // Computing button width based on user preferences
            int buttonWidth = (linearLayoutWidth - ((numOfColumn +1) * columnGap))/(numOfColumn);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            convertView.setLayoutParams(layoutParams);
            final EESButtonViewHolder viewHolder =
                    new EESButtonViewHolder(titleTextView, picImageView, downloadBtnView);

            // Computing picture height based on user preferences
            int pictureHeight = (linearLayoutHeight - (((topMargin+titleViewHeight)* numOfRow) + ((numOfRow +1) * rowGap)))/(numOfRow);
            LinearLayout.LayoutParams layoutPictureParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, pictureHeight);
            viewHolder.picImageView.setLayoutParams(layoutPictureParams);
            // The tag is how later calls get the holder back from a recycled view.
            convertView.setTag(viewHolder);
        }
        // setting event listeners
        final EESButtonViewHolder viewHolder = (EESButtonViewHolder) convertView.getTag();
        // Reset on every call, because a recycled cell now stands for a different position.
        viewHolder.downloadBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDownloadButtonClick(viewHolder.downloadBtnView, position);
            }
        });

        // A null or empty picPath shows the launcher icon; a failed load falls back to the same
        // icon.
        if(eesButton.picPath != null && !eesButton.picPath.isEmpty()) {
            Picasso.with(mContext)
                    .load(eesButton.picPath)
                    .placeholder(R.mipmap.ic_launcher)
                    .resize(400, 400)
                    .error(R.mipmap.ic_launcher)
                    .into(viewHolder.picImageView);
        } else {
            Picasso.with(mContext)
                    .load(R.mipmap.ic_launcher)
                    .resize(400, 400)
                    .into(viewHolder.picImageView);
        }
        viewHolder.titleTextView.setText(eesButton.title);
        // The colour is stored without '#', e.g. "FF0000" becomes "#FF0000"; an unparsable value
        // makes parseColor throw IllegalArgumentException.
        convertView.setBackgroundColor(Color.parseColor("#"+eesButton.color));
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // not download button clicked
                if(view.getId() != R.id.button_download) {
                    mListener.onViewItemClick(view, position);
                }
            }
        });

        return convertView;
    }

}
