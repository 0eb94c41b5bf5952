/*
 * Loads, expands and saves one playlist on the IntentService worker thread, keeping it in a static
 * field shared by every caller and instance. Each step's progress is written as a status name into
 * private shared preferences, so other components can read it through getStatus. onHandleIntent
 * dispatches on the intent action: load reads a file through a Playlist.PlaylistLoader and checks
 * its age, expand builds a new playlist from the current one plus four string-array resources, and
 * save writes the current playlist through a loader. Results go out as local broadcasts carrying
 * the file name, the playlist id or the status. Expand needs a current playlist to already be set,
 * by a successful load or setCurrentPlaylist, or it reports an error.
 */
package com.obvilin.arijitsinghbest2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so a
 * load, an expand and a save sent back to back run in that order, each seeing the static playlist
 * the previous one left.
 */
public class Audio576426_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL =
            "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
            "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILENAME =
            "com.obvilin.arijitsinghbest2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.obvilin.arijitsinghbest2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.obvilin.arijitsinghbest2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obvilin.arijitsinghbest2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obvilin.arijitsinghbest2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obvilin.arijitsinghbest2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.obvilin.arijitsinghbest2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.obvilin.arijitsinghbest2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_ERROR =
            "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_NOT_LOADED =
            "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS =
            "com.obvilin.arijitsinghbest2019.PlaylistManager.extra.STATUS";
    private static final String PREFS_NAME =
            "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and is read by the static accessors. The load
     * and expand branches replace it only on success, and a save writes whatever it holds when the
     * save intent is handled.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Only the action and broadcast strings start with this prefix; the extra keys use a shorter
     * one without the Audio576426 part, so filtering on it matches actions and broadcasts but not
     * extras.
     */
    public static String getActionPrefix() {
        return "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.";
    }

    /**
     * In-memory copy of the last status this instance set. It is sent in error and not-loaded
     * broadcasts and checked in onDestroy, while other components read the persisted copy via
     * getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader during a load, but savePlaylist replaces it with a writer wrapping the
     * playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStatus(cw);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStatus(cw);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored value must be the exact name of a
     * PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise; for
     * example a stored "FRESH" yields PlaylistStatus.FRESH.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(
                        PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The field is updated first, then commit writes the preference synchronously, so a getStatus
     * call right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra lets receivers tell error kinds apart, for example ERROR_LOADING from
     * CANCELLED_LOADING, since all of them share one broadcast action. File name and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String fileName, String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (currentPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public Audio576426_PlaylistManager() {
        super("Audio576426_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * still running on the worker thread. The cancel intent is still passed to super and queued,
     * and onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                // The loader is cancelled by setting its state directly; the worker sees this
                // through isCancelled after load returns.
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * While the status is SAVING, loadTask holds the writer used by savePlaylist, so it is left
     * untouched. Only tasks still pending or running are cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING
                && loadTask != null
                && (loadTask.state == Playlist.PlaylistLoader.LoaderState.PENDING
                    || loadTask.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expandTask != null &&
                (expandTask.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expandTask.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expandTask.cancel();
        }
        super.onDestroy();
    }
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * limit is above zero, so a saved playlist of any age is accepted. Load intents without this
     * extra default to one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio576426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails before any loader is created, and the error broadcast
                // carries no playlist id.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Checked after loading returns, because a cancel can arrive from the main thread
                // at any point during the load. An expandTask flagged by an earlier cancel also
                // counts.
                if (cancelled
                        || (loadTask != null && loadTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The static playlist is set before the broadcast is sent, so a receiver calling
                // getCurrentPlaylist sees the new one.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // Covers every null result from loadPlaylist that was not a cancel: stale, not
                    // found, I/O failure or loader error. The status extra tells which; for
                    // example, an age over the limit sends STALE.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                String newPlaylistId = null;
                String newFileName = null;

                // A local snapshot shadowing the static field, so the whole expand works on one
                // playlist even if the static is replaced meanwhile.
                Playlist currentPlaylist = Audio576426_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    newPlaylistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Callers must pass all four resource ids. A missing extra leaves the id at 0,
                // which getStringArray cannot resolve, and it throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                newFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, because "".equals(null) is false. The save
                // flag is then honoured, and savePlaylist reports ERROR_SAVING for the null name.
                if (!"".equals(newFileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is given the old id and name and copies description,
                        // version, flags and extras, so the expanded playlist keeps the same id
                        // and only the tracks change.
                        expandTask = new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.name);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.description = currentPlaylist.description;
                            expandTask.version = currentPlaylist.version;

                            expandTask.flags = currentPlaylist.flags;
                            expandTask.extras = currentPlaylist.extras;
                            playlist = expandTask
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Catches a cancel that onStartCommand or onDestroy delivered while addTracks or
                // build was running.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the pre-expansion snapshot, and this happens before
                    // the static field is replaced with the expanded playlist.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio576426_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs in this same worker call, after the EXPANDED broadcast, so the
                    // status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, newFileName);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, newPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Here currentPlaylist is the static field, since the expand branch's local is out
                // of scope; a save before any load or expand therefore reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation was already applied in onStartCommand; the queued intent has
                // nothing left to do.
                return;
            }
        }
    }
    /**
     * Returns null on cancel, loader error, stale data, missing file or I/O failure, and sets the
     * matching status in every case except cancel. The current time is taken before loading, so
     * age is measured from when the request started.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                long now = System.currentTimeMillis();
                loadTask.load(this, fileName);
                // On cancel this returns null without changing the status, so it stays LOADING
                // and the caller then checks for cancellation. A loader error sets ERROR_LOADING.
                if (loadTask.isCancelled()
                    || loadTask.state == Playlist.PlaylistLoader.LoaderState.ERROR) {
                    if (loadTask.state == Playlist.PlaylistLoader.LoaderState.ERROR) {
                        setStatus(newStatus);
                    }
                    return playlist;
                }

                // Example: with the one-day limit of 86,400,000 ms and a stored timestamp two days
                // old, age is 172,800,000, which exceeds the limit, so the status becomes STALE. A
                // timestamp later than now gives a negative age and is also treated as stale.
                long age = now - loadTask.timestamp;
                if (maxAgeMillisecs > 0
                        && (age< 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The status is FRESH and AudioService is notified before returning, but the
                // static current playlist is set only by the caller.
                playlist = new Playlist(loadTask, this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist to an app-private file of that name, which MODE_PRIVATE overwrites. The
     * method moves the writer's state through RUNNING and then DONE or ERROR itself.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (playlistToSave == null
                || fileName == null
                || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loadTask = new Playlist.PlaylistLoader(playlistToSave);
        if (loadTask == null) {
            return;
        }
        DataOutputStream stream = null;
        try {
            // The inner try marks the writer ERROR and rethrows so the outer catch reports the
            // failure. Its finally closes the stream even if flush throws, and an exception from
            // flush or close also reaches the outer catch, so the save is reported as failed even
            // after write finished.
            try {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                stream = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(
                                fileName, MODE_PRIVATE)));

                loadTask.write(stream);
                loadTask.state = Playlist.PlaylistLoader.LoaderState.DONE;
            } catch (IOException e) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.ERROR;
                throw e;
            } finally {
                if (stream != null) {
                    try {
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                }
            }
            // Reached only after the write, flush and close all completed without an exception.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Writing failed: report the error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
