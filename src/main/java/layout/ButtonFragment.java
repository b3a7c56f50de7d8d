/*
 * Shows one level of buttons in a grid, kept in step with the Firebase Realtime Database records
 * under eesButtons/<uid> whose "parent" equals parentId. onCreate creates the list and the speech
 * engine; onCreateView inflates the layout in resource, binds the adapter to that same list,
 * attaches the child listener and then calls addButtonListener. Listener callbacks add, replace or
 * remove items in the list and notify the adapter. A tap goes to touchButtonClickListener, which
 * subclasses override; here it speaks or plays the button and then calls goToSubPage.
 * onDestroyView detaches the listener and onDestroy shuts down the speech engine.
 */
package layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.annotation.LayoutRes;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prideren.common.EESButton;
import com.prideren.common.EESButtonAdapter;
import com.prideren.common.EESButtonManager;
import com.prideren.eespeechaac.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ButtonFragment extends Fragment implements TextToSpeech.OnInitListener{

    protected String TAG = "Button Fragment";

    View view;

    final FirebaseDatabase database = FirebaseDatabase.getInstance();
    private FirebaseAuth auth;

    /**
     * The adapter holds this same list, so changes followed by notifyDataSetChanged redraw the
     * grid; it is created once in onCreate and only cleared after that.
     */
    List<EESButton> buttons;
    EESButtonAdapter btnAdapter;
    GridView buttonView;
    TextToSpeech tts;
    ImageButton btnEdit;
    ImageButton btnUpload;
    protected String parentId = "P";
    @LayoutRes
    protected int resource = R.layout.fragment_button;
    protected boolean isEditMode;
    /**
     * Public and set by the caller; it decides which frame pages replace, whether back finishes
     * the activity, and whether a childless tap returns a result.
     */
    public boolean isFromLoadButtonActivity;
    /**
     * Static, so one player is shared by every instance; a clip still playing from one page makes
     * taps on audio buttons elsewhere do nothing until it ends.
     */
    protected static MediaPlayer mediaPlayer;
    private Query buttonQuery;
    private ChildEventListener buttonListener;

    public static ButtonFragment newInstance() {
        ButtonFragment fragment = new ButtonFragment();

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buttons = new ArrayList<>();
        auth = FirebaseAuth.getInstance();
        // The engine is ready only after onInit reports success; the third argument names the
        // engine package to use.
        tts = new TextToSpeech(getActivity(), this, "com.google.android.tts");

    }
    @Override
    public void onDestroy() {
        if(tts!=null)
        {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The next view attaches its own listener; only one feeds the grid.
        if (buttonQuery != null) {
            buttonQuery.removeEventListener(buttonListener);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(resource, container, false);
        buttonView = view.findViewById(R.id.gridview);
        SharedPreferences pref = getContext().getSharedPreferences("EES", Context.MODE_PRIVATE);
        // The column count is stored as a string, default "3"; a non-numeric stored value makes
        // parseInt throw NumberFormatException.
        String numberColumn = pref.getString("NumOfColumn", "3");
        int columnCount = Integer.parseInt(numberColumn);
        buttonView.setNumColumns(columnCount);

        // Returning from the back stack keeps this instance and its list, while the new listener
        // replays every existing record through onChildAdded; clearing first keeps items from
        // appearing twice.
        buttons.clear();
        btnAdapter = new EESButtonAdapter(getContext(), buttons);
        buttonView.invalidateViews();
        buttonView.setAdapter(btnAdapter);

        // The database callbacks arrive later on the main thread, so btnEdit and btnUpload, set in
        // addButtonListener, exist by the time onChildAdded clears their animations.
        addFirebaseListener();
        addButtonListener(view);
        return view;
    }

    protected void addButtonListener(View view) {
        btnEdit = view.findViewById(R.id.edit);
        ImageButton btnBack = view.findViewById(R.id.back);
        // When opened from the load-buttons activity, only back shows and it finishes that
        // activity; otherwise only the edit button shows and it opens the edit page.
        if(isFromLoadButtonActivity) {
            btnBack.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.INVISIBLE);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });

        } else {
            btnBack.setVisibility(View.INVISIBLE);
            btnEdit.setVisibility(View.VISIBLE);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment buttonEditFragment = ButtonEditFragment.newInstance();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_layout, buttonEditFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            // The edit button blinks until the first record arrives, when onChildAdded clears the
            // animation.
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(50); //You can manage the time of the blink with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            btnEdit.startAnimation(anim);
        }
    }
    private void addFirebaseListener() {
        FirebaseUser currentUser = auth.getCurrentUser();
        // With no signed-in user no query is made, the grid stays empty and buttonQuery stays
        // null, which onDestroyView checks.
        if(currentUser != null) {
            buttonQuery = database.getReference().child("eesButtons").child(currentUser.getUid()).orderByChild("parent").equalTo(parentId);
            buttonListener = buttonQuery.addChildEventListener(new ChildEventListener() {
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    Log.d(TAG, "onChildAdded:" + dataSnapshot.getValue());
                    if(btnEdit != null) {
                        btnEdit.clearAnimation();
                    }

                    if(btnUpload != null) {
                        btnUpload.clearAnimation();
                    }
                    // The list is sorted after each add, so grid positions follow EESButton's
                    // compareTo order, not the order of arrival.
                    EESButton button = EESButtonManager.SnapshotToEESButton(dataSnapshot);
                    buttons.add(button);
                    Collections.sort(buttons);

                    btnAdapter.notifyDataSetChanged();

                    // Set again on every add, but each listener reads the list at click time, so
                    // pos always indexes the current sorted list.
                    buttonView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                            EESButton button = buttons.get(pos);
                            Log.d("Item Clicked: " , button.title);
                            touchButtonClickListener(button);
                        }
                    });
                }

                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName){
                    String key = dataSnapshot.getKey();

                    // Finds the item by matching its id to the record key; a key not in the list
                    // leaves index at -1 and the change is ignored.
                    int index = -1;
                    for (int i = 0; i < buttons.size(); i++) {
                        EESButton s = buttons.get(i);

                        if (s != null && s.id != null && s.id.equals(key)) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        Log.d(TAG, " Updated fired");
                        EESButton b = EESButtonManager.SnapshotToEESButton(dataSnapshot);
                        // The item is replaced in place and the list is not re-sorted here, so a
                        // change to the sort field moves the item only after the next add sorts
                        // the list.
                        buttons.set(index, b);
                        btnAdapter.notifyDataSetChanged();
                    }
                }

                public void onChildRemoved(DataSnapshot dataSnapshot){
                    String key = dataSnapshot.getKey();

                    int index = -1;
                    for (int i = 0; i < buttons.size(); i++) {
                        EESButton s = buttons.get(i);

                        // Unlike onChildChanged, this search has no null checks on the item or its
                        // id.
                        if (s.id.equals(key)) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        Log.d(TAG, " Deleted fired");
                        buttons.remove(index);
                        btnAdapter.notifyDataSetChanged();
                    }
                }

                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {}

                public void onCancelled(DatabaseError databaseError) {
                    Log.w(TAG, "postComments:onCancelled", databaseError.toException());
                }
            });
        }
    }
    /**
     * Reads the tapped button's children once and then decides: in edit mode it always opens an
     * editable sub page; otherwise it opens a sub page when there is at least one child, or, from
     * the load-buttons activity with no children, returns the button as "selectedBtn" with
     * RESULT_OK and finishes. With no children outside that activity nothing happens.
     */
    protected void goToSubPage(EESButton btn){

        FirebaseUser currentUser = auth.getCurrentUser();
        if(currentUser != null) {
            DatabaseReference eesButtons = database.getReference().child("eesButtons").child(currentUser.getUid());
            eesButtons.orderByChild("parent").equalTo(btn.id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int frameId;
                    // The load-buttons activity hosts pages in its own frame, so the container id
                    // depends on which activity holds this fragment.
                    if(isFromLoadButtonActivity) {
                        frameId = R.id.frame_loadButtons_layout;
                    } else {
                        frameId = R.id.frame_layout;
                    }
                    if(isEditMode) {
                        Fragment buttonEditSubFragment = ButtonEditSubFragment.newInstance(btn.id);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(frameId, buttonEditSubFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        long count = dataSnapshot.getChildrenCount();
                        if(count > 0) {
                            Fragment buttonSubFragment = ButtonSubFragment.newInstance(btn.id, isFromLoadButtonActivity);
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(frameId, buttonSubFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else if(isFromLoadButtonActivity) {
                            Intent intent = new Intent();
                            intent.putExtra("selectedBtn", btn);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onInit(int i) {
        // Picks the installed voice whose name matches the saved one, defaulting to the name in
        // the second argument; with no match the engine keeps its default voice.
        if (i == TextToSpeech.SUCCESS) {
            SharedPreferences pref = getActivity().getSharedPreferences("EES", Context.MODE_PRIVATE);
            String savedVoice = pref.getString("savedVoice", "en-us-x-sfg-local");
            Set<Voice> voices = tts.getVoices();

            for (Voice v : voices) {
                if (v.getName().equals(savedVoice))
                {
                    tts.setVoice(v);
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void touchButtonClickListener(EESButton btn) {
        speak(btn);
        goToSubPage(btn);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void speak(EESButton b){
        // The type checks are separate, so a button whose type is not "Pic", "Aud" or "Vid" does
        // nothing here.
        if(b.type.equals("Pic")) {
            // A tap while speech is playing is ignored rather than queued; QUEUE_FLUSH would
            // otherwise cut off the current speech.
            if (!tts.isSpeaking()) {
                tts.speak(b.title, TextToSpeech.QUEUE_FLUSH, null, null);
            }
        }
        if(b.type.equals("Aud")) {
            if(mediaPlayer == null || !mediaPlayer.isPlaying()) {
                // The finished player is released before a new one takes its place.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                try {
                    // prepare loads the source on the calling thread before start plays it.
                    mediaPlayer.setDataSource(b.audPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(b.type.equals("Vid")) {
            // Opens the video in another app through a view intent with a video MIME type.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(b.vidPath));
            intent.setDataAndType(Uri.parse(b.vidPath), "video/*");
            startActivity(intent);
        }
    }
}
