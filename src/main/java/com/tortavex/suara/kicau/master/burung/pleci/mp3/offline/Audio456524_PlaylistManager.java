package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
	PlaylistManager handles loading, expansion and saving of playlists.
	(Expansion fills in the track details from string-array resources.)
*/
public class Audio456524_PlaylistManager extends IntentService {
	// Inbound action constants ...
	// The action constant to load a playlist from the given filename.
	// When done it delivers the result in a broadcast intent.
	static private final String ACTION_LOAD = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.action.LOAD";
	// The action constant to expand the current playlist.	
	// When done it delivers the current playlist in a broadcast intent.
	static private final String ACTION_EXPAND = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.action.EXPAND";
	// The action constant to save the current playlist to the given filename.
	static private final String ACTION_SAVE = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.action.SAVE";
	// The action constant to cancel any running load or expand.
	static private final String ACTION_CANCEL = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.action.CANCEL";
	static private final String EXTRA_FILENAME = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_FILES_RES_ID = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Whether a playlist should be saved to disk again after it has been expanded.
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Outbound broadcast actions and extras...
	static private final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_ACTION_ERROR = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.broadcast.ERROR";
	
	static private final String EXTRA_STATUS = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.STATUS";
	static private final String EXTRA_PLAYLIST_ID = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Volatile because onStartCommand, which handles CANCEL, runs on the main thread while
	 * onHandleIntent writes these tasks on the worker thread.
	 */
	volatile private Playlist.FileTask playlistFileTask;
	volatile private Playlist.ExpandTask playlistExpandTask;
	// The current playlist, shared statically.
	static private Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in step with SharedPreferences by setStatus, so other components can read it through
	 * readStatus.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset within this instance.
	 */
	volatile private boolean cancelled;
	// Prefix for local broadcasts...
	static private final String ACTION_PREFIX = "com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager.";
	static public String getActionPrefix() {return ACTION_PREFIX;}
	
