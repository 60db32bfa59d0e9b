/*
 * Tests the voicemail greeting row of SettingsActivity against the StubServer's greeting store for
 * "alice". Recording writes a temporary file that is then uploaded. An uploaded greeting can be
 * played and deleted. Recording without mounted storage shows the insert-SD-card toast instead.
 * setUp gives ShadowMediaPlayer a 1000 ms media info for the greeting streaming URI, and openRow
 * builds the activity, runs the main looper and climbs two parents from the record button to reach
 * the whole row.
 */
package unique.packagename.settings.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;
import unique.packagename.R;
import unique.packagename.TestSupport;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.util.StorageUtils;
import unique.packagename.voicemail.greeting.GreetingManager;

@RunWith(RobolectricTestRunner.class)
public class PreferenceGreetingVoicemailTest {

    /**
     * The bytes written as the recording; the upload is checked by comparing them byte for byte.
     */
    private static final byte[] VOICE = {1, 2, 3, 4, 5};
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn("alice", "secret");
        stub = TestSupport.startStub();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, new GreetingManager().getUriToStreaming(), null),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** The greeting row of the settings screen. */
    private View openRow() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (View) activity.findViewById(R.id.nagrywaj).getParent().getParent();
    }

    @Test
    public void recordsAndUploadsTheGreeting() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so their states can be checked after the upload.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Recording needs mounted storage; the last test covers the unmounted case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View row = openRow();
        View record = row.findViewById(R.id.nagrywaj);
        record.performClick();
        // The first click starts recording, and the row's text changes to the stop prompt.
        assertTrue(((TextView) row.findViewById(R.id.info_text)).getText().toString().endsWith("to stop recording"));
        // what the microphone would have recorded
        Files.write(new File(StorageUtils.getFolder("temp/"), "greeting_voicemail_temporary.mp3").toPath(), VOICE);

        // Moves the shadow clock forward 1000 ms. The test then waits for the record button to
        // have a click listener again before clicking it to stop.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        TestSupport.waitFor(record::hasOnClickListeners);
        record.performClick();
        TestSupport.waitFor(() -> app.getString(R.string.uploading_success).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(VOICE, stub.greeting.getGreeting("alice"));
        // the upload binds a new player; every earlier one is released
        assertTrue(players.size() > 1);
        for (MediaPlayer player : players.subList(0, players.size() - 1)) {
            // END is the state a shadow player reaches after release().
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void playsAndDeletesTheGreeting() throws Exception {
        stub.greeting.setGreeting("alice", VOICE);
        View row = openRow();
        View player = row.findViewById(R.id.recorder);
        assertEquals(View.VISIBLE, player.getVisibility());
        row.findViewById(R.id.greeting_voicemail_play).performClick();
        // Playing swaps the icon's background to button_stop.
        assertEquals(R.drawable.button_stop,
                shadowOf(row.findViewById(R.id.greeting_voicemail_stop_play_icon).getBackground()).getCreatedFromResId());

        row.findViewById(R.id.greeting_voicemail_delete).performClick();
        TestSupport.waitFor(() -> app.getString(R.string.deleting_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(stub.greeting.getGreeting("alice"));
        // After deletion the server has no greeting and the player controls are hidden.
        assertEquals(View.GONE, player.getVisibility());
    }

    @Test
    public void asksForStorageWhenNotMounted() {
        // With storage removed, the record click must only show the toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        openRow().findViewById(R.id.nagrywaj).performClick();
        assertEquals(app.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
    }
}
