package com.prideren.eespeechaac;

import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.prideren.common.EESButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTextToSpeech.class)
public class ButtonsTest {
    String uid;

    @Before
    public void setUp() {
        Host.setUp(RuntimeEnvironment.getApplication());
        uid = Host.signUp("Ann");
    }

    @Test
    public void gridShowsTopLevelButtonsInOrderAndTapSpeaksPicTitle() {
        FirebaseDatabase.getInstance().getReference().child("eesButtons").child(uid).push()
                .setValue(new EESButton("", 2, "Drink", "FF0000", "", "", "Pic", "P"));
        FirebaseDatabase.getInstance().getReference().child("eesButtons").child(uid).push()
                .setValue(new EESButton("", 1, "Eat", "00FF00", "", "", "Pic", "P"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.gridview);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1200);
        assertEquals(2, grid.getAdapter().getCount());
        TextView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.text);
        assertEquals("Eat", first.getText().toString());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals("Eat", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