	/**
		Creates an intent that loads the playlist from the given file, regardless of its age.
	**/
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio456524_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return(intent);
	}
	
	/**
		Setter for static reference.
	**/
	static void setCurrentPlaylist(Playlist currentPlaylist) {Audio456524_PlaylistManager.currentPlaylist = currentPlaylist;}
	
	/**
		Getter for static reference.
	**/
	static Playlist getCurrentPlaylist() {return(currentPlaylist);}
	
	/**
		Returns the current status from SharedPreferences.
	**/
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name and the "STATUS" key must match those used in setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Without a stored value the result is UNKNOWN. A stored name that matches no enum
			// constant makes valueOf throw IllegalArgumentException.
			if (prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}
	
	/**
		Whether the stored status is LOADING or EXPANDING.
	**/
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio456524_PlaylistManager() {
		super(Audio456524_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left unmarked so it is not flagged cancelled; pending or running loads
		// and expands are cancelled.
		if (status != PlaylistStatus.SAVING && playlistFileTask != null && (playlistFileTask.state == Playlist.FileTask.FileState.PENDING
		|| playlistFileTask.state == Playlist.FileTask.FileState.RUNNING)) playlistFileTask.state = Playlist.FileTask.FileState.CANCELLED;
		if (playlistExpandTask != null && (playlistExpandTask.state == Playlist.ExpandTask.ExpandState.PENDING
		|| playlistExpandTask.state == Playlist.ExpandTask.ExpandState.RUNNING)) playlistExpandTask.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			//
			// If the desired action is LOAD ...
			//
			if (ACTION_LOAD.equals(action)) {
				// The status is stored before any work starts, so isLoadingOrExpanding reports
				// true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age of a stored playlist file: one day.
				final long PLAYLIST_MAX_AGE_MILLISECS = 24*60*60*1000l;
				// When the extra is absent the limit is one day (86 400 000 ms). createLoadIntent
				// always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				Playlist playlist;
				// A null or empty filename ends with ERROR_LOADING and an error broadcast, without
				// attempting a load.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// IMPORTANT: Stop execution if the operation has been cancelled.
				if (cancelled || (playlistFileTask != null && playlistFileTask.isCancelled()) || (playlistExpandTask != null && playlistExpandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Sending back the loaded playlist now...
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static reference is set before sending, so receivers can read it as
						// soon as the broadcast arrives.
						Audio456524_PlaylistManager.setCurrentPlaylist(playlist);
						// Only the playlist id is sent; receivers get the playlist from the static reference.
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					// A file task that failed without an exception leaves it at LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
			//
			// Else if the desired action is EXPAND ...
			//
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the shared reference, so replacing currentPlaylist mid-expansion
				// does not change this run.
				Playlist workPlaylist = currentPlaylist; // The playlist on which the current expansion operations will be performed.
				Playlist playlist = null;
				if (workPlaylist != null) {
					final String playlistId = workPlaylist.id;
					Resources res = null;
					// All four ids must be supplied; the default of 0 makes getStringArray throw
					// Resources.NotFoundException.
					int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The following flag determines whether the current playlist ought to be saved AFTER being expanded.
					boolean saveAfterExpanding = false;
					// An empty filename turns off saving. A null filename does not, but
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// IMPORTANT: Stop execution if the operation has been cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workPlaylist.id);
						return;
					}
					else {
						if (workPlaylist != null) {
							res = getResources();
							if (res != null) {
								playlistExpandTask = new Playlist.ExpandTask(workPlaylist.id, workPlaylist.name);
								if (playlistExpandTask != null) {
									String[] files = res.getStringArray(resIdFiles);
									String[] titles = res.getStringArray(resIdTitles);
									String[] descriptions = res.getStringArray(resIdDescriptions);
									String[] trackTypes = res.getStringArray(resIdTrackTypes);
									// Header fields are copied so the expanded playlist keeps the
									// version, timestamp, source and track count of the one it
									// replaces.
									playlistExpandTask.version = workPlaylist.version;
									playlistExpandTask.timestamp = workPlaylist.timestamp;
									playlistExpandTask.source = workPlaylist.source;
									playlistExpandTask.trackCount = workPlaylist.trackCount;
									playlist = playlistExpandTask.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}
					// IMPORTANT: Stop execution if the operation has been cancelled.
					if (playlistExpandTask != null && playlistExpandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Sending back the expanded playlist now...
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio456524_PlaylistManager.setCurrentPlaylist(playlist);
							// Only the playlist id is sent; receivers get the playlist from the static reference.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves the stored status to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			//
			// Else if the desired action is SAVE ...
			//
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The playlist that is going to be saved.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			//
			// Else if the desired action is CANCEL (handled in onStartCommand()) ...
			//
			else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent processes intents one at a
			// time. Queued there, CANCEL would only run after the current work ended.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFileTask != null) playlistFileTask.state = Playlist.FileTask.FileState.CANCELLED;
				if (playlistExpandTask != null) playlistExpandTask.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass and reaches the empty branch in
		// onHandleIntent.
		return(super.onStartCommand(intent, flags, startId));
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.tortavex.suara.kicau.master.burung.pleci.mp3.offline.Audio456524.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes before returning, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
		Loads a playlist file. Returns null if it is cancelled, failed, missing, unreadable
		or older than <em>fileMaxAgeMillisecs</em>.
		@param url Filename to load the playlist from.
		@param fileMaxAgeMillisecs The maximum age of the loaded file; 0 accepts any age.
			A file stamped with a future time counts as stale.
	**/
	private Playlist loadPlaylist(String url, long fileMaxAgeMillisecs) {
		Playlist playlist = null;
		playlistFileTask = new Playlist.FileTask();
		if (playlistFileTask != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// towards the file's age.
				final long timeCorrectionMillisecs = System.currentTimeMillis();
				playlistFileTask.load(this, url);
				// IMPORTANT: Abort loading here if the operation has been cancelled.
				if (playlistFileTask.isCancelled() || playlistFileTask.state == Playlist.FileTask.FileState.FAILED) return(playlist);
				// Example: now 90 000 000 and timestamp 10 000 000 give an age of 80 000 000 ms,
				// which is within a one-day limit.
				final long age = timeCorrectionMillisecs - playlistFileTask.timestamp;
				// IMPORTANT: We should only check for a valid file age if a nonzero <fileMaxAgeMillisecs> has been provided.
				if (fileMaxAgeMillisecs > 0 && (age < 0 || age > fileMaxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return(playlist);
				}
				playlist = new Playlist(playlistFileTask, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}
	
	/**
		Saves the playlist to the given file and broadcasts the result.
	**/
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFileTask = new Playlist.FileTask(playlist);
			if (playlistFileTask != null) {
				boolean saved = false;
				DataOutputStream dos = null;
				try {
					try {
						playlistFileTask.state = Playlist.FileTask.FileState.RUNNING;
						// MODE_PRIVATE replaces any existing file of that name in the app's
						// private storage.
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						playlistFileTask.write(dos);
						playlistFileTask.state = Playlist.FileTask.FileState.FINISHED;
					}
					catch (IOException ioe) {
						playlistFileTask.state = Playlist.FileTask.FileState.FAILED;
						throw ioe;
					}
					finally {
						if (dos != null) {
							// Runs even when the write fails. An IOException from flush or close
							// is caught below and also leads to ERROR_SAVING.
							try {
								dos.flush();
							}
							finally {
								dos.close();
							}
						}
					}
					// Reached only if the write, flush and close all succeeded.
					saved = true;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
		}
		// Reached for a null or empty playlist or filename and for any write failure.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
		Broadcasts an error.
	**/
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before the call, so receivers can tell a cancellation from an
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
