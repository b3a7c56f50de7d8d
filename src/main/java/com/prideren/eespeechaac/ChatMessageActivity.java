/*
 * Shows one chat conversation and lets the user send typed text or a chosen button as a message.
 * onCreate reads the chat id and user ids from the launching intent, then wires the buttons. It
 * also starts a child listener on conversations/<chatId>, which appends each message to
 * chatMessages, a list shared with ChatMessageAdapter, and redraws the view. Sending goes through
 * SendMessage, which finds or creates the conversation location for the two users before writing.
 * Tapping a row comes back through onItemClick to speak, which reads the message aloud, plays its
 * audio or opens its video, depending on its type.
 */
package com.prideren.eespeechaac;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESButton;
import com.prideren.common.EESChatMessage;
import com.prideren.common.IRecyclerViewItemListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ChatMessageActivity extends AppCompatActivity implements View.OnClickListener, IRecyclerViewItemListener, TextToSpeech.OnInitListener {

    /**
     * Request code passed to LoadButtonActivity and matched in onActivityResult to pick up the
     * chosen button.
     */
    private static final int REQUEST_LOAD_BUTTON_CHECK = 1;
    /**
     * Backing list shared by reference with ChatMessageAdapter; onChildAdded appends to it and
     * then notifies the adapter.
     */
    private List<EESChatMessage> chatMessages;
    private ChatMessageAdapter chatMessageAdapter;
    /**
     * Static, so one player is shared by every instance of this screen; speak creates it and
     * replaces it.
     */
    protected static MediaPlayer mediaPlayer;
    private LinearLayoutManager linearLayoutManager;

    /**
     * chatId names the conversations child that addFirebaseListener watches. fromUserId and
     * toUserId address the per-user conversation entries that SendMessage reads and writes.
     */
    String chatId;
    String toUserId;
    EditText chatTextView;
    String toUserProfile;
    String fromUserId;
    protected String TAG = "ChatMessageActivity";
    /**
     * Created in onCreate, configured in onInit once the engine reports ready, and shut down in
     * onDestroy.
     */
    TextToSpeech tts;

    /**
     * Values returned by ChatMessageAdapter.getItemViewType: 0 when a message's fromID is
     * fromUserId, 1 for any other sender.
     */
    public static final int VIEW_TYPE_FROM_MESSAGE = 0;
    public static final int VIEW_TYPE_TO_MESSAGE = 1;

    final FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Both the query and its listener are kept so onDestroy can detach the same listener that was
     * attached.
     */
    private Query messagesQuery;
    private ChildEventListener messagesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_message);

        // The launching intent supplies the conversation id, both user ids, and the other user's
        // profile picture link.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            chatId = extras.getString("chatId"); // retrieve the data using keyName
            toUserId = extras.getString("toUserId");
            toUserProfile = extras.getString("toUserProfile");
            fromUserId = extras.getString("fromUserId");
        }

        chatMessages = new ArrayList<EESChatMessage>();

        // The third argument asks for the Google text-to-speech engine by package name; onInit is
        // called once it is ready.
        tts = new TextToSpeech(this, this, "com.google.android.tts");

        addButtonListener();
        addFirebaseListener();
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // The listener would keep this finished screen and its messages alive.
        if (messagesQuery != null) {
            messagesQuery.removeEventListener(messagesListener);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // One handler serves all three buttons and tells them apart by view id.
        if (v.getId() == R.id.btnSend) {
            String chatText = chatTextView.getText().toString();
            // Empty input sends nothing; whitespace-only text is still sent, because the text is
            // not trimmed.
            if (!chatText.isEmpty()) {
                EESChatMessage newMessage = new EESChatMessage();
                newMessage.fromID = fromUserId;
                newMessage.toID = toUserId;
                newMessage.title = chatText;
                // Txt marks plain text, which speak later reads aloud.
                newMessage.type = "Txt";
                // Milliseconds divided by 1000 give whole seconds, which are then narrowed to int;
                // for example, 1,700,000,123,456 ms becomes 1,700,000,123.
                newMessage.timestamp = (int) (System.currentTimeMillis() / 1000L);
                SendMessage(newMessage);
            }
        }


        if (v.getId() == R.id.back)
        {
            finish();
        }

        if (v.getId() == R.id.btnLoad) {
            Intent i = new Intent(ChatMessageActivity.this, LoadButtonActivity.class);
            // The picked button comes back in onActivityResult under REQUEST_LOAD_BUTTON_CHECK.
            startActivityForResult(i, REQUEST_LOAD_BUTTON_CHECK);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == REQUEST_LOAD_BUTTON_CHECK) {
            // A cancelled pick, missing extras or a missing selectedBtn all send nothing.
            if (resultCode == RESULT_OK) {
                Bundle extras = result.getExtras();
                if (extras != null) {
                    EESButton btnSelected = extras.getParcelable("selectedBtn"); // retrieve the data using keyName
                    if (btnSelected != null) {
                        EESChatMessage newMessage = new EESChatMessage();
                        newMessage.fromID = fromUserId;
                        newMessage.toID = toUserId;
                        newMessage.title = btnSelected.title;
                        newMessage.picPath = btnSelected.picPath;
                        // The button's type is copied as it is. Only Vid and Aud fill contentPath;
                        // other types, such as Pic, keep it null and rely on title and picPath.
                        newMessage.type = btnSelected.type;

                        if (btnSelected.type.equals("Vid")) {
                            newMessage.contentPath = btnSelected.vidPath;
                        }
                        if (btnSelected.type.equals("Aud")) {
                            newMessage.contentPath = btnSelected.audPath;
                        }
                        newMessage.timestamp = (int) (System.currentTimeMillis() / 1000L);
                        SendMessage(newMessage);
                    }
                }
            }
        }
    }

    private void addButtonListener() {

        final ImageButton sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);

        final ImageButton backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);

        final ImageButton loadButton = findViewById(R.id.btnLoad);
        loadButton.setOnClickListener(this);

        chatTextView = findViewById(R.id.editWriteMessage);
    }

    private void addFirebaseListener() {
        // Vertical and not reversed, so the oldest messages sit at the top and the newest at the
        // bottom, where onChildAdded scrolls.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        RecyclerView messageRecyclerView = findViewById(R.id.recyclerChat);

        messageRecyclerView.setLayoutManager(linearLayoutManager);


        // The adapter gets the same list instance, so appends made in onChildAdded show up after
        // notifyDataSetChanged.
        chatMessageAdapter = new ChatMessageAdapter(this, chatMessages, fromUserId, toUserProfile, this);

        // A child listener fires first for every message already stored under the chat and then
        // for each new one. This one registration therefore both loads the history and follows new
        // messages.
        messagesQuery = database.getReference().child("conversations")
                .child(this.chatId);
        messagesListener = messagesQuery
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        // Null values are skipped. Scrolling to size - 1 keeps the newest message
                        // in view; for example, with 5 messages it shows index 4.
                        if (dataSnapshot.getValue() != null) {
                            EESChatMessage msg = dataSnapshot.getValue(EESChatMessage.class);
                            chatMessages.add(msg);
                            chatMessageAdapter.notifyDataSetChanged();
                            linearLayoutManager.scrollToPosition(chatMessages.size() - 1);
                        }
                    }

                    // Only additions reach the list; edits, removals and moves in the database
                    // leave the shown messages as they are.
                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        messageRecyclerView.setAdapter(chatMessageAdapter);

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onItemClick(View v, int pos) {
        Log.d(TAG, "onItemClicked:" + pos);
        speak(chatMessages.get(pos));
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onInit(int status) {
        // A voice is chosen only on success. The saved name is read from the EES preferences, with
        // a fallback name, and the voice with exactly that name is set; if none matches, the
        // engine keeps its default voice.
        if (status == TextToSpeech.SUCCESS) {
            SharedPreferences preferences = getSharedPreferences("EES", MODE_PRIVATE);
            String savedVoice = preferences.getString("savedVoice", "en-us-x-sfg-local");

            final Set<Voice> voices = tts.getVoices();
            for (Voice avoice : voices) {
                if (avoice.getName().equals(savedVoice)) {

                    tts.setVoice(avoice);
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void speak(EESChatMessage msg) {


        // Pic and Txt both speak the title. A tap while speech is running is ignored rather than
        // queued, and QUEUE_FLUSH drops anything still pending.
        if (msg.type.equals("Pic") || msg.type.equals("Txt")) {
            if (!tts.isSpeaking())
                tts.speak(msg.title, TextToSpeech.QUEUE_FLUSH, null, null);
        }


        if (msg.type.equals("Aud")) {

            // A new clip starts only when nothing is playing, so taps during playback are ignored.
            // prepare blocks until the source is ready; an IOException is only printed, and the
            // new player is left unstarted.
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                // The finished player is released before a new one takes its place.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(msg.contentPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (msg.type.equals("Vid")) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.contentPath));
            intent.setDataAndType(Uri.parse(msg.contentPath), "video/*");
            startActivity(intent);

        }
    }

    /**
     * Reads users/<from>/conversations/<to> once; its location child names the conversation that
     * holds the messages. If the entry exists, the message goes under a new push key there.
     * Otherwise a new conversation key is made, the message is written under it, and the location
     * is stored on both users' entries so the next send from either side finds it.
     */
    private void
    SendMessage(final EESChatMessage newMessage) {
        database.getReference().child("users").child(fromUserId).child("conversations").child(toUserId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (dataSnapshot.exists()) {
                                    String locationId = (String) dataSnapshot.child("location").getValue();
                                    // push().getKey() only generates a unique key locally; nothing
                                    // is stored until setValue runs.
                                    String messageId = database.getReference().child("conversations")
                                            .child(locationId).push().getKey();

                                    database.getReference().child("conversations")
                                            .child(locationId)
                                            .child(messageId)
                                            .setValue(newMessage);
                                } else {
                                    String conversationId = database.getReference().child("conversations")
                                            .push().getKey();

                                    String messageId = database.getReference().child("conversations")
                                            .child(conversationId).push().getKey();

                                    database.getReference().child("conversations")
                                            .child(conversationId)
                                            .child(messageId)
                                            .setValue(newMessage);

                                    // The same map goes to both sides; for example,
                                    // users/A/conversations/B and users/B/conversations/A both get
                                    // location set to the new key.
                                    HashMap<String, Object> details = new HashMap<>();
                                    details.put("location", conversationId);

                                    database.getReference().child("users").child(fromUserId).child("conversations").child(toUserId).updateChildren(details);
                                    database.getReference().child("users").child(toUserId).child("conversations").child(fromUserId).updateChildren(details);
                                }
                            }
                            // If the read is cancelled, the message is never written.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
    }


}
