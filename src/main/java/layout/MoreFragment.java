/*
 * Settings screen for speech language, voice, and column and row counts, plus logout,
 * subscriptions, a support email and the app version. onCreate starts a TextToSpeech engine, and
 * onCreateView binds four spinners to the shared lists and restores the column and row counts from
 * the "EES" preferences. When the engine reports success, onInit fills the language list, restores
 * the saved language, loads that language's voices and restores the saved voice. Picking a
 * language reloads the voices through loadVoices. onPause writes the spinner choices back to the
 * same preferences, and onDestroy shuts the engine down.
 */
package layout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.prideren.common.EESSpinnerItem;
import com.prideren.eespeechaac.LoginActivity;
import com.prideren.eespeechaac.R;
import com.prideren.eespeechaac.SubscriptionsActivity;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MoreFragment extends Fragment implements TextToSpeech.OnInitListener, AdapterView.OnItemSelectedListener {
    Spinner languageSpinner;
    ArrayAdapter languageAdapter;

    Spinner voiceSpinner;
    ArrayAdapter voiceAdapter;

    Spinner columnSpinner;
    ArrayAdapter columnAdapter;

    Spinner rowSpinner;
    ArrayAdapter rowAdapter;

    /**
     * Started in onCreate and released in onDestroy; its languages and voices are only read after
     * onInit reports success.
     */
    TextToSpeech tts;

    /**
     * Holds the display names of the engine's locales, filled in onInit and sorted, so a spinner
     * position is an index into this sorted order.
     */
    List<String> languageList = new ArrayList<String>();
    /**
     * Holds only the voices of the chosen language; itemId keeps the full engine voice name that
     * gets saved, and displayName the part after '#'.
     */
    List<EESSpinnerItem> voiceList = new ArrayList<EESSpinnerItem>();
    List<String> layoutList = new ArrayList<String>();
    private FirebaseAuth mAuth;

    public MoreFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment MoreFragment.
     */

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the logout button's sign-out.
        mAuth = FirebaseAuth.getInstance();
        // The third argument names the engine package to use; onInit on this fragment is called
        // once the engine has started or failed.
        this.tts = new TextToSpeech(getActivity(), this, "com.google.android.tts");
        // Values are strings "1" to "10", so the strings saved in onPause match what getPosition
        // looks up in onCreateView.
        layoutList= Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
    }

    @Override
    public void onDestroy() {

        if (tts != null) {
            // stop ends any speech in progress, and shutdown then releases the engine's resources.
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saved here, not in onDestroy: the next tab's fragment reads these preferences when it is
        // created, which is before this fragment is destroyed.
        // Each position indexes the same list its spinner's adapter shows, so the lists must keep
        // the order the spinners display. An empty spinner (engine not started yet, or no voice
        // for the language) has position -1, and its setting keeps the value saved before.
        int voice = voiceSpinner.getSelectedItemPosition();
        int language = languageSpinner.getSelectedItemPosition();
        int column = columnSpinner.getSelectedItemPosition();
        int row = rowSpinner.getSelectedItemPosition();
        if (voice != AdapterView.INVALID_POSITION)
            Log.d("Voice Sleected", voiceList.get(voice).displayName);
        if (language != AdapterView.INVALID_POSITION)
            Log.d("Lannge Sleeceted", languageList.get(language));
        // we need to save language choice
        SharedPreferences eesPref = getActivity().getSharedPreferences("EES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = eesPref.edit();

        if (language != AdapterView.INVALID_POSITION)
            editor.putString("savedLanguage", languageList.get(language));
        if (voice != AdapterView.INVALID_POSITION)
            editor.putString("savedVoice", voiceList.get(voice).itemId);
        // Column and row are written on every pause, as a string taken from layoutList; for
        // example, position 3 saves "4".
        editor.putString("NumOfColumn", layoutList.get(column));
        editor.putString("NumOfRow", layoutList.get(row));

        // apply writes in the background and returns at once, so onPause does not wait on disk.
        editor.apply();


        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        Button logout=view.findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signs out first, then opens the login screen. CLEAR_TOP drops any activities
                // above it on the stack, and finish closes the host activity so Back does not
                // return here.
                mAuth.signOut();

                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        });
        
        Button buy_btn = view.findViewById(R.id.buy_btn);
        buy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the subscriptions screen on top; this activity stays underneath.
                Intent intent = new Intent(getContext(), SubscriptionsActivity.class);
                startActivity(intent);
            }
        });

        Button email_us = view.findViewById(R.id.email_us);

        email_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "EESpeech AAC Question");
                // The chooser lets the user pick a mail app each time instead of using a
                // remembered default.
                startActivity(Intent.createChooser(intent, "Email via..."));
            }
        });

        // All four spinners send selection events to this fragment's onItemSelected, which tells
        // them apart by view id.
        languageSpinner=view.findViewById(R.id.language_spinner);
        // The adapter wraps languageList itself, so languages added later in onInit show up after
        // notifyDataSetChanged.
        languageAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, languageList);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setOnItemSelectedListener(this);

        voiceSpinner=view.findViewById(R.id.voice_spinner);
        // Wraps voiceList itself, so each rebuild in loadVoices shows up after its
        // notifyDataSetChanged.
        voiceAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, voiceList);
        voiceSpinner.setAdapter(voiceAdapter);
        voiceSpinner.setOnItemSelectedListener(this);

        columnSpinner=view.findViewById(R.id.column_spinner);
        // The column and row adapters share layoutList, so both offer the same ten values.
        columnAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, layoutList);
        columnSpinner.setAdapter(columnAdapter);
        columnSpinner.setOnItemSelectedListener(this);

        rowSpinner=view.findViewById(R.id.row_spinner);
        rowAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, layoutList);
        rowSpinner.setAdapter(rowAdapter);
        rowSpinner.setOnItemSelectedListener(this);

        SharedPreferences eesPref = getActivity().getSharedPreferences("EES", Context.MODE_PRIVATE);
        // The default "3" is at position 2 of layoutList, so the first run shows three columns and
        // three rows.
        String numOfColumn = eesPref.getString("NumOfColumn","3");
        int spinnerPosition = columnAdapter.getPosition(numOfColumn);
        columnSpinner.setSelection(spinnerPosition);


        String numOfRow = eesPref.getString("NumOfRow","3");
        spinnerPosition = rowAdapter.getPosition(numOfRow);
        rowSpinner.setSelection(spinnerPosition);

        try {
            // Shows the installed versionName in the about text; if the package lookup fails, the
            // stack trace is printed and the text keeps its layout value.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            TextView aboutUsText = view.findViewById(R.id.about_text);
            aboutUsText.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS leaves both lists empty, so the spinners stay empty and
        // onPause skips the language and voice keys.
        if (status == TextToSpeech.SUCCESS) {
            for (Locale locale : this.tts.getAvailableLanguages()) {
                languageList.add(locale.getDisplayName());
            }
            // Sorts the names alphabetically; onPause saves by position, so that position must
            // point into this same sorted list.
            Collections.sort(languageList);
            // check if we already saved action before
            SharedPreferences eesPref = getActivity().getSharedPreferences("EES", Context.MODE_PRIVATE);
            // The saved value is a locale display name, and getPosition matches it by exact
            // string.
            String savedLanguage = eesPref.getString("savedLanguage", "English (United States)");
            Log.d("Shared Language -->>", savedLanguage);
            int spinnerPosition = languageAdapter.getPosition(savedLanguage);
            // A name the engine does not list (saved or defaulted in another display language)
            // falls back to the first language, which the spinner shows anyway.
            if (spinnerPosition == -1)
                spinnerPosition = 0;
            languageSpinner.setSelection(spinnerPosition);
            languageAdapter.notifyDataSetChanged();
            // The chosen language's voices must be listed before the saved voice can be searched
            // for.
            loadVoices(spinnerPosition);
            //set Voice

            String savedVoice = eesPref.getString("savedVoice", "en-us-x-sfg-local");
            Log.d("Shared Voice -->>", savedVoice);
            int voicePosition = -1;
            for(int i=0; i< voiceList.size(); i++){
                if(voiceList.get(i).itemId.equals(savedVoice)){
                    voicePosition = i;
                    break;
                }
            }
            if(voicePosition != -1)
                voiceSpinner.setSelection(voicePosition);


        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a language change reloads voices. Voice, column and row are just read back in
        // onPause.
        if (parent.getId() == R.id.language_spinner){
            loadVoices(position);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void loadVoices(int position){
        // Cleared first so the list never mixes voices of two languages.
        voiceList.clear();
        Set<Voice> allVoices;
        allVoices = this.tts.getVoices();
        for(Voice tempVoice: allVoices){
            Log.d("TempVoice", tempVoice.getName());
            // A voice belongs to the chosen language when its locale's display name equals that
            // language's name, which is the same form languageList stores.
            if(tempVoice.getLocale().getDisplayName().equals(languageList.get(position))){
                String displayName = tempVoice.getName();
                // For example, a name "ab#cd" has '#' at index 2 and is shown as "cd"; a name with
                // no '#' (-1), or with '#' first (0), is shown whole.
                int hashPosition = displayName.indexOf("#");
                if(hashPosition > 0){
                    displayName = displayName.substring(hashPosition + 1);
                }
                EESSpinnerItem tempItem = new EESSpinnerItem(tempVoice.getName(), displayName);
                voiceList.add(tempItem);
            }
        }
        // Sorts by EESSpinnerItem's own ordering; positions saved in onPause index this sorted
        // list.
        Collections.sort(voiceList);
        voiceAdapter.notifyDataSetChanged();
    }
}
