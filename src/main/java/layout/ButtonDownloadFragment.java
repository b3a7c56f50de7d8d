/*
 * Lets the user browse a tree of predefined buttons stored in Firebase Realtime Database under
 * mktPlace/<child|adult>, shows each level in a grid, and copies a chosen one into the button
 * whose id came through newInstance. The fields parentId and buttonType pick the level shown.
 * Every navigation action (radio change, back, home, opening an item) updates them and then calls
 * addFirebaseListener, which refills the shared buttons list that the adapter displays. onCreate
 * must run before onCreateView, since it creates that list. addBtnListener must run before
 * addFirebaseListener, because setButtonVisibilities uses the views it looks up.
 */
package layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

import com.prideren.common.EESButton;
import com.prideren.common.EESButtonManager;
import com.prideren.common.IAddedCompleteListener;
import com.prideren.eespeechaac.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ButtonDownloadFragment extends Fragment implements IDownloadViewItemListener {
    /**
     * Bundle key under which newInstance stores the target button id that onCreate reads back.
     */
    private static final String DOWNLOAD_TO_BTN_ID = "downloadToBtnId";

    /**
     * Id of the button that downloaded items are copied into; it stays null when no arguments were
     * set.
     */
    protected String downloadToBtnId;
    /**
     * Parent id whose children are listed; "P" is the top level, where the radio group shows, home
     * hides and back leaves the fragment.
     */
    protected String parentId = "P";
    /**
     * Branch of mktPlace being browsed, "child" or "adult", switched by the radio group.
     */
    String buttonType = "child";

    GridView buttonView;
    /**
     * Backing list shared with btnAdapter; it is cleared and refilled in place, so the adapter
     * sees changes once notified.
     */
    List<EESButton> buttons;
    EESDefinedButtonAdapter btnAdapter;
    RadioGroup radioGroup;
    ImageButton btnHome;

    public ButtonDownloadFragment() {
        // Required empty public constructor
    }
    final FirebaseDatabase database = FirebaseDatabase.getInstance();

    /**
     * Passing the id through arguments keeps it when the system recreates the fragment through the
     * empty constructor.
     */
    public static ButtonDownloadFragment newInstance(String btnId) {
        ButtonDownloadFragment fragment = new ButtonDownloadFragment();
        Bundle args = new Bundle();
        args.putString(DOWNLOAD_TO_BTN_ID, btnId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buttons = new ArrayList<>();
        if (getArguments() != null) {
            downloadToBtnId = getArguments().getString(DOWNLOAD_TO_BTN_ID);
        }
    }

    @Override
    public void onDestroyView() {
        // A closed screen must not get the toast.
        EESButtonManager.copiedCompleteListener = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_button_download, container, false);
        buttonView = v.findViewById(R.id.gridview);

        // The column count is stored as a string, default "3"; parseInt throws
        // NumberFormatException if the stored text is not an integer.
        SharedPreferences prefs = getContext().getSharedPreferences("EES", Context.MODE_PRIVATE);
        String prefNoOfCol = prefs.getString("NumOfColumn", "3");
        int columnCount = Integer.parseInt(prefNoOfCol);

        buttonView.setNumColumns(columnCount);

        // A view recreated from the back stack starts empty instead of showing old entries until
        // the query returns.
        buttons.clear();
        btnAdapter = new EESDefinedButtonAdapter(getContext(), buttons, this);
        buttonView.invalidateViews();
        buttonView.setAdapter(btnAdapter);
        addBtnListener(v);

        addFirebaseListener();
        return v;
    }
    
    protected void addBtnListener(View v) {
        radioGroup = v.findViewById(R.id.radio_button_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int buttonId)
            {
                // Any other checked id leaves buttonType unchanged; the group is only visible at
                // the top level, so the reload lists the new branch's top level.
                if(buttonId == R.id.radio_children)
                    buttonType = "child";
                else if (buttonId == R.id.radio_adults) {
                    buttonType = "adult";
                }
                addFirebaseListener();
            }
        });
        ImageButton btnback = v.findViewById(R.id.back);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below the top level, back reads the current node's "parent" field to climb one
                // step; e.g. inside node A whose parent is "P", parentId returns to "P".
                if(parentId.equals("P"))
                    getFragmentManager().popBackStackImmediate();
                else {
                    DatabaseReference ref = database.getReference();
                    ref = ref.child("mktPlace").child(buttonType).child(parentId).child("parent");
                    ref.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            Log.d("Data -> :", snapshot.toString());
                            parentId = snapshot.getValue().toString();
                            addFirebaseListener();
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });
                }
            }
        });
        btnHome = v.findViewById(R.id.home);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Home jumps straight to the top level from any depth.
                parentId = "P";
                addFirebaseListener();
            }
        });

        // A static listener, so the toast goes to whichever fragment instance assigned it last;
        // onDestroyView clears it again.
        EESButtonManager.copiedCompleteListener = new IAddedCompleteListener() {
            @Override
            public void addCompletedEvent() {
                Toast.makeText(getActivity(), "Pre-defined buttons has been successfully downloaded for you!", Toast.LENGTH_LONG).show();
            }
        };
    }

    protected void addFirebaseListener() {
        // Selects the nodes in the current branch whose "parent" child equals parentId, which are
        // the children of the current level.
        Query ref = database.getReference().child("mktPlace").child(buttonType).orderByChild("parent").equalTo(parentId);
        // Visibility follows the new parentId at once, before the data arrives.
        setButtonVisibilities();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.d("Data -> :", snapshot.toString());
                // With no matching nodes the list is left as it was, so the grid keeps the
                // previous entries.
                if (snapshot.getChildrenCount() > 0) {
                    buttons.clear();
                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        EESButton btn = EESButtonManager.SnapshotToEESButton(postSnapshot);
                        buttons.add(btn);
                        // The list is re-sorted by EESButton's natural ordering and the adapter
                        // notified after each node is added.
                        Collections.sort(buttons);
                        btnAdapter.notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Called by the adapter for an item's download control; copies that item into downloadToBtnId
     * under the current branch.
     */
    public void onDownloadButtonClick(View view, int position){
        EESButton btn = buttons.get(position);
        Log.d("Download Btn clicked :", btn.title);
        EESButtonManager.CopyDownloadButton(btn, downloadToBtnId, buttonType);
    }
    public void onViewItemClick(View view, int position) {
        final EESButton btn = buttons.get(position);
        // Probes whether the clicked item has children before opening it, so a leaf does not open
        // an empty level; e.g. two nodes whose parent is the item's id set parentId to that id,
        // and the reload lists those two.
        Query ref = database.getReference().child("mktPlace").child(buttonType).orderByChild("parent").equalTo(btn.id);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.getChildrenCount() > 0) {
                    parentId = btn.id;
                    addFirebaseListener();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
    /**
     * Top level shows the branch choice and hides home; nested levels do the opposite.
     */
    public void setButtonVisibilities() {
        if(parentId.equals("P")){
            btnHome.setVisibility(View.INVISIBLE);
            radioGroup.setVisibility(View.VISIBLE);
        }
        else {
            btnHome.setVisibility(View.VISIBLE);
            radioGroup.setVisibility(View.INVISIBLE);
        }
    }
}
