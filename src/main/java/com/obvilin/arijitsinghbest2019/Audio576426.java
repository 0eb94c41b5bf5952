/*
 * Runs a music-player screen for one playlist. It lists the tracks and mirrors the bound playback
 * service in a seek bar, two time labels, a title line and play/pause buttons. It also offers
 * per-track actions: set as a ringtone or sound, share, download into a cache, and show metadata.
 * onStart binds the playback and cache services and registers local broadcast receivers; onStop
 * saves an expandable playlist, unbinds and unregisters. The playlist is built in onCreate from
 * resource arrays or delivered by a playlist manager service, whose broadcasts replace the
 * playlist field and push it to the playback service. Shuffle and repeat modes persist in shared
 * preferences and are reapplied to each new playlist.
 */
package com.obvilin.arijitsinghbest2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener and the adapter's track click and long-click listener;
 * updateList passes this as all three, so the adapter calls back into onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio576426 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackLongClickListener {

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; the three
     * codes below are runtime-permission request codes and also serve as the pendingPermissionType
     * value that maps back to a RingtoneManager sound type.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio: DIALOG_METADATA is
     * the spinner shown while a fetch runs, and DIALOG_TRACK_INFO shows the finished result.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_METADATA = 3;

    // used for saving and restoring the list index of the current track
    private final static String LIST_INDEX_TAG = "listIndex";
    /**
     * PLAYER_STATE_TAG and CURRENT_TRACK_TAG are written with LIST_INDEX_TAG into the activity's
     * private preferences by savePlaybackState, while PLAYLIST_MODE_TAG and REPEAT_MODE_TAG go to
     * the shared file returned by getPrefs.
     */
    private final static String PLAYER_STATE_TAG = "playerState";
    private final static String CURRENT_TRACK_TAG = "currentTrack";
    private final static String PLAYLIST_MODE_TAG = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_TAG = "REPEAT_MODE";
    /**
     * From here to NEED_REFRESH_TAG the keys are Bundle entries written in onSaveInstanceState and
     * read back in onCreate, so a renamed key silently loses that state across recreation.
     */
    private final static String STATUS_TEXT_TAG = "StatusText";
    private final static String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";
    private final static String LAST_BAD7_HTML_TAG = "LastBad7Html";
    private final static String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_TAG = "TrackInfoScrollY";
    private final static String PLAYLIST_EXPANDABLE_TAG = "PlaylistIsExpandable";
    private final static String START_PROGRESS_TAG = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_TAG = "NeedRefreshAction";
    /**
     * Launch intent extra holding a track index to start at once; onCreate reads it into
     * autoPlayTrack with -1 as the default.
     */
    private final static String AUTO_PLAY_TAG = "AutoPlayTrack";

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable is its only use here.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * Background color for the controls panel, taken from onToolbarSwatchReady when it reports a
     * color other than -1.
     */
    private int swatchColor;
    /**
     * Last text handed to setTrackTitle, kept even when the view is missing; compared with the
     * no_track string to decide whether a title may be overwritten, and saved in the bundle.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and nulled in onDestroy; nearly every caller
     * checks it for null because it stays null until the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service taken from its binder in cacheConnection; the context menu and
     * RefreshCacheTask read its cache map directly and fall back to start-service intents when it
     * is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation started on every cache connection and cancelled in onStop.
     */
    private RefreshCacheTask refreshTask;

    // view holder for the track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog renders, and a null or empty value hides that
     * section; setTrackInfo sets artist, album and year to empty strings, so those rows are hidden
     * after a fresh fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before DIALOG_METADATA is shown and parcelled on
     * save, so a recreated activity treats the fetch as still pending.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; the progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * A live-stream uri equal to this value is not fetched again and shows empty metadata instead;
     * volatile because fetch tasks may touch it from another thread.
     */
    volatile String lastBadHtml;

    // whether the publisher has specified that the current playlist is expandable
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are ready starts track 0
     * if the service is idle; autoPlayTrack takes precedence, and both are cleared once consumed.
     */
    private boolean pendingRefresh;
    private boolean retainedInstance;

    /**
     * Looked up in onCreate and dereferenced without null checks in playTrackAt, updatePlayerUi
     * and the receivers, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu item that turns into the standard refresh progress wheel. We keep a reference to it to
    // cancel it when no longer needed.
    private MenuItem refreshItem;

    // whether to show the progress wheel on the refresh icon when an action bar item has been created
    private boolean progressWhenReady;

    // whether to start the progress wheel on the refresh icon upon action bar initialization
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; cleared by its OK button and cancel, saved in the
     * bundle, and it makes onCreate request the saved playlist with a zero age limit instead of a
     * day.
     */
    boolean showingTrackInfo;

    // the playlist that drives this activity
    private Playlist playlist;
    private CacheStatusListener cacheCallback;

    // seek bar and time displays
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // control buttons and track title
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppLabel.resolve, and it colors the app
     * label used as fallback share text.
     */
    int accentColor = -1;
    /**
     * The pair records the request code and track index of a ringtone action that is waiting for a
     * permission; -1 in either means nothing is pending, and every completion or refusal path
     * resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so quick repeated toggles replace its text instead of queuing
     * several messages.
     */
    private Toast toast = null;
    /**
     * Placeholder tints; applyThemeColors overwrites both in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // whether the player service is bound
    private boolean serviceBound = false;
    /**
     * Guards onStart against a second bindService while a connection is still pending; both flags
     * are reset in onStop only when the service actually connected.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheBindRequested = false;

    /**
     * Fixed switches that decide which context menu entries appear and which handlers act;
     * shareMenuEnabled decides whether the toolbar keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Visibility the next blink tick applies to the current-time label; each tick applies it and
     * then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the main thread with the activity, so runnables posted from task callbacks run
     * where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent, -1 for none; consumed once by whichever of
     * playbackConnection or updateList first runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service; its callbacks keep serviceBound in step and, on connect,
     * reconcile the activity's playlist with the service's playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the binder comes from AudioService as a ServiceBinder holding a
            // reference to the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before playlist reconciliation, so the controls first reflect whatever the
            // service is already doing.
            updatePlayerUi();

            // A service paused on this playlist resumes the blinking time display, matching what
            // the Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            // Three outcomes: the service holds a matching non-empty playlist and the activity
            // adopts that instance; the service holds none or an empty one and receives ours; or
            // it plays a different list and is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // we prefer to use the current list because it might change mode, etc.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setOpenedFromNotification(false);

                        // forcibly update the list if it is currently displayed
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter may still hold the old local instance, so it is pointed at
                        // the adopted one to show the service's current index and state.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setOpenedFromNotification(false);
                }
                // Auto-play wins over a pending refresh, and both flags are cleared, so the action
                // fires once even though updateList checks the same flags.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service's playlist.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it points the service at the shared cache file,
     * queues a merge of the per-activity file and starts RefreshCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            AudioCacheService acs = audioCacheService;
            // When a cache is already loaded from another non-empty file, that map is registered
            // and saved under its old name before switching, so switching does not lose unsaved
            // entries; with no current file or no cache the service switches directly.
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (acs.cache != null) {
                    if (!filename.equals(acs.currentFile)) {
                        if (acs.currentFile == null || acs.currentFile.length() <= 0) {
                            acs.switchFile(filename, true);
                        } else {
                            AudioCacheService.registerCacheMap(acs.currentFile, acs.cache);
                            acs.saveCache(acs.currentFile);
                            acs.switchFile(filename, false);
                        }
                    }
                } else {
                    acs.switchFile(filename, false);
                }
            }

            // merge the activity's own cache map into the shared one
            String legacyFilename = "Audio576426_cache.dat";
            // The merge is skipped when the legacy file is marked not found or is already the
            // current file; AudioCacheLoader gets the file name and the MERGE_AND_DELETE flag.
            if (legacyFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(acs, legacyFilename)
                    && !legacyFilename.equals(acs.currentFile)) {
                Intent intent = new Intent(acs, AudioCacheLoader.class);
                intent.putExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME", legacyFilename);
                intent.putExtra("com.obvilin.arijitsinghbest2019.extra.MERGE_AND_DELETE", true);
                acs.startService(intent);
            }
            // A fresh task per connection, because an AsyncTask runs only once; audio is set
            // before execute because doInBackground dereferences it at once.
            refreshTask = new RefreshCacheTask();
            refreshTask.audio = Audio576426.this;
            refreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the callback on disconnect keeps it from reaching into a service that is
            // gone.
            cacheCallback = null;
        }
    };

    /**
     * The runnable applies one visibility change per run; startBlink and stopBlink schedule it
     * through the timer's handler, runnable, interval and running fields.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // handles timer for playback progress
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 from the service is shown as 0:00.
            int msec = audioService.getCurrentPosition();
            if (msec != -1) {
                seekBar.setProgress(msec);
                setCurrentTimeText(TimeFormatter.format(msec));
            } else {
                seekBar.setProgress(msec);
                setCurrentTimeText("0:00");
            }
            // The chain reschedules itself every second only while the service reports playing;
            // once playback stops it ends, and updatePlayerUi starts a new one.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses in
     * that order, skipping empty parts, then the uri for remote items. For example title "Song",
     * album "A", no artist, year "2019" gives "Song (A, 2019)". With no title the uri alone is
     * used, and the result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                nowPlayingText = nowPlaying;
                String album = audioItem.album,
                        artist = audioItem.artist,
                        year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0,
                        hasArtist = artist != null && artist.length() > 0,
                        hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Remote items also carry their uri, so the shared text points at the stream
                // itself.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Completes a set-as-sound action once storage permission is held. Without it the method asks
     * and returns, either through a rationale dialog or directly, and onRequestPermissionsResult
     * finishes the action with the saved track index. With it the action runs at once and the
     * pending pair is cleared.
     */
    private void checkStoragePermissionThenSet(int requestCode, int selectedIndex) {

        // save these so we can finish the action if permissions are granted
        pendingPermissionType = requestCode;
        pendingPermissionTrack = selectedIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // we're supposed to show an explanation
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is clicked, so it is whatever was stored when this
                                        // dialog was built.
                                        ActivityCompat.requestPermissions(Audio576426.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal or any other button drops the pending action,
                                        // so a later permission result cannot act on a stale
                                        // track.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Maps each request code to its RingtoneManager sound type; an unknown code does nothing
        // but still clears the pending pair.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsRingtoneOrSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                setAsRingtoneOrSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                setAsRingtoneOrSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // asks the playlist manager to load the saved playlist if it is not older than maxAgeMillis
    private void scheduleLoadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts handled by
        // PlaylistManagerReceiver, and the second leads to expandPlaylist.
        Intent intent = new Intent("com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.action.LOAD",
                null, this, Audio576426_PlaylistManager.class);
        intent.putExtra("com.obvilin.arijitsinghbest2019.PlaylistManager.extra.FILENAME",
                "Audio576426_playlist.json");
        intent.putExtra("com.obvilin.arijitsinghbest2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog strings from an item and optional stream metadata. The empty marker is
     * compared by reference with StreamMetadata.empty(). With real metadata the title gains the
     * song title after a blank line, for example "Radio" plus "Hit" gives "Radio", a blank line,
     * then "Hit". The second block lists online or offline status, listeners, peak, maximum and
     * bitrate on five lines with no trailing separator.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback target of every fetch task. It clears the task and pending item at once, so a save
     * before the posted runnable runs does not restart the fetch. The dialog work is posted to the
     * main-thread handler, where the spinner is removed before the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_METADATA);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the cached dialog, and onPrepareDialog fills it from the
                    // fields set just above.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other value
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode state) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (state) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's own instance, then to
     * the indicator and preferences. The toast is shown only for non-empty text, and the menu
     * paths pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy reuses the local shuffle order when sizes agree or the service list
            // is empty, so both instances step through the same order. For example, a 10-entry
            // order copies onto 10 service items, while 12 service items get their own new
            // shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // try to keep the shuffle list intact
                boolean needShuffle = true;
                if (playlist != null) {
                    if (playlist != null && playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() ==
                                            servicePlaylist.items.size())) {
                        // A new list, so later changes to one playlist's order do not leak into
                        // the other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        needShuffle = false;
                    }
                }
                if (needShuffle) {

                    // start with new shuffle list
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_TAG, mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value straight away,
                // including in onClick's toggle.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS get the active tint and OFF
     * the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode state) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (state) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, then redraws the indicator
     * and persists it; a null or empty toast shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_TAG, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, so callers branch on which; back-press or outside-tap
     * dismissal goes to the cancel listener, which must clear the same pending state.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; in every other
     * case play is visible and pause is gone, so exactly one of the two is on screen.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the name is resolved
     * to a full path by the cache service and checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFullPath(fileName)).exists();
    }

    private boolean differsFromLastBad(String uri) {
        // A null uri yields false, so onPrepareDialog skips fetching for it just as for a uri
        // equal to the stored value.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used when the system denies writing settings. OK opens the system screen for this package,
     * and onActivityResult resumes with the storage check if the pending pair is still set.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedIndex) {

        // save these so we can finish the action if permissions are granted
        pendingPermissionType = requestCode;
        pendingPermissionTrack = selectedIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvilin.arijitsinghbest2019"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    // hands the new playlist to the service, keeping the current track selection where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; if the service has no playlist yet,
        // the new one is handed over without matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                boolean same = true;
                // same stays true when the local field is the service's own instance or equals it
                // field by field; only then is the track index lookup skipped.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.remoteName, current.remoteName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expiresAt, current.expiresAt)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.lastModified, current.lastModified)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playing some other playlist is left untouched, and the new list is
                    // not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only while it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // by equals and then by case-insensitive uri. For example, a.mp3 playing at
                    // old index 3 and now at position 5 gives index 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (curItem != null) {
                            if (newPlaylist.items != null) {
                                for (int ii = 0, playlistSize = newPlaylist.items.size();
                                        ii < playlistSize; ii++) {
                                    if (curItem.equals(newPlaylist.items.get(ii))) {
                                        trackIndex = ii;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {

                                // fall back to matching by filename
                                String filename = curItem.uri;
                                if (newPlaylist.items != null && filename != null) {
                                    for (int ii = 0, playlistSize = newPlaylist.items.size();
                                            ii < playlistSize; ii++) {
                                        if (filename.equalsIgnoreCase(newPlaylist.items.get(ii).uri)) {
                                            trackIndex = ii;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one past the new list's end leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // use the state from the service because it is valid even on a zombified service
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * themeColor -1 means derive the active tint from the toolbar theme; when that theme id
     * resolves to 0 the previous activeColor is kept. The inactive tint defaults to the active one
     * unless the theme provides its own.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getActiveColor(ThemeUtils.themed(this, toolbarThemeId));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themed(this, toolbarThemeId), activeColor);
        }

        // apply to the player glyphs in our own lower-half controls
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators get the neutral tint here; updateIndicators later repaints the active one
        // from the stored modes.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Each guard ends with a long toast: storage not mounted, no playlist, invalid index, live
     * stream, or ringtone on a device without voice telephony. Only an item passing all of them is
     * sent to SetRingtoneService with its folder and sound type, and that service reports back
     * through SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int selectedIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasVoiceTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvilin.arijitsinghbest2019.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvilin.arijitsinghbest2019.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.obvilin.arijitsinghbest2019.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track through the service's play action with the index as an extra. The adapter's
     * item is only a guard, so nothing is sent when the index has no item. If the service is not
     * bound yet, binding with the same intent lets playbackConnection refresh the UI once it
     * connects.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(pos);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setOpenedFromNotification(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvilin.arijitsinghbest2019.extra.TRACK_INDEX", pos);
            startService(intent);
            // Clearing the cached view makes updatePlayerUi see it as unresolved and rewrite the
            // title from the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to a display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // expander fetches tracks and saves the playlist
    private void expandPlaylist() {
        // The expander-built playlist is registered with the manager before the service starts, so
        // the manager has this playlist's name, modes and id. The intent carries four parallel
        // resource arrays and asks for a save after expanding. PLAYLIST_EXPANDED or an ERROR
        // broadcast stops the spinner started here.
        Intent intent = new Intent("com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio576426_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.remoteName = "Audio576426/playlist_1016927_873070_576426";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio576426_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.obvilin.arijitsinghbest2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio576426_track_files);
        intent.putExtra("com.obvilin.arijitsinghbest2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio576426_track_titles);
        intent.putExtra("com.obvilin.arijitsinghbest2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio576426_track_descriptions);
        intent.putExtra("com.obvilin.arijitsinghbest2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio576426_track_types);
        intent.putExtra("com.obvilin.arijitsinghbest2019.PlaylistManager.extra.FILENAME",
                "Audio576426_playlist.json");
        intent.putExtra("com.obvilin.arijitsinghbest2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs or refreshes the adapter, restores the saved scroll row, then consumes auto-play or
     * a pending refresh. Playback starts only when the service is stopped, or paused on another
     * playlist, because && binds tighter than ||. For example, a service paused on this playlist
     * keeps its position and is not restarted.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Row saved by savePlaybackState; 0 when nothing was saved.
            int viewIndex = preferences.getInt(LIST_INDEX_TAG, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(viewIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Shared file for the shuffle and repeat modes, separate from the per-activity preferences
     * used for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvilin.arijitsinghbest2019.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode with OFF as the default; valueOf throws for a name that is not
     * a RepeatMode constant. The fallback to the local playlist, then the service, then OFF runs
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString(REPEAT_MODE_TAG, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PLAYLIST_MODE_TAG, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, with the playlist
     * state and current index. It runs only after the layout manager exists and is called from
     * onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_TAG, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_TAG, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_TAG, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Playlists are matched with isSameAs, not by reference, so a reloaded copy of the same
        // list still counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Writing system settings became a runtime grant in API 23; earlier releases always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasVoiceTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone, so only a reported PHONE_TYPE_NONE hides
        // the ringtone action.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh menu item does not exist yet, progressWhenReady asks onCreateOptionsMenu to
     * start the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Looks up the seek bar if needed, zeroes it, and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Removing the action view restores the plain refresh icon, and the deferred request is
     * cancelled too.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * updates the UI to reflect current player state
     */
    private void updatePlayerUi() {
        // Looked up on every call, so a seek bar dropped in onStop is found again, and a missing
        // seek bar leaves all controls untouched.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when its view is unresolved or it still shows no
                    // track or nothing, so now-playing text from broadcasts is not replaced with
                    // older service text.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int msec = audioService.getCurrentPosition();
                    String text;
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        text = TimeFormatter.format(msec);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int time = audioService.getDuration();
                    setTotalTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // position update listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // the player is not playing this playlist, so zero the UI
            seekBar.setEnabled(false);
            // Zeroes seek bar, buttons, times and title and stops the blink; the adapter refresh
            // clears any playing markers on the rows.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // update the items too
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the SAVE intent
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.action.SAVE",
                null, this, Audio576426_PlaylistManager.class);
        intent.putExtra("com.obvilin.arijitsinghbest2019.PlaylistManager.extra.FILENAME",
                "Audio576426_playlist.json");
        Audio576426_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // blinks the current time while playback is paused
    private void startBlink() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            // The running flag keeps repeated calls from posting the runnable more than once.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlink() {
        // Does nothing until the time view has been looked up; otherwise it removes pending ticks
        // and leaves the label visible.
        if (blinkTimer != null && currentTimeView != null) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackSelected(int itemIndex) {
        // Negative indices from the adapter are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids carry the action and item ids carry the track index, and onContextItemSelected
     * reads both. Groups: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11-13 and 19
     * download cache, 14 and 16-18 playback. The ringtone entry needs voice telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // An invalid index leaves the menu empty; a null item gets the generic header and no track
        // info entry.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasVoiceTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // Each entry is added only where its handler in onContextItemSelected would act.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
            }
            if (item != null && audioCacheService != null && audioCacheService.cache != null) {
                CacheItem.State state = audioCacheService.cache.getState(item.uri);
                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                if (audioCacheService.isItemCached(item.uri)) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                }
            }
            menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only for the track the service is on in this playlist, because
            // their handlers check the same condition.
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemIndex);
            if (current) {
                menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
            }
            // Restart appears for the current track, or for any track once both services are
            // bound, since it then resets the stored progress.
            if (current || (audioService != null && audioCacheService != null)) {
                menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio576426_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system settings screen, a granted permission continues to the storage check
        // with the saved pair; a refusal drops it. super still receives every result.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play sends the playlist and current index to the service, with 0 when there is no
        // playlist; the UI changes only when a STATE_CHANGED broadcast comes back.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.obvilin.arijitsinghbest2019.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.obvilin.arijitsinghbest2019.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Prev and next go to the service when it holds this playlist; otherwise only the
            // local selection moves, and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {

                // move the selection locally when the service is not playing this playlist
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist field, so it stays correct before
            // any playlist exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids carry the track index, and -1 marks entries added by other menus, which go to
        // super.
        int selectedIndex = menuItem.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(selectedIndex);
                if (item != null) {
                    item.type.isLiveStream();
                    // The spinner dialog's onPrepareDialog starts the fetch for pendingItem, so it
                    // must be set before showDialog.
                    pendingItem = item;
                    showDialog(DIALOG_METADATA);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Every set-as-sound entry needs the write-settings grant first and then
                    // storage permission; both steps carry the request code and track index along.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE,
                                selectedIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, selectedIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, selectedIndex);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppLabel.getText(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Download-and-play wraps a play intent in a PendingIntent that the cache
                        // service fires after the download. Intents that differ only in extras
                        // count as equal for PendingIntent, so each gets a fresh request code to
                        // avoid reusing an older intent's extras. The embedded load intent lets
                        // the receiving service reload this playlist from its file.
                        int requestCode = NotificationIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.obvilin.arijitsinghbest2019.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.TRACK_INDEX",
                                selectedIndex);
                        playIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio576426_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio576426_PlaylistManager.createLoadIntent(this,
                                "Audio576426_playlist.json");
                        playIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY and the pending play intent does the same through
                        // startService.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.obvilin.arijitsinghbest2019.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI", item.uri);
                            intent.putExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY", true);
                            intent.putExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Plain download queues the uri, or sends the DOWNLOAD intent with
                        // AUTOPLAY false when the cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.obvilin.arijitsinghbest2019.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI", item.uri);
                            intent.putExtra("com.obvilin.arijitsinghbest2019.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        AudioCacheService acs = audioCacheService;
                        String fromUri = item.uri;
                        if (acs.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.State state = acs.cache.getState(fromUri);
                            // Cancel is sent to FileDownloader only for queued or downloading
                            // entries, with the uri, a timestamp and the current cache file name.
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.obvilin.arijitsinghbest2019.FileDownloader.action.CANCEL",
                                        null, acs.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI",
                                        fromUri);
                                cancelIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.obvilin.arijitsinghbest2019.extra.AUDIO_CACHE_FILENAME",
                                        acs.currentFile);
                                acs.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            case 14:
            // Group 15 is handled like 14 although onCreateTrackContextMenu does not add it.
            case 15:
                playTrackAt(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop check again that the entry is the service's current track of this
                // playlist, since the menu can outlive a track change.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.retryCount = 0;
                    audioService.setOpenedFromNotification(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.retryCount = 0;
                    audioService.setOpenedFromNotification(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean workNeedsDone = false;
                    // Restart seeks the current track to 0 and clears its stored progress; any
                    // other track only has its stored progress cleared, and only when the cache
                    // service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.retryCount = 0;
                        audioService.setOpenedFromNotification(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
                        }
                        workNeedsDone = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
                        workNeedsDone = true;
                    }
                    if (workNeedsDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy directly or through a DELETE intent when the
                            // cache service is not bound.
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("com.obvilin.arijitsinghbest2019.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvilin.arijitsinghbest2019.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio576426_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Direct calls with no null check: the layout must provide the recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppLabel.resolve(this);
        }

        // whether the track info dialog was showing or being fetched before recreation
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_TAG);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);
            // A pending fetch counts as restoring the dialog, so onCreate requests the saved
            // playlist with a zero age limit.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_TAG, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_TAG);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_TAG);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_TAG);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TAG, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // While the manager is loading or expanding, nothing is requested again; the expected
        // broadcast delivers the playlist.
        if (!Audio576426_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Expandable lists get the refresh menu item.
                needRefreshAction = true;

                // daily, unless the track info dialog is being restored
                scheduleLoadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {

                // this builds a playlist from a lookup table in its internal resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.remoteName = "Audio576426/playlist_1016927_873070_576426";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio576426_track_files);
                String[] titles = resources.getStringArray(R.array.Audio576426_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio576426_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio576426_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                // The labelled block lets a cancel jump past the timestamp and the DONE state,
                // leaving the expander RUNNING.
                expansion:
                {
                    // All four arrays must have the same length, or items stays null and an empty
                    // playlist is built; for example 12 files and titles with 11 descriptions give
                    // no tracks.
                    if (files != null && titles != null && descriptions != null && types != null &&
                            files.length == titles.length && files.length == descriptions.length &&
                            files.length == types.length) {
                        expander.items = new ArrayList<>(files.length);
                        for (int ii = 0, collectionSize = files.length; ii < collectionSize; ++ii) {

                            // check if we were cancelled
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break expansion;
                            }
                            String url = files[ii];
                            // valueOf throws if a types entry is not an AudioItem.Type constant
                            // name.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[ii]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = url;
                            builder.title = titles[ii];
                            builder.description = descriptions[ii];
                            builder.type = type;
                            AudioItem listItem = builder.build();
                            expander.items.add(listItem);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
                }
                expander.type = Playlist.Type.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                // A resource playlist is ready at once, so the list is shown without waiting for
                // the service.
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio576426_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive tints from the toolbar theme until the swatch
        // callback supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and removes the dialog, so the
                        // next showDialog creates it again and onPrepareDialog starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A task still running after destroy would call back into a dead activity, so it is
        // cancelled first.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:

                // first, save stuff we need to restore
                savePlaybackState();

                // then do refresh
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Share text prefers the prepared service's now-playing text plus the uri of a
                // remote item, then the playlist's current item, then the app label in the
                // listening_to phrase.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getText(this, accentColor)) : nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll row current even if the process is later killed in the
        // background.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistFrame = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistFrame != null) {
                        artistFrame.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistFrame != null) {
                        artistFrame.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumFrame = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumFrame != null) {
                        albumFrame.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumFrame != null) {
                        albumFrame.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearFrame = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearFrame != null) {
                        yearFrame.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearFrame != null) {
                        yearFrame.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastFrame = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastFrame != null) {
                        shoutcastFrame.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastFrame != null) {
                        shoutcastFrame.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionFrame = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionFrame != null) {
                        descriptionFrame.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier could be clamped to the old content height.
                            scroller.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionFrame != null) {
                        descriptionFrame.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_METADATA) {
            final AudioItem item = pendingItem;
            if (item != null) {
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                // A live stream is fetched unless its uri was marked bad, in which case empty
                // metadata is shown at once.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    metadataTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Assets sit under the playlist folder when one is set, for example folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets go to the generic item info task
                // by uri.
                ItemInfoTask task = new ItemInfoTask(callback);
                metadataTask = task;
                task.execute(item.uri);
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DIALOG_METADATA);
                        Toast.makeText(Audio576426.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry matching the stored shuffle mode; repeat uses OFF for any mode
        // other than ONE_TRACK or ALL_TRACKS.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem selected = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = subMenu.findItem(itemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including ones passed to super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reacts: EXPANDED status expands again, SAVED reloads with a
        // day age limit, and ads are reset first.
        if (playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio576426_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                scheduleLoadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_TAG, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_TAG, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing, otherwise the previous
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View dialogView = trackInfoView.findViewById(R.id.scrollview);
            if (dialogView != null) {
                trackInfoScrollY = dialogView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_TAG, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_TAG, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_TAG, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_TAG, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_TAG, statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services once per start, registers three receivers with LocalBroadcastManager
        // so only in-process broadcasts arrive, and then refreshes the controls with whatever
        // service reference is currently held.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.obvilin.arijitsinghbest2019.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.obvilin.arijitsinghbest2019.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.obvilin.arijitsinghbest2019.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.obvilin.arijitsinghbest2019.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.obvilin.arijitsinghbest2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.obvilin.arijitsinghbest2019.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.obvilin.arijitsinghbest2019.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.obvilin.arijitsinghbest2019.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter =
                    new IntentFilter("com.obvilin.arijitsinghbest2019.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("com.obvilin.arijitsinghbest2019.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistEvents = new IntentFilter(
                    "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistEvents.addAction(
                    "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistEvents.addAction(
                    "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistEvents.addAction(
                    "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistEvents.addAction(
                    "com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.ERROR");
            playlistEvents.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistEvents);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio576426_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // The bound flags are reset only for connections that completed, so onStart binds again
        // next time.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next onStart looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int recommendedPrimaryColor, int textColor) {
        // -1 means no swatch color, so the controls keep their background while the text tint is
        // still applied.
        if (recommendedPrimaryColor != -1) {
            swatchColor = recommendedPrimaryColor;
            LinearLayout wrapper = findViewById(R.id.music_controls);
            if (wrapper != null) {
                wrapper.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvilin.arijitsinghbest2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvilin.arijitsinghbest2019.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; it is true as well when the service has no playlist.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio576426_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The loaded list takes the stored modes, then goes to the service, the list,
                    // the indicators and back to disk, so the applied modes are saved too.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateIndicators();
                    savePlaylist();
                    // A service that was on the old list, or on none, is handed the new instance
                    // directly with its retry count reset.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist leads to an expansion from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio576426_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same as a load except nothing is saved here, since the expand request
                    // already asked the manager to save.
                    syncServicePlaylist(playlist);
                    updateList();
                    updateIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.obvilin.arijitsinghbest2019.Audio576426.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra(
                        "com.obvilin.arijitsinghbest2019.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus; only an
                    // expansion error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // While the service plays another playlist, its broadcasts would paint the wrong state
            // on these controls, so all of them are dropped.
            if (!isPlayingThisPlaylist()) {

                // we don't care about broadcasts that arrive while we're not the one
                // playing tracks
                return;
            }
            if ("com.obvilin.arijitsinghbest2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.STATE");
                intent.getIntExtra("com.obvilin.arijitsinghbest2019.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a state, since valueOf fails on null or
                // unknown text.
                switch (AudioService.State.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        // clear the progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On Stopped a real title is blanked, but the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows mark the playing item, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obvilin.arijitsinghbest2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int msec = intent.getIntExtra("com.obvilin.arijitsinghbest2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
                return;
            }
            if ("com.obvilin.arijitsinghbest2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text arriving after a stop while a real title is
                // shown blanks the title instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.obvilin.arijitsinghbest2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvilin.arijitsinghbest2019.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.obvilin.arijitsinghbest2019.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors reuse the title line; a null message leaves the title as it was.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache state of every playlist item in line with the files and the player
    final class RefreshCacheTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set before execute; doInBackground reads the playlist and both services through it.
         */
        Audio576426 audio;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = audio.playlist;
            boolean needUiRefresh = false;
            if (currentPlaylist != null && audio.audioCacheService != null) {
                String externalState = Environment.getExternalStorageState();
                // A read-only mount still counts as readable, since only file existence matters
                // here.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState);
                boolean wifiConnected = ConnectivityChecker.isWifiConnected();
                if (audio.audioService != null) {
                    boolean servicePlayingThisPlaylist =
                            audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (servicePlayingThisPlaylist) {
                        currentItem = audio.audioService.getCurrentItem();
                    } else {
                        // The empty item stands in when another playlist is playing, so no row is
                        // treated as the current track.
                        currentItem = AudioItem.empty();
                    }
                    int playlistSize = audio.playlist.size();
                    for (int ii = 0; ii < playlistSize && !isCancelled(); ii++) {
                        AudioItem item = audio.playlist.getItem(ii);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // Uris are normalized and compared without case, so small spelling
                                // variants of one track still match.
                                currentTrack = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                currentTrack = false;
                            }
                            if (audio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is missing, or whose storage is
                                    // unreadable, loses its flag; for example an unmounted card
                                    // clears the flag on every cached item.
                                    if (!(storageReadable && audio.cacheFileExists(cacheItem.fileName))) {
                                        audio.audioCacheService.setItemFlag(fromUri, false);
                                        needUiRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageReadable && audio.cacheFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(fromUri, CacheItem.State.NONE);
                                    }
                                    needUiRefresh = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                if (wifiConnected && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!servicePlayingThisPlaylist || !currentTrack)) {
                                    audio.audioCacheService.setItemStatus(fromUri, CacheItem.State.STOPPED);
                                    needUiRefresh = true;
                                }
                            }
                            if (servicePlayingThisPlaylist && currentTrack) {
                                CacheItem.State newState;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                audio.audioCacheService.setItemStatus(fromUri, newState);
                                needUiRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; play states are left as
                    // they are.
                    int playlistSize = audio.playlist.size();
                    for (int ii = 0; ii < playlistSize && !isCancelled(); ii++) {
                        AudioItem item = audio.playlist.getItem(ii);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (storageReadable && audio.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && audio.cacheFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(fromUri, CacheItem.State.NONE);
                                    }
                                }
                                needUiRefresh = true;
                            }
                        }
                    }
                }
            }
            return needUiRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needUiRefresh) {
            // The adapter is redrawn on the main thread only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && needUiRefresh && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
