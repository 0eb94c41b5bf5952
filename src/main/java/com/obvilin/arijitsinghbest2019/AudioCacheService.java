/*
 * Runs as an Android service that owns the in-memory audio cache for the currently bound cache
 * file and drives separate worker services for downloading, saving, loading and updating through
 * intents. Each worker reports back by local broadcast, and the inner receivers turn those reports
 * into item state changes, AudioCache broadcasts and foreground-notification updates. The
 * pendingDownloads set and the activeDownloads count track downloads in flight; when the count
 * drops to zero the service saves if anything changed and leaves the foreground. The savingFile,
 * loadingFile and queuedFile fields keep saves and loads in step, and a static registry maps each
 * cache file name to its map so it can be found again by name.
 */
package com.obvilin.arijitsinghbest2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Registry from cache file name to its map, created on the first registerCacheMap call. Being
     * static, its entries outlive a single instance of the service within the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stamped on every item status change and after each adopted load. hasChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file in savingFile. A cancelled or failed
     * save leaves it unchanged, so the data still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Name of the file a save was started for, or empty when no save is running. startSaver skips
     * a second request for the same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name of the file a load was started for, or empty when idle. loadFile skips a repeat request
     * for this name, and loader CANCELLED and error reports count only when they match it.
     */
    private String loadingFile;
    LocalBroadcastManager localBroadcast;
    /**
     * Name of the bound cache file, empty until switchFile sets it. It is the default target for
     * SAVE_CACHE and LOAD_CACHE, and it travels with each download so the reply can be matched to
     * a file.
     */
    String currentFile = "";
    /**
     * When non-empty at the end of a save (saved, cancelled or error), this file is loaded and the
     * field is reset to empty.
     */
    private String queuedFile = "";
    /**
     * URLs of downloads in flight. The field is null rather than empty when there are none,
     * because every removal nulls it once the set empties, and isDownloading treats null as
     * "none".
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started by download(). Each finished tracked download lowers it, clamped
     * at zero, and reaching zero triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rewrites the same notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handed to every map this service adopts. It turns a delete outcome into a DELETED broadcast
     * or an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.EntryDeleteCallback deleteListener = new AudioCacheMap.EntryDeleteCallback() {
        @Override
        public final void onEntryDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for the current file. switchFile and the merge branch of the loader receiver replace it,
     * and onDestroy sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Optional extra callback that receives each status change after the broadcast, when it is
     * non-null.
     */
    private StatusCallback listener;
    /**
     * Attached to every adopted map. Each change stamps lastChangeTime, so a later saveCurrent
     * sees unsaved data, then sends STATUS_CHANGE with the state name and the item key.
     */
    private CacheStatusListener.StatusCallback statusListener = new StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.STATUS", status.name());
            localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FILE", key);
            localBroadcast.sendBroadcast(localIntent);

            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. A null field means that receiver is
     * not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Relays FileDownloader events. An event is handled only when its AUDIO_CACHE_FILENAME equals
     * currentFile or its URL is already in the current cache. For example, with currentFile "a",
     * an event for file "b" whose URL is unknown here is dropped, except for the DOWNLOADED
     * forwarding below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.AUDIO_CACHE_FILENAME");
            // A null file name never matches, so such events rely on cache.contains alone.
            boolean fileMatches = file != null && file.equals(currentFile);
            if ("com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI");
                // The URL is added to pendingDownloads here as well, so the later DOWNLOADED,
                // CANCELLED or ERROR report finds it tracked. ArraySet ignores a duplicate add, so
                // a URL already added by download() appears once.
                if (url != null && url.length() > 0 && (fileMatches || cache.contains(url))) {
                    String path = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.TO_PATH");
                    cache.setState(url, CacheItem.State.DOWNLOADING);
                    addPending(url);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI", url);
                    localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(localIntent);
                }
            }

            // This is a separate if rather than an else-if, but a single action matches only one
            // of these strings, so at most one branch runs.
            if ("com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (fileMatches || cache.contains(url)) {
                        String path = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.TO_PATH");
                        // Sets the same flag that deleteItem clears after removing the file, then
                        // marks the item DOWNLOADED.
                        cache.setFlag(url, true);
                        cache.setState(url, CacheItem.State.DOWNLOADED);
                        boolean playNow = intent.getBooleanExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY", false);

                        // Fires the autoplay PendingIntent that travelled with the download
                        // request. A cancelled PendingIntent is ignored and the bookkeeping below
                        // still runs.
                        if (playNow) {
                            PendingIntent pi = intent.getParcelableExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }
                        // Computed before the URL leaves pendingDownloads, because isDownloading
                        // reads that set. Checking after the removal would always give false for a
                        // download whose file does not match.
                        boolean wasActive = fileMatches || isDownloading(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent for every accepted DOWNLOADED report, whether tracked or not.
                        broadcastDownloaded(url, path);
                        // Example: two downloads started bring the count to 2. The first
                        // DOWNLOADED leaves 1 and the service stays in the foreground; the second
                        // leaves 0, so saveCurrent runs and stopForeground(true) also removes the
                        // notification.
                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!fileMatches) {
                        // This also runs when the URL is in the current cache but the reported
                        // file differs from currentFile, so such a download is recorded here and
                        // also forwarded to the updater.
                        String path = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.TO_PATH");
                        // A report without a file name, URL or path is not forwarded.
                        if (file != null && file.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.obvilin.arijitsinghbest2019.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all the downloader's extras, including autoplay, then
                                // overrides the three keys the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.AUDIO_CACHE_FILENAME", file);
                            updaterIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.KEY", url);
                            updaterIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.PATH", path);
                            // The updater runs as a foreground service, and its SAVED, CANCELLED
                            // or ERROR reply returns through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (fileMatches || cache.contains(url)) {
                        // Missing byte counts default to 0.
                        long bytes = intent.getLongExtra("com.obvilin.arijitsinghbest2019.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.obvilin.arijitsinghbest2019.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.TO_PATH");
                        // Reduces the path to its last segment for the notification text. For
                        // example, "/music/song.mp3" gives "song.mp3". A backslash is searched
                        // only when there is no slash, and a path with neither is shown whole. A
                        // null path gives empty text.
                        String fileName = "";
                        if (path != null) {
                            fileName = path;
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = path.substring(index + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Uses the same id as startForeground in download(), so the foreground
                        // notification is updated in place instead of a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI");
                // Only a tracked download lowers the count and may end the foreground state. The
                // state becomes CANCELLED either way.
                if (url != null && url.length() > 0 && (fileMatches || cache.contains(url))) {
                    cache.setState(url, CacheItem.State.CANCELLED);
                    boolean wasActive = fileMatches || isDownloading(url);
                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI");
                if (url != null && url.length() > 0 && (fileMatches || cache.contains(url))) {
                    cache.setState(url, CacheItem.State.ERROR);
                    // A non-empty message goes out in the FILE extra of the ERROR broadcast.
                    // Otherwise broadcastError sends an empty FILE.
                    String error = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FILE", error);
                        localBroadcast.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }
                    boolean wasActive = fileMatches || isDownloading(url);
                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes downloads that were forwarded to the updater. Replies are matched by KEY against
     * pendingDownloads only, not by file name.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvilin.arijitsinghbest2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.PATH");
                    // Autoplay fires here for forwarded downloads, using the extras the downloader
                    // receiver copied into the updater intent.
                    boolean playNow = intent.getBooleanExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY", false);
                    if (playNow) {
                        PendingIntent pi = intent.getParcelableExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    // A tracked URL leaves the set and lowers the count, with the same zero
                    // handling as the downloader receiver. An untracked URL still gets a
                    // DOWNLOADED broadcast.
                    if (isDownloading(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.obvilin.arijitsinghbest2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.KEY");
                // A cancel or error for an untracked key changes nothing and sends no broadcast.
                if (url != null && url.length() > 0 && isDownloading(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.obvilin.arijitsinghbest2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.KEY");
                if (url != null && url.length() > 0 && isDownloading(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load binds the loaded file. A MERGE_AND_DELETE load folds
     * the loaded file's map into the current state under currentFile's name, then removes the
     * loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.obvilin.arijitsinghbest2019.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean done = false;
                        // A merge of the current file into itself is skipped.
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(file);
                            // Merging needs a map registered under the loaded name. Without one,
                            // done stays false, nothing is broadcast and the load is left as is.
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;

                                if (map != cache && cache != null) {
                                    // Calls merge on the loaded map with the current cache, then
                                    // adopts the loaded map as the cache.
                                    map.merge(cache);
                                }

                                cache = map;

                                // Re-registers the merged map under currentFile, so the next save
                                // of currentFile writes the merged data. An empty currentFile
                                // makes registerCacheMap do nothing.
                                registerCacheMap(currentFile, cache);

                                File f = getFileStreamPath(file);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // Deletes the merged-away file from app storage. The outcome
                                    // is ignored.
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean successful) {

                                        }
                                    }).execute(path);
                                }
                                // Records the file as not found, so isMarkedNotFound reports true
                                // for it, and drops its registry entry.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheMaps != null) {
                                    if (file != null && file.length() > 0) {
                                        cacheMaps.remove(file);
                                    }
                                }
                                done = true;
                            }
                        }
                        if (done) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            return;
                        }
                    } else if (file.equals(currentFile) || currentFile.length() == 0) {
                        // The loaded file is adopted when it is still the bound file, or when no
                        // file is bound yet. A load result that arrives after the user switched
                        // files is not adopted, but its load is over.
                        switchFile(file, true);
                        // The adopted file no longer needs to wait in the queue.
                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    } else if (file.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME");
                // Only the load in progress is reported as cancelled.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.obvilin.arijitsinghbest2019.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only recorded as not found and no error is
                // broadcast. Otherwise the error counts only for the load in progress.
                if (merge) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.obvilin.arijitsinghbest2019.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are not broadcast.
                if (!merge && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * All three saver outcomes end a save the same way: savingFile is cleared, then any queued
     * file is loaded. Reports for any other file name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvilin.arijitsinghbest2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Only a successful save stamps lastSaveTime, so after a cancel or error
                    // hasChanged stays true and the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME", file);
                    localBroadcast.sendBroadcast(localIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.obvilin.arijitsinghbest2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.obvilin.arijitsinghbest2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Sets up the notification channel and the local receivers. On Android 8 and later the channel
     * id "audio_cache" must match the one used in getNotificationBuilder. Its importance is low,
     * and it is hidden on the lock screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or EMPTY map is replaced with a fresh one before the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.DOWNLOADED");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.DOWNLOADING");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.PROGRESS");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.CANCELLED");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.FileDownloader.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, localFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.obvilin.arijitsinghbest2019.AudioCacheSaver.broadcast.SAVED");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.AudioCacheSaver.broadcast.CANCELLED");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.AudioCacheSaver.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, localFilter);
                // A new registration starts with no save in progress, and the same holds for
                // loadingFile below.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.LOADED");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.CANCELLED");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.AudioCacheLoader.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, localFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.obvilin.arijitsinghbest2019.AudioCacheUpdater.broadcast.SAVED");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.AudioCacheUpdater.broadcast.CANCELLED");
            localFilter.addAction("com.obvilin.arijitsinghbest2019.AudioCacheUpdater.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, localFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so worker replies no longer reach this instance.
     * saveCurrent then runs while cache is still set, because startSaver does nothing for a null
     * map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cache != null) {
            // Listeners are detached because the map can stay reachable through the static
            // registry after this service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action and returns START_NOT_STICKY, so the system does not
     * recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.obvilin.arijitsinghbest2019.AudioCache.action.START")) {
            // nothing to do, the service only has to be running
        } else if (action.equals("com.obvilin.arijitsinghbest2019.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, saveCache
            // starts nothing.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED true, the save runs only when a change is newer than the last
            // save. For example, a change at 1000 after a save at 900 saves; a change at 800 does
            // not.
            boolean onlyIfChanged = intent.getBooleanExtra("com.obvilin.arijitsinghbest2019.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(file);
            }
        } else if (action.equals("com.obvilin.arijitsinghbest2019.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // loadFile ignores an empty name, so a request with no file and no bound file does
            // nothing.
            loadFile(file);
        } else if (action.equals("com.obvilin.arijitsinghbest2019.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.obvilin.arijitsinghbest2019.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI");
            boolean replaceExisting = intent.getBooleanExtra("com.obvilin.arijitsinghbest2019.extra.OVERWRITE", false);
            boolean playNow = intent.getBooleanExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY", false);
            PendingIntent autoplayPi = intent.getParcelableExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here. Outcomes reach clients only through broadcasts.
            download(url, replaceExisting, playNow, autoplayPi);
        } else if (action.equals("com.obvilin.arijitsinghbest2019.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI");
            deleteItem(url);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Built lazily on the "audio_cache" channel. It is ongoing, and because it alerts only once,
     * repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, matching the null-when-empty rule for pendingDownloads.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the save counts as
     * saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map to currentFile only when there are unsaved changes.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * The map is registered under its name before the saver starts, because the saver intent
     * carries only the file name. A save for a different name replaces savingFile, so reports from
     * the earlier save then no longer match and are ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, map);
                saverIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME", fileName);
                savingFile = fileName;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With no map registered under the name, an empty map is registered and a load starts. The
     * LOADED reply then calls this again with removeAfter true, and the map found under the name
     * is adopted. When removeAfter is true and the maps differ, merge is called on the new map
     * with the old cache. currentFile is set last in both paths.
     */
    final void switchFile(String fileName, boolean removeAfter) {
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCacheMap(fileName, cache);
            loadFile(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (removeAfter && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFile = fileName;
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry for the name.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences. apply writes in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The name must be non-null. An empty name always gives false.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Starts the loader as a plain service, and its reply arrives through
     * AudioCacheLoaderReceiver. A second request for the name already loading is skipped. A
     * request for a different name replaces loadingFile, so the earlier load's cancel or error is
     * then ignored.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(loadIntent);
                if (fileName.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Unlike saveCurrent, this saves without a change check and to any named file, using the
     * current map.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty, so listeners cannot tell which item failed.
        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FILE", "");
        localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FILE", key);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Null-tolerant membership test on the in-flight set.
     */
    final boolean isDownloading(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already in flight, is already cached with its file on disk, or
     * a download was started. Returns false for a null or empty URL, a null cache, or no
     * connection.
     */
    public final boolean download(String url, boolean replaceExisting, boolean playWhenDone, PendingIntent autoplayPi) {
        if (isDownloading(url)) {
            return true;
        } else {
            if (cache != null && url != null && url.length() > 0) {
                // A cached entry whose file is gone from disk falls through to a new download.
                if (!replaceExisting && cache.isCached(url)) {
                    String path = cache.getPath(url);
                    if (new File(path).exists()) {
                        // An item already on disk is reported as READY and ALREADY_IN_CACHE
                        // without any foreground or count change.
                        cache.setState(url, CacheItem.State.READY);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI", url);
                        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(localIntent);

                        return true;
                    }
                }

                if (ConnectivityChecker.isConnected()) {
                    // The count rises and the service enters the foreground only here, where a
                    // download starts. The already-cached, empty-URL and offline paths leave both
                    // alone.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    cache.setState(url, CacheItem.State.QUEUED);
                    File dir = new File(cache.getDirectory());
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();

                    // createPath makes the target path for the URL, and it is stored on the item
                    // before the downloader intent reads it back.
                    String path = cache.createPath(url);
                    cache.setPath(url, path);

                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI", url);
                    i.putExtra("com.obvilin.arijitsinghbest2019.extra.TO_PATH", cache.getPath(url));
                    i.putExtra("com.obvilin.arijitsinghbest2019.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY", playWhenDone);
                    // Sends the bound file name, so the DOWNLOADED reply can match it, or be
                    // forwarded to the updater if currentFile has changed in the meantime.
                    i.putExtra("com.obvilin.arijitsinghbest2019.extra.AUDIO_CACHE_FILENAME", currentFile);
                    i.putExtra("com.obvilin.arijitsinghbest2019.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayPi != null) {
                        i.putExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY_INTENT", autoplayPi);
                    }

                    i.putExtra("com.obvilin.arijitsinghbest2019.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    i.putStringArrayListExtra("com.obvilin.arijitsinghbest2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(i);
                    // Tracked right after the downloader starts. The DOWNLOADING broadcast adds
                    // the same URL again without duplicating it.
                    addPending(url);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as a cached key is found; a key that is not cached, an empty key or no
     * connection gives false. The file is deleted asynchronously, and the result arrives as a
     * DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean successful) {
                                    // Only a successful delete clears the flag and resets the item
                                    // to READY.
                                    if (successful) {
                                        cache.setFlag(key, false);
                                        cache.setState(key, CacheItem.State.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A file already missing from disk is cleared at once, with no
                            // broadcast.
                            cache.setFlag(key, false);
                            cache.setState(key, CacheItem.State.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    final void broadcastDeleted(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI", key);
        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.TO_PATH", path);

        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Returns CacheItem.empty() once onDestroy has cleared the cache.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        // An empty string stands for "no path" after the cache is cleared.
        return "";
    }

    public final String getFullPath(String fileName) {
        // Joins the name with the current cache directory.
        return new File(cache.getDirectory(), fileName).getAbsolutePath();
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    public final void setItemStatus(String key, CacheItem.State status) {
        if (cache != null) {
            cache.setState(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Sends DOWNLOADED with the source URL and the local path.
     */
    final void broadcastDownloaded(String fromUrl, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.obvilin.arijitsinghbest2019.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI", fromUrl);
        localIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(localIntent);
    }
}
