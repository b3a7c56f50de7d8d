/*
 * Fills a grid with buttons and sizes every cell from the parent's current size and the row and
 * column counts saved in the "EES" preferences, so that numOfRow by numofColumn cells fill the
 * view. A cell is inflated and sized once, and later reused through the tag holder. A change in
 * preferences or parent size therefore reaches only newly inflated cells. Each bind sets the
 * picture through Picasso, the title and the background color.
 */
package com.prideren.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prideren.eespeechaac.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EESButtonAdapter extends BaseAdapter {

    protected final Context mContext;
    protected final List<EESButton> buttons;

    public EESButtonAdapter(Context context, List<EESButton> buttons) {
        mContext = context;
        this.buttons = buttons;
    }

    @Override
    public int getCount() {
        return buttons.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the button; a caller that needs the button must index into the
        // list itself.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EESButton btn = buttons.get(position);

        EESButtonViewHolder holder;

        // Sizing runs only on inflation; a recycled view keeps the sizes it was given then.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.button_item, parent, false);

            ImageView picImageView = convertView.findViewById(R.id.image );
            TextView titleTextView = convertView.findViewById(R.id.text);


            int dGVWidth;
            int dGvHeight;

            int numOfRow;
            int numofColumn;

            int textViewHeight;

            int textViewTopMargin;

            dGVWidth = parent.getWidth();
            dGvHeight = parent.getHeight();

            SharedPreferences prefs = mContext.getSharedPreferences("EES", Context.MODE_PRIVATE);
            String strNumofRow = prefs.getString("NumOfRow", "3");
            String strNumofColumn = prefs.getString("NumOfColumn", "3");
            // The stored strings must parse as positive integers: parseInt throws on anything
            // else, and a zero count would divide by zero below.
            numOfRow = Integer.parseInt(strNumofRow);
            numofColumn = Integer.parseInt(strNumofColumn);


            // Fixed title height in pixels, subtracted from each row's share of the height below.
            textViewHeight = 60; //hard coded

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            lp.height = textViewHeight;
            textViewTopMargin = lp.topMargin;
            titleTextView.setLayoutParams(lp);


            // Leaves 10 px between columns and at both edges. Example: width 1000 with 3 columns
            // gives (1000 − 4×10)/3 = 320.
            LinearLayout.LayoutParams layoutParams = new
                    LinearLayout.LayoutParams((dGVWidth-((numofColumn+1)*10) )/numofColumn, LinearLayout.LayoutParams.MATCH_PARENT);
            convertView.setLayoutParams(layoutParams);


            holder = new EESButtonViewHolder(titleTextView, picImageView);

            // Subtracts each row's title and top margin, plus 20 px per gap, then splits the rest
            // by row. Example: height 1200, 3 rows, margin 8: (1200 − 68×3 − 4×20)/3 = 916/3 =
            // 305.
            LinearLayout.LayoutParams layoutPictureParams = new
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (dGvHeight-((textViewTopMargin+textViewHeight)*numOfRow) - ((numOfRow + 1 )*20))/numOfRow);

            holder.picImageView.setLayoutParams(layoutPictureParams);
            convertView.setTag(holder);
        } else {
            holder = (EESButtonViewHolder) convertView.getTag();
        }

        // A missing or empty path still loads the launcher icon, so a recycled cell never keeps
        // the previous button's picture.
        if (btn.picPath != null && !btn.picPath.isEmpty()) {
            Picasso.with(mContext).load(btn.picPath)
                    .placeholder(R.mipmap.ic_launcher)
                    .resize(400,400)
                    .error(R.mipmap.ic_launcher)
                    .into(holder.picImageView);
        }
        else {
            Picasso.with(mContext).load(R.mipmap.ic_launcher).resize(400,400).into(holder.picImageView);
        }

        holder.titleTextView.setText(btn.title);
        // The color is stored as hex digits without the leading '#'. "FF0000" gives red;
        // parseColor throws on a malformed value.
        convertView.setBackgroundColor(Color.parseColor("#" + btn.color));

        return convertView;
    }

    private class EESButtonViewHolder {
        private final TextView titleTextView;
        private final ImageView picImageView;

        EESButtonViewHolder(TextView titleTextView, ImageView picImageView) {
            this.titleTextView = titleTextView;
            this.picImageView = picImageView;
        }
    }
}
