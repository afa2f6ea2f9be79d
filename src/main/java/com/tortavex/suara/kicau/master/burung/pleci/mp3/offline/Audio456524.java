package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener for the list adapter, so every user action is dispatched to one of the
 * methods below.
 */
public class Audio456524 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getNameId, and the share actions
     * use it to name the app when no track text is available.
     */
    int appNameId = -1;
    /**
     * Last title given to setTrackTitle, kept even when no title view exists so it can be saved
     * under STATUS_TEXT and restored; several places compare it with the no_track string to decide
     * whether a title may be cleared.
     */
    private String statusText;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected;
     * only their initializers assign them, so each option is offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read by onCreateOptionsMenu: true pins the share item as an action icon, false removes it
     * from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blinker task on every run, so the current-time view alternates between
     * visible and invisible while paused.
     */
    private boolean titleBlinkState = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run there; track
     * info callbacks use it to get dialog work back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Show the "track info" dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Show the "getting track info" progress dialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for setting a ringtone, notification sound or alarm sound.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The three ringtone request codes double as runtime permission request codes and as the
     * pending code remembered across the settings screen, so their values must stay distinct from
     * REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system "modify system settings" screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Maximum age of a saved playlist file that may still be loaded.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    // the following constants are used to remember the user list position
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * File the playlist manager saves to and loads from; the load intent for download-and-play
     * also points at it.
     */
    private static final String PREFS_PLAYLIST_FILENAME = "Audio456524_playlist.json";
    /**
     * Name of this activity's own cache file, which the cache connection merges into the shared
     * cache and then deletes.
     */
    private static final String PREFS_CACHE_FILENAME = "Audio456524_cache.dat";
    /**
     * Name of the shared cache file the cache service is switched to when it connects.
     */
    private static final String PREFS_CACHE_EXPORT_FILENAME = "audio_cache.dat";
    /**
     * Keys in the activity's private preferences for the playlist state and current track, written
     * by savePlaybackState.
     */
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the named preferences file from getPrefs, storing the enum constant names of the
     * last chosen repeat and shuffle modes.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Name given to every playlist this activity builds, whether from resources in onCreate or as
     * the template for expansion.
     */
    static final String PLAYLIST_ID = "Audio456524/playlist_883417_622955_456524";

    /**
     * Builds the event name from the activity type: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The display's rotation. Used to detect orientation changes.
     */
    private int displayRotation = -1;

    /**
     * True while the activity is being recreated for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * If true, the playlist is loaded from (or expanded into) the playlist file rather than
     * being built directly from the resources.
     */
    private boolean playlistExpandable;

    /**
     * If true, then playback should start at the first track once the playlist is ready.
     */
    private boolean playFromStart;

    /**
     * If set when the activity is created, request that playback start at the specified track.
     * Otherwise it is set to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * A RecyclerView used to provide a list of tracks.
     */
    protected RecyclerView recyclerView;

    /**
     * A layout manager used for the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * A menu item that indicates an action is in progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * If true, when the refresh menu button is created show the refresh progress.
     */
    private boolean startProgressWhenReady;

    /**
     * If true, enable the refresh button on the options menu.
     */
    private boolean needRefreshAction;

    /**
     * True if the track info box is being displayed.
     */
    boolean showingTrackInfo;

    /**
     * Cached track information.
     */
    String trackInfoTitle;
    /**
     * Track info fields are filled by showTrackInfo, drawn by applyTrackInfo, and written to and
     * read from the saved instance state, so the info dialog survives a restart of the activity.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState only while
     * the dialog shows, and reset to 0 for each newly shown item.
     */
    int trackInfoScrollY;

    /**
     * Track which audio item information is being retrieved for.
     */
    AudioItem pendingItem;

    /**
     * Get audio metadata task, if such a task is ongoing.
     */
    TrackInfoTask pendingTask;

    /**
     * The last stream whose status page could not be read; it is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * The activity's playlist.
     */
    private Playlist playlist;

    private TrackListHelper listAdapterHelper;

    /**
     * The bound audio service.
     */
    private AudioService audioService;

    /**
     * The bound audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * A toast notification.
     */
    private Toast toast = null;

    /**
     * The color used for icons and texts, and for enabled modes.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * The color used for disabled modes.
     */
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * Background color from the toolbar swatch, also applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Task that synchronizes the cache item states with the playlist.
     */
    private CacheSyncTask syncTask;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; get() may yield null, which is why
            // every use below checks audioService first.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            // Marks the bind as complete; onStart checks this flag together with bindRequested so
            // that a second bind is not requested while one is active.
            serviceBound = true;

            // update the state of the elements that depend on the media player
            bindPlayerState();

            // is a track of this playlist paused?
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.State.Paused))
            {
                // A paused track of this playlist makes the current time blink, the same cue the
                // Paused broadcast gives.
                startTitleBlink();
            }

            // Reconciles the activity and service playlists only when both exist; otherwise the
            // playlist broadcast or refreshPlaylistAdapter does it later.
            if ((playlist != null) && (audioService != null))
            {
                // A null or empty service playlist means the service has nothing queued, so the
                // activity's playlist may be handed to it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // if the service is playing back the same playlist, keep using the
                    // service's playlist
                    if (playlist.isSame(servicePlaylist))
                    {
                        // Adopting the service's instance keeps the current index and state shared
                        // between the list and the player, instead of two copies drifting apart.
                        playlist = servicePlaylist;
                        // Resetting the retry count and disabling auto start makes the adopted
                        // playlist wait for an explicit play request.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        // force the adapter to be updated for an existing adapter
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        // An adapter that already exists still points at the old playlist object,
                        // so it is repointed; a missing adapter is created later with the current
                        // field.
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                }
                else
                {
                    // service is not playing anything; set its playlist to the activity's
                    // current playlist
                    audioService.setPlaylist(playlist);
                    // If the service holds a different non-empty playlist, neither branch runs and
                    // the service keeps playing it untouched.
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // was playback requested for a specific track? As in refreshPlaylistAdapter, it
                // does not interrupt active playback or a pause on this playlist.
                if (autoPlayTrack >= 0)
                {
                    // Starts the requested track when the player is stopped, or paused on another
                    // playlist; a playing player or a pause on this playlist is left alone.
                    // Example: paused on another playlist with autoPlayTrack 4 plays track 4.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are consumed here so refreshPlaylistAdapter does not start
                    // playback a second time.
                    autoPlayTrack = -1;
                    playFromStart = false;
                }
                else if (playFromStart)
                {
                    // playback should start from the beginning
                    playTrack(0);
                    // playFromStart is checked only when no specific track was requested, and it
                    // is cleared once track 0 has been asked for.
                    playFromStart = false;
                }
            }

            // update the player's shuffle and repeat modes
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference, so callers still
            // test isPlayingCurrentPlaylist and the service state rather than relying on null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same pattern as the player connection: the binder holds a reference to the cache
            // service.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // Also set by the bindService return value in onStart, so onStop unbinds whenever a
            // bind was accepted.
            cacheBound = true;

            // attach the main audio cache file
            AudioCacheService service = audioCacheService;
            // First step: make sure the service works on the shared cache file before any merge or
            // sync.
            String name = PREFS_CACHE_EXPORT_FILENAME;
            if (name.length() > 0)
            {
                // A loaded cache under another name is registered and saved before switching, so
                // its state is not lost; with no name, switchCache gets true instead of false.
                if (service.cache != null)
                {
                    // if the requested cache isn't loaded, save the current cache and load
                    // the requested cache
                    if (!name.equals(service.currentFilename))
                    {
                        // An empty or null current name means the loaded cache was never tied to a
                        // file.
                        if ((service.currentFilename == null) || (service.currentFilename.length() <= 0))
                        {
                            service.switchCache(name, true);
                        }
                        else
                        {
                            // register and save the current cache
                            AudioCacheService.registerCache(service.currentFilename,
                                service.cache);
                            // Save happens before the switch, since switchCache replaces
                            // service.cache.
                            service.saveCache(service.currentFilename);

                            // get the requested cache
                            service.switchCache(name, false);
                        }
                    }
                }
                else
                {
                    // no cache is loaded, so load the requested cache
                    service.switchCache(name, false);
                }
            }

            // merge the activity's cache content, if it exists, and delete the file
            service = audioCacheService;
            // Second step: if this activity's own cache file exists and is not the active one,
            // AudioCacheLoader merges it into the service and deletes the file.
            name = PREFS_CACHE_FILENAME;
            if ((name.length() > 0) && !AudioCacheService.isNotFound(service, name) &&
                    !name.equals(service.currentFilename))
            {
                // The merge runs in AudioCacheLoader, started from the service context, rather
                // than in this callback.
                Intent cacheLoader = new Intent(service, AudioCacheLoader.class);
                cacheLoader.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FILENAME",
                    name);
                cacheLoader.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.MERGE_AND_DELETE",
                    true);
                service.startService(cacheLoader);
            }

            // bring the cache states in step with the playlist
            syncTask = new CacheSyncTask();
            // doInBackground reads playlist and services through this field, so it must be set
            // before execute.
            syncTask.activity = Audio456524.this;
            // Third step: each cache connection starts a fresh sync pass; onStop cancels it.
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Dropping the helper on disconnect makes it impossible to reuse it against a dead
            // service.
            cacheBound = false;
            listAdapterHelper = null;
        }
    };

    /**
     * Track if the audio service is bound, or a bind has been requested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Manage the seek bar and timer.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looks the view up lazily and caches it, so the call is a no-op until the controls layout
     * exists.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null) { totalTimeView = findViewById(R.id.time_total); }
        if (totalTimeView != null) { totalTimeView.setText(totalTime); }
    }

    private void setCurrentTimeText(String currentTime)
    {
        // currentTimeView is never cleared in onStop, so once found it stays cached; the blinker
        // and stopTitleBlink depend on it being found here.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Manage the title display.
     */
    private TextView titleView;
    /**
     * Records the text before touching the view, so the saved title is right even when the view is
     * missing.
     */
    private void setTrackTitle(String title)
    {
        // save the last title set for display
        statusText = title;

        // update any existing title view
        if (titleView == null) { titleView = findViewById(R.id.track_title); }
        if (titleView != null) { titleView.setText(title); }
    }

    /**
     * Blinks the current time while playback is paused.
     */
    private Blinker titleBlinker = new Blinker(
                    new Runnable()
            {
                // Each run flips the current-time visibility; the Blinker decides when to run it
                // again.
                @Override public final void run()
                {
                    // Does nothing until setCurrentTimeText has found the view.
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(
                            (titleBlinkState) ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkState = !titleBlinkState;
                    }
                }
            });

    /**
     * The running flag stops a second start from posting the task twice, which would make the
     * blink run twice as often.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            Blinker blinker = titleBlinker;
            if (!blinker.running)
            {
                // The first toggle is delayed by the blinker's interval, so the time stays visible
                // at the moment of pausing.
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes the pending blink and forces the time visible, so a blink stopped mid-cycle cannot
     * leave it hidden; this needs currentTimeView to have been looked up.
     */
    private void stopTitleBlink()
    {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            Blinker blinker = titleBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            // Restores visibility explicitly because the last toggle may have left the view
            // INVISIBLE.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Manage the player control buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist. Example: the service playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // show the pause track button and hide the play track button, or hide the pause
        // track button and show the play track button?
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        // Buttons are looked up lazily and cached; missing buttons are skipped.
        if (playButton == null) { playButton = findViewById(R.id.play); }
        if (playButton != null)
        {
            if (showPauseButton) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
        if (pauseButton != null)
        {
            if (showPauseButton) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // One Toast is created lazily and reused, so each message updates the same toast
            // instead of stacking new ones.
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view for track information, when showed.
     */
    private View trackInfoView;

    /**
     * The pending ringtone request and the track it is for.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index for the pending request; -1 for both fields means no ringtone request is
     * pending. They carry the request across the permission dialog, the system settings screen and
     * the permission callback.
     */
    private int pendingTrackIndex = -1;

    /**
     * Get the SharedPreferences for the activity.
     *
     * @return The SharedPreferences for the activity.
     */
    private SharedPreferences getPrefs()
    {
        // Named preferences file for the repeat and shuffle modes; the list position uses
        // getPreferences instead, a separate per-activity file.
        return getSharedPreferences("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the repeat mode.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // attempt to get the last user setting
        Playlist.RepeatMode repeatMode = null;
        // valueOf never returns null and the default is the name of OFF, so the fallback below is
        // reached only when no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Stored values must be RepeatMode constant names; valueOf throws
            // IllegalArgumentException for any other string.
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // was the repeat mode found?
        if (repeatMode == null)
        {
            // use the activity's playlist, then the service, then the default
            if (playlist != null) { return playlist.repeatMode; }
            // Fallback order is activity playlist, then service, then OFF.
            if (audioService != null) { return audioService.getRepeatMode(); }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Get the shuffle mode.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // attempt to get the last user setting
        Playlist.ShuffleMode shuffleMode = null;
        // Same lookup as getRepeatMode: the stored name wins, and the fallback only applies
        // without preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored value must name a ShuffleMode constant, or valueOf throws
            // IllegalArgumentException.
            shuffleMode =
                Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // was the shuffle mode found?
        if (shuffleMode == null)
        {
            // use the activity's playlist, then the service, then the default
            if (playlist != null) { return playlist.shuffleMode; }
            // Fallback order is activity playlist, then service, then SEQUENTIAL.
            if (audioService != null) { return audioService.getShuffleMode(); }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Save the list position and the playlist state.
     */
    private void savePlaybackState()
    {
        // remember the last position in the list by finding the index of the first
        // completely visible list item
        if (layoutManager != null)
        {
            // The first completely visible row is the one restored by refreshPlaylistAdapter.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) appears when no row is fully visible, for example an empty list,
            // and is stored as 0.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) { firstVisibleIndex = 0; }

            // Uses the activity's own preferences, the same store refreshPlaylistAdapter reads the
            // index from.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt(PREFS_LIST_INDEX, firstVisibleIndex);

                    // update the current playlist state
                    if (playlist != null)
                    {
                        prefsEditor.putString(PREFS_PLAYER_STATE, playlist.state.name());
                        prefsEditor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or expansion starts.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Test if the player is playing the current playlist.
     *
     * @return True if the current playlist is being played.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // The only test of whether the player works on this activity's playlist; isSame compares
        // identity of the playlists rather than object references.
        return (audioService != null) && (playlist != null) &&
                   playlist.isSame(audioService.getPlaylist());
    }

    /**
     * @return True if this app may write the system settings.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no user grant for writing system settings, so the check
        // passes.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                    Settings.System.canWrite(this));
    }

    /**
     * Get the display name for the specified ringtone type.
     *
     * @param ringtoneType The ringtone type.
     *
     * @return The ringtone type name.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Maps a RingtoneManager type to its display string; any other value throws
        // IllegalArgumentException.
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * @return True unless the device is known to have no phone radio.
     */
    private boolean hasTelephony()
    {
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, such as on
        // Wi-Fi-only devices, returns false.
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                   (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Ask the user to allow this app to modify the system settings.
     */
    private void requestWriteSettings(final int requestCode, int trackIndex)
    {
        // track the ringtone request and the track
        pendingRequestCode = requestCode;
        // Stored before the dialog so onActivityResult can resume the same request after the
        // settings screen.
        pendingTrackIndex = trackIndex;

        // let the user know that this is needed, then open the system settings screen
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // showConfirmDialog passes this listener to both buttons, so the button id
                    // decides between opening settings and dropping the request.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI opens the write-settings screen for this app only;
                            // its result comes back to onActivityResult as REQUEST_WRITE_SETTINGS.
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.tortavex.suara.kicau.master.burung.pleci.mp3.offline"));
                            // The pending fields stay set while the settings screen is open.
                            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or cancelling clears the pending request so a later
                            // settings result does nothing.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Set a track as ringtone, notification or alarm sound, asking for the storage
     * permission first if needed.
     */
    private void requestSetRingtone(final int requestCode, int trackIndex)
    {
        // track the ringtone request and the track
        pendingRequestCode = requestCode;
        // Kept in fields because the permission path finishes asynchronously in
        // onRequestPermissionsResult.
        pendingTrackIndex = trackIndex;

        // Writing the ringtone file needs external storage write permission; without it the
        // request branches into asking for it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, a confirm dialog explains first and asks
            // on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // let the user know that this is needed, then request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code is the permission request code,
                                        // so onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio456524.this,
                                                new String[]
                                                        {
                                                                Manifest.permission.
                                                                WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns with the pending fields still set; the dialog or the permission result
                // clears them.
                return;
            }
            // Without a rationale, permission is requested at once using the ringtone request
            // code.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            // setRingtone runs later from onRequestPermissionsResult if the permission is granted.
            return;
        }

        // permission is granted, so set the sound
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // With permission already granted the sound is set synchronously, so the pending request
        // is done.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Set a track as ringtone, notification sound or alarm sound.
     *
     * @param trackIndex Item to set.
     * @param ringtoneType One of the RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM values.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // make sure that files can be written
        String externalStorage = Environment.getExternalStorageState();
        // Any failure ends in a long toast, and the checks run in this order: storage mounted,
        // playlist present, valid item, not a live stream, ringtone needs telephony.
        if (Environment.MEDIA_MOUNTED.equals(externalStorage))
        {
            if (playlist != null)
            {
                // only get the item if it is valid
                AudioItem selectedItem = null;
                // Invalid indices give no item and end in the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null)
                {
                    // live streams can't be set as ringtones
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds are
                    // allowed on any device.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // let the service save the file and set the sound
                    Intent saveMediaServiceIntent =
                        new Intent(this, SetRingtoneService.class);
                    // SetRingtoneService gets the item, the playlist's audio folder and the
                    // ringtone type; saving the file and setting the sound happen there.
                    saveMediaServiceIntent.putExtra(
                        "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.SetRingtoneService.AUDIO_ITEM",
                        selectedItem);
                    saveMediaServiceIntent.putExtra(
                        "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.SetRingtoneService.AUDIO_FOLDER",
                        playlist.audioFolder);
                    saveMediaServiceIntent.putExtra(
                        "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    // The result is broadcast back and received by setRingtoneReceiver while the
                    // activity is started.
                    startService(saveMediaServiceIntent);
                    return;
                }
                // Reached when the playlist exists but the index gives no item.
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            // Reached when no playlist has been built or loaded yet.
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        // Reached when external storage is not mounted read-write.
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Handle permissions requested in this app.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        // Request codes match the REQUEST_SET_* values passed in requestSetRingtone; the track
        // index comes from the pending field.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults array means the request was interrupted, which is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset the pending request
        pendingRequestCode = -1;
        // Cleared for every request code, granted or not, so a stale request cannot be resumed
        // later.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen result is handled here; it carries no useful result code,
        // so the permission is checked again.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set; a declined dialog or an earlier result
                // will have reset them.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    // Restarts the request from the storage permission step, since write settings
                    // is now allowed.
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Still not allowed, so the request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, handled or not, is still passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The receiver used to update playback user interface elements when an action is sent from
     * an audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered with it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The broadcast receiver used to track set ringtone status.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The receiver used to track PlaylistManager broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The audio context menu group IDs.
     */
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Context menu group ids; onCreateTrackContextMenu uses MENU_TRACK_INFO and the literal groups
     * 1 to 4 for ringtone, notification, alarm and share, and onContextItemSelected dispatches on
     * all of them.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_PLAY_TRACK_CACHED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_CACHE_ITEM = 19;

    /**
     * Task that synchronizes the cache item states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The activity to use to perform the task.
         */
        Audio456524 activity;

        /**
         * Runs on a background thread and reads the activity's playlist and services through the
         * activity field, changing cache item states so they match the files on storage and the
         * player.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // default to not updating the interface
            boolean updateInterface = false;

            // With no playlist or no cache service there is nothing to reconcile, and the result
            // is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // see if the external storage can be read
                String state = Environment.getExternalStorageState();
                // Read-only media count as mounted because the pass only checks that cached files
                // exist.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(state) ||
                                             Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Queued downloads are started only when the download policy allows it.
                boolean downloadAllowed = DownloadPolicy.isDownloadAllowed();

                // With a bound player the pass also marks the playing item; without one only kept
                // and downloaded states are checked.
                if (activity.audioService != null)
                {
                    // is the activity's playlist being played?
                    boolean currentPlaying = activity.playlist.isSame(
                        activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    // When another playlist is playing, the empty item stands in, and currentTrack
                    // is only used together with currentPlaying below.
                    if (currentPlaying) { currentItem = activity.audioService.getCurrentItem(); }
                    else { currentItem = AudioItem.empty(); }

                    // The size is read once and the loop also stops between items once onStop
                    // cancels the task.
                    int playlistLimit = activity.playlist.size();
                    updateInterface = false;
                    // Loops over every track in the playlist and updates its cache state.
                    for (int index = 0; index < playlistLimit && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String audioItemUri = item.uri;

                            boolean currentTrack;
                            // URIs are normalized and compared ignoring case, so two spellings of
                            // one address match; a null URI on either side never matches.
                            if ((currentItem != null) && (item.uri != null) &&
                                    (currentItem.uri != null))
                            {
                                currentTrack =
                                    AudioItem.normalizeUri(item.uri).
                                        equalsIgnoreCase(
                                            AudioItem.normalizeUri(currentItem.uri));
                            }
                            else
                            {
                                currentTrack = false;
                            }

                            // Items the cache does not know are skipped for the cache part but may
                            // still be marked as playing below.
                            if (activity.audioCacheService.hasItem(audioItemUri))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItemInfo(audioItemUri);
                                // A kept item whose file is gone, or whose storage is unreadable,
                                // loses its kept flag.
                                if (cacheItem.kept)
                                {
                                    // unset the item as kept if its file is gone
                                    if (!(storageMounted &&
                                              activity.cachedFileExists(cacheItem.localFilename)))
                                    {
                                        // Changed states set updateInterface so onPostExecute
                                        // refreshes the rows.
                                        activity.audioCacheService.setItemKept(audioItemUri, false);
                                        updateInterface = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // keep the item if its file exists, else clear its status
                                    if (storageMounted &&
                                            activity.cachedFileExists(cacheItem.localFilename))
                                    {
                                        // A downloaded item with its file present becomes kept;
                                        // without the file its status goes back to NONE.
                                        activity.audioCacheService.setItemKept(audioItemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(audioItemUri,
                                            CacheItem.Status.NONE);
                                    }
                                    updateInterface = true;
                                }

                                // This is the cacheItem object read before the setter calls above.
                                CacheItem.Status cacheItemStatus = cacheItem.status;
                                // QUEUED items are handed to the downloader if the item is
                                // downloadable and not a live stream; PLAYING or STREAMING items
                                // that are no longer current on this playlist are set to STOPPED.
                                if (downloadAllowed &&
                                        (cacheItemStatus == CacheItem.Status.QUEUED))
                                {
                                    // queue the download
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // download is called on the service directly, in this
                                        // background pass.
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((cacheItemStatus == CacheItem.Status.PLAYING) ||
                                              (cacheItemStatus == CacheItem.Status.STREAMING)) &&
                                             (!currentPlaying || !currentTrack))
                                {
                                    // the item is no longer the one being played
                                    activity.audioCacheService.setItemStatus(audioItemUri,
                                        CacheItem.Status.STOPPED);
                                    updateInterface = true;
                                }
                            }

                            // is the audio item the one being played back?
                            if (currentPlaying && currentTrack)
                            {
                                // The current item becomes STREAMING or PLAYING depending on how
                                // the service plays it; a paused player marks it PAUSED, and a
                                // stopped one changes nothing.
                                if (activity.audioService.isPlaying())
                                {
                                    // isStreaming tells apart remote playback from playing a local
                                    // copy.
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(
                                            audioItemUri,
                                            CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(
                                            audioItemUri, CacheItem.Status.PLAYING);
                                    }
                                    updateInterface = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // Paused playback still counts as the current item, so the row
                                    // shows it as paused.
                                    activity.audioCacheService.setItemStatus(
                                        audioItemUri, CacheItem.Status.PAUSED);
                                    updateInterface = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // synchronize the cache states only
                    int playlistLimit = activity.playlist.size();
                    // Without a player, only the kept and downloaded reconciliation runs, with the
                    // same rules as above.
                    updateInterface = false;
                    // The loop stops between items once the task is cancelled.
                    for (int index = 0; index < playlistLimit && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String audioItemUri = item.uri;

                            if (activity.audioCacheService.hasItem(audioItemUri))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItemInfo(audioItemUri);
                                // Kept with the file present needs no change, so the item is
                                // skipped without flagging an update.
                                if (cacheItem.kept)
                                {
                                    if (storageMounted &&
                                            activity.cachedFileExists(cacheItem.localFilename))
                                    {
                                        // Skips the item without flagging an update.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKept(audioItemUri, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED items need checking when they are not kept.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        // Skips items that are neither kept nor downloaded.
                                        continue;
                                    }
                                    if (storageMounted &&
                                            activity.cachedFileExists(cacheItem.localFilename))
                                    {
                                        activity.audioCacheService.setItemKept(audioItemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(audioItemUri,
                                            CacheItem.Status.NONE);
                                    }
                                }
                                // Reached only after a kept flag or status was changed.
                                updateInterface = true;
                            }
                        }
                    }
                }
            }

            // True when any item changed, so the list is refreshed once at the end instead of per
            // item.
            return updateInterface;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updateInterface)
        {
            // update the list, if needed
            // onPostExecute runs on the main thread. A cancelled pass leaves the list untouched.
            if (!isCancelled() && updateInterface &&
                    (activity.recyclerView != null))
            {
                // The adapter is asked for again on the main thread since it may have been
                // replaced during the pass.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    /**
     * @return True if the cached file with the given name exists.
     */
    private boolean cachedFileExists(String filename)
    {
        // Checks the file at the service's path for the cached name; no service, or a null or
        // empty name, counts as missing.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
                   new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Reacts to AudioService broadcasts by updating the controls, title, seek bar and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts for another playlist are dropped, so a second activity on another
            // playlist cannot redraw these controls.
            String action = intent.getAction();

            // only handle broadcasts while the activity's playlist is playing
            if (!isPlayingCurrentPlaylist()) { return; }

            // State changes update the controls and always end by refreshing the list rows.
            if ("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.broadcast.STATE_CHANGED".equals(action))
            {
                String audioStateName = intent.getStringExtra(
                    "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.STATE");
                // The state extra must name an AudioService.State constant; valueOf throws
                // otherwise.
                switch (AudioService.State.valueOf(audioStateName))
                {
                    // Preparing shows the new title and the pause button, stops any blink and puts
                    // progress back to zero before the duration is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // reset the progress display
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped shows play, resets progress and clears the title unless it already
                    // reads "no track".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // clear the title unless it shows "no track"
                        if ((statusText != null) &&
                              !statusText.equals(getString(R.string.no_track)))
                        {
                            // An empty title avoids showing the last track after playback ends.
                            setTrackTitle("");
                        }
                        break;

                    // bindPlayerState rereads duration and position and restarts the one-second
                    // ticker while playing.
                    case Playing:
                        bindPlayerState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused keeps the position but starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // update the track items to reflect the current state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows draw their playing or paused indicators from the state, so all of them are
                // redrawn.
                if (adapter != null) { adapter.notifyDataSetChanged(); }
                return;
            }
            if ("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                // update the seek bar to reflect the track's current position
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar maximum, which
                    // bindPlayerState sets from getDuration.
                    int position = intent.getIntExtra(
                        "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.SEEK_POSITION", 0);
                    // Sets the bar and the time text to the position sent by the service.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                    "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes "no track"; otherwise the text is shown unless
                // the player is stopped.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    // while stopped, clear the title unless it shows "no track"
                    if ((audioService != null) &&
                          (audioService.getState() == AudioService.State.Stopped) &&
                          (statusText != null) &&
                          !statusText.equals(getString(R.string.no_track)))
                    {
                        // While stopped, a new text blanks the title unless the title already
                        // reads "no track".
                        nowPlayingText = "";
                    }
                }
                else
                {
                    // An absent or empty text shows the "no track" string.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED matches neither test and ends with no action; only ERROR puts the
            // message in the title.
            if (!"com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra(
                    "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.ERROR_MESSAGE");
                // A missing error message leaves the title as it was.
                if (errorMsg != null) { setTrackTitle(errorMsg); }
            }
        }
    }

    /**
     * This class is used to receive broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Update the list after the playlist has changed.
     */
    private void refreshPlaylistAdapter()
    {
        // Without the list view nothing can be shown or scrolled.
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once, with the current playlist; later calls only swap its
        // playlist.
        if (recyclerView.getAdapter() == null)
        {
            // create the adapter using the activity's current playlist
            recyclerView.setAdapter(
                new TrackListAdapter(this, this, this, playlist));
        }
        else
        {
            // Reuses the existing adapter so the view keeps its state and scroll.
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }

        // scroll to the last list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the first fully visible row saved by savePlaybackState, defaulting to row
            // 0.
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
        }

        // Playback requests need both a playlist and a bound service; if the service is not
        // connected yet, autoPlayTrack and playFromStart stay set for onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            // Whichever of this method and onServiceConnected runs with both playlist and service
            // available consumes the request.
            if (autoPlayTrack >= 0)
            {
                // start the requested track unless another playlist is paused
                boolean playerPlaylistIsActivityPlaylist =
                    playlist.isSame(audioService.getPlaylist());
                // Same rule as onServiceConnected: start only if stopped, or paused on another
                // playlist. Example: playing anything leaves the request unused but still clears
                // it.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerPlaylistIsActivityPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With no pending request there is nothing to start.
                if (!playFromStart)
                {
                    return;
                }

                // the user pressed play before the playlist was ready
                boolean playerPlaylistIsActivityPlaylist =
                    playlist.isSame(audioService.getPlaylist());
                // playFromStart asks for track 0 under the same stopped-or-paused-elsewhere rule.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerPlaylistIsActivityPlaylist))
                {
                    playTrack(0);
                }
            }
            // Cleared after either branch, once the request has been considered.
            playFromStart = false;
        }
    }

    /**
     * Show the refresh progress, or remember to show it once the menu exists.
     */
    private void showRefreshProgress()
    {
        // Without a menu item yet, startProgressWhenReady defers the spinner; onCreateOptionsMenu
        // calls this again once the refresh item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else { startProgressWhenReady = true; }
    }

    /**
     * Hide the refresh progress.
     */
    private void hideRefreshProgress()
    {
        // Clears the spinner if shown and cancels any deferred request, so a later menu creation
        // does not bring it back.
        if (refreshMenuItem != null) { MenuItemCompat.setActionView(refreshMenuItem, (View) null); }
        startProgressWhenReady = false;
    }

    /**
     * Set the seek bar and controls from the service state.
     */
    private void bindPlayerState()
    {
        // Always refetched, since onStop clears seekBar and the layout may be new.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are live only when the service plays this playlist; otherwise the method
            // resets them below.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // has a track been loaded?
                if (audioService.isPrepared())
                {
                    // The bar's range is the track duration, so broadcast positions map straight
                    // onto it.
                    seekBar.setMax(audioService.getDuration());

                    // update the title if it has not been set, or shows "no track"
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update the current position
                    int currentPosition = audioService.getCurrentPosition();
                    String position;
                    // The service returns -1 when no position is known; the bar then stays at 0
                    // and the text reads "0:00".
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        position = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);

                    // update the total time
                    int totalTime = audioService.getDuration();
                    // A duration of -1 likewise shows "0:00".
                    setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

                    // keep the position updated while playing
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second ticker; progressTicker keeps rescheduling itself
                        // while playing.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // allow the user to seek
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress,
                                                      boolean fromUser)
                        {
                            // Only user drags seek; programmatic setProgress calls from the
                            // receiver and ticker also reach here with fromUser false.
                            if (fromUser && (audioService != null))
                            {
                                // only seek if the current playlist is being played
                                if (isPlayingCurrentPlaylist())
                                {
                                    // Seeking is limited to this playlist, so dragging cannot move
                                    // another playlist's track.
                                    audioService.seekTo(progress);
                                }

                                // The time text follows the drag even when no seek is sent.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar)
                        {
                        }
                    });

                // The button state follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // nothing of this playlist is playing, so show a disabled seek bar
            seekBar.setEnabled(false);
            // Nothing of this playlist plays: the bar is disabled and zeroed, the times read
            // "0:00", the title reads "no track" and the blink stops.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // remove any playback indicators from the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Rows are redrawn to drop any playing indicators from this playlist.
            if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
    }

    /**
     * Reset the seek bar and the current time.
     */
    private void resetSeekBar()
    {
        // Looks the bar up again if onStop cleared it.
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) { seekBar.setProgress(0); }
        setCurrentTimeText("0:00");
    }

    /**
     * Refresh the playback position every second while playing.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Reads the position on each tick; -1 means unknown.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing ends the loop on pause or stop; onStop
                    // clearing seekBar also ends it at the next tick.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456524_activity_title);

        // inflate the player controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The controls live in a ViewStub; a failed inflate hides the stub.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // Hides the stub when inflation gives no view.
            if (viewStub.inflate() == null) { viewStub.setVisibility(View.GONE); }
        }

        // setup the player control buttons
        if (playButton == null) { playButton = findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // get the list view and assign a layout manager
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when only row content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance.
        if (appNameId == -1) { appNameId = AppInfo.getNameId(this); }

        // restore the saved instance state, if any
        boolean gettingTrackInfo;
        // Restores the track info dialog and pending query state after the activity is recreated.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo ends true if the info dialog was showing or a query was in
            // progress; that switches the playlist load below to a max age of 0.
            gettingTrackInfo = showingTrackInfo;

            // Restores the stream that failed before, so it is not queried again after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // recover the item whose track information is being retrieved
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog is coming back and will restart the
            // query in onPrepareDialog.
            if (pendingItem != null) { gettingTrackInfo = true; }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the title text
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Shows the saved title at once; the service state may replace it after binding.
            if (statusText != null) { setTrackTitle(statusText); }

            startProgressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            // Restored here; the else branch below only recomputes it when there is no saved
            // state.
            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Callers can pass AutoPlayTrack to start a track once the playlist and service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Playback from the start is never requested at creation.
        playFromStart = false;

        // If the playlist manager is still working for an earlier instance, its broadcast will
        // deliver the playlist, so nothing is loaded or built here.
        if (!Audio456524_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists go through the manager; the others are built synchronously from
            // resources.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                // load the saved playlist
                needRefreshAction = true;
                // Normally a saved playlist up to 24 hours old (86400000 ms) is accepted; while
                // track info is showing or being fetched, a max age of 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // build the playlist from the resources
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                // The builder starts as LOADING and is marked LOADED only after the items are
                // built.
                playlistBuilder.name = PLAYLIST_ID;
                playlistBuilder.loadState = Playlist.Builder.LoadState.LOADING;

                Resources resources = getResources();
                // The four arrays are parallel: entry i of each gives the file, title, description
                // and type of track i.
                String[] files = resources.getStringArray(R.array.Audio456524_track_files);
                String[] titles = resources.getStringArray(R.array.Audio456524_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio456524_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio456524_track_types);
                playlistBuilder.items = null;
                playlistBuilder.loadState = Playlist.Builder.LoadState.LOADING;

                boolean cancelled = false;
                // Unequal lengths or a missing array leave items null instead of pairing the wrong
                // fields.
                if ((files != null) && (titles != null) && (descriptions != null) && (types != null) &&
                        (files.length == titles.length) && (files.length == descriptions.length) &&
                        (files.length == types.length))
                {
                    playlistBuilder.items = new ArrayList<>(files.length);
                    for (int index = 0; index < files.length; index++)
                    {
                        // A cancelled builder stops the loop and stays not LOADED.
                        if (playlistBuilder.loadState == Playlist.Builder.LoadState.CANCELLED)
                        {
                            cancelled = true;
                            break;
                        }
                        // Each type string must name an AudioItem.Type constant, or valueOf
                        // throws.
                        AudioItem.Type trackType = AudioItem.Type.valueOf(types[index]);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.uri = files[index];
                        itemBuilder.title = titles[index];
                        itemBuilder.description = descriptions[index];
                        itemBuilder.type = trackType;
                        playlistBuilder.items.add(itemBuilder.build());
                    }
                }
                // Timestamp and LOADED are set only for an uncancelled build.
                if (!cancelled)
                {
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.loadState = Playlist.Builder.LoadState.LOADED;
                }

                playlistBuilder.type = Playlist.Type.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id, matching the template built in
                // expandPlaylist.
                playlistBuilder.id = getClass().getName();

                // The list is filled right away; playback waits for the service connection.
                playlist = playlistBuilder.build();

                // update the list
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Without saved state the flags are computed fresh; with it they were restored above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status arrives.
            if (Audio456524_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize the ad banner view
        LinearLayout adContent = findViewById(R.id.contentAdLayout);
        // Loads the banner into the content ad layout; onDelayedAdLoad repeats this.
        AdLoader.loadBanner(this, adContent);

        Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Filled in from the default display when one is available.
        if (display != null) { displayRotation = display.getRotation(); }

        // apply the theme colors
        applyThemeColors(-1);
    }

    /**
     * Create the dialog with the given ID.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Uses the platform's managed dialogs: this creates each dialog once, and onPrepareDialog
        // runs before every showing until removeDialog discards it.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // display the track info dialog
                prepareTrackInfoDialog();

                // The info dialog wraps the single inflated trackInfoView; applyTrackInfo fills it
                // in onPrepareDialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(
                    R.string.track_info_dialog_title);
                // prepareTrackInfoDialog above ensures the view exists before it is attached.
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        // OK and cancel both mark the dialog closed, so onSaveInstanceState stops
                        // saving it as showing.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();

                break;

            // An indeterminate spinner shown while a metadata task runs.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // cancel the task, if it is running
                        if (pendingTask != null)
                        {
                            // Cancelling the dialog cancels the task and forgets its item, so no
                            // info dialog follows.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            // Removing, not just dismissing, makes the next request build and
                            // prepare a fresh dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;

            default:
                // Unknown ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflate the track info view, unless it exists already.
     */
    void prepareTrackInfoDialog()
    {
        // Inflated once and reused, which keeps the scroll view found by onSaveInstanceState the
        // same as the one shown.
        if (trackInfoView == null)
        {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(
                R.layout.audio_track_info, null);
        }
    }

    /**
     * Push the track info fields into the track info view, while the box is showing.
     */
    void applyTrackInfo()
    {
        // Only fills the view while the info dialog is meant to be showing.
        if (showingTrackInfo && (trackInfoView != null))
        {
            // set the title
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty or null title shows the "no title" string instead.
                textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
            }

            // set the artist
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when its value is non-empty; otherwise all three are
            // hidden.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (divider != null) { divider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            // set the album
            headingView = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (divider != null) { divider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            // set the year
            headingView = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (divider != null) { divider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            // set the SHOUTcast information
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (divider != null) { divider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            // set the description
            headingView = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (divider != null) { divider.setVisibility(View.VISIBLE); }
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // restore the saved scroll position
                    final ScrollView scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                    // The scroll position is restored in a posted runnable because scrolling
                    // before layout has no content height to scroll within.
                    if (scrollView != null)
                    {
                        // post a runnable to scroll after the view is laid out
                        scrollView.post(
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                    // Description is the last section, so returning here skips only the
                    // empty-description branch.
                    return;
                }
            }
            else
            {
                if (headingView != null) { headingView.setVisibility(View.GONE); }
                if (divider != null) { divider.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }
        }
    }

    /**
     * Prepare a dialog for display, or start retrieving the track info it shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Lets the base class prepare the dialog before either id is handled.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Refreshes the info view each time the dialog is shown, since the same dialog is
            // reused across tracks.
            applyTrackInfo();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The progress dialog starts the metadata query for the item set by
            // onContextItemSelected, or after recreation the restored one.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams are queried for their status page; files and assets are read for
                // tags.
                if (item.type.isLiveStream())
                {
                    // query the stream status unless it failed before
                    if (isDifferentFromLastBad(item.uri))
                    {
                        // Kept so onSaveInstanceState can restore the query across recreation.
                        pendingItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfoRetrieved(StreamMetadata metadata)
                            {
                                // remember a stream whose status could not be read
                                if ((metadata == null) || (metadata == StreamMetadata.empty()))
                                {
                                    // A null or empty answer (identity with the empty singleton)
                                    // marks the stream, so the next request for it skips the
                                    // query.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        // pendingTask lets the cancel listener and onDestroy stop the query.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        // The query runs asynchronously; showTrackInfo is reached through the
                        // callback.
                        task.execute(item.uri);
                        return;
                    }
                    // A stream that failed before, or has a null URI, goes straight to the dialog
                    // with empty metadata.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // Non-stream items are read either from the app's assets or from their URI.
                pendingItem = item;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                {
                    @Override
                    public void onTrackInfoRetrieved(StreamMetadata metadata)
                    {
                        showTrackInfo(item, metadata);
                    }
                };
                // Asset items are opened as file descriptors from the app's assets.
                if (item.isAsset())
                {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    pendingTask = task;
                    try
                    {
                        // open the file from the assets
                        String filename = item.uri;
                        // Asset paths are relative to the playlist's audio folder.
                        String audioFolder = playlist.audioFolder;
                        // Folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String filenameWithFolder = ((audioFolder != null) && !"".equals(audioFolder))
                                                        ? audioFolder + "/" + filename
                                                        : filename;
                        // openFd throws IOException for a missing or unreadable asset, which leads
                        // to the catch below.
                        task.execute(getAssets().openFd(filenameWithFolder));
                        return;
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();

                        // The task never started, so the pending state is cleared before falling
                        // back.
                        pendingTask = null;
                        pendingItem = null;

                        // Posted so the dialog swap happens after this prepare call has returned.
                        if (handler != null)
                        {
                            handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                        }
                        return;
                    }
                }
                UriTrackInfoTask task = new UriTrackInfoTask(callback);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch; the spinner is removed in a posted
            // runnable, after showDialog finishes.
            if (handler != null)
            {
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
            }
        }
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions such as NO_POSITION are ignored.
        if (position < 0)
        {
            return;
        }
        // A row click plays that track of this playlist.
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            // Play always hands this playlist to the service and starts its current track,
            // replacing whatever the service held.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // set the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // The action comes from the service, and the intent targets the service's
                    // class.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    // Without a playlist the track index falls back to 0.
                    playIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop only send the service's action; the state change broadcast
                    // updates the controls.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // if the player is playing the current playlist, change tracks; else just
                // move the selection
                if (isPlayingCurrentPlaylist())
                {
                    // While this playlist plays, prev is sent to the service so it changes track.
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    // Otherwise only the selection in the local playlist moves and the rows are
                    // redrawn.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                // if the player is playing the current playlist, change tracks; else just
                // move the selection
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    // MANUAL advance moves the selection as a user skip.
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // clicking the shuffle icon toggles shuffling
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // The icon toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
                    // mode.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // clicking the repeat icon cycles from OFF to SINGLE TRACK to ALL TRACKS and back to OFF
                switch (getRepeatMode())
                {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for each
                    // step.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Populate the track context menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        // Builds no menu for an index outside the playlist.
        if ((playlist != null) && (playlist.isValidIndex(itemIndex)))
        {
            // set the heading
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
                // Uses the track title as header and, only for a known item, offers the track info
                // entry.
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, itemIndex, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same test setRingtone applies.
            if (ringtoneEnabled && hasTelephony())
            {
                // The item id is the track index, which onContextItemSelected reads back via
                // getItemId; group ids 1 to 4 select the action.
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Respond to a context menu selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // get the selected index
        int contextMenuItemIndex = item.getItemId();
        // An id of -1 carries no track index, so the base class handles it.
        if (contextMenuItemIndex == -1)
        {
            // no selection made
            return super.onContextItemSelected(item);
        }

        final int which = contextMenuItemIndex;
        // The group selects the action; the item id is the track.
        int groupId = item.getGroupId();

        // Track info stores the item and opens the progress dialog, whose onPrepareDialog starts
        // the metadata query.
        if (groupId == MENU_TRACK_INFO)
        {
            // get the track information
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null)
                {
                    // Must be set before showDialog, because onPrepareDialog reads it.
                    pendingItem = audioItem;
                    // Handled once the dialog opens.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Holds the share or service intent built by one of the cases below.
        Intent intent = null;
        switch (groupId)
        {
            case 1:
                // Each sound request asks for write-settings access first when it is missing, then
                // goes through requestSetRingtone for the storage permission and the actual
                // setting.
                if (ringtoneEnabled)
                {
                    // With settings access, the request goes straight to the storage permission
                    // step.
                    if (canWriteSettings())
                    {
                        requestSetRingtone(REQUEST_SET_RINGTONE, contextMenuItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_RINGTONE, contextMenuItemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(REQUEST_SET_NOTIFICATION, contextMenuItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, contextMenuItemIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(REQUEST_SET_ALARM, contextMenuItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_ALARM, contextMenuItemIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        // Sharing sends describeTrack's text; an empty text would fall back to
                        // naming the app.
                        AudioItem itemDescriptor = playlist.getItem(which);
                        if (itemDescriptor != null)
                        {
                            String audioResourceName = describeTrack(itemDescriptor);

                            // describeTrack wraps its text in the listening_to format, so the
                            // app-name fallback applies only if that result is empty.
                            String shareText = (audioResourceName.length() == 0)
                                                   ? getString(R.string.listening_to,
                                                   AppInfo.getName(this, appNameId))
                                                   : audioResourceName;

                            // Plain text via ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(which);
                    // Downloads apply only to downloadable, non-live items; others fall to the
                    // final return.
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        // build the intent that plays the track once it is downloaded
                        int requestCode = RequestCodes.next();
                        // The play intent fires once the download ends, carrying the track index,
                        // playlist id, manager action prefix and title.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play request is sent to AudioService by class, with the player type
                        // 0 used elsewhere in this activity.
                        Intent playIntent = new Intent("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TRACK_INDEX",
                            which);
                        playIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.PLAYER_TYPE",
                            0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        // The prefix and load intent let the service get the saved playlist
                        // through the manager if it lacks this one when the download ends.
                        playIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio456524_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TITLE",
                                title);
                        }
                        // The load intent reads the same playlist file this activity saves to.
                        Intent loadIntent = Audio456524_PlaylistManager.createLoadIntent(this,
                            PREFS_PLAYLIST_FILENAME);
                        // Each pending intent gets its own RequestCodes.next() code so pending
                        // intents differing only in extras are not treated as the same one.
                        playIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // A null pending intent ends in the unable-to-start toast below.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With the cache service bound the download is queued directly
                                // with the autoplay intent; otherwise the service is started with
                                // DOWNLOAD and the same extras.
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                // start the audio cache service with the download
                                intent = new Intent("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                // Starting the service by intent works without a bound connection.
                                intent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.AUTOPLAY",
                                    true);
                                intent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // The menu event is still consumed after the failure toast.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(which);
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        // Plain download: bound service call if possible, otherwise a DOWNLOAD
                        // start with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        // start the audio cache service with the download
                        intent = new Intent("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI",
                            audioItem.uri);
                        intent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.AUTOPLAY",
                            false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service to read the current status.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String remoteUri = audioItem.uri;
                        // Null cache or an empty URI gives nothing to cancel.
                        if ((cacheService.cache != null) && (remoteUri != null) &&
                                (remoteUri.length() > 0))
                        {
                            // only queued or running downloads can be cancelled
                            CacheItem.Status status = cacheService.cache.getStatus(remoteUri);
                            // Only QUEUED or DOWNLOADING items have a download to cancel; other
                            // states fall through.
                            if ((status == CacheItem.Status.QUEUED) ||
                                    (status == CacheItem.Status.DOWNLOADING))
                            {
                                // The cancel goes to FileDownloader, with the URI, the current
                                // time and the name of the active cache file.
                                Intent downloadIntent = new Intent("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(),
                                    FileDownloader.class);
                                downloadIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI",
                                    remoteUri);
                                // The timestamp is sent along with the cancel request.
                                downloadIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                downloadIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFilename);
                                cacheService.startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case MENU_PLAY_TRACK:
            case MENU_PLAY_TRACK_CACHED:
                playTrack(which);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_PAUSE:
                // pause the selected item, if it is the current item of the playing playlist
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(which))
                {
                    // Pause and stop only act on the item currently selected in the playlist the
                    // service is playing; any other row falls through unhandled.
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case MENU_STOP:
                // stop the selected item, if it is the current item of the playing playlist
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(which))
                {
                    // Same restriction as pause: only the service's current item of this playlist.
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            case MENU_RESET_POSITION:
                // move the playback position of the item back to the start
                if ((audioService != null) && (playlist != null))
                {
                    // Reset either seeks the playing item to 0 and clears its cached progress, or,
                    // for any other item, only clears the cached progress.
                    boolean reset = false;
                    // The current item of the playing playlist is also moved back in the player.
                    if (playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        // The cache keeps per-URI progress, so it is cleared even while the player
                        // seeks.
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(which), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // A non-current item has no player position, only its saved progress.
                        audioCacheService.updateProgress(playlist.getUri(which), 0);
                        reset = true;
                    }

                    // The event is consumed early only when rows can be redrawn; otherwise it
                    // still reaches the final return true.
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case MENU_DELETE_CACHE_ITEM:
                // Deletion goes to the bound service, or to a DELETE start intent when not bound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null)
                    {
                        // remove the cached file of the item
                        if (audioCacheService != null)
                        {
                            // The cached item for this URI is removed by the service.
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        // The DELETE action, sent by intent, reaches the cache service even when
                        // unbound.
                        intent = new Intent("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.FROM_URI",
                            audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Known groups whose checks failed still report the event as consumed.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the activity title resource.
        return getString(R.string.Audio456524_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent activities come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared checker decides reachability for this activity with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated fresh, then trimmed or adjusted below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // set up the share button
        if (shareMenuVisible)
        {
            // A visible share item is forced into the action bar with its own icon.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // get the refresh menu item
        if (needRefreshAction)
        {
            // The refresh item is kept so the spinner can be set on it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner requested before the menu existed, for example during an expansion
            // started in onCreate.
            if (startProgressWhenReady) { showRefreshProgress(); }
        }
        else
        {
            // nothing to refresh
            refreshMenuItem = null;
            // Non-expandable playlists have nothing to refresh, so the item is removed and the
            // spinner cannot be attached.
            menu.removeItem(R.id.refresh);
        }

        // The base class's overload receives the inflater and menu to finish the setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            // Checks the submenu entry matching the current shuffle mode each time the menu opens.
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks the "off" entry; any other mode checks "on".
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                                            ? R.id.shuffle_mode_off
                                                            : R.id.shuffle_mode_on);
                if (checkedItem != null) { checkedItem.setChecked(true); }
            }
        }

        // check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF and unknown modes check the "off" entry.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) { checkedItem.setChecked(true); }
            }
        }
        // The base class finishes preparing the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // initialize the ad banner view
        LinearLayout adWrapper =
            findViewById(R.id.contentAdLayout);
        // Reloads the banner after the base class's delayed ad step.
        AdLoader.loadBanner(this, adWrapper);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // cancel any pending task and reset the variables
        if (pendingTask != null)
        {
            // Cancels an unfinished metadata task so it does not post into a destroyed activity.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Drops the service reference; the connection itself was unbound in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle options menu item clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        boolean itemHandled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Shows only the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.refresh:
                // save the current playback state and start playlist expansion
                savePlaybackState();
                // Saves the list position first so the rebuilt list can scroll back to it.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat menu choices need a playlist; without one the event goes to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                else { itemHandled = false; }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                else { itemHandled = false; }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                else { itemHandled = false; }
                break;

            case R.id.share:
                // build the sharing string
                String displayText = "";
                // Share prefers the player's prepared track, even from another playlist, then the
                // selected item of this playlist, then the app name.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String audioTitle = audioService.getNowPlayingText();
                    if ((audioTitle != null) && (audioTitle.length() > 0) &&
                            !audioTitle.equals(getString(R.string.no_track)))
                    {
                        displayText = getString(R.string.listening_to, audioTitle);
                    }

                    // add the URI of the current item, if it may be shared
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The URI is appended only for shareable items, after a space if text precedes
                    // it.
                    if ((currentItem != null) && currentItem.isShareable())
                    {
                        // Separates the title from the URI when both are present.
                        if (displayText.length() > 0) { displayText += " "; }
                        displayText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION))
                {
                    // describeTrack handles a null current item by yielding only the listening_to
                    // wrapper.
                    AudioItem selectedItem = playlist.getCurrentItem();
                    displayText = describeTrack(selectedItem);
                }

                // make sure that some text is shared
                if (displayText.length() == 0)
                {
                    // Some text is always shared: the app name in the listening_to format.
                    displayText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, displayText);
                startActivity(intent);

                itemHandled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // Shuffle choices are applied but reported unhandled, so the base class also
                // receives them.
                itemHandled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                itemHandled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                itemHandled = true;
                break;

            default:
                itemHandled = false;
                break;
        }

        // Unhandled items fall back to the base class.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react to the manager's status when the activity returns.
        if (playlistExpandable)
        {
            // Interstitials are reset before the playlist is reloaded.
            AdLoader.resetInterstitials();

            // The status file tells whether the last run ended with an expanded or a saved
            // playlist.
            PlaylistStatus status = Audio456524_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // EXPANDED rebuilds the playlist from resources again.
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // SAVED reloads the file, accepting it up to 24 hours old.
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags a configuration change; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save the item whose track info is being retrieved
        if (pendingItem != null) { outState.putParcelable("GettingTrackInfo", pendingItem); }

        // Saved even when null, so a restored instance does not keep a stale value.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save the scroll position, if the track info is showing
        if (showingTrackInfo && (trackInfoView != null))
        {
            // The scroll position is stored only while the dialog shows; otherwise onCreate reads
            // the default of 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Kept in the field too, since applyTrackInfo reads it if the dialog is redrawn.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // keep the cached information so it can be displayed when the activity restarts
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags and expandable state come back in onCreate, so a spinner and menu
        // survive rotation.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // save the last position of the list
        savePlaybackState();

        // Clears the configuration-change flag once the activity is paused.
        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The playback mode is reread each start in case it was changed elsewhere.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // bind the audio service
        if (!serviceBound && !bindRequested)
        {
            // bindRequested marks the bind as asked for before the connection arrives, so a second
            // onStart does not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then reconciles
            // the playlist.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Records whether the bind was accepted; onStop unbinds only then.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // register the receivers
        if (audioServiceReceiver == null)
        {
            // The audio receiver listens for state, now playing text, position, track change and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is registered once per start and removed in onStop.
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            // The ringtone receiver listens for the set and error results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // The playlist receiver gets loaded, not loaded, saved, expanded and error results
            // from the manager.
            IntentFilter filter = new IntentFilter("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the service's state at once when a service reference is held; otherwise the
        // controls reset to "no track".
        bindPlayerState();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio456524_PlaylistManager.isSavingOrExpanding(this))
        {
            // Saves an expandable playlist unless the manager is already saving or expanding it,
            // which would race with this save.
            savePlaylist();
        }

        // stop the cache synchronizer
        if (syncTask != null)
        {
            // Cancelling makes the background loop stop between items and onPostExecute leave the
            // list alone.
            syncTask.cancel(true);
            syncTask = null;
        }

        // disconnect the service
        if (serviceBound)
        {
            // Unbinding only when bound avoids an exception for an unknown connection.
            unbindService(playerConnection);
            serviceBound = false;
            // Lets the next onStart bind again.
            bindRequested = false;
        }
        if (cacheBound)
        {
            // The cache connection is also unbound; a new sync pass starts when it reconnects.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            // Receivers are removed so broadcasts stop updating a stopped activity; onStart
            // registers new ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clears cached views so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // remove any refresh progress indicators
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background color; the controls keep theirs but the text color still applies.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            // The controls bar takes the toolbar's background color.
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) { controls.setBackgroundColor(toolbarColor); }
        }
        // Applies the text color to icons and text.
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Apply the icon and text colors to the player controls.
     *
     * @param color The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        // -1 takes the text color from the toolbar theme; without that theme iconColor keeps its
        // previous value.
        if (color == -1)
        {
            // The toolbar theme gives the text color when none was passed.
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainThemeStyle(this, themeResId));
                // iconColor is the active color for buttons, texts and enabled modes.
                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }
        // The disabled color defaults to the icon color and is replaced by the theme's disabled
        // shade when the theme exists.
        inactiveIconColor = iconColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            // Derived from the theme and the active color.
            inactiveIconColor = ThemeUtils.getDisabledColor(ThemeUtils.obtainThemeStyle(this, themeResId), iconColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) { playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) { pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) { trackTitleView.setTextColor(iconColor); }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) { timeCurrentView.setTextColor(iconColor); }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) { prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) { nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the disabled color; updateModeIcons applies the active
        // color for enabled modes once the service connects.
        if (shuffleView != null) { shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN); }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) { repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN); }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) { timeTotalView.setTextColor(iconColor); }
    }

    /**
     * Show a dialog with a message and a confirm and cancel button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so callers switch on the button id; cancel goes to the
        // separate listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist()
    {
        // The playlist is handed over through the manager's static slot before the SAVE request
        // starts, so the service finds it when it runs.
        Intent playlistManagerIntent = new Intent("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.action.SAVE",
            null,
            this,
            Audio456524_PlaylistManager.class);
        // Saves to the same file loadPlaylist reads.
        playlistManagerIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.FILENAME",
            PREFS_PLAYLIST_FILENAME);
        // Must precede startService, so the manager saves this playlist.
        Audio456524_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager reports PLAYLIST_SAVED or an ERROR status afterwards.
        startService(playlistManagerIntent);
    }

    /**
     * Load the saved playlist.
     *
     * @param maxAgeMs The maximum age, in milliseconds, of a playlist file that is loaded.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent playlistManagerIntent = new Intent("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.action.LOAD",
            null,
            this,
            Audio456524_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.FILENAME",
            PREFS_PLAYLIST_FILENAME);
        // Passes the maximum age a saved file may have to be loaded.
        playlistManagerIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMs);
        startService(playlistManagerIntent);
    }

    /**
     * Expand the playlist from the resources.
     */
    private void expandPlaylist()
    {
        // Uses the application context, so the request does not hold this activity.
        Intent playlistManagerIntent = new Intent("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio456524_PlaylistManager.class);

        // The template carries name, type, modes and id but no items; the manager adds the items
        // from the resource arrays.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);

        playlistBuilder.name = PLAYLIST_ID;
        playlistBuilder.type = Playlist.Type.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        // Placed in the static slot before the EXPAND request starts.
        Audio456524_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The same four parallel arrays onCreate uses for a direct build.
        playlistManagerIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio456524_track_files);
        playlistManagerIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio456524_track_titles);
        playlistManagerIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio456524_track_descriptions);
        playlistManagerIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio456524_track_types);
        playlistManagerIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.FILENAME",
            PREFS_PLAYLIST_FILENAME);
        // The expanded playlist is saved to the file so the next start can load it.
        playlistManagerIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(playlistManagerIntent);

        // start the refresh progress indicator
        showRefreshProgress();
    }

    /**
     * Show the track information dialog for an item.
     *
     * @param item The audio item.
     * @param info The stream metadata, or the empty metadata if there is none.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        // Cleared first, so later cancels and saves see no running query.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // Posted because callers may run off the main thread, and dialogs must be changed on
            // it.
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // dismiss the progress dialog
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // Non-empty metadata adds the song title and stream status; identity with
                        // the empty singleton means none.
                        if ((info != null) && (info != StreamMetadata.empty()))
                        {
                            // display the item info together with the stream status
                            String crlf = System.getProperty("line.separator");
                            // With a song title, the title reads item, blank line, song; without
                            // it, just the item title. Example: "Radio" and "Song" give "Radio",
                            // empty line, "Song".
                            trackInfoTitle =
                                (info.getSongTitle().length() > 0) ? item.title + crlf +
                                                              crlf + info.getSongTitle()
                                    : item.title;
                            // The status lines read online or offline, current and unique
                            // listeners, peak, maximum and bitrate.
                            trackInfoShoutcast = getString(
                                (info.streamStatus != 0)
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + crlf +
                                                     getString(
                                                         R.string.metadata_current_listeners,
                                                         info.currentListeners, info.uniqueListeners) +
                                                     crlf +
                                                     getString(
                                                         R.string.metadata_peak_listeners,
                                                         info.peakListeners) + crlf +
                                                     getString(
                                                         R.string.metadata_max_listeners,
                                                         info.maxListeners) + crlf +
                                                     getString(
                                                         R.string.metadata_bitrate,
                                                         info.bitrate);
                        }
                        else
                        {
                            // Without metadata, only the item title is shown and the stream
                            // section is hidden.
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are cleared so earlier values never show for this
                        // item; applyTrackInfo then hides their sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // The description comes from the playlist item itself.
                        trackInfoDescription = item.description;

                        // start at the top of the ScrollView
                        trackInfoScrollY = 0;

                        // show the information box
                        showingTrackInfo = true;
                        // Marks the dialog as showing before showDialog calls onPrepareDialog,
                        // which fills it only while the flag is set.
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
        }
    }

    /**
     * Forget the item and the task of the track info being retrieved.
     */
    void endTrackInfoLoading()
    {
        // Clears the query state when a task finishes without showing anything.
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Show the track info dialog for an item whose tags were loaded.
     */
    void showTrackTags(AudioItem item, TrackTags tags)
    {
        // Shows the same dialog as a query with no metadata: title and description of the item,
        // other sections empty.
        showTrackInfo(item, StreamMetadata.empty());
    }

    /**
     * Returns true if the URI doesn't match the last stream whose status could not be read.
     *
     * @param audioItemUri The URI of the audio item.
     */
    private boolean isDifferentFromLastBad(String audioItemUri)
    {
        // A null URI returns false, so the caller shows empty info instead of querying.
        return (audioItemUri != null) && (!audioItemUri.equals(lastBadHtml));
    }

    /**
     * Start playback of a track of the activity's playlist.
     *
     * @param position The track index.
     */
    private void playTrack(int position)
    {
        // set the new track
        if (playlist != null) { playlist.setCurrentIndex(position); }
        // The item is looked up through the adapter's playlist, which is the one the rows show.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        // No adapter or no adapter playlist gives no item, and nothing is played.
        if ((adapter != null) && (adapter.playlist != null))
        {
            selectedItem = adapter.playlist.getItem(position);
        }
        // Playing needs both a valid item and a service reference.
        if ((selectedItem != null) && (audioService != null))
        {
            // set the service's playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            playIntent.putExtra("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.extra.TRACK_INDEX",
                position);
            startService(playIntent);

            // Cleared so the next title update looks the view up again.
            titleView = null;

            // bind the audio service if it isn't bound yet
            if (!serviceBound)
            {
                // If the service was not yet bound, it is bound with the play intent and
                // onServiceConnected binds the controls.
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            // Already bound: the controls update immediately.
            bindPlayerState();
        }
    }

    /**
     * Describe a track in text form for sharing.
     *
     * @param item The audio item describing the track.
     *
     * @return A text blurb.
     */
    private String describeTrack(AudioItem item)
    {
        // Builds the text shared for a track; the result is always wrapped in the listening_to
        // format.
        String trackTitle = "";

        if (item != null)
        {
            String mainTitle = item.title;
            // With a title, non-empty album, artist and year are added in parentheses; without
            // one, the URI is used instead.
            if ((mainTitle != null) && (mainTitle.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each detail counts only when non-null and non-empty.
                boolean showingAlbumDetails =
                    (album != null) && (album.length() > 0);
                boolean showingArtistDetails =
                    (artist != null) && (artist.length() > 0);
                boolean showingYearDetails =
                    (year != null) && (year.length() > 0);

                // add the details, if any
                if (showingAlbumDetails || showingArtistDetails || showingYearDetails)
                {
                    StringBuilder titleText = new StringBuilder();
                    // Title "T" with album "A" and year "Y" gives "T (A, Y)"; with only artist "R"
                    // it gives "T (R)".
                    titleText.append(mainTitle).append(" (");

                    // The first present detail opens the list; later ones follow ", ".
                    if (showingAlbumDetails)
                    {
                        titleText.append(album);
                        if (showingArtistDetails)
                        {
                            titleText.append(", ").append(artist);
                        }
                        if (showingYearDetails)
                        {
                            titleText.append(", ").append(year);
                        }
                    }
                    else if (showingArtistDetails)
                    {
                        titleText.append(artist);
                        if (showingYearDetails)
                        {
                            titleText.append(", ").append(year);
                        }
                    }
                    else if (showingYearDetails)
                    {
                        titleText.append(year);
                    }

                    // Closes the detail list.
                    titleText.append(')');
                    mainTitle = titleText.toString();
                }

                // add the URI if it may be shared
                if (item.isShareable())
                {
                    // Shareable items get a space and their URI appended.
                    if (mainTitle.length() > 0) { mainTitle += " "; }
                    mainTitle += item.uri;
                }

                trackTitle = mainTitle;
            }
            else
            {
                // use the URI as the whole title, if it exists
                String title = item.uri;
                // Missing both title and URI leaves an empty track text.
                if ((title != null) && (title.length() > 0))
                {
                    trackTitle = item.uri;
                }
            }
        }

        // Wraps the text in the listening_to format.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Set the repeat mode.
     *
     * @param repeatMode The repeat mode.
     * @param text A message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        // save the setting for the service and local playlist
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        // The service and local playlist are both updated so the next track follows the new mode.
        if (playlist != null) { playlist.repeatMode = repeatMode; }

        // The icon changes immediately, before the preference is written.
        updateRepeatIcon(repeatMode);

        // store the user's choice
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value at once.
                prefsEditor.commit();
            }
        }

        // Menu choices pass null and show no toast; the icon passes a message.
        if ((text != null) && (text.length() > 0)) { showToast(text); }
    }

    /**
     * Update the repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // Each mode sets its drawable and color; OFF uses the disabled color.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color;
            switch (mode)
            {
                // OFF: the repeat icon, tinted with the disabled color.
                case OFF:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                // ONE_TRACK: the repeat-one drawable in the active color.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;

                // ALL_TRACKS: the plain repeat drawable; the final filter below applies the active
                // color.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;

                default:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Applies the chosen color with SRC_IN so it tints the icon's shape.
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode.
     *
     * @param shuffleMode The shuffle mode.
     * @param text A message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        // save the setting for the local playlist
        if (playlist != null)
        {
            // The local playlist gets the mode, and a new shuffle order when turned on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffling reorders by building a new shuffle order.
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist instance, which needs the same change.
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        // With no service playlist, only the local one and the icon change.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on copies the local order to the service so the list and the
                // player agree on the next track.
                boolean shuffled = false;
                if (playlist != null)
                {
                    // copy the local shuffle order to the service playlist if the sizes match
                    if ((playlist != null) && (playlist.shuffleOrder != null) &&
                            ((servicePlaylist.items == null) ||
                                 (servicePlaylist.items.size() == 0) ||
                                 (playlist.shuffleOrder.size() == servicePlaylist.items.size())))
                    {
                        // The order is copied when its size matches the service's items, or when
                        // the service has no items. Example: 10 local entries and 10 service items
                        // copy; 12 service items make the service shuffle itself.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffled = true;
                    }
                }

                // A mismatch gives the service its own random order.
                if (!shuffled)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Updates the icon before saving the choice.
        updateShuffleIcon(shuffleMode);

        // store the user's choice
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) { showToast(text); }
    }

    /**
     * Update the shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL resets the drawable with the disabled color; SHUFFLE keeps the drawable and
        // uses the active color.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                // SHUFFLE only changes the tint.
                case SHUFFLE:
                    color = iconColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the shuffle and repeat icons from the current modes.
     */
    private void updateModeIcons()
    {
        // Reads the stored modes and refreshes both icons.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Keep the current track and state of the service when its playlist is replaced by the
     * given playlist, then hand the playlist to the service.
     */
    private void syncPlaylistWithAudioService(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens.
        if ((audioService != null) && (newPlaylist != null))
        {
            // With no service playlist the new one is passed straight through.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verify();

                // is the activity's playlist equal to the service's?
                Playlist activityPlaylist = playlist;
                // same starts true and stays true when the activity and service hold the same
                // object, or when every field below matches.
                boolean same = true;
                if (activityPlaylist != servicePlaylist)
                {
                    if (activityPlaylist instanceof Playlist)
                    {
                        // Any differing field, from name to shuffle order, marks the playlists as
                        // different.
                        if (!ObjectUtils.equal(servicePlaylist.name, activityPlaylist.name) ||
                                !ObjectUtils.equal(servicePlaylist.id, activityPlaylist.id) ||
                                !ObjectUtils.equal(servicePlaylist.type, activityPlaylist.type) ||
                                !ObjectUtils.equal(servicePlaylist.audioFolder, activityPlaylist.audioFolder) ||
                                !ObjectUtils.equal(servicePlaylist.shuffleMode, activityPlaylist.shuffleMode) ||
                                !ObjectUtils.equal(servicePlaylist.timestamp, activityPlaylist.timestamp) ||
                                !ObjectUtils.equal(servicePlaylist.repeatMode, activityPlaylist.repeatMode) ||
                                !ObjectUtils.equal(servicePlaylist.source, activityPlaylist.source) ||
                                !ObjectUtils.equal(servicePlaylist.items, activityPlaylist.items) ||
                                !ObjectUtils.equal(servicePlaylist.shuffleOrder, activityPlaylist.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                // Different playlists are synced only when the service's playlist isSame as the
                // new one; otherwise the service is left alone.
                if (!same)
                {
                    // A different playlist keeps playing untouched.
                    if (!servicePlaylist.isSame(newPlaylist))
                    {
                        return;
                    }

                    // find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // The search runs only when the index was -1 or its item is not the
                        // playing one.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    // First search by equals; if none matches, second search by
                                    // URI ignoring case. Example: current item found at index 5 of
                                    // the new playlist becomes its current index.
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // The URI search runs only when equals found no match.
                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null))
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        // Items with a null URI do not match, since
                                        // equalsIgnoreCase is false for null.
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's state, so play, pause or stop stays as it
                // was.
                newPlaylist.state = audioService.getState();
            }
            // Handing over the synced playlist with a reset retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Respond to the playlist manager's broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // LOADED adopts the playlist from the manager's static slot.
            if ("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // should the service get the loaded playlist?
                boolean sync = true;
                // Decided before playlist is replaced: the service gets the new playlist only if
                // it is connected and has none or the same one as the old playlist.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                             !audioService.getPlaylist().isSame(playlist)))
                {
                    sync = false;
                }

                // Stored user modes override those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio456524_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The playlist becomes the loaded one, then the steps below update the
                    // service, list, icons and file.
                    playlist = loadedPlaylist;

                    // use the last repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the player's current track and state into the loaded playlist.
                    syncPlaylistWithAudioService(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Written back so the file holds the overridden modes.
                    savePlaylist();

                    // Hands over the playlist when no other playlist was playing.
                    if (sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Controls and blink follow the service state for the new playlist.
                    bindPlayerState();

                    // is a track paused?
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused))
                    {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or unusable saved playlist falls back to a rebuild from resources.
                expandPlaylist();
                return;
            }
            if ("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // should the service get the expanded playlist?
                boolean sync = true;
                // Same handover rule as LOADED, decided against the old playlist.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                             !audioService.getPlaylist().isSame(playlist)))
                {
                    sync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static slot now holds the expanded playlist.
                Playlist expandedPlaylist = Audio456524_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // use the last repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithAudioService(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Hidden whether or not a playlist came back, since expansion has ended.
                hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED matches neither test and is ignored; only ERROR reads the status.
            if (!"com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                    "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException if the status string is not the name
                    // of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Expansion failed, so the spinner started by expandPlaylist is removed.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
