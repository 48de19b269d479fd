package app.config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import app.receiver.PlayerState;
import app.ui.CustomWebView;
import app.ui.DragGridView;
import app.ui.DraggableFrame;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends AppBase implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener  {

	// ── File provider authority ──
	public String authority = "com.example.srilaprabhupadavani.provider";

	//Clip handling
	public int pendingIndex = 0, clipEndSec = 0;


	/** Preferences restored from the backup file */
	public static class Settings{


		public int fontSize = 1;
		public int hue = 360;
		public int minAngle = 1;
		public int  noisyAction = 0;
		public int brightness = 1;
		public int imageSize = 360;
		public int angleStep = 1;
		public int gridColumns = 5;
		public int alpha = 245;
		public int backgroundRed = 150;
		public int backgroundGreen = 150;
		public int backgroundBlue = 160;
		public int barHeight = 31;
		public int artMode = 1;
		public int autoPlay = 1;
		public int  audioFocusMode = 0;
		public String
				appUrl = "",
				artistName = "",
				appShareText = "Hare Krishna" +
						"\nFound wonderful Vaishnava Songs App.\n@appUrl\n" +
						"Please install this light weight App and share with your friends as well.\n" +
						"Thank you\n\nYours",
				shareSongMessage = "Hare Krishna\nI am listening to @songUrl.",
				lastSearch = "",
				alarmUri = "";


		public String backupPath = "";

		public float lyricsScale = 0.0F;
	}


	public static class Track{


		public String title;
		public int type;
		public int index;

		public Track(String title, int type, int count, int index){
			this.title = title;this.type = type;this.index = index;
		}
	}


	public enum ListType{
		dList,
		dMaharaja, fullScreenMenu,
		playlist, artist, authors, lyrics, plAudios, mAudio, Q, fav, offline, allSongs, ls, downloadManager, arts, storage, bookmark, clip, vedabase;


	}


	public static class ViewHolder{
		public ImageView icon;

		public TextView
				titleText,
				artistText,
				authorText,
				albumText,
				dateText,
				durationText;
		public ImageButton
				moreButton,
				menuButton,
				playButton;

	}

	public static SelectableAdapter artsAdapter, storageAdapter, fullScreenAdapter;

	public static WifiManager wifiManager;

	public static AlertDialog.Builder alertBuilder;

	public static ContentResolver contentResolver;

	public static ArrayList<String> pendingNames = new ArrayList<>();

	/** bookmark entry that was opened last */
	public static String lastBookmark = "";

	public static int currentAlbum = 0;

	// SimpleDateFormat is not thread-safe, and this one instance is shared by every caller.
	public static SimpleDateFormat  dateFormat2 = new SimpleDateFormat("EEE MMM dd, yyyy", Locale.getDefault());

	public static String[]
	mp3Urls = {new StringBuilder().append("https://media-host.example/")
			.append("srila_prabhupada_chanting.mp3").toString()},
	chantingFiles = {"srila_prabhupada_chanting.mp3"};

	//Parallel Lang Support
	public static final String[]
			languageNames = {"", "Eng", "Hindi", "Bangoli", "Tamil", "Telugu", "Chinese","Japanese", "Portuguese"},
			categoryNames = {"Bhajans", "English", "Hindi",
					"Bangoli", "Tamil Translation", "Telugu Translation",
					"Chinese Translation", "Japanese Translation", "Portuguese Translation", "Offline Only"};

	public static Settings settings = new  Settings();

	public static boolean pageLoaded = false;

	public SelectableAdapter
	favouritesAdapter,
	offlineAdapter,
	downloadAdapter,
	downloadAdapter2,
	bookAdapter,
	clipAdapter;

	public View chantButton,
	chantPanel,
	fullScreenPanel,
	bottomBar;
	public View[] socialButtons;
	public View progressView,
	bookView,
	leftControl,
	rightControl,
	albumHeader,
	queueView,
	aboutView,
	//share links
	shareView;

	public long timeStamp;

	public NotificationManager notificationManager;

	public SwipeTabLayout contentPage;

	public PlayerState player;

	public SwipeTabLayout
	audioTabs,
	contentPage2,
	bottomBar2;

	public PlayerPanel blurredBackground;

	public EditText searchBox;

	public String searchQuery;

	public int[] buttonIds;

	public long lastClickTime;

	//Seek Controls
	public SeekBar bufferSeekBar;

	public InputMethodManager inputManager;

	public SeekBar speedSeekBar;

	public SwipeDrawer navigator;

	public SeekBar bassSeek;

	public SwipeDrawer bookmarkPanel;

	public SeekBar balanceSeek;

	public DragGridView songList;

	public SeekBar alphaSeekBar;

	public DragGridView backgroundList;

	public ProgressDialog progressDialog;

	public DragGridView storageList;

	public DownloadTask downloadTask;

	public DragGridView
	fullScreenList,
	mainList,
	albumList,
	altSongList,
	drawerList;

	public CustomWebView notesWeb;

	public TextView volumeText;

	public CustomWebView webView;

	public TextView titleText;

	public CustomWebView libraryWeb;

	public TextView durationText;

	public DraggableFrame webContainer;

	public TextView countText;

	public DraggableFrame bottomControls;

	public SelectableAdapter lyricsAdapter;

	public ImageButton quickBallButton;

	public SelectableAdapter
	lyricsAdapter2,
	lyricsAdapter3,
	alternateAdapter,
	artistAdapter,
	artistAdapter2,
	albumAdapter;

	/** maximum stream volume of the device */
	public float dragX;

	public SelectableAdapter
	albumSongsAdapter,
	queueAdapter;

	public Intent serviceIntent = null;
	public boolean serviceBound = false;
	public boolean started = false;
	public boolean layoutReady = false;
	public boolean stopped = false;

	// On bind, keeps the service, registers this activity as the static player listener, restores
	// preferences and, if the layout is ready, starts the app once.
	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			PlayerState.LocalBinder localBinder = (PlayerState.LocalBinder) binder;
			BaseActivity2 activity = BaseActivity2.this;
			activity.player = localBinder.getService();
			activity.serviceBound = true;
			PlayerState.listener = activity;

			//Restore comma separated preferences from the backup file
			File file = new File(Globals.dataDir.getPath() + "/toBackup/prefs");
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				StringBuilder builder = new StringBuilder();
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					builder.append(line);
					builder.append("\n");
				}
				String text = builder.toString();
				text.replaceAll(",", " , ");
				// Fields are split on commas only, so a text field such as the share message must
				// not contain a comma, or every later index shifts. trim also drops the newline
				// the reader loop appended to the last field.
				String[] values = text.split(",");
				boolean disabled = false;
				for (int k = 0; k < values.length; k++) {
					values[k] = values[k].trim();
				}
				settings.fontSize = Integer.parseInt(values[0]);
				settings.hue = Integer.parseInt(values[1]);
				settings.minAngle = Integer.parseInt(values[2]);
				settings.imageSize = Integer.parseInt(values[3]);
				settings.appUrl = values[4];
				settings.artistName = values[5];
				settings.appShareText = values[6];
				settings.shareSongMessage = values[7];
				settings.angleStep = Integer.parseInt(values[8]);
				activity.player.loopMode = Integer.parseInt(values[9]);
				// disabled is never set true, so shuffle is on exactly when the stored value is
				// above zero.
				activity.player.shuffleEnabled = Integer.parseInt(values[10]) > 0 ? true : disabled;
				// Fields 11 to 15 are read only when the file has more than 18 values. A file with
				// 17 or 18 values still reads the alarm and backup path but keeps the default
				// colours and last search.
				if (values.length > 18) {
					settings.alpha = Integer.parseInt(values[11]);
					settings.backgroundRed = Integer.parseInt(values[12]);
					// The file stores blue before green: index 13 is blue, index 14 is green.
					settings.backgroundBlue = Integer.parseInt(values[13]);
					settings.backgroundGreen = Integer.parseInt(values[14]);
					settings.lastSearch = values[15];
				}
				if (values.length > 17) {
					settings.alarmUri = values[16];
					settings.backupPath = values[17];
				}
				if (values.length > 18) {
					settings.noisyAction = Integer.parseInt(values[18]);
				}
				if (values.length > 20) {
					settings.barHeight = Integer.parseInt(values[19]);
					settings.brightness = Integer.parseInt(values[20]);
				}
				if (values.length > 21) {
					settings.artMode = Integer.parseInt(values[21]);
				}
				if (values.length > 22) {
					settings.autoPlay = Integer.parseInt(values[22]);
				}
				if (values.length > 23) {
					settings.audioFocusMode = Integer.parseInt(values[23]);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			BaseActivity2 current = BaseActivity2.this;
			// Startup runs once. started stays true afterwards, so a later reconnect only rebinds
			// the player and reloads preferences.
			if (current.layoutReady && !current.started) {
				current.started = true;
				current.handleIntent(current.getIntent());
				if (PlayerState.activePlayer != null) {
					BaseActivity2.this.syncPlayer();
				}
				// Loading runs on a new thread, off the main thread.
				new Thread(BaseActivity2.this.loadRunnable).start();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			BaseActivity2.this.serviceBound = false;
		}
	};

	public boolean autoPlay = true;
	public boolean invertColors = false;
	public boolean fullScreen = false;
	public boolean searching = false;

	public Runnable updateRunnable = new UpdateRunnable(this);

	public AdapterView.OnItemClickListener clipClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			File dir = getClipsDir(BaseActivity2.this);
			String clip = clips.get(i);
			File clipFile = new File(dir, clip.split("\\$b")[0] + ".mp3");
			int[] times = BaseActivity2.this.parseTimes(clip.split("\\$b")[1]);
			// startPosition is set on activePlayer, so preparePlayer must create it first.
			if (PlayerState.activePlayer == null) {
				BaseActivity2.this.player.preparePlayer();
			}
			// Seconds to milliseconds: 75 becomes 75000.
			PlayerState.activePlayer.startPosition = times[1] * 1000;
			BaseActivity2 activity = BaseActivity2.this;
			activity.player.playNext = false;
			activity.playTrack(songs.get(times[0]));
			currentAlbum = PlayerState.currentSong.folderIndex;
			if (clipFile.exists()) {
				// The clip is shared as a content URI under this authority; the read grant lets
				// the receiving app open it.
				BaseActivity2.this.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("audio/mp3")
						.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("content://" + BaseActivity2.this.authority + "/" + clipFile.getName()))
						.putExtra(Intent.EXTRA_TEXT,
						"\ud83d\udc96  " + BaseActivity2.this.getString(R.string.app_name)
						+ " \ud83d\udc96  \n\nhttps://play.google.com/store/apps/details?id="
						+ BaseActivity2.this.getPackageName()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
						BaseActivity2.this.getString(R.string.share_clip)));
			} else {
				BaseActivity2 current = BaseActivity2.this;
				// When the file is missing, the start and end are kept for the clip download,
				// which runs instead of sharing.
				current.pendingIndex = times[1];
				current.clipEndSec = times[2];
				current.downloadClip(clipFile);
			}
		}
	};

	public AdapterView.OnItemClickListener bookmarkClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			//Update the position stored in the previously opened bookmark
			if (!lastBookmark.isEmpty()) {
				String[] parts = lastBookmark.split("\\$b");
				if (parts[2].equals("t")) {
					ArrayList<String> list = bookmarks;
					list.set(list.indexOf(lastBookmark), lastBookmark.replace(parts[1],
							encodeTrackState(PlayerState.currentSong.index, true)));
				}
			}
			String bookmark = bookmarks.get(i);
			lastBookmark = bookmark;
			// Bookmark layout is "<name>$b<times>$b<flag>"; the times field is the text between
			// the first two separators. indexOf takes a plain string, so $ needs no escape here.
			String rest = bookmark.substring(bookmark.indexOf("$b") + 2);
			int[] times = BaseActivity2.this.parseTimes(rest.substring(0, rest.indexOf("$b")));
			if (PlayerState.activePlayer == null) {
				BaseActivity2.this.player.preparePlayer();
			}
			PlayerState.activePlayer.startPosition = times[1] * 1000;
			BaseActivity2 activity = BaseActivity2.this;
			activity.player.playNext = false;
			activity.playTrack(songs.get(times[0]));
			currentAlbum = PlayerState.currentSong.folderIndex;
		}
	};

	public View.OnTouchListener quickBallTouchListener = new View.OnTouchListener() {
		public float downX;
		public float downY;
		public float offsetX;
		public float offsetY;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				view.animate().alpha(1.0F).setStartDelay(0L).setDuration(0L).start();
				// Keeps the point where the finger grabbed the ball, so MOVE holds that point
				// under the finger instead of jumping the corner to it.
				offsetX = (downX = event.getRawX()) - view.getX();
				offsetY = (downY = event.getRawY()) - view.getY();
			} else if (action == MotionEvent.ACTION_MOVE) {
				view.setX(event.getRawX() - offsetX);
				view.setY(event.getRawY() - offsetY);
			} else if (action == MotionEvent.ACTION_UP && view.getId() != R.id.iq) {
				// Movement under a third of Globals.screenWidth on both axes counts as a tap.
				if (Math.abs(event.getRawX() - downX) < Globals.screenWidth / 3.0F
						&& Math.abs(event.getRawY() - downY) < Globals.screenWidth / 3.0F) {
					view.performClick();
				} else {
					//Snap to the nearest side, inside the vertical limits
					float x = view.getX();
					float y = view.getY();
					int width = Globals.screenSize.x;
					// Snaps to half a unit from the left edge or seven units short of the right
					// edge. Y is clamped between 10 units from the top and 12 units from the
					// bottom. With a unit of 10 on 1080 x 1920, a release at (700, 1850) ends at
					// (1010, 1800).
					float targetX = x < width / 2.0F ? Globals.screenWidth / 2.0F : width - Globals.screenWidth * 7;
					int height = Globals.screenSize.y;
					int unit = Globals.screenWidth;
					float targetY = y > height - unit * 12 ? Globals.screenSize.y - Globals.screenWidth * 12
							: y < unit * 10 ? unit * 10 : y;
					// translationXBy moves by an offset, hence the difference from the current
					// position.
					view.animate().translationXBy(targetX - x).translationYBy(targetY - y).setDuration(200L).start();
					BaseActivity2.this.hideQuickBall(view);
				}
			}
			// The view with id iq carries quickBallButton with it, 4.3 units further right and
			// down.
			if (view.getId() == R.id.iq) {
				ImageButton button = BaseActivity2.this.quickBallButton;
				float x = view.getX();
				button.setX(Globals.screenWidth * 4.3F + x);
				ImageButton button2 = BaseActivity2.this.quickBallButton;
				float y = view.getY();
				button2.setY(Globals.screenWidth * 4.3F + y);
			}
			return true;
		}
	};

	public SeekBar.OnSeekBarChangeListener colorSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			int id = bar.getId();
			if (id == R.id.alpha) {
				settings.alpha = progress;
			} else if (id == R.id.red) {
				settings.backgroundRed = progress;
			} else if (id == R.id.green) {
				settings.backgroundGreen = progress;
			} else if (id == R.id.blue) {
				settings.backgroundBlue = progress;
			}
			View background = BaseActivity2.this.findViewById(R.id.bg_arte);
			Settings prefs = settings;
			// The background and the preview always get the same ARGB colour. Progress values go
			// straight into Color.argb, which takes 0 to 255 for each channel.
			background.setBackgroundColor(Color.argb(prefs.alpha, prefs.backgroundRed, prefs.backgroundGreen, prefs.backgroundBlue));
			View preview = BaseActivity2.this.findViewById(R.id.prevBackground);
			Settings prefs2 = settings;
			preview.setBackgroundColor(Color.argb(prefs2.alpha, prefs2.backgroundRed, prefs2.backgroundGreen, prefs2.backgroundBlue));
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {}
	};

	// Top of the song volume scale and base of the log curve used below.
	public float maxVolume = 100.0F;      // for volume processing
	public View.OnTouchListener volumeTouchListener = new View.OnTouchListener() {

		float startY;
		/** device volume at the time on volume control  */
		int startDeviceVolume;
		/** current song's volume */
		int startSongVolume, volumeIndex = 0;
		boolean songVolumeMode = false;

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			songVolumeMode = view.getId() == R.id.songVolume;

			int action = event.getAction();
			volumeText.animate().alpha(0.8F).setDuration(0L).start();
			findViewById(R.id.volumeControls).animate().alpha(1.0F).setDuration(0L).start();


			if(action == MotionEvent.ACTION_DOWN){
				startY = event.getRawY();
				float deviceVolumePercentage = PlayerState.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100.0F;

				// dragX holds the maximum stream volume, so this is a percentage. Level 7 of 15
				// gives 700 / 15 = 46.
				startDeviceVolume = (int) (deviceVolumePercentage / dragX);

				// Index songs.size() is the chant slot, used while the chant controller is
				// visible, so positions must hold one more entry than songs.
				volumeIndex = findViewById(R.id.chantWithSPController).getVisibility() == View.GONE ?
						PlayerState.currentSong.index : songs.size();
				startSongVolume = positions.get(volumeIndex);

				//Update Label
				if(songVolumeMode && PlayerState.currentSong != null)
							volumeText.setText(getString(R.string.song_vol, startSongVolume));
				else  volumeText.setText(getString(R.string.device_vol, startDeviceVolume));


			}

			else if(action == MotionEvent.ACTION_MOVE){
				// Dragging up lowers raw Y, so the sign flip makes an upward drag raise the
				// volume. Each Globals.screenWidth pixels of travel is 6 points; with a unit of
				// 10, 50 px up gives +30.
				int delta = (int) ((event.getRawY() - startY) * -6.0F / Globals.screenWidth);

				int vol = 100;
                if (songVolumeMode && (PlayerState.currentSong != null || volumeIndex == songs.size())){
                    int target = delta + startSongVolume;
                    // A target above 100 leaves vol at 100, and one below 0 is clamped to 0.
                    if (target <= 100) vol = Math.max(target, 0);
                    lastPosition = vol;
                    positions.set(volumeIndex, vol);

                    volumeText.setText(getString(R.string.song_vol, vol));

                    //Convert to log scale
                    final float volume = (float) (1.0 - Math.log(maxVolume - vol) / Math.log(maxVolume));


                    if (volumeIndex == songs.size() && PlayerState.primaryPlayer != null)
                        PlayerState.primaryPlayer.setVolume(volume, volume);
                    else if (PlayerState.activePlayer == null) return true;
                    else PlayerState.activePlayer.setVolume(volume, volume);

                }else if (!songVolumeMode){
                    int target = delta + startDeviceVolume;
                    if (target <= 100) vol = Math.max(target, 0);


                    volumeText.setText(getString(R.string.device_vol, vol));

                    // Converts the percentage back to a stream level, dropping the fraction. 46
                    // with a maximum of 15 gives 6.9, which is set as 6.
                    PlayerState.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (vol * dragX / 100.0F), 0);
                }


			}
			else if(action == MotionEvent.ACTION_UP){
				volumeText.animate().alpha(0.0F).setDuration(500L).start();
				// The chant volume is shown in its notification, so the notification is refreshed
				// on release.
				if(volumeIndex == songs.size()) showChantNotification();//update notification
			}
			return true;
		}


	};

	public View.OnTouchListener swipeTouchListener = new SwipeTouchListener(this);

    public AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            navigator.close();

			// The body runs after Globals.animationDuration, the time allowed for the drawer to
			// close.
			view.postDelayed(() -> {

				Song song = PlayerState.currentSong;
				if (song != null) selectCategory(song.folderIndex);

				chantButton.setPressed(false);
				chantButton = view.findViewById(R.id.arte);
				chantButton.setPressed(true);
				bottomControls.setVisibility(View.GONE);

				// Labels come from a fresh dList adapter, so position i must match that adapter's
				// label order, and the case strings must match those labels exactly.
				switch (new SelectableAdapter(ListType.dList, -1).labels[i]) {
					case "Library":
						fullScreenPanel.setVisibility(View.GONE);
						fullScreenPanel.animate().alpha(0.0F).scaleX(0.1F).scaleY(0.1F)
								.setDuration(Globals.animationDuration).start();
						contentPage.animate().alpha(1.0F).setDuration(Globals.animationDuration).start();
						return;

					case "Video Library":
						bottomControls.setVisibility(View.VISIBLE);
						findViewById(R.id.search).setVisibility(View.GONE);
						if(libraryWeb.getUrl()==null) libraryWeb.loadUrl(Globals.youtubePlaylistUrl);
						return;

					case "Song Book":
						openListing(0, 3);
						lyricsAdapter.selectedId = 1;
						return;

					case "External Songs":
						openListing(0, 4);
						return;

					case "Favourites":
						lyricsAdapter.selectedId = 2;
						openListing(0,2);
						return;

					case "Offline":
						lyricsAdapter.selectedId = 3;
						openListing(1,2);
						return;

					case "Playing Queue":
						// No break: after selecting the queue tab it falls through into the Now
						// Playing handling.
						contentPage2.setTabButtons(0);

					case "Now Playing":
						if (bottomControls.getVisibility() == View.GONE) {
							bottomBar.setVisibility(View.VISIBLE);
							navigator.hideImmediately();
							blurredBackground.collapse();
							blurredBackground.findViewById(R.id.blurredArte).animate().alpha(0.0F)
									.setDuration(300L).start();
							blurredBackground.findViewById(R.id.blurredArte).setVisibility(View.GONE);
							blurredBackground.findViewById(R.id.blurredArte_).setVisibility(View.GONE);
							webContainer.setVisibility(View.GONE);
							bookView.setVisibility(View.GONE);
						}
						break;

					case "Preferences":
						showShareSettings();
						break;

					case "Srila Prabhupada Stickers":
						openStickers();
						break;

					case "\uD83D\uDC96 Buy Books \uD83D\uDC96":
						startActivity(new Intent(Intent.ACTION_VIEW).
								setData(Uri.parse("https://amzn.to/2BsTL4h")));
						break;

					case "More Apps":
						startActivity(new Intent(Intent.ACTION_VIEW).
								setData(Uri.parse(getString(R.string.all_apps_url))));
						break;

					case "About Us":
						startActivity(new Intent(Intent.ACTION_VIEW).
								setData(Uri.parse("https://apps-site.example//"
								)));
						break;

				}


			}, Globals.animationDuration);

        }
    };

}
