/*
 * Runs a single-playlist audio player as a service that is both started and bound. Commands arrive
 * in onStartCommand and steer one MediaPlayer, which startTrack creates and releasePlayer disposes
 * of. The prepare, completion and error listeners pick the next step. setState copies each state
 * into the playlist, broadcasts it and refreshes the notification. A PLAY for a playlist the
 * service does not hold is parked until the manager calls back through the static instance, and
 * handOver moves that call onto the main looper.
 */
package com.obvilin.arijitsinghbest2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with MediaPlayer. Clients bind to read its state and start it
 * with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; every change goes out as a local
 * broadcast. A cached copy of a track (shared cache file "audio_cache.dat") is played in place of
 * the network. All work runs on the main thread.
 */
public class AudioService extends Service {

    /**
     * Stopped is the starting state; Preparing lasts from startTrack until onPrepared or an error.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_START = "com.obvilin.arijitsinghbest2019.audio.action.START";
    private static final String ACTION_PLAY = "com.obvilin.arijitsinghbest2019.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obvilin.arijitsinghbest2019.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obvilin.arijitsinghbest2019.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.obvilin.arijitsinghbest2019.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.obvilin.arijitsinghbest2019.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.obvilin.arijitsinghbest2019.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.obvilin.arijitsinghbest2019.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.obvilin.arijitsinghbest2019.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.obvilin.arijitsinghbest2019.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.obvilin.arijitsinghbest2019.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.obvilin.arijitsinghbest2019.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.obvilin.arijitsinghbest2019.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED =
            "com.obvilin.arijitsinghbest2019.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.obvilin.arijitsinghbest2019.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.obvilin.arijitsinghbest2019.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.obvilin.arijitsinghbest2019.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.obvilin.arijitsinghbest2019.broadcast.ERROR";
    /**
     * getCachedPath looks up the map registered under this name; when none is registered, every
     * track plays from its asset or URL.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist manager's static callbacks.
     */
    private static WeakReference<AudioService> instance = new WeakReference<>(null);

    /**
     * Failed tracks skipped in a row. Clients reset it to 0 when they ask for a track; after as
     * many failures as the playlist has tracks, playback stops.
     */
    public int retryCount;

    /**
     * Kept in step with playlist.state by setState, and read by the guards in play and pause.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set only in onPrepared and cleared by releasePlayer; it guards every call that needs a
     * prepared MediaPlayer, such as position, duration and seek.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean openedFromNotification;
    /**
     * Only read while no playlist is held; once one is, getRepeatMode returns the playlist's own
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Taken once in onCreate, so each foreground or paused update replaces the same notification
     * rather than adding another.
     */
    private int notificationId;

