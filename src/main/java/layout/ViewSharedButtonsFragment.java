/*
 * Lists buttons other users have shared with the signed-in user, and lets the user remove a share
 * or add the shared button under a target button whose id comes from the arguments set by
 * newInstance. Each view attaches a child listener to sharedBtns/<uid>. For each share it reads
 * the sender's credentials and then the button under eesButtons, and the share is added to the
 * list only when both exist. Removals in the database take the matching share out by key.
 * onDestroyView detaches the listener and clears the static completion callback.
 */
package layout;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESButton;
import com.prideren.common.EESButtonManager;
import com.prideren.common.EESSharedButton;
import com.prideren.common.EESUser;
import com.prideren.common.IAddedCompleteListener;
import com.prideren.common.IRecyclerViewItemListener;
import com.prideren.eespeechaac.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ViewSharedButtonsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ViewSharedButtonsFragment extends Fragment implements IRecyclerViewItemListener {

    /**
     * Key under which newInstance stores the target button id and onCreate reads it back.
     */
    private static final String ADD_TO_BTN_ID = "addToBtnId";

    private RecyclerView sharedButtonsRecyclerView;
    private List<EESSharedButton> sharedButtons;
    private ViewSharedButtonAdapter viewSharedButtonAdapter;
    private LinearLayoutManager linearLayoutManager;
    final FirebaseAuth auth = FirebaseAuth.getInstance();
    final FirebaseDatabase database = FirebaseDatabase.getInstance();
    private DatabaseReference sharedRef;
    private ChildEventListener sharedListener;
    /**
     * Id of the button that a shared button is added under; it is null if the fragment was created
     * without arguments.
     */
    protected String addToBtnId;

    public ViewSharedButtonsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ViewSharedButtonsFragment.
     */
    public static ViewSharedButtonsFragment newInstance(String addToBtnId) {
        ViewSharedButtonsFragment fragment = new ViewSharedButtonsFragment();
        Bundle args = new Bundle();
        // Storing the id in the arguments Bundle lets it survive when the system recreates the
        // fragment through the empty constructor.
        args.putString(ADD_TO_BTN_ID, addToBtnId);
        fragment.setArguments(args);
        Log.d("BtnID", addToBtnId);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and handed to each new adapter, so every view works
        // on the same list.
        sharedButtons = new ArrayList<>();
        if (getArguments() != null) {
            addToBtnId = getArguments().getString(ADD_TO_BTN_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_view_shared_buttons, container, false);
        sharedButtonsRecyclerView = view.findViewById(R.id.recyclerSharedButtons);
        ImageButton back = view.findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popBackStackImmediate performs the pop at once, returning to the previous
                // fragment on the back stack.
                getFragmentManager().popBackStackImmediate();
            }
        });

        // A static field, so each new view replaces the previous listener, and only the latest
        // fragment shows the toast. onDestroyView clears it again.
        EESButtonManager.addedSharedCompleteListener = new IAddedCompleteListener() {
            @Override
            public void addCompletedEvent() {
                Toast.makeText(getActivity(), "Thank you! Shared button has been successfully added for you!", Toast.LENGTH_LONG).show();
            }
        };

        // Must run after sharedButtonsRecyclerView is found, because it sets the layout manager
        // and adapter on it.
        addFirebaseListener();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The next view attaches its own listener; a closed screen must not get the toast.
        if (sharedRef != null) {
            // Detaching the child listener stops further adds and removals from reaching this
            // fragment's list once its view is gone.
            sharedRef.removeEventListener(sharedListener);
        }
        EESButtonManager.addedSharedCompleteListener = null;
        super.onDestroyView();
    }

    private void addFirebaseListener() {
        // getCurrentUser is used without a check, so this screen requires a signed-in user.
        String uid = auth.getCurrentUser().getUid();
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        sharedButtonsRecyclerView.setLayoutManager(linearLayoutManager);
        // Emptied because a new view re-attaches the listener, which delivers every existing child
        // again; without this, each share would appear twice.
        sharedButtons.clear();
        viewSharedButtonAdapter = new ViewSharedButtonAdapter(getContext(), sharedButtons, ViewSharedButtonsFragment.this);

        // Shares for this user are the children of sharedBtns/<uid>, and each child's key becomes
        // that share's id.
        sharedRef = database.getReference().child("sharedBtns").child(uid);
        sharedListener = sharedRef.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                final EESSharedButton sharedButton;

                // A child with no value is skipped.
                if (dataSnapshot.getValue() == null) {
                    return;
                }

                sharedButton = dataSnapshot.getValue(EESSharedButton.class);
                sharedButton.id = dataSnapshot.getKey();

                // The share stores only the sender's uid in from, so the sender's name and email
                // are read once from their credentials node.
                DatabaseReference userReference = database.getReference().child("users").child(sharedButton.from).child("credentials");
                userReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        EESUser fromUser = dataSnapshot.getValue(EESUser.class);
                        // A sender with no credentials (a deleted account) is left out.
                        if (fromUser == null) {
                            return;
                        }
                        fromUser.userId = sharedButton.from;
                        sharedButton.sharedFromUser = fromUser;

                        // The button itself is read from the sender's own buttons by btnId; if
                        // that button is missing, the share is never listed.
                        DatabaseReference sharedButtonReference = database.getReference().child("eesButtons")
                                .child(sharedButton.from).child(sharedButton.btnId);

                        sharedButtonReference.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    EESButton actualButton = dataSnapshot.getValue(EESButton.class);
                                    actualButton.id = dataSnapshot.getKey();
                                    sharedButton.sharedButton = actualButton;
                                    // Shares are appended in the order their lookups finish, which
                                    // need not match the order of the children in the database.
                                    sharedButtons.add(sharedButton);
                                    viewSharedButtonAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }

            // Changes to an existing share are not reflected in the list.
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                //get the id
                String sharedId = dataSnapshot.getKey();
                //find the proper index
                int index = -1;
                // Searches linearly by key; for example, with shares a, b and c, removing key b
                // gives index 1. A share that was never listed leaves index at -1, and nothing
                // changes.
                for (int i = 0; i < sharedButtons.size(); i++) {
                    EESSharedButton sharedButton = sharedButtons.get(i);
                    if (sharedButton.id.equals(sharedId)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) { // if we find our shared button
                    //remove it from the list
                    sharedButtons.remove(index);
                    viewSharedButtonAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // The adapter is set after the listener is attached, and rows appear as the nested lookups
        // complete.
        sharedButtonsRecyclerView.setAdapter(viewSharedButtonAdapter);

    }

    @Override
    public void onItemClick(View itemView, final int position) {
        Log.d("View ID :", String.valueOf(itemView.getId()));
        // A row being removed or rebound has no position.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // position indexes sharedButtons, the list the adapter shows.
        final EESSharedButton sharedBtn = sharedButtons.get(position);
        //Ask before removing the shared button
        if (itemView.getId() == R.id.delete) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle("Do you want to remove this shared button?")
                    .setMessage("This shared button will be removed from the list");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The list itself changes only in onChildRemoved, so the row stays until the
                    // database reports the child as removed.
                    EESButtonManager.DeleteSharedButton(sharedBtn.id);
                }
            });
            alertDialog.create().show();
        }
        // This is a separate if, not an else; a click on the row body matches neither id and does
        // nothing.
        if (itemView.getId() == R.id.add) {
            // Passes the button itself, the sender's uid and the target id; the completion toast
            // comes back through the addedSharedCompleteListener set in onCreateView.
            EESButtonManager.AddSharedButton(sharedBtn.sharedButton, sharedBtn.from, addToBtnId);
        }
    }
}
