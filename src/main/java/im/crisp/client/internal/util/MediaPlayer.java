/*
 * Wraps one ExoPlayer in a lazily built singleton, so only one media item plays at a time, and
 * relays its events to one weakly held PlaybackListener on the main thread. load either switches
 * to a new URI and rebinds the listener, or resumes the current one. attach and detach let a view
 * rejoin or leave the current item. While playing, a Timer task posts the position every 200 ms.
 * release frees the player and cancels the timer, and the next getInstance builds a fresh
 * instance.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single shared player, so that only one media item is played at a time.
 */
public final class MediaPlayer {

    private static final int PROGRESS_INTERVAL_MS = 200;

    private static MediaPlayer instance;

    /**
     * Once release cancels it, the timer accepts no new tasks, which is one reason a released
     * instance is replaced rather than reused.
     */
    private final Timer timer = new Timer();

    private ExoPlayer player;
    private MediaItem mediaItem;
    /**
     * Weak, so a collected listener simply stops receiving events.
     */
    private WeakReference<PlaybackListener> callbackRef;
    private TimerTask progressTask;

    private final Player.Listener playerListener = new Player.Listener() {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // On end the player is paused and rewound, so a later play call restarts the item.
            if (playbackState == Player.STATE_ENDED) {
                stopProgress();
                player.pause();
                player.seekToDefaultPosition();
            }
            dispatchState(playbackState);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            PlaybackListener callback = getCallback();
            if (callback != null) {
                ThreadUtils.postToMain(() -> callback.onIsPlayingChanged(isPlaying));
                if (isPlaying) {
                    startProgress(callback);
                } else {
                    stopProgress();
                }
            }
        }
    };

    @NonNull
    public static MediaPlayer getInstance(@NonNull Context context) {
        // A released instance keeps a null player, so it is replaced here.
        if (instance == null || instance.player == null) {
            instance = new MediaPlayer(context);
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.stopProgress();
            // getInstance builds a new player with its own timer after a release.
            instance.timer.cancel();

            if (instance.player != null) {
                // Removed before release so no further events reach the old listener.
                instance.player.removeListener(instance.playerListener);
                instance.player.release();
                instance.player = null;
            }
        }
    }

    private MediaPlayer(@NonNull Context context) {
        player = new ExoPlayer.Builder(context).build();
        player.addListener(playerListener);
    }

    @Nullable
    private PlaybackListener getCallback() {
        // Null when nothing is bound, after detach, or once the listener has been collected.
        return callbackRef != null ? callbackRef.get() : null;
    }

    private void notifyEnded(@NonNull PlaybackListener callback) {
        dispatchStateTo(Player.STATE_ENDED, callback);
    }

    private void dispatchState(int playbackState) {
        PlaybackListener callback = getCallback();
        if (callback != null) {
            ThreadUtils.postToMain(() -> dispatchStateTo(playbackState, callback));
        }
    }

    private void dispatchStateTo(int playbackState, @NonNull PlaybackListener callback) {
        // Any other state value is ignored.
        switch (playbackState) {
            case Player.STATE_IDLE:
                callback.onStop();
                break;
            case Player.STATE_BUFFERING:
                callback.onBuffering();
                break;
            case Player.STATE_READY:
                callback.onReady();
                break;
            case Player.STATE_ENDED:
                callback.onEnded();
                break;
        }
    }

    private void startProgress(@NonNull PlaybackListener callback) {
        // Cancelling first keeps at most one progress task scheduled.
        stopProgress();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                ThreadUtils.postToMain(() -> {
                    // Checked on the main thread because release may null the player after a tick
                    // was posted.
                    if (player != null) {
                        callback.onProgress(player.getCurrentPosition());
                    }
                });
            }
        };
        // No initial delay, then one tick every 200 ms, i.e. five position updates per second.
        timer.schedule(progressTask, 0, PROGRESS_INTERVAL_MS);
    }

    private void stopProgress() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    public void play(@NonNull Uri uri, @NonNull PlaybackListener callback) {
        load(uri, callback, 1f);
    }

    public void load(@NonNull Uri uri, @NonNull PlaybackListener callback, float speed) {
        MediaItem item = MediaItem.fromUri(uri);

        // Items built from equal URIs compare equal, so reloading the current URI only resumes
        // playback; the listener and speed stay as they were.
        if (!item.equals(mediaItem)) {
            player.stop();
            player.clearMediaItems();

            callbackRef = new WeakReference<>(callback);
            mediaItem = item;

            player.setMediaItem(item);
            // Runs after mediaItem is updated, because setSpeed acts only on the current item.
            setSpeed(uri, speed);
            // With playWhenReady set, playback starts by itself once prepare has buffered enough.
            player.setPlayWhenReady(true);
            player.prepare();
        } else {
            player.play();
        }
    }

    public void pause(@NonNull Uri uri) {
        MediaItem item = MediaItem.fromUri(uri);

        // A URI other than the current one is ignored, so a view cannot pause another item.
        if (item.equals(mediaItem)) {
            player.pause();
        }
    }

    public void setSpeed(@NonNull Uri uri, float speed) {
        MediaItem item = MediaItem.fromUri(uri);

        if (item.equals(mediaItem)) {
            player.setPlaybackSpeed(speed);
        }
    }

    public void attach(@NonNull Uri uri, @NonNull PlaybackListener callback) {
        MediaItem item = MediaItem.fromUri(uri);

        if (item.equals(mediaItem)) {
            callbackRef = new WeakReference<>(callback);
            // Replays the current state and playing flag directly on the calling thread, so a
            // newly bound view catches up.
            dispatchStateTo(player.getPlaybackState(), callback);
            boolean isPlaying = player.isPlaying();
            callback.onIsPlayingChanged(isPlaying);
            if (isPlaying) {
                startProgress(callback);
            }
        } else {
            // A view whose item is not loaded is shown as ended.
            notifyEnded(callback);
        }
    }

    public void detach(@NonNull Uri uri, @NonNull PlaybackListener callback) {
        MediaItem item = MediaItem.fromUri(uri);

        // Only the current item's listener is unbound; a detach for another URI changes nothing.
        if (item.equals(mediaItem)) {
            stopProgress();
            notifyEnded(callback);
            callbackRef = null;
        }
    }

    /**
     * onProgress receives the player position in milliseconds; onStop maps the idle state.
     */
    public interface PlaybackListener {
        void onReady();
        void onProgress(long currentTime);
        void onEnded();
        void onBuffering();
        void onIsPlayingChanged(boolean isPlaying);
        void onStop();
    }
}
