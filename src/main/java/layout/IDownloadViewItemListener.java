/*
 * Callbacks for a tap on a row or on its download button.
 */
package layout;

import android.view.View;

interface IDownloadViewItemListener {
    void onViewItemClick(View view, int position);
    void onDownloadButtonClick(View view, int position);
}