    // a PLAY for a playlist this service does not hold waits here until the manager loads it
    private String pendingPlaylistId;
    /**
     * -1 means no track; playPending plays only when this is a valid index of the loaded playlist.
     */
    private int pendingTrackIndex = -1;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public final void onPrepared(MediaPlayer mp) {
            // The failure count resets here, so a run of failures ends with the first track that
            // prepares.
            prepared = true;
            retryCount = 0;
            mp.start();
            setState(State.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {

        @Override
        public final void onCompletion(MediaPlayer mp) {
            // -1 means the playlist has no next track, so playback stops and the service ends
            // itself.
            int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
            if (next == -1) {
                stopPlayback();
            } else {
                startTrack(next);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            onTrackFailed();
            // handled: no completion call follows
            return true;
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The manager calls from its worker thread, so the playlist is passed to the main thread.
     */
    private static void handOver(final Playlist loaded) {
        // With no live service, the loaded playlist is dropped and nothing is played.
        final AudioService service = instance.get();
        if (service == null || loaded == null) {
            return;
        }
        // Posting to the main looper keeps playPending on the same thread as the player callbacks,
        // so the fields need no locking.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public final void run() {
                service.playPending(loaded);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published in onCreate so that handOver can reach this instance.
        instance = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationId = NotificationIdGenerator.next();
        // Notification channels exist only from API 26, so the channel is created only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when no index is sent; play then resumes or starts from the first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request for another playlist, or for any playlist while none is held, is parked. A
            // request without PLAYLIST_ID uses the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // ask the manager for the playlist; onPlaylistLoaded finishes this request
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // The caller supplies the PendingIntent that asks the manager to load the
                // playlist. Without one, the request stays parked until a playlist with that id is
                // handed over some other way.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent cannot deliver the playlist, so the parked
                        // request is dropped; pendingTrackIndex is left as it is but not used
                        // while the id is null.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // With no playlist, or with no track before this one (-1), PREVIOUS does nothing and
            // the current player carries on.
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1) {
                    startTrack(index);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL marks a skip by the user, as against the AUTOMATIC advance at the end of
                // a track.
                int index = playlist.next(Playlist.Advance.MANUAL);
                if (index != -1) {
                    startTrack(index);
                }
            }
        }
        // ACTION_START only brings the service up
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // The reference is cleared only when it still points here, so a newer instance that has
        // replaced it stays reachable.
        if (instance.get() == this) {
            instance = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setOpenedFromNotification(boolean openedFromNotification) {
        this.openedFromNotification = openedFromNotification;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while a remote track plays from the network rather than from the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    // -1 when no track is prepared
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The current track's title, or its uri when it has none; empty with no track.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }

    public void seekTo(int msec) {
        // A seek before prepare is dropped, and no POSITION_CHANGED is sent.
        if (prepared) {
            player.seekTo(msec);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, msec);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void playPending(Playlist loaded) {
        // A playlist loaded for another id, or one that lacks the parked index, is ignored, and
        // the request stays parked.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)
                && loaded.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            playlist = loaded;
            // A newly adopted playlist starts with a clean failure count.
            retryCount = 0;
            play(pendingTrackIndex);
        }
    }

    /**
     * Resumes when paused on that track (or when no valid track is named); otherwise starts the
     * named track, or the first one when none is named. A track already playing or preparing
     * goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An invalid index, such as the -1 of a PLAY without an index, counts as the current
        // track, so such a PLAY acts as resume. Example: paused on track 2, PLAY with 2 or -1
        // resumes, while PLAY with 3 starts track 3.
        boolean sameTrack = !playlist.isValidIndex(index)
                || AudioItem.isSame(playlist.getItem(index), currentItem);
        // The prepared check keeps start from running on a player that releasePlayer has already
        // cleared.
        if (sameTrack && state == State.Paused && prepared) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (sameTrack && (state == State.Playing || state == State.Preparing)) {
            return;
        }
        // An invalid index falls back to track 0, as with the first PLAY without an index while
        // stopped.
        startTrack(playlist.isValidIndex(index) ? index : 0);
    }

    private void startTrack(int index) {
        // Releasing first keeps at most one MediaPlayer alive, and the old player's listeners can
        // no longer fire.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // The playlist's current index moves before preparing, so next and previous count from
        // this track even if it then fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // Preparing and the track change are broadcast before the data source is set, so clients
        // see them even when setup fails and onTrackFailed follows at once.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        try {
            // Sources are tried in order: a cached file on disk, then a packaged asset, then the
            // URI over the network; only the last counts as streaming.
            String cachedPath = getCachedPath(item.uri);
            if (cachedPath != null) {
                streaming = false;
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                streaming = false;
                // Asset uris are relative to the playlist's folder; for example, folder "music"
                // and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError carries on later on the main
            // thread.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Setup errors take the same path as errors the player reports to errorListener.
            onTrackFailed();
        }
    }

    /**
     * Reports the failed track, then skips to the next one, unless every track has failed in a
     * row or the list has ended; then playback stops and the message stays shown.
     */
    private void onTrackFailed() {
        // The message is built before startTrack replaces currentItem, so it names the track that
        // failed.
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        releasePlayer();
        retryCount++;
        int next = -1;
        // Example with 3 tracks: failures 1 and 2 skip ahead, but the third makes retryCount 3,
        // which is not below the size, so playback stops.
        if (playlist != null && retryCount < playlist.size()) {
            next = playlist.next(Playlist.Advance.MANUAL);
        }
        // When skipping, the error goes out before the next track's broadcasts. When stopping, it
        // goes out after Stopped, so the message is the last broadcast clients get.
        if (next != -1) {
            broadcastError(message);
            startTrack(next);
        } else {
            stopPlayback();
            broadcastError(message);
        }
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing is ignored, and playback still
        // starts once the track is prepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
        // The service ends itself here, but a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Both flags are cleared even when no player existed.
        prepared = false;
        streaming = false;
    }

    /**
     * The downloaded copy of uri in the shared cache, or null when it has none on disk.
     */
    static String getCachedPath(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null && cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            // The file must still exist: an entry marked cached whose file is gone falls back to
            // the asset or the network.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is written to the playlist object as well as to the service field.
            playlist.state = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
        // Every state change rebuilds the notification or removes it.
        updateNotification();
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * In the foreground while preparing or playing; a paused track keeps its notification; a
     * stop removes it.
     */
    private void updateNotification() {
        // stopForeground(true) leaves the foreground and removes the notification in one call.
        if (state == State.Stopped) {
            stopForeground(true);
            return;
        }
        Intent intent = new Intent(this, Audio576426.class);
        intent.putExtra("fromNotification", true);
        // SINGLE_TOP brings an Audio576426 screen already on top to the front instead of stacking
        // a new one, and the fromNotification extra marks the launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        // The notification is ongoing only while preparing or playing, so a paused one can be
        // swiped away.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(state != State.Paused)
                .build();
        if (state == State.Paused) {
            // stopForeground(false) leaves the foreground but keeps the notification, and notify
            // then updates it under the same id.
            stopForeground(false);
            notificationManager.notify(notificationId, notification);
        } else {
            // Calling startForeground again with the same id also updates the notification already
            // shown.
            startForeground(notificationId, notification);
        }
    }
}
