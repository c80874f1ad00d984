/*
 * Keeps one MediaPlayer for the playlist's current track. Start commands pick play, pause, stop,
 * next or previous. open() releases the old player and prepares a new one asynchronously, and the
 * MediaPlayer callbacks then start playback, advance the playlist or fall back to Stopped. Every
 * state change goes through setState, which copies it into the playlist, starts or stops the
 * once-a-second position broadcast and sends STATE_CHANGED.
 */
package com.obritra.Adan.beautiful;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Plays the tracks of one playlist, the very Playlist instance a screen hands over, with a
 * MediaPlayer. Screens bind to it for its state and send it the play, pause, stop, next and
 * previous actions as start commands; it reports back through the broadcasts their
 * AudioServiceReceivers listen for. All calls come from the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "AudioService";
    /**
     * Full action, broadcast and extra names are these prefixes plus a suffix, for example ACTION
     * + "PLAY". Senders and receivers must build the same strings.
     */
    private static final String ACTION = "com.obritra.Adan.beautiful.audio.action.";
    private static final String BROADCAST = "com.obritra.Adan.beautiful.broadcast.";
    private static final String EXTRA = "com.obritra.Adan.beautiful.extra.";
    /** Interval of the POSITION_CHANGED broadcasts while playing, in ms. */
    private static final int POSITION_INTERVAL = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every POSITION_INTERVAL ms until setState removes it. While no track is
     * prepared it broadcasts -1.
     */
    private final Runnable positionUpdate = new Runnable() {
        public void run() {
            sendPosition(getPosition());
            handler.postDelayed(this, POSITION_INTERVAL);
        }
    };
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True from onPrepared until release. It guards every player call that needs a prepared
     * player.
     */
    private boolean prepared;
    /**
     * Whether a play command for the paused current track resumes it rather than restarting it.
     * Callers clear it for their next command only.
     */
    private boolean autoPlay = true;
    private boolean debug;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so only autoPlay is reset.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing TRACK_INDEX gives -1, which play() replaces with 0.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null && playlist.next(AdvanceReason.MANUAL)) {
            open(playlist.getCurrentItem());
        } else if (getPreviousAction().equals(action) && playlist != null && playlist.previous()) {
            open(playlist.getCurrentItem());
        }
        // Reset after every command, so setAutoPlay(false) affects only the next command.
        autoPlay = true;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the self-reposting position callback before the player is released.
        handler.removeCallbacks(positionUpdate);
        release();
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Writes the service's current track and state into its playlist. */
    void refreshPlaylist() {
        if (playlist != null) {
            // When currentItem is not in the playlist (-1), the index stays as it was, but the
            // state is still copied.
            int index = playlist.indexOf(currentItem);
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
            playlist.setPlayerState(state);
        }
    }

    void setPlaylistIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setDebug(boolean debug) {
        this.debug = debug;
    }

    void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    PlayOrder getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlayOrder.SEQUENTIAL;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the current track comes from the network rather than from the package. */
    boolean isStreaming() {
        // False while a remote track is still preparing, since prepared is set only in onPrepared.
        return prepared && !currentItem.isAsset();
    }

    /** True while a track is prepared, so that its position and duration are known. */
    boolean isPrepared() {
        return prepared;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.getTitle() : "";
    }

    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Broadcasts the new position at once instead of waiting up to a second for
            // positionUpdate.
            sendPosition(position);
        }
    }

    /**
     * Plays the track at index, or resumes it when it is the paused current track. Without a
     * valid index the first track plays.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, -1 from a command without TRACK_INDEX, or 7 in a five-item list, becomes 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resumes only when all four hold: autoPlay, a paused player, the index is the playlist's
        // current one, and its item still equals currentItem. Otherwise the track is reopened from
        // the start, even when it is the same track.
        if (autoPlay && state == PlayerState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            open(playlist.getItem(index));
        }
    }

    private void pause() {
        // In Preparing or any other state this does nothing, and a track still preparing starts in
        // onPrepared.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Ends the service as well. A later start command creates it afresh.
        release();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Opens item: an asset through its file descriptor in the playlist's folder, anything else by
     * its URL. It starts playing once prepared.
     */
    private void open(AudioItem item) {
        // Releasing first clears prepared, so position and duration read -1 until the new track is
        // ready.
        release();
        currentItem = item;
        // TRACK_CHANGED and the new title go out before preparing, so screens update even if
        // opening then fails.
        sendBroadcast(BROADCAST + "TRACK_CHANGED", null, null);
        sendBroadcast(BROADCAST + "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset path is relative to the playlist's folder. For example, folder "x" and
                // uri "a.mp3" open "x/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.getUri());
            }
            // Returns at once. onPrepared or onError follows later.
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "Cannot open " + item.getUri(), e);
            fail();
        }
    }

    public void onPrepared(MediaPlayer mp) {
        // prepared is set before start, so the Playing broadcast and positionUpdate already read a
        // real position.
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle rules, or stops after the last track. */
    public void onCompletion(MediaPlayer mp) {
        // The playlist applies its repeat rules to COMPLETION. When it does not advance, the
        // service stops and ends itself.
        if (playlist != null && playlist.next(AdvanceReason.COMPLETION)) {
            open(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before release so the message names the failed track. currentItem
        // stays set.
        String title = getNowPlayingText();
        release();
        setState(PlayerState.Stopped);
        // Sends STATE_CHANGED (Stopped) and then ERROR. Unlike stop(), the service keeps running.
        sendBroadcast(BROADCAST + "ERROR", "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
    }

    private void release() {
        // With no player it only clears prepared, so it may be called repeatedly.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (debug) {
            Log.d(TAG, state.name() + " " + getNowPlayingText());
        }
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        // Always removes first, so at most one positionUpdate is pending, and it is reposted only
        // for Playing.
        handler.removeCallbacks(positionUpdate);
        if (state == PlayerState.Playing) {
            handler.post(positionUpdate);
        }
        sendBroadcast(BROADCAST + "STATE_CHANGED", "STATE", state.name());
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private void sendBroadcast(String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            // Extras get the full prefix, for example "ERROR_MESSAGE" becomes EXTRA +
            // "ERROR_MESSAGE".
            intent.putExtra(EXTRA + extra, value);
        }
        sendBroadcast(intent);
    }
}
