/*
 * Background service that loads, expands and saves a playlist, handling one queued intent at a
 * time on a worker thread and reporting each outcome through local broadcasts. A LOAD reads a file
 * into the shared static current playlist. An EXPAND builds a larger playlist from that current
 * one plus string-array resources, and may then save it. A SAVE writes the current playlist to a
 * file. Progress is kept in a status that is also written to shared preferences, so static helpers
 * can report it to other components. A CANCEL acts at once in onStartCommand by flagging the
 * running loader or expander.
 */
package com.draderen.ioialbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
	/**
	 * Mirrors the persisted status for this instance; volatile because the worker thread writes it
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the latest load or save, kept so a cancel or onDestroy can mark it cancelled
	 * partway through.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance; EXPAND and SAVE work on whatever was
	 * last loaded, expanded or set here.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so it affects every later intent
	 * this instance handles.
	 */
	private volatile boolean cancelled;

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as no age limit, so a saved file of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.example.ioialbumoffline.Audio472455.PlaylistManager.action.LOAD", null, context, Audio472455_PlaylistManager.class);
		i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns the playlist, or null when the file is missing, unreadable, cancelled or too old. It
	 * sets a status for each case except cancel. With maxAgeMillis 86,400,000 and a file saved two
	 * hours ago, age is 7,200,000 and the playlist is FRESH; a non-positive maxAgeMillis skips the
	 * age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Captured before load, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() || storage.isFailed()) {
					// A failure is recorded here; a cancel is left to the caller.
					if (storage.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				} else {
					long age = now - storage.lastUpdatedMillis;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// no limit is set.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {		// The playlist is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so any component can query progress without a reference to the
	 * running service; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.example.ioialbumoffline.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Shared prefix of the action strings this service uses.
	 */
	public static String getActionPrefix() {
		return "com.example.ioialbumoffline.Audio472455.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage= new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction("com.example.ioialbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);

					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field and shared preferences; commit writes synchronously, so getStatus
	 * elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.example.ioialbumoffline.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so setStatus must run first for receivers to learn which
	 * failure occurred.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction("com.example.ioialbumoffline.Audio472455.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every outcome is sent through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone; otherwise a running load or save is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isLoading() || storage.isSaving()) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPreparing() || expander.isExpanding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Playlist playlist = null;

		if (intent != null) {
			action = intent.getAction();
			if ("com.example.ioialbumoffline.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				//	Try to read the playlist file first on a worker thread
				String filename = intent.getStringExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, one day, only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAgeMillis = intent.getLongExtra("com.example.ioialbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because a CANCEL may arrive during the read; any of the
				// three signals turns the outcome into CANCELLED_LOADING.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Send an intent containing the ID of the loaded playlist to whoever is listening
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction("com.example.ioialbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					// Reached for a missing, unreadable or stale file; the STATUS extra tells
					// receivers which.
					Intent i = new Intent();
					i.setAction("com.example.ioialbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if ("com.example.ioialbumoffline.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared current playlist, so a LOAD or
				// setCurrentPlaylist must fill it first; otherwise the result is ERROR_EXPANDING.
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistID = original.id;

					// Get the other resource IDs from the intent
					int filesResourceId = intent.getIntExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.example.ioialbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.example.ioialbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.example.ioialbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// Get the name of the file to save to
					String filename = intent.getStringExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME");

					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean shouldSavePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.example.ioialbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Prepare the expander
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the original's id, title and metadata, then
							// appends tracks built from the four resource arrays.
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								String[] fileList = res.getStringArray(filesResourceId);
								String[] nameList = res.getStringArray(titlesResourceId);
								String[] descriptionList = res.getStringArray(descriptionsResourceId);
								String[] trackTypeList = res.getStringArray(trackTypesResourceId);
								expander.description = original.description;
								expander.artworkUrl = original.artworkUrl;
								expander.artist = original.artist;
								expander.genre = original.genre;
								playlist = expander.addTracks(fileList, nameList, descriptionList, trackTypeList).build();
							}
						}
					}

					// A CANCEL during addTracks or build leaves the expander cancelled, and the
					// built playlist is then not used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.example.ioialbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before receivers are
							// told.
							currentPlaylist = playlist;
							i.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Save the expanded playlist to storage
						if (shouldSavePlaylistAfterExpanding) {
							// Runs after EXPANDED is broadcast, so the status then moves on to
							// SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.example.ioialbumoffline.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.example.ioialbumoffline.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if ("com.example.ioialbumoffline.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
