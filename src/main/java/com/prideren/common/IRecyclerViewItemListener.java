/*
 * Row click callback that receives the clicked view and its adapter position; ChatMessageActivity
 * implements it.
 */
package com.prideren.common;

import android.view.View;

public interface IRecyclerViewItemListener {
    void onItemClick(View v, int pos);
}
