/*
 * Lets the user change a button's title and hex colour, pick a picture or video through the system
 * content picker, and record a voice clip with the microphone. Picked and recorded media are only
 * held on the EESButton object until Save. Save checks the colour first, then writes title and
 * colour to the database, and only after that write succeeds counts the pending media and starts
 * their upload. The screen closes when the count of completion callbacks reaches zero. The
 * recorder is shared state: the record button toggles it, save stops it, and onDestroy releases
 * it.
 */
package com.prideren.eespeechaac;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prideren.common.EESButton;
import com.prideren.common.EESButtonManager;
import com.prideren.common.IUnloadCompleteListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Edits one existing button (extra "btn", id set): title, colour, picture, recorded audio and
 * video. Save writes title and colour to eesButtons/{uid}/{id}, then hands pending media to
 * EESButtonManager.UploadButton, which also sets the type to Aud or Vid when that upload finishes.
 */
public class EditDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes: the picture and video codes route onActivityResult, and the record code
     * routes onRequestPermissionsResult. The two picker codes share onActivityResult, so they must
     * stay distinct.
     */
    private static final int REQUEST_PICK_PICTURE = 1;
    private static final int REQUEST_PICK_VIDEO = 2;
    private static final int REQUEST_RECORD_AUDIO = 3;

    final FirebaseAuth auth = FirebaseAuth.getInstance();
    final FirebaseDatabase database = FirebaseDatabase.getInstance();

    EESButton btn;
    EditText titleText;
    EditText colorText;
    ImageView pictureView;
    Button btnRecord;
    /**
     * Non-null exactly while a recording is running; onClick uses this to decide whether the
     * record button starts or stops recording.
     */
    MediaRecorder recorder;
    /**
     * The cache-directory file the current recording is written to; it is copied into
     * btn.audioTempLocalPath only if stop() succeeds.
     */
    String recordingPath;
    /**
     * Counts the uploads started by uploadMedia that have not yet reported completion.
     */
    int pendingUploads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_detail);

        // Without the button there is nothing to edit, so the screen closes before any view is
        // bound.
        btn = getIntent().getParcelableExtra("btn");
        if (btn == null) {
            finish();
            return;
        }

        titleText = findViewById(R.id.editTitle);
        titleText.setText(btn.title);
        colorText = findViewById(R.id.editColor);
        colorText.setText(btn.color);

        pictureView = findViewById(R.id.imagePicture);
        // Only a non-empty stored path is loaded; otherwise the layout's own picture stays.
        if (btn.picPath != null && !btn.picPath.isEmpty()) {
            Picasso.with(this).load(btn.picPath).into(pictureView);
        }

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btnPicture).setOnClickListener(this);
        findViewById(R.id.btnVideo).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        btnRecord = findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // A recording still running when the screen goes away is released without stop(), so its
        // file is never set on the button.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }

        if (v.getId() == R.id.btnPicture) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_PICTURE);
        }

        if (v.getId() == R.id.btnVideo) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            startActivityForResult(intent, REQUEST_PICK_VIDEO);
        }

        if (v.getId() == R.id.btnRecord) {
            // A second press while recording stops it. Without the permission, the request is made
            // and recording starts from onRequestPermissionsResult once it is granted.
            if (recorder != null) {
                stopRecording();
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            } else {
                startRecording();
            }
        }

        if (v.getId() == R.id.btnSave) {
            save();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or empty result leaves recording off.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A cancelled picker returns no data, and nothing on the button changes.
        if (resultCode != RESULT_OK || result == null || result.getData() == null) {
            return;
        }
        Uri uri = result.getData();
        try {
            if (requestCode == REQUEST_PICK_PICTURE) {
                // The whole picture is decoded into memory and kept on btn.bitmap, which
                // uploadMedia then counts as a pending upload.
                InputStream in = getContentResolver().openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                // decodeStream returns null for content it cannot decode as an image.
                if (bitmap == null) {
                    Toast.makeText(this, "Could not read the picture", Toast.LENGTH_SHORT).show();
                    return;
                }
                btn.bitmap = bitmap;
                pictureView.setImageBitmap(bitmap);
            }

            if (requestCode == REQUEST_PICK_VIDEO) {
                // UploadButton uploads from a local file, so the picked video is copied first.
                File file = File.createTempFile("video", null, getCacheDir());
                InputStream in = getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB blocks until read returns -1 at the end of the stream; for
                // example, a 20,000-byte video is copied as blocks of 8192, 8192 and 3616 bytes.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                in.close();
                out.close();
                // Setting this path is what makes uploadMedia count a video upload.
                btn.videoTempLocalPath = file.getPath();
                Toast.makeText(this, "Video selected", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Toast.makeText(this, "Could not read the file", Toast.LENGTH_SHORT).show();
        }
    }

    private void startRecording() {
        // A new recorder is created for each recording. The setup calls follow the order
        // MediaRecorder requires: source, format, encoder, output file, prepare, start.
        recorder = new MediaRecorder();
        try {
            recordingPath = File.createTempFile("audio", ".aac", getCacheDir()).getPath();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // ADTS AAC matches the "audio/aac" type UploadButton names for the voice file.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingPath);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // A failure at any step releases the half-built recorder and clears the field, so the
            // next press tries to start again rather than stop.
            recorder.release();
            recorder = null;
            Toast.makeText(this, "Could not start recording", Toast.LENGTH_SHORT).show();
            return;
        }
        btnRecord.setText("Stop");
    }

    private void stopRecording() {
        // The audio path is set only when stop() succeeds, so a failed recording is never handed
        // to the upload.
        try {
            recorder.stop();
            btn.audioTempLocalPath = recordingPath;
            Toast.makeText(this, "Recorded", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded.
            Toast.makeText(this, "Recording failed", Toast.LENGTH_SHORT).show();
        }
        // Release runs in both cases, so the recorder never stays non-null after a stop attempt.
        recorder.release();
        recorder = null;
        btnRecord.setText("Record");
    }

    private void save() {
        String title = titleText.getText().toString().trim();
        String color = colorText.getText().toString().trim();
        // A leading # is stripped so the colour is stored as bare hex: "#ECF0F1" becomes "ECF0F1".
        // With # prepended, parseColor accepts only 6 or 8 hex digits, so "ECF" or an empty field
        // is refused.
        if (color.startsWith("#")) {
            color = color.substring(1);
        }
        // EESButtonAdapter draws the button with Color.parseColor("#" + color), so a colour it
        // cannot parse is refused here and nothing is saved.
        try {
            Color.parseColor("#" + color);
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, "Please enter a colour as hex, e.g. ECF0F1", Toast.LENGTH_SHORT).show();
            return;
        }
        // A recording still running is stopped first, so its file is on btn before uploadMedia
        // counts the pending media.
        if (recorder != null) {
            stopRecording();
        }

        // UploadButton writes btn.toMap(), so it must carry the new title and colour too.
        btn.title = title;
        btn.color = color;

        HashMap<String, Object> values = new HashMap<>();
        values.put("title", title);
        values.put("color", color);
        // Only title and colour are written here; updateChildren leaves the record's other
        // children as they are.
        database.getReference().child("eesButtons").child(auth.getCurrentUser().getUid()).child(btn.id)
                .updateChildren(values, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // On failure the screen stays open with its edits, so Save can be pressed
                        // again. Media uploads start only after the text fields are written.
                        if (databaseError != null) {
                            Toast.makeText(EditDetailActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        uploadMedia();
                    }
                });
    }

    private void uploadMedia() {
        // Each kind of media set on btn counts once. For example, a picture plus a recording gives
        // 2, and the screen closes after the second completion callback.
        pendingUploads = 0;
        if (btn.bitmap != null) pendingUploads++;
        if (btn.audioTempLocalPath != null) pendingUploads++;
        if (btn.videoTempLocalPath != null) pendingUploads++;

        // With no media, the save is complete once the database write has succeeded.
        if (pendingUploads == 0) {
            finish();
            return;
        }

        // UploadButton calls this once per finished upload; the editor closes after the last one.
        EESButtonManager.unloadCompleteListener = new IUnloadCompleteListener() {
            @Override
            public void uploadCompletedEvent() {
                pendingUploads--;
                if (pendingUploads == 0) {
                    Toast.makeText(EditDetailActivity.this, "Uploaded", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        };
        Toast.makeText(this, "Uploading...", Toast.LENGTH_SHORT).show();
        // The listener is assigned before this call, so a completion reported at once is still
        // counted.
        EESButtonManager.UploadButton(btn);
    }
}
