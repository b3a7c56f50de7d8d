package com.prideren.Helper;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round image view used by the chat, contact and shared-button rows.
 * It only exposes the library view under this package's name.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
