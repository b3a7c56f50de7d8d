/*
 * Edit mode for one page of the button grid, built on ButtonFragment's list, adapter and live
 * database listener. onCreate switches to the edit layout and the root parent "P" before the base
 * class inflates anything. The base onCreateView attaches the database listener and then calls
 * addButtonListener here, which wires the add button, the download/shared menu and back. Tapping a
 * grid item reaches touchButtonClickListener, which offers edit, sub-buttons, delete and share.
 * Edit, sub-buttons and share are gated by isPurchased or by this page holding fewer than four
 * buttons; delete is not gated.
 */
package layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prideren.common.EESButton;
import com.prideren.common.EESButtonManager;
import com.prideren.common.IAddedCompleteListener;
import com.prideren.eespeechaac.EditDetailActivity;
import com.prideren.eespeechaac.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ButtonEditFragment extends ButtonFragment {

    /**
     * Both constants are SharedPreferences keys in the "EES" file: the key alone holds a boolean
     * flag, and the key plus "Date" holds a purchase time in milliseconds.
     */
    private static final String annuallySubscription = "com.prideren.eespeechaac.annually";
    private static final String monthlySubscription = "com.prideren.eespeechaac.monthly";

    public static ButtonEditFragment newInstance() {
        ButtonEditFragment fragment = new ButtonEditFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the layout chosen here is the one the base class
        // inflates; super.onCreate must come first because it creates the buttons list and the
        // speech engine.
        this.resource = R.layout.fragment_button_edit;
        TAG = "Button Edit Fragment";
        // The base query keeps only records whose "parent" child equals this value, so this page
        // lists the top-level buttons.
        parentId = "P";
        // With edit mode set, goToSubPage opens an editable sub page even when the tapped button
        // has no children yet.
        isEditMode = true;
    }

    @Override
    protected void addButtonListener(View view) {
        FloatingActionButton fab = view.findViewById(R.id.fabAdd);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is static, so a later assignment from any fragment replaces
                // this one; it is set before the upload so the callback is in place when the add
                // completes. With 5 buttons loaded, it scrolls to position 4.
                EESButtonManager.addedCompleteListener = new IAddedCompleteListener() {
                    @Override
                    public void addCompletedEvent() {
                        buttonView.smoothScrollToPosition(buttons.size() - 1);
                    }
                };
                // The new record uses this page's parentId, so the base child listener for this
                // page receives it and adds it to the grid.
                EESButtonManager.UploadButton(new EESButton("", 99, "EES Button", "ECF0F1", "","", "Pic", parentId));
            }
        });

        btnUpload = view.findViewById(R.id.upload);
        // The upload button blinks by fading alpha between 0 and 1 every 50 ms. The base
        // onChildAdded clears the animation, so it keeps blinking only while no button has arrived
        // for this page.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(50); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        btnUpload.startAnimation(anim);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The array order sets the index passed as "which", so case 0 and case 1 below
                // must stay in step with it.
                String[] actions = {"Download EESpeech AAC Buttons", "View shared buttons from contacts"};
                builder.setTitle("Select Actions");
                builder.setItems(actions, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        switch(which){
                            case 0:

                                Log.d(TAG, "Download EESpeech AAC Buttons clicked");

                                // Replacing the frame and adding to the back stack lets back
                                // return here, and that return runs onCreateView again, which
                                // rebuilds the grid from the database.
                                Fragment buttonDownloadFragment = ButtonDownloadFragment.newInstance(parentId);
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.frame_layout, buttonDownloadFragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                                break;

                            case 1:

                                Log.d(TAG, "View shared buttons from contacts clicked");

                                Fragment viewSharedButtonsFragment = ViewSharedButtonsFragment.newInstance(parentId);
                                FragmentTransaction transaction2 = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction2.replace(R.id.frame_layout, viewSharedButtonsFragment);
                                transaction2.addToBackStack(null);
                                transaction2.commit();
                                break;

                            default:
                                break;
                        }

                    }
                });
                builder.create().show();
            }
        });
        ImageButton btn = view.findViewById(R.id.back);
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Pops back to whatever this page replaced, such as the plain grid or the parent
                // edit page.
                getFragmentManager().popBackStackImmediate();
            }
        });
    }
    @Override
    protected void touchButtonClickListener(final EESButton btn){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String[] actions = {"Edit this button?", "Edit sub buttons?","Delete this button?", "Share this button to your contacts?" };
        builder.setTitle("Select Actions");
        builder.setItems(actions, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    switch(which){
                        case 0:

                            Log.d(TAG, "Edit this Button Clicked");
                            // The limit counts the buttons loaded on this page, not across all
                            // pages: with 3 buttons the editor opens, with 4 it opens only when
                            // isPurchased returns true.
                            if(isPurchased() || buttons.size() < 4) {
                                Intent intent = new Intent(getActivity(), EditDetailActivity.class);
                                // Passing the button through putExtra requires EESButton to be
                                // Serializable or Parcelable.
                                intent.putExtra("btn", btn);
                                startActivity(intent);
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                                alertDialog.setTitle("Please purchase our Premium Memberships");
                                alertDialog.setMessage("Premium Membership allows you to create the unlimited buttons");
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                alertDialog.show();
                            }
                            break;

                        case 1:
                            Log.d(TAG, "Edit Sub Buttons Clicked");
                            if(isPurchased() || buttons.size() < 4) {
                                // Because isEditMode is true, goToSubPage opens
                                // ButtonEditSubFragment for this button whatever its child count.
                                goToSubPage(btn);
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                                alertDialog.setTitle("Please purchase our Premium Memberships");
                                alertDialog.setMessage("Premium Membership allows you to create the unlimited buttons");
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                alertDialog.show();
                            }
                            break;

                        case 2:
                            Log.d(TAG, "Delete Button Clicked");

                            // A TextView is used as a custom title so its size, padding and
                            // centering can be set, which setTitle does not allow.
                            TextView title = new TextView(getContext());

                            title.setText("Are you sure to delete this button?");
                            title.setPadding(10, 10, 10, 10);
                            title.setGravity(Gravity.CENTER);

                            title.setTextSize(23);

                            TextView msg = new TextView(getContext());
                            msg.setText("Deleting this button will also delete all the sub buttons permanently!");
                            msg.setPadding(10, 10, 10, 10);
                            msg.setGravity(Gravity.CENTER);

                            msg.setTextSize(18);

                            // One listener serves both dialog buttons and uses "which" to tell
                            // them apart; choosing No, or cancelling the dialog, leaves the data
                            // unchanged.
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The grid is not edited here; if the record is
                                            // removed from the queried path, the base
                                            // onChildRemoved takes it out of the list.
                                            EESButtonManager.DeleteButton(btn.id);

                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

                            alertDialog.setCustomTitle(title);

                            alertDialog.setView(msg);

                            alertDialog.setCancelable(true);
                            alertDialog.setPositiveButton("Yes", dialogClickListener);
                            alertDialog.setNegativeButton("No", dialogClickListener);
                            AlertDialog alert_dialog = alertDialog.create();

                            // AlertDialog creates its buttons only when shown, so getButton is
                            // called after show; before show it would return null.
                            alert_dialog.show();
                            alert_dialog.getButton(
                                AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(Color.RED);
                            alert_dialog.getButton(
                                AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(Color.BLACK);
                            break;

                        case 3:
                            Log.d(TAG, "Share this button clicked");
                            if(isPurchased() || buttons.size() < 4) {
                                // The share page gets only the button id, not the button object.
                                Fragment buttonShareToContactsFragment = ButtonShareToContactsFragment.newInstance(btn.id);
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.frame_layout, buttonShareToContactsFragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            } else {
                                AlertDialog purchaseDialog = new AlertDialog.Builder(getContext()).create();
                                purchaseDialog.setTitle("Please purchase our Premium Memberships");
                                purchaseDialog.setMessage("Premium Membership allows you to create the unlimited buttons");
                                purchaseDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                purchaseDialog.show();
                            }
                            break;


                        default:
                            break;
                    }

                }
            });
        builder.create().show();
    }

    /**
     * A boolean flag for either plan wins at once; otherwise the stored purchase times decide. A
     * missing time reads as 0 and is skipped. toDays truncates, so a monthly purchase 32.9 days
     * ago counts as 32 days and returns true, while one 40 days ago fails and falls through to the
     * annual check, whose limit is under 368 days.
     */
    private boolean isPurchased() {
        SharedPreferences pref = getContext().getSharedPreferences("EES", Context.MODE_PRIVATE);
        boolean monthlyFlag = pref.getBoolean(monthlySubscription, false);
        boolean annuallyFlag = pref.getBoolean(annuallySubscription, false);

        if(monthlyFlag) {
            return true;

        }else if(annuallyFlag) {
            return true;
        } else {
            long nowMs = new Date().getTime();
            long lastMonthlyPurchaseMs = pref.getLong(monthlySubscription + "Date", 0);
            if(lastMonthlyPurchaseMs>0) {
                long deltaMs = nowMs - lastMonthlyPurchaseMs;
                long days = TimeUnit.MILLISECONDS.toDays(deltaMs);
                if(days < 33) {
                    return true;
                }
            }

            long lastYearlyPurchaseMs = pref.getLong(annuallySubscription + "Date", 0);
            if(lastYearlyPurchaseMs>0) {
                long deltaMs = nowMs - lastYearlyPurchaseMs;
                long days = TimeUnit.MILLISECONDS.toDays(deltaMs);
                if(days < 368) {
                    return true;
                }
            }
        }
        return false;
    }
}
