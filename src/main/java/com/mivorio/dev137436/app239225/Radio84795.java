/*
 * Runs a radio playlist screen. It builds the playlist from resources or loads it, shows it in a
 * RecyclerView, and sends play, pause, stop, seek-to-start, download and ringtone requests to a
 * bound AudioService and to AudioCacheService. Service state comes back as local broadcasts:
 * AudioServiceReceiver turns them into control visibility, title text and time text, and
 * PlaylistManagerReceiver installs playlists that the playlist manager loads or expands. The
 * playlist field is shared with the bound service; each connect or load either hands it to the
 * service or adopts the service's equal copy, so both refer to one object. onStart binds and
 * registers the receivers and onStop undoes both, so callbacks arrive only between those two
 * calls.
 */
package com.mivorio.dev137436.app239225;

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
import android.content.res.AssetFileDescriptor;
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

public class Radio84795 extends MivorioActivity implements View.OnClickListener, 
	TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener,
    TrackViewHolder.OnTrackClickListener, TrackViewHolder.OnTrackContextMenuListener {
    
	// Intent parameter keys
	public static final String AUTO_PLAY_TRACK_PARAM = "AutoPlayTrack";
	
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
	 * for the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Background colour of the controls bar. It is set only when onToolbarSwatchReady receives a
	 * colour other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists. It is saved in the
	 * instance state and compared with the no_track string to decide whether a stop or metadata
	 * update should blank the title.
	 */
	String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tracks the cache connection; the connect and disconnect callbacks set and clear it.
	 */
	private boolean cacheBound;
	/**
	 * Null until cacheServiceConnection connects. Cache operations check it first and fall back to
	 * sending an intent to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation pass; onStop cancels it and clears the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is saved across recreation and reset to
	 * 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details dialog 3 is fetching. It is saved as a parcelable, and when restored it
	 * makes onCreate ask for a load with a maximum age of 0.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task. Cancelling the progress dialog or destroying the activity cancels it.
	 */
	MetadataTask pendingTask;
	/**
	 * URL of the last stream whose metadata fetch returned null. It is volatile so a write made in
	 * the task listener is seen on other threads, and it is saved across recreation. A later
	 * request for the same URL shows empty metadata and starts no fetch.
	 */
	volatile String lastBadStreamUrl;
	
	/**
	 * True when the resource track lists must be expanded by the playlist manager. It decides
	 * whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once both the playlist and the service are ready. Whichever of
	 * refreshAdapter and onServiceConnected consumes it clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the instance is kept over a configuration change; onPause clears it again.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and also
	 * when that method removes the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * replay it. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while dialog 2 is open. The dialog's button and cancel handlers clear it, and a
	 * restored true value makes onCreate ask for a load with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private DownloadTask pendingInfoRequest;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * -1 means unset. onCreate fills it from TitleResolver.resolveTitleIndex, and the value is later
     * passed to TitleResolver.resolveTitle when share text falls back to the app name.
     */
    int titleIndex = -1;
    /**
     * Pending ringtone request type: 1 ringtone, 2 notification, 3 alarm, -1 none. It stays set
     * while a permission prompt is open so the answer reaches the right request.
     */
    private int ringtoneType = -1;
	/**
	 * Playlist index for the pending ringtone request, -1 when none. It is reset together with
	 * ringtoneType.
	 */
	private int ringtoneItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private Toast toast = null;

	/**
	 * Tint for the play, pause and stop icons and the title and time text until applyThemeColors
	 * picks a theme colour.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;

    /**
     * serviceBound follows the connection callbacks. bindRequested stops onStart from binding
     * again while a bind is still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the item context
     * menu and the matching menu selections.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item or removes it.
     */
    private boolean shareMenuVisible = false;
    /**
     * Next visibility for the blinking time label; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the creating thread's looper. Task callbacks post through it so that dialog
     * calls and field updates run on that thread.
     */
    private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Index from the AutoPlayTrack intent extra, -1 when absent. It is played once the service
	 * connects or the adapter is refreshed, then reset to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback. It reconciles the playlist with the service and then performs any pending
	 * auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. audioService is null-checked before
            // use below.
            LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Refreshes the controls before the lists are reconciled; the call does nothing unless
			// the service already plays an equal list.
			updatePlaybackUi();
			
			// A service that is already paused on this list makes the time label blink, the same
			// as a Paused broadcast would.
			if (audioService != null) {
                if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			
			if ((playlist == null) || (audioService == null)) {
				// No list to synchronize
				return;
			}
			
			// Three cases. A service with no list, or an empty one, takes ours. A service with an
			// equal list gives us its instance. A service playing a different list keeps it.
			Playlist servicePlaylist = audioService.getPlaylist();
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				// The service doesn't have a list, or it is empty: give it our list.
				audioService.setPlaylist(playlist);
				// playerType 3 is set on every hand-off and matches the PLAYER_TYPE extra this
				// screen puts on its intents.
				audioService.playerType = 3;
				audioService.setActive(true);
			} else if (playlist.isSamePlaylist(servicePlaylist)) {
				// The service has a copy of our list; use the service's copy.
				playlist = servicePlaylist;

				audioService.playerType = 3;
				audioService.setActive(true);
				
				TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Auto-play runs only after the exchange, so playTrack gives the service the
			// reconciled list. An explicit index from the intent wins over autoPlayPending, which
			// plays track 0.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				playTrack(0);
				autoPlayPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bindRequested stays set, so onStart does not bind again until onStop clears it.
			serviceBound = false;
		}
	};
	
	/**
	 * On connect it selects audio_cache.dat as the working cache file and merges in the entries of
	 * this screen's own Radio84795_cache.dat.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder cacheServiceBinder = (LocalBinder)service;
			audioCacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
			cacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio84795_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clears any pending info download request together with the binding.
			pendingInfoRequest = null;
		}
	};
	
	/**
	 * Each tick flips the time label between visible and invisible, so the elapsed time blinks
	 * while paused. Preparing, Playing and Stopped stop the blink and leave the label visible.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Copies the service position to the seek bar and time label, then posts itself again one
     * second later while the service is still playing. A position of -1 means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					seekBar.setMax(audioService.getDuration());
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(FormatUtils.formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					// The chain ends by itself: once isPlaying is false nothing posts the runnable
					// again, and updatePlaybackUi restarts it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar only the text is updated, and the repost goes through the
					// time label instead.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(FormatUtils.formatTime(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text. It takes the title, then whichever of album, artist and year are present
	 * in parentheses and comma-separated, then the URL when the item reports one as shareable. For
	 * title Song, album A and year 1999 with no artist this gives Song (A, 1999). An untitled item
	 * uses only its URL. A non-empty result is passed through the listening_to string; an empty one
	 * stays empty, so callers fall back to the app name.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String albumName = item.album;
				String artistName = item.artist;
				String year = item.date;
				
				boolean haveAlbum = (albumName != null) && (albumName.length() > 0);
				boolean haveArtist = (artistName != null) && (artistName.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				
				desc = trackTitle;
				// The parentheses are added only when at least one of album, artist and year is
				// non-empty; a bare title stays unchanged.
				if (haveAlbum || haveArtist || haveYear) {
					desc += " (";
					if (haveAlbum) {
						desc += albumName;
						if (haveArtist) {
							desc += ", " + artistName;
						}
						if (haveYear) {
							desc += ", " + year;
						}
					} else {
						if (haveArtist) {
							desc += artistName;
							if (haveYear) {
								desc += ", " + year;
							}
						} else if (haveYear) {
							desc += year;
						}
					}
					desc += ")";
				}
				// A space separates the URL from the text before it; the untitled branch already
				// uses the URL as the whole description.
				if (item.hasShareableUrl()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.url;
				}
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					desc = item.url;
				}
			}
		}
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
	}
	
	/**
	 * Receives results from the playlist manager service and installs the loaded or expanded
	 * playlist as the screen's list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// True when the service has no list or holds one equal to ours. It is computed
				// before the playlist field is replaced, so it compares against the old list.
				boolean audioServiceMatches = (audioService != null) && 
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Each installed list gets repeat OFF and the shuffle mode from
				// getPlaylistShuffleMode, whatever the stored copy held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				Playlist loadedPlaylist = Radio84795_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncService copies the service's state and current index into the new list
					// before the adapter sees it, so the highlighted row stays correct.
					syncService(playlist);
					
					refreshAdapter();
					// Only the load path saves here. An expanded list is written by the manager
					// itself, because requestPlaylistExpand sets SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (audioServiceMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					// Resumes the paused blink for the new list, as onServiceConnected does.
					if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.State.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored copy could be loaded, so the list is expanded from resources instead.
				requestPlaylistExpand();
			} else if ("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean audioServiceMatches = (audioService != null) && 
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				
				Playlist loadedPlaylist = Radio84795_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncService(playlist);

					refreshAdapter();
					
					if (audioServiceMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh indicator is stopped whether or not a list came back.
				hideRefreshAction();
			} else if (!"com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the refresh indicator. A status string that
				// is not a LoadStatus name makes valueOf throw IllegalArgumentException.
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					LoadStatus status = LoadStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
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

	/**
	 * Turns service broadcasts into changes to the player controls, title and time label.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts about another playlist are ignored entirely, so playback started
			// elsewhere never changes these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev137436.app239225.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.STATE");
				
				AudioService.State state = AudioService.State
						.valueOf(stateName);
				switch (state) {
				// Preparing treats the player as active, shows the now-playing text, stops the
				// blink and resets the position to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);

					if (blinkTimer != null) { 
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// seekBar is assigned here and nowhere else, so the progress code updates a
					// seek bar only after the first stop.
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updateControls(false);
					
					if (blinkTimer != null) { 
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					
					// The title is blanked unless it already shows the no_track text, so that
					// message stays after a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
					
				case Playing:
					// updatePlaybackUi also restarts the one-second progress chain.
					updatePlaybackUi();

					updateControls(true);
					
					if (blinkTimer != null) { 
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

				case Paused:
					// Paused keeps the last position on screen and starts the blink.
					updateControls(false);
					
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				default:
					break;
				}
                
                // Every state change redraws all rows so their contents follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
			} else if ("com.mivorio.dev137436.app239225.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches format the broadcast position with FormatUtils; without a seek
				// bar only the text changes.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app239225.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(FormatUtils.formatTime(seekPosition));
				}
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app239225.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                }
			} else if ("com.mivorio.dev137436.app239225.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			    // Metadata update
				String title = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.NOW_PLAYING_TEXT");
				// An empty title falls back to no_track. A non-empty title is blanked while the
				// service is stopped, unless the label already shows no_track.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((audioService != null) && 
						(audioService.getState() == AudioService.State.Stopped) &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					title = "";
				}
				setTrackTitle(title);
			} else if (!"com.mivorio.dev137436.app239225.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev137436.app239225.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app239225.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev137436.app239225.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Background pass that reconciles each item's cache record with the files on disk and with the
	 * service's playback state. It returns true when any record changed, so onPostExecute can
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio84795 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			// Without a playlist and a connected cache service there is nothing to check, and the
			// task returns false.
			if (list != null && activity.audioCacheService != null) {
				boolean storageAvailable = StorageHelper.isStorageAvailable();
				boolean downloadAllowed = StorageHelper.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), so
					// isSameAs is false for every row.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each step, so cancel(true) in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A record marked as downloaded is demoted when storage is
								// unavailable or its file is gone.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued entries start downloading when downloads are allowed, but
								// only for downloadable items that are not streams.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadAndPlay(item.url, false);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!isThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current row gets STREAMING, PLAYING or PAUSED from the service.
							// When the service is neither playing nor paused, continue leaves the
							// record alone and changed unset.
							if (isThisPlaylist && isCurrent) {
								CacheItem.Status playStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playStatus = CacheItem.Status.STREAMING;
									} else {
										playStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playStatus = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setStatus(url, playStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground. Only a pass that finished and changed
			// something redraws the list.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadStreamUrl; a null URL counts as not new.
	 */
	private boolean isNewStreamUrl(String url) {
		return (url != null) && !url.equals(lastBadStreamUrl);
	}

	/**
	 * Resolves the file name through the cache service and checks that the file exists. A missing
	 * service or an empty or null name gives false, which the sync task treats as a missing file.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Fills the info dialog fields for a stream. With real metadata, the song title is appended to
	 * the item title after two line breaks, and the shoutcast text lists online state, current and
	 * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
	 * cleared.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		String shoutcastStatus;
		// Null metadata, or metadata that is the same reference as ShoutcastInfo.empty(), takes
		// the plain branch with an empty shoutcast text.
		if ((metadata != null) && (metadata != ShoutcastInfo.empty())) {
			String nl = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			
			// A serverStatus of 0 shows the offline string; any other value shows online.
			shoutcastStatus = getString(metadata.serverStatus != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastStatus += nl;
			shoutcastStatus += getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners);
			shoutcastStatus += nl;
			shoutcastStatus += getString(R.string.metadata_peak_listeners,
					metadata.peakListeners);
			shoutcastStatus += nl;
			shoutcastStatus += getString(R.string.metadata_max_listeners,
					metadata.maxListeners);
			shoutcastStatus += nl;
			shoutcastStatus += getString(R.string.metadata_bitrate,
					metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastStatus = "";
		}
		trackInfoShoutcast = shoutcastStatus;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending request at once. The dialog work is posted through handler, where it
	 * removes progress dialog 3, fills the fields, resets the scroll and opens info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		pendingTask = null;
		pendingTrack = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);
				}
			});
		}
	}
	
	/**
	 * Private audio settings under a fixed file name, separate from the per-activity preferences
	 * that hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev137436.app239225.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode mode;
		if (playlist != null) {
			mode = playlist.shuffleMode;
		} else if (audioService != null) {
			mode = audioService.getShuffleMode();
		} else {
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Once the rows are laid out, scrolls the row saved under listIndex (or row 0) to the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				recyclerView.post(new Runnable() {
					@Override
					public void run() {
						layoutManager.scrollToPositionWithOffset(listIndex, 0);
					}
				});
			}
		}
	}

	/**
	 * Saves the first fully visible row; NO_POSITION, meaning no row is fully visible, is stored
	 * as 0. The playlist's state name and current index are stored with it, and commit writes them
	 * synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
			    	if (playlist != null) {
			    		editor.putString("playerState", playlist.state.name());
				    	editor.putInt("currentTrack", playlist.getCurrentIndex());
			    	}
			    	editor.commit();
				}
			}
		}
	}

	/**
	 * Puts the list into the manager's static slot before startService. The manager service then
	 * writes that list to Radio84795_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.action.SAVE", null,
				this, Radio84795_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", "Radio84795_playlist.json");
		Radio84795_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Records the text even when no title view is found, so that it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Looks up the time label on first use. A missing view leaves the text unshown and causes no
	 * error.
	 */
	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * Applies the mode to the service and to the local list, stores its name under REPEAT_MODE in
	 * the audio preferences, and shows a toast for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * The same listener is passed to both builder calls, so listeners here tell the buttons apart
	 * by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Check for WRITE_SETTINGS permission on API 23+ devices.
	 */
	private boolean canWriteSettings() {
		// Before API 23 the setting needs no runtime grant, so the check reports true.
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}
	
	/**
	 * Stores the pending ringtone request, then asks the user to open the system write-settings
	 * screen. Request code 50 brings the answer to onActivityResult, which repeats the request if
	 * permission was granted. Declining or cancelling clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		ringtoneType = requestCode;
		ringtoneItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					ringtoneType = -1;
					ringtoneItemIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings page for this app in particular.
					intent.setData(Uri.parse("package:com.mivorio.dev137436.app239225"));
					startActivityForResult(intent, 50);
					break;
				default:
					ringtoneType = -1;
					ringtoneItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ringtoneType = -1;
				ringtoneItemIndex = -1;
			}
		});
	}
	
	/**
	 * Needs the external storage write permission. Without it, the permission request reuses type
	 * (1, 2 or 3) as its request code so onRequestPermissionsResult knows the ringtone kind, and
	 * the pending fields stay set. With it, type is mapped to a RingtoneManager constant, applied
	 * at once, and the fields are cleared.
	 */
	private void requestSetRingtone(int type, int itemIndex) {
		ringtoneType = type;
		ringtoneItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user has refused before, an explanation dialog comes first; its positive
			// button sends the actual permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							ringtoneType = -1;
							ringtoneItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio84795.this,
									new String[]
											{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
											},
											ringtoneType);
							break;
						default:
							ringtoneType = -1;
							ringtoneItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ringtoneType = -1;
						ringtoneItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]
								{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
								},
								type);
			}
			return;
		}
		
		// Request type 3 maps to TYPE_ALARM. TYPE_ALARM has the value 4 in RingtoneManager, which
		// getRingtoneTypeName expects.
		switch (type) {
		case 1:
			setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		ringtoneType = -1;
		ringtoneItemIndex = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and the device has telephony when a ringtone is asked for. Each
	 * failure shows its own toast. On success the item, the playlist folder and the type go to
	 * SetRingtoneService.
	 */
	private void setRingtoneFromItem(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev137436.app239225.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev137436.app239225.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev137436.app239225.SetRingtoneService.RINGTONE_TYPE", type);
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
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Takes a RingtoneManager type, not a request code: 1 is a ringtone, 2 a notification sound
	 * and 4 an alarm sound. Any other value throws IllegalArgumentException; 3, for example, gives
	 * "Invalid type: 3".
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Moves the list's current index. If the adapter has an item there and the service is
	 * connected, it hands the list to the service and starts it with a play intent carrying
	 * TRACK_INDEX. Nothing is sent while the service is not yet connected.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(itemIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Clearing the view reference makes updatePlaybackUi fetch the now-playing text again,
			// because it sets the title only when the view is unset.
			trackTitleView = null;
			// If the service is not bound yet, the same intent is used to bind; onServiceConnected
			// then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	/**
	 * Acts only when the service plays this list. When prepared, it refreshes the title if the
	 * title view has not been looked up yet, shows the position (-1 becomes 0:00) and starts
	 * progressUpdater while playing. When not prepared it shows 0:00. The controls follow
	 * isPlaying.
	 */
	private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isPrepared()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(FormatUtils.formatTime(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
	}
	
	private void updateControls(boolean playing) {
		// Playback of another list counts as not playing, so this screen then shows its play
		// button.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * On the first call it creates the adapter, passing this activity for context and listeners;
	 * later calls give the existing adapter the new list. It then restores the scroll position.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(
					this,
					this, this, playlist, null));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();
		
		// Pending auto-play starts only when the service is stopped, or paused on a different
		// list, so playback of this list is never restarted. The request is consumed either way.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Asks the manager service to load Radio84795_playlist.json and passes maxAgeMillis as
	 * MAX_AGE_MILLISECS. The result comes back to PlaylistManagerReceiver as a broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.action.LOAD", null,
				this, Radio84795_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", "Radio84795_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Before handing newList to the service, copies over the service's state and, when the service
	 * holds a different but equal list, its current track index. If the old list differs in
	 * content, the method returns early and the service keeps its list.
	 */
	private void syncService(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist(); 
			if (oldList != null) {
				// The check compares against the field, which callers have already set to newList.
				// When the service already holds that same object, the index work is skipped.
				if (!oldList.isSameObject(playlist)) {
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}
					// The old index is kept if it still points at the service's current item.
					// Otherwise the item is looked up in newList, first as an item and then by
					// URL. Example: the service plays URL X, which sits at index 5 of newList, so
					// newList's current index becomes 5. An index that is invalid in newList is
					// ignored.
					int itemIndex = oldList.getCurrentIndex();
					if ((itemIndex == -1) || !AudioItem.areSame(oldList.getItem(itemIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							itemIndex = newList.indexOfItem(item); 
							if (itemIndex == -1) {
								itemIndex = newList.indexOfUri(item.url);
							}
						} else {
							itemIndex = -1;
						}
					}
					if (newList.isValidIndex(itemIndex)) {
						newList.setCurrentIndex(itemIndex);
					}
				}
				newList.state = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Seeds the manager with a list built only from this screen's name, modes and owner class. It
	 * then sends the resource array ids for files, titles, descriptions and types and asks for the
	 * expanded list to be saved to Radio84795_playlist.json. The refresh indicator stays on until
	 * an EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void requestPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio84795_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio84795/radio_playlist_3";
		builder.orderMode = Playlist.OrderMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio84795_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84795_track_files);
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84795_track_titles);
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84795_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84795_track_types);
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", "Radio84795_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept over a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
		// device without it.
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio84795_activity_title);

		// Inflates the radio controls into the stub. Passing View.NO_ID keeps the inflated
		// layout's own id, so findViewById(R.id.music_controls) later finds the controls layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
		    stub.setLayoutResource(R.layout.radio_controls);
		    stub.setInflatedId(View.NO_ID);
		    
		    View inflated = stub.inflate();
		    if (inflated == null) {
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
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

		// The layout must contain the recycler; the calls that follow use it without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (titleIndex == -1) {
			titleIndex = TitleResolver.resolveTitleIndex(this);
		}

        boolean restoringTrackInfo = false;
		// Restores the info dialog state. restoringTrackInfo turns true when the info dialog was
		// open or an info request was pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// The key must match the one onSaveInstanceState writes.
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent(); 
		if (intent != null) {
			// The extra is consumed later by onServiceConnected or refreshAdapter, whichever finds
			// both the list and the service ready.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_PARAM, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not loading yet, an expandable list is loaded from its saved copy.
		// Any other list is built straight from the resource arrays and shown at once.
		if (!Radio84795_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio84795_track_types, R.array.Radio84795_track_files);
			if (playlistExpandable) {
				// 0 is sent when info dialog state is being restored.
				long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo)
						? DateUtils.DAY_IN_MILLIS : 0L;
	            needRefreshAction = true;
	            loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio84795/radio_playlist_3";
				builder = builder.fromResources(this, R.array.Radio84795_track_files,
						R.array.Radio84795_track_titles,
						R.array.Radio84795_track_descriptions,
						R.array.Radio84795_track_types);
				builder.orderMode = Playlist.OrderMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				
				refreshAdapter();
			}
		} else {
			// The manager is already loading or expanding the list
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Radio84795_track_types, R.array.Radio84795_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio84795_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the toolbar theme's text colour.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A colour of -1 leaves the controls background unchanged. A textColor of -1 makes
		// applyThemeColors use the theme's colour.
		if (color != -1) {
            toolbarColor = color;
            
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen. The ringtone request is repeated
		// only if permission is now granted and both pending fields are still set; otherwise they
		// are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((ringtoneType != -1) && (ringtoneItemIndex != -1)) {
					requestSetRingtone(ringtoneType, ringtoneItemIndex);
				}
			} else {
				ringtoneType = -1;
				ringtoneItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the playlist index and the group id holds the action, as
		// onCreateTrackContextMenu sets them up. Group 6 opens the info progress dialog. Groups 1 to 3
		// set a ringtone, notification or alarm sound, 4 shares, 11 downloads and then plays, 12
		// downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts from
		// zero and 19 deletes the cached file. Any other group goes to the superclass.
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				switch (groupId) {
				case 1:
					if (ringtoneAllowed) {
						// Without the write-settings grant, the user is sent to the system screen
						// first, and the request resumes from onActivityResult.
						if (canWriteSettings()) {
							requestSetRingtone(1, itemIndex);
						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSetRingtone(2, itemIndex);
						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSetRingtone(3, itemIndex);
						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String desc = describeItem(audioItem);
								// Share text falls back to the listening_to string with the app
								// name when the description is empty.
								if (desc.length() == 0) {
									desc = getString(R.string.listening_to, TitleResolver.resolveTitle(this, titleIndex));
								}
						        intent = new Intent(Intent.ACTION_SEND);
						        intent.setType("text/plain");
						        intent.putExtra(Intent.EXTRA_TEXT, desc);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Separate request codes keep the play and load PendingIntents
							// distinct, so creating one does not replace the other.
							int requestId = RequestCodeGenerator.next();
							
							String title = audioItem.title;
							
							Intent playIntent = new Intent(
									"com.mivorio.dev137436.app239225.audio.action.PLAY", null, this,
									AudioService.class);
			
							playIntent.putExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 3);
			
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYLIST_MANAGER_PREFIX",
									Radio84795_PlaylistManager.getNamePrefix());
							
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev137436.app239225.extra.TITLE", title);
							}
			
							// The manager's load intent for Radio84795_playlist.json travels
							// inside the play intent as a PendingIntent.
							Intent loadIntent = Radio84795_PlaylistManager.createLoadIntent(this, "Radio84795_playlist.json");

							playIntent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service is called directly. Otherwise the same
								// request goes out as a DOWNLOAD intent with autoplay enabled and
								// the play PendingIntent attached.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.url, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// With no bound cache service, a DOWNLOAD intent with autoplay off
							// stands in for downloadAndPlay.
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadAndPlay(audioItem.url, false);
							}
						}
					}
					break;
				case 13:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(itemIndex);
					break;
				case 16:
					if ((audioService != null) && (playlist != null)) {
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause (16) and stop (17) act only on the row the service is currently
						// playing from this list; other rows are ignored.
						if (isThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 3;
							audioService.setActive(true);
							startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
						boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 3;
							audioService.setActive(true);
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
						}
					}
					break;
				case 18:
					boolean refresh = false;
					if (audioService != null) {
						if (playlist != null) {
							boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if (isThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
								audioService.playerType = 3;
								audioService.setActive(true);
								
								// For the current track the player seeks to zero, and the stored
								// progress for the item key is cleared as well.
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getItemKey(itemIndex), 0);
								}
								refresh = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemKey(itemIndex), 0);
								refresh = true;
							}
							if (refresh) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							// With no bound cache service, deletion is sent as a DELETE intent
							// carrying the item URL.
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", audioItem.url);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.url);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				// Group 6 keeps the item as pendingTrack; onPrepareDialog then starts the info
				// fetch for it.
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		// The share item is kept only when shareMenuVisible is set. The refresh item is kept when
		// needRefreshAction is set, and a deferred indicator request is replayed once the item
		// exists.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			saveListPosition();
			requestPlaylistExpand();
			handled = true;
			break;
		
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			// When the service is prepared, the text is built from its now-playing text (unless
			// that is no_track) plus a shareable URL. Otherwise it comes from the list's current
			// item. Empty text falls back to the app name.
			String txt = "";
			if ((audioService != null) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					txt = getString(R.string.listening_to, title);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasShareableUrl()) {
					if (txt.length() > 0) {
						txt += " ";
					}
					txt += audioItem.url;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				txt = describeItem(playlist.getCurrentItem());
			}
			if (txt.length() == 0) {
				txt = getString(R.string.listening_to, TitleResolver.resolveTitle(this, titleIndex));
			}
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, txt);
	        startActivity(intent);
			handled = true;
			break;
		
		// The shuffle items leave handled false, so the superclass also receives them after the
		// mode change.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			// Stop here is sent only when the service is connected; otherwise the item does
			// nothing but is still reported as handled.
			if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
			handled = true;
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio84795_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	/**
	 * Applies the mode to the local list and to the service's list, which may be a different
	 * object, then stores its name under PLAYLIST_MODE and shows a toast for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
	    if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist list = null;
		if (audioService != null) {
			list = audioService.getPlaylist();
		}
		if (list != null) {
			list.shuffleMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

    /**
     * Reuses one Toast, so quick repeated messages replace each other instead of queuing.
     */
    private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
    }

	@Override
	public void onTrackClick(int itemIndex) {
		// A negative index means the click did not resolve to a row and is ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// Adds one entry per permitted action. The group id carries the action code and the item
		// id the playlist index, which onContextItemSelected reads back. Track info is offered
		// only when the row has an item, and the ringtone entry only on devices with telephony.
		if ((playlist == null) || !playlist.isValidIndex(itemIndex)) {
			return;
		}
		
		AudioItem item = playlist.getItem(itemIndex);
		boolean haveItem = (item != null);
		if (haveItem) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
        if (ringtoneAllowed) {
			if (hasTelephony()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
		}
		
        if (notificationAllowed) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmAllowed) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareAllowed) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }

    }

	/**
	 * If the menu item exists, its action view is expanded now and the deferred flag
	 * is cleared. Otherwise the flag records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Options menu not created yet
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred request is cleared too, so a later menu creation does not start it again.
		startProgressWhenReady = false;
	}

	/**
	 * -1 picks the toolbar theme's text colour when the theme attribute resolves; any other value
	 * is used as given. toolbarTextColor comes from the theme's secondary text colour. The icons
	 * use SRC_IN filters so only their shapes take the colour, and the title and time text use the
	 * same colour.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
				themeColor = textColor;
			}
		} else {
			themeColor = textColor;
		}
		toolbarTextColor = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeResId), themeColor);
		}

		// Playback controls and labels
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the list to the service each time and starts at the current index, or
                // at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                
                intent.putExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 3);
                
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
            	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
			// When the service plays this list, the previous and next actions go to it. Otherwise
			// only the local index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        } else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        } else if (id == R.id.indicator_shuffle) {
			// Toggle between sequential and shuffle
			if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        } else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
	
	@Override
	protected void onRestoreInstanceState(Bundle restoredState) {
	    super.onRestoreInstanceState(restoredState);
	}
	
	@Override
	public void onStart() {
		// Reads the default play mode, binds to the service once, registers the three local
		// receivers, then refreshes the UI from any service state already known.
		super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
	        // The START intent tags the binding with player type 3, the same as the other intents
	        // this screen sends.
	        Intent intent = new Intent("com.mivorio.dev137436.app239225.audio.action.START", null,
					this, AudioService.class);
	        intent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 3);
	        
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app239225.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app239225.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app239225.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app239225.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app239225.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app239225.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.mivorio.dev137436.app239225.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		// If the service was already bound, this shows its state now; a new bind refreshes again
		// from onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's stored status is checked again: EXPANDED starts a new
		// expansion, and SAVED reloads while accepting a copy up to 24 hours old.
		if (playlistExpandable) {
            ActivityTracker.reset();
            LoadStatus status = Radio84795_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Request codes 1 to 3 are the ringtone types from requestSetRingtone. An empty results
		// array counts as denied, and the pending fields reset to -1 whatever the result.
		boolean granted = false;
		if (results.length > 0) {
			granted = results[0] == PackageManager.PERMISSION_GRANTED;
		}
		switch (requestCode) {
		case 1:
			if (granted) {
				setRingtoneFromItem(ringtoneItemIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (granted) {
				setRingtoneFromItem(ringtoneItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (granted) {
				setRingtoneFromItem(ringtoneItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, results);
			break;
		}
		ringtoneType = -1;
		ringtoneItemIndex = -1;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	
		// An expandable list is saved unless a save is already in progress.
		if (playlistExpandable) {
			if (!Radio84795_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending or a lost connection is unbound as well. Unbinding clears both
		// flags, so the next onStart binds again.
		if (bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears any deferred indicator request.
		hideRefreshAction();
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		// Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown while
		// the info is fetched.
		switch (dialogId) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the info dialog in either way clears the flag, so a later save no
					// longer restores it.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		
		case 3:
			ProgressDialog dlgProg = new ProgressDialog(this);
			dialog = dlgProg;
			dlgProg.setMessage(getString(R.string.getting_track_info));
			dlgProg.setIndeterminate(true);
			dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					// Cancelling stops the running task, discards the pending item and drops the
					// managed dialog.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			break; 
			
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancels an info fetch still in flight so its listener does not post dialog work for this
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		
		audioService = null;
		super.onDestroy();
	}
	
	@Override
    public void onPause() {
    	super.onPause();
    	// Saves the list position every time the screen leaves the foreground.
    	saveListPosition();
    	
    	retainingInstance = false;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Writes the state that onCreate reads back under the same keys.
	    if (pendingTrack != null) {
	    	outState.putParcelable("GettingTrackInfo", pendingTrack);
	    }
	    outState.putString("LastBad7Html", lastBadStreamUrl);

	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is read from the live view only while the info dialog is shown;
	    // otherwise no offset is written and a restore uses 0.
	    if (showingTrackInfo && (trackInfoView != null)) {
	    	View v = trackInfoView.findViewById(R.id.scrollview);
	    	if (v != null) {
				trackInfoScrollY = v.getScrollY(); 
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
	    }
	    
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);
	    
	    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		// Dialog 2 copies the stored fields into its view, hiding the heading, divider and text of
		// each empty field. Dialog 3 starts the fetch for pendingTrack. Streams use ShoutcastInfoTask
		// unless the URL failed before, asset items use AssetMetadataTask on an asset descriptor,
		// and other items use RemoteMetadataTask.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case 2:
		if (showingTrackInfo && (trackInfoView != null)) {
			TextView tv = trackInfoView.findViewById(R.id.title_text);
			String title;
			if (tv != null) {
				title =  trackInfoTitle;
				// A missing or empty title shows the track_has_no_title string.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.track_has_no_title);
				}
				tv.setText(title);	
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			tv = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			tv = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			tv = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			tv = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

			    	final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			    	if (scrollView != null) {
						// Posting delays the scroll until after layout, so the saved offset is
						// applied to the filled view.
						scrollView.post(new Runnable() { 
						     @Override
						     public void run() { 
						    	 scrollView.scrollTo(0, trackInfoScrollY);
						     } 
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		}
		break;
		
		case 3:
		{
			final AudioItem item = pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URL that already failed goes straight to the info dialog with empty
					// metadata, without a new request.
					if (isNewStreamUrl(item.url)) {
						pendingTrack = item;
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
							@Override
							public void onInfoLoaded(ShoutcastInfo metadata) {
								// A null result records the URL, so later requests for the same
								// stream skip the fetch.
								if (metadata == null) {
									lastBadStreamUrl = item.url;
								}
								showTrackInfo(item, metadata);
							}
						});
						pendingTask = streamTask;
						streamTask.execute(item.url);
						break;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					break;
				}
				pendingTrack = item;
				MetadataTask.Listener listener = new MetadataTask.Listener() {
					@Override
					public void onMetadataLoaded(final AudioMetadata info) {
						pendingTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									// A null result falls back to the item's own data from the
									// playlist.
									trackInfoTitle = info != null ? info.getTitle() : item.title;
									trackInfoShoutcast = "";
									trackInfoArtist = info != null ? info.getArtist() : item.artist;
									trackInfoAlbum = info != null ? info.getAlbum() : item.album;
									trackInfoYear = info != null ? info.getYear() : item.date;
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					pendingTask = assetTask;
					try {
						String filename = item.url;
						String folder = playlist.folder;
						// The asset path is folder/filename when the playlist has a folder,
						// otherwise just the file name; for example folder audio and file a.mp3
						// give audio/a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						assetTask.execute(getAssets().openFd(path));
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					break;
				}
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
				pendingTask = remoteTask;
				remoteTask.execute(item.url);
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
		
		default:
			break;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
}
