/*
 * Robolectric tests of the main button grid. Each test writes EESButton records under
 * eesButtons/<uid> for a freshly signed-up user and then builds MainActivity. It idles the main
 * looper so the database callbacks can fill the adapter, and it lays the grid out so child views
 * exist to read and tap. The tests check sort order, speech on tap, moving into and out of
 * sub-levels, and audio and video playback. The static helpers shown, grid, title and tap are also
 * reused by EditButtonsTest.
 */
package com.prideren.eespeechaac;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.prideren.common.EESButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import layout.ButtonFragment;
import layout.ButtonSubFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTextToSpeech.class)
public class ButtonsTest {
    String uid;

    @Before
    public void setUp() {
        // Host.setUp runs before signUp on every test, and the uid that signUp returns keys every
        // button the test writes.
        Host.setUp(RuntimeEnvironment.getApplication());
        uid = Host.signUp("Ann");
    }

    @Test
    public void gridShowsTopLevelButtonsInOrderAndTapSpeaksPicTitle() {
        // Drink is written first with order 2 and Eat second with order 1, so expecting Eat at
        // position 0 checks that the grid sorts by the order field rather than by insertion.
        FirebaseDatabase.getInstance().getReference().child("eesButtons").child(uid).push()
                .setValue(new EESButton("", 2, "Drink", "FF0000", "", "", "Pic", "P"));
        FirebaseDatabase.getInstance().getReference().child("eesButtons").child(uid).push()
                .setValue(new EESButton("", 1, "Eat", "00FF00", "", "", "Pic", "P"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the posted database listeners deliver the two buttons before the adapter count is
        // read.
        shadowOf(getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.gridview);
        // Measuring and laying out at 1000x1200 creates the child views that getChildAt needs;
        // before layout getChildAt(0) has nothing to return.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1200);
        assertEquals(2, grid.getAdapter().getCount());
        TextView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.text);
        assertEquals("Eat", first.getText().toString());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(getMainLooper()).idle();
        // A Pic-type button is expected to speak its title through the shadowed TextToSpeech.
        assertEquals("Eat", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void buttonWithChildrenOpensThemAndHomeReturnsToTop() {
        // Apple's parent is Food's push key, which makes it a child of Food, while Food's parent
        // "P" marks it as top level.
        DatabaseReference food = mine().push();
        food.setValue(new EESButton("", 1, "Food", "FF0000", "", "", "Pic", "P"));
        mine().push().setValue(new EESButton("", 1, "Apple", "00FF00", "", "", "Pic", food.getKey()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping Food, which has a child, is expected to swap in ButtonSubFragment, whose first
        // cell is Apple.
        tap(main, 0);
        assertEquals(ButtonSubFragment.class, shown(main).getClass());
        assertEquals("Apple", title(main, 0));
        shown(main).getView().findViewById(R.id.home).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(ButtonFragment.class, shown(main).getClass());
        assertEquals("Food", title(main, 0));
    }

    @Test
    public void audButtonPlaysAudPathAndVidButtonViewsVidPath() {
        // For the Aud button the audio path sits in the sixth constructor argument; for the Vid
        // button the video path sits in the first.
        mine().push().setValue(new EESButton("", 1, "Song", "FF0000", "", "file:/a.aac", "Aud", "P"));
        mine().push().setValue(new EESButton("file:/v.mp4", 2, "Clip", "00FF00", "", "", "Vid", "P"));
        // Registering media info lets the shadow MediaPlayer prepare this source; the create
        // listener keeps the shadow of whichever player the app creates.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:/a.aac"), new ShadowMediaPlayer.MediaInfo(10, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, 0);
        assertEquals(DataSource.toDataSource("file:/a.aac"), player[0].getDataSource());
        assertTrue(player[0].isReallyPlaying());
        // Advancing one second runs past the 10 ms duration registered above, so the audio
        // finishes before the video tap.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tap(main, 1);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file:/v.mp4"), view.getData());
        assertEquals("video/*", view.getType());
        assertEquals(ButtonFragment.class, shown(main).getClass());
    }

    DatabaseReference mine() {
        return FirebaseDatabase.getInstance().getReference().child("eesButtons").child(uid);
    }

    static androidx.fragment.app.Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * Looks the grid up inside whichever fragment is currently shown, so it follows navigation
     * between levels.
     */
    static GridView grid(MainActivity main) {
        shadowOf(getMainLooper()).idle();
        GridView grid = shown(main).getView().findViewById(R.id.gridview);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1200);
        return grid;
    }

    static String title(MainActivity main, int i) {
        GridView grid = grid(main);
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text)).getText().toString();
    }

    /**
     * Idling after the click lets any fragment transaction or database work finish before the
     * caller asserts.
     */
    static void tap(MainActivity main, int i) {
        GridView grid = grid(main);
        grid.performItemClick(grid.getChildAt(i), i, i);
        shadowOf(getMainLooper()).idle();
    }
}
