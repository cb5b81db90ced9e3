/*
 * Tests the music player against FakeMediaStore rows that point at empty files in a temporary
 * folder, with every media source reported as 60 seconds long. Each test fills the store and
 * builds a player from the application's settings as the app does. It then checks the sources the
 * player lists, the track it picks, the toasts it shows and the music rows of the settings screen.
 * The toasts() helper reads every toast shown so far in the test, so checks use contains rather
 * than only the latest toast.
 */
package com.calnozo.fhp.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.fhp.FhpApp;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.config.SettingsActivity;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.menu.MenuActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /**
     * Real files are created so that each track's _data path exists on disk.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private FhpApp app;
    private FakeMediaStore store;

    @Before
    public void setUp() {
        app = (FhpApp) RuntimeEnvironment.getApplication();
        store = FakeMediaStore.install();
        // MediaInfo(60000, 0) gives every source a 60000 ms duration and no preparation delay, so
        // players can prepare straight away.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private String file(String name) throws IOException {
        return dir.newFile(name).getPath();
    }

    /** Three tracks; album Hits holds the first two, playlist Rock the third; Empty and None hold none. */
    private void deviceMusic() throws IOException {
        // Tracks 1 and 2 belong to album 10 Hits and track 3 to album 12 Live; album 11 Empty
        // holds no track, playlist Rock holds index 2 (Third) and playlist None holds nothing.
        store.track(1, file("a.mp3"), "First", 10).track(2, file("b.mp3"), "Second", 10)
                .track(3, file("c.mp3"), "Third", 12)
                .album(10, "Hits").album(11, "Empty").album(12, "Live")
                .playlist(5, "Rock", 2).playlist(6, "None");
    }

    /** As FhpApp builds it. */
    private MusicPlayer newPlayer() {
        return new MusicPlayer(app, app.achievements, app.config.getPlaylist(),
                app.config.isShuffleOn(), app.config.getMusicVolume());
    }

    private static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Reads each toast's view as a TextView, the form these toasts take in the test.
            texts.add(((TextView) toast.getView()).getText().toString());
        }
        return texts;
    }

    private SettingsActivity openSoundTab() {
        // The stored list value 3 makes the settings screen open on the tab holding the music
        // rows.
        app.config.settingsListSetting.setValue(3);
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("com.calnozo.fhp.LcsType", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling the main looper lets posted work, such as the toast for the starting track, run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void musicModeOnPlaysTheDeviceMusicInTheMenusAndToastsTheTrack() throws IOException {
        deviceMusic();
        app.musicPlayer = newPlayer();
        app.config.musicSetting.setValue(AppSettings.MapType.MUSIC);

        SettingsActivity settings = openSoundTab();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.stng_music_row).getVisibility());
        Spinner playlists = settings.findViewById(R.id.stng_playlist_row).findViewById(R.id.settings_item_value);
        // Four entries match the four sources that listSources returns for this store.
        assertEquals(4, playlists.getAdapter().getCount());
        assertTrue(toasts().contains("Now playing: First"));
    }

    @Test
    public void inTheGameTheMenuSkipsToTheNextTrack() throws IOException {
        deviceMusic();
        app.musicPlayer = newPlayer();
        app.config.musicSetting.setValue(AppSettings.MapType.MUSIC);
        ActivityController<GameActivity> screen =
                Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class)).setup();
        GameActivity game = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasts().contains("Now playing: First"));

        // The summary opens the menu for a result; the menu is built from that intent, its
        // next-track button is pressed, and its result is handed back to the game before the
        // looper runs.
        game.controller.openSummary();
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, opened.intent).setup().get();
        menu.findViewById(R.id.nextTrack).performClick();
        shadowOf(game).receiveResult(opened.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasts().contains("Now playing: Second"));
        screen.pause().stop().destroy();
    }

    @Test
    public void sourcesAreAllMusicAndThePlaylistsAndAlbumsThatHaveTracks() throws IOException {
        deviceMusic();
        // The first entry stands for all music, playlists carry a D prefix and albums an O prefix;
        // Empty and None are left out because they hold no tracks.
        assertEquals(Arrays.asList("\"'***All***'\"", "DRock", "OHits", "OLive"), newPlayer().listSources());
    }

    @Test
    public void aSelectionPlaysAllMusicOrThePlaylistOrTheAlbum() throws IOException {
        deviceMusic();
        MusicPlayer player = newPlayer();
        // With no selection made, start plays the first track of all music.
        player.start();
        assertEquals("First", player.currentTrackName);
        player.setSelection("DRock", false, false);
        player.start();
        assertEquals("Third", player.currentTrackName);
        // Album Live holds only track 3, so it also plays Third.
        player.setSelection("OLive", false, false);
        player.start();
        assertEquals("Third", player.currentTrackName);
        player.setSelection("OHits", false, false);
        // skip(1) after choosing Hits moves from First to Second without a start call.
        player.skip(1);
        assertEquals("Second", player.currentTrackName);
    }

    @Test
    public void anEmptyPlaylistFallsBackToAllMusicWithItsMessage() throws IOException {
        deviceMusic();
        MusicPlayer player = newPlayer();
        player.setSelection("DNone", false, false);
        // The fallback message is posted, so the looper must run before its toast appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasts().contains("The playlist None has no tracks. Playing all music instead."));
        player.start();
        assertEquals("First", player.currentTrackName);
    }

    @Test
    public void withoutMusicSkipDoesNothingTheMusicRowsHideAndAllowingStorageSaysSo() {
        // With an empty store there is no source and listSources gives null, so skip(1) must
        // simply return.
        app.musicPlayer = newPlayer();
        assertFalse(app.musicPlayer.hasSource());
        assertNull(app.musicPlayer.listSources());
        app.musicPlayer.skip(1);

        SettingsActivity settings = openSoundTab();
        // Without music both music rows are hidden and the storage prompt is shown instead.
        assertEquals(View.GONE, settings.findViewById(R.id.stng_music_row).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.stng_playlist_row).getVisibility());
        View prompt = settings.findViewById(R.id.settings_storage_prompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());

        prompt.performClick();
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        // The permission is granted before the result callback runs, so a check made while
        // handling it sees the permission held; since there is still no music, the warning toast
        // follows.
        shadowOf(app).grantPermissions(asked);
        settings.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasts().contains(app.getString(R.string.msg_wrn_no_playlists)));
    }
}
