/*
 * Runs AudioService through its started-service commands, playing a two-track packaged playlist
 * built from the Audio74990 arrays. A receiver registered before binding records every state,
 * now-playing text, position, track and error broadcast, and the tests read their extras back in
 * order. Binding happens once in setUp and the ScreenHarness idle delivers the connection. Each
 * command is then sent with startService, and playback time is advanced by idling the main looper.
 * The tests cover completion, repeat and shuffle, pause, seek and stop, and an asset that cannot
 * be opened.
 */
package com.obritra.Adan.beautiful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes joined with the short action and extra names used by the helpers below.
     */
    private static final String BROADCAST = "com.obritra.Adan.beautiful.broadcast.";
    private static final String EXTRA = "com.obritra.Adan.beautiful.extra.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ScreenHarness harness;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Registered before the service is bound, so even the first state changes are recorded.
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR")) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent bind = new Intent("com.obritra.Adan.beautiful.audio.action.START", null, context, AudioService.class);
        bind.putExtra(EXTRA + "PLAYER_TYPE", 0);
        harness = new ScreenHarness();
        context.bindService(bind, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Delivers onServiceConnected, so service is set before setPlaylist is called.
        harness.idle();
        // Sequential order with repeat off, so a track that ends moves to the next one and the end
        // of the list stops playback.
        playlist = new PlaylistBuilder(context).setId("Audio74990/playlist_505278_503402_74990")
                .setTracks(context, R.array.Audio74990_track_files, R.array.Audio74990_track_titles,
                        R.array.Audio74990_track_descriptions, R.array.Audio74990_track_types)
                .setPlaylistMode(PlayOrder.SEQUENTIAL).setRepeatMode(RepeatMode.OFF).build();
        service.setPlaylist(playlist);
        service.refreshPlaylist();
    }

    /** Starts the service as a screen does and hands the started intent to it. */
    private void start(String action, int trackIndex) throws Exception {
        Intent intent = new Intent(action, null, context, service.getClass());
        // A negative index means no TRACK_INDEX extra is sent, which is how the skip, pause and
        // stop commands are issued.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        context.startService(intent);
        harness.idle();
    }

    private void finishTrack() {
        // Advances the main looper by 10000 ms, the length of these tracks, so the current track
        // runs to completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
    }

    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                // An intent without extras, or without this extra, is recorded as the string
                // "null", so the list keeps one entry per broadcast.
                values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(EXTRA + extra) : null));
            }
        }
        return values;
    }

    private String last(String action, String extra) {
        List<String> values = sent(action, extra);
        // Fails with an index error if the action was never broadcast.
        return values.get(values.size() - 1);
    }

    @Test
    public void playsAssetPlaylistToItsEnd() throws Exception {
        start(service.getPlayAction(), 0);
        assertEquals(PlayerState.Playing, service.getState());
        // Exactly one Preparing and one Playing state so far, and one now-playing text for item 0.
        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Adan of Fajr"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("0"), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(10000, service.getDuration());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());

        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        // Position updates keep coming while a track plays, more than ten over one 10 s track.
        assertTrue(sent("POSITION_CHANGED", "SEEK_POSITION").size() > 10);

        finishTrack();
        assertTrue(service.isStopped());
        // Once the last item ends with repeat off, both position and duration read -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void completionAndSkipsFollowRepeatAndShuffle() throws Exception {
        // ONE_TRACK makes a finished item 0 start over instead of moving on.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        start(service.getPlayAction(), 0);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        start(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        finishTrack();
        // With two items and ALL_TRACKS, finishing item 1 wraps to 0, and previous from 0 wraps
        // back to 1.
        assertEquals(0, playlist.getCurrentIndex());
        start(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // In shuffle order the last item comes first, so the next one is item 0.
        service.setRepeatMode(RepeatMode.OFF);
        playlist.setPlaylistMode(PlayOrder.SHUFFLE);
        playlist.shuffle();
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseResumeSeekAndStop() throws Exception {
        start(service.getPlayAction(), 1);
        // Three seconds of play on item 1 before pausing, so resuming must continue near 3000 ms,
        // within 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        start(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertTrue(service.isPrepared());
        start(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(3000, service.getPosition(), 500);

        service.seekTo(5000);
        // The seek's position broadcast is sent on the main looper, so it is idled before reading
        // the latest value.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5000", last("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(5000, service.getPosition(), 500);

        // A play command after setAutoPlay(false) restarts the paused track.
        start(service.getPauseAction(), -1);
        service.setAutoPlay(false);
        start(service.getPlayAction(), 1);
        assertEquals(0, service.getPosition(), 500);

        start(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
    }

    @Test
    public void trackThatCannotBeOpenedBroadcastsError() throws Exception {
        // One packaged item whose file does not exist, played through the same command path.
        Playlist missing = new PlaylistBuilder("Audio74990/missing", "missing")
                .withItems(Arrays.asList(new AudioItem("absent.ogg", "Absent", "", TrackType.ASSET))).build();
        service.setPlaylist(missing);
        start(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // Opening the item fails, the service stops and a single error broadcast carries the
        // message with the item's title.
        assertEquals(Arrays.asList("Unable to play Absent."), sent("ERROR", "ERROR_MESSAGE"));
    }
}
