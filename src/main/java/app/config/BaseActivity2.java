package app.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import app.receiver.PlayerState;
import app.ui.CustomWebView;
import app.ui.DragGridView;
import app.ui.DraggableFrame;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Stack;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends SongActivity implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener  {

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

	public static class Entry {
		public String title;
		public int value;
		public int extra;

		public Entry(String title, int value, int flags, int extra) {
			this.title = title;
			this.value = value;
			this.extra = extra;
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
				durationText,
				infoText,
				albumView;
		public ImageButton
				moreButton,
				menuButton,
				playButton,
				downloadButton;

	}

	public static SelectableAdapter artsAdapter, storageAdapter, fullScreenAdapter;
	public static SelectableAdapter offlineAdapter, bookAdapter;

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
	downloadAdapter,
	downloadAdapter2,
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
			File file = new File(BaseActivity.filesDir.getPath() + "/toBackup/prefs");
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
				activity.player.repeatMode = Integer.parseInt(values[9]);
				// disabled is never set true, so shuffle is on exactly when the stored value is
				// above zero.
				activity.player.shuffle = Integer.parseInt(values[10]) > 0 ? true : disabled;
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
				if (PlayerState.mediaPlayer != null) {
					BaseActivity2.this.player.startPlayback();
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

	public boolean invertColors = false;
	public boolean fullScreen = false;
	public boolean searching = false;

	public SelectableAdapter bookmarkAdapter;
	public DragGridView folderList;
	public PopupWindow overlayPopup = null;
	public PopupWindow menuPopup = null;
	public PopupWindow activePopup = null;
	public static ArrayList<String> textList = new ArrayList<>();

	public View splashView;
	public SelectableAdapter currentAdapter;

	// Flags
	// autoplay, download, can not be moved to settings as pages might not be initilized
	public boolean chantPlaying, downloading, autoPlay = true;
	public Runnable hideTask = new InitRunnable(this);

	public Stack<ArrayList<Integer>> selectionStack = new Stack<>();

	// Visual Elements
	public SeekBar positionSeek;
	public SeekBar startSeek;
	public SeekBar endSeek;
	public SeekBar volumeSeek;
	public ImageButton floatingButton;
	public float lastX;

	public static String statusText = "";
	public SeekBar positionSeekBar;
	public SeekBar redSeekBar;
	public SeekBar greenSeekBar;
	public SeekBar blueSeekBar;
	public ImageButton menuButton;
	public boolean firstRun = true;
	public boolean randomPlayback = false;
	public SeekBar seekBar;
	public SeekBar seekBar2;
	public boolean chantPaused = false;
	public static String currentSong = "";
	public float x1;
	public int counter = 0;
	public DownloadTask menuHandler;
	public Runnable deferredTask = new DeferredTask(this);
	public DragGridView searchList;

	// A folder without children opens its listing directly and closes the drawer. Otherwise it
	// becomes the current album and its sub-lists are rebuilt.
	public AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> view, View item, int position, long id) {
			SongActivity.SongGroup folder = folders.get(artistAdapter.indices.get(position));
			if (fullScreenPanel.getVisibility() == View.VISIBLE) {
				onBackPressed();
			}
			if (folder.children.size() == 0) {
				openListing(position, 1);
				navigator.close();
			} else {
				currentAlbum = (navigator.isOpen() ? albumAdapter : artistAdapter).indices.get(position);
				albumAdapter = new SelectableAdapter(ListType.dMaharaja, currentAlbum);
				if (!navigator.isOpen()) {
					folderList.setAdapter(albumAdapter);
					openListing(position, 1);
					artistAdapter = new SelectableAdapter(ListType.artist, currentAlbum);
				} else {
					altSongList.setAdapter(artistAdapter = new SelectableAdapter(ListType.artist, currentAlbum));
				}
				selectCategory(currentAlbum);
			}
		}
	};

	public AdapterView.OnItemClickListener songClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> view, View item, int position, long id) {
			// Take over the clicked list as the play queue
			if (bottomBar.getVisibility() == View.GONE) {
				player.queue.clear();
				player.queue.addAll(((SelectableAdapter) view.getAdapter()).indices);
			}
			playTrack(songs.get(player.queue.get(position)));
		}
	};

	public AdapterView.OnItemLongClickListener songLongClickListener = BaseActivity2::openItemMenu;

	public AdapterView.OnItemClickListener backListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			// A tapped playlist opens the playlist listing at that position. Any open full-screen
			// panel is then closed.
			openListing(pos, 2);
			if (fullScreenPanel.getVisibility() == View.VISIBLE) onBackPressed();
		}
	};

	public AdapterView.OnItemClickListener playlistClickListener = (adapterView, view, pos, id) -> openListing(pos, 5);

	public AdapterView.OnItemClickListener lyricsClickListener = (view, item, position, id) -> openListing(position, 6);

	public AdapterView.OnItemClickListener searchResultClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> view, View item, int position, long id) {
			Track track = filteredItems.get(position);
			// Result types map to listing modes: 1 to 1, 2 to 2, 3 to 5. Type 0 plays the song,
			// and other types open nothing but still go back.
			switch (track.type) {
				case 0:
					playTrack(songs.get(track.index));
					break;
				case 1:
					openListing(track.index, 1);
					break;
				case 2:
					openListing(track.index, 2);
					break;
				case 3:
					openListing(track.index, 5);
					break;
				case 4:
					// The lyrics adapter is rebuilt for the entry's folder so the entry's position
					// within it can be found.
					lyricsAdapter = new SelectableAdapter(ListType.lyrics, lyricsList.get(track.index).categoryIndex);
					openListing(lyricsAdapter.indices.indexOf(track.index), 6);
					break;
			}
			onBackPressed();
		}
	};

	public int chantFabVisibility = View.GONE;

	public boolean shuffleQueue = false;

	public String currentPlaylist = "untitled";

	/** Date Format **/
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			if (!player.isReady()) return;
			runOnUiThread(showListTask);
			// Load Chanting

			if (!new File(BaseActivity.filesDir, chantingFiles[mp3Urls.length - 1]).exists()) {
				// Entries are inserted at the bottom of the stack, and copyAssetsTask takes them
				// from the top. They therefore run after anything already queued, in the order
				// added: category images ascending, then type 0 images, then chanting files.
				for (int i = 0; i < categories.size(); i++) downloadStack.add(0, new PendingDownload(i, 1));
				for (int i = 0; i < BaseActivity.orientation; i++) downloadStack.add(0, new PendingDownload(i, 0));
				for (int i = 0; i < mp3Urls.length; i++) downloadStack.add(0, new PendingDownload(i, 4));

				removeDownloaded();
			}

			copyAssetsTask.run();
			runOnUiThread(() -> {
				File imageFile;
				// A file under 1024 bytes is not used as the button image.
				if ((imageFile = new File(BaseActivity.filesDir, "a1_compressed1")).exists() && imageFile.length() >= 1024) {
					Uri uri = Uri.fromFile(imageFile);
					((ImageButton) findViewById(R.id.chantWithSPFAB)).setImageURI(uri);
					((ImageButton) bookView.findViewById(R.id.vedabasebtn)).setImageURI(uri);
					((ImageButton) navigator.findViewById(R.id.vedabasebtn)).setImageURI(uri);
				}
			});

			Calendar c = Calendar.getInstance();
			// Requests one image per day, starting today. With imageDays at 0 nothing is fetched.
			for (int i = 0; i < settings.imageDays; i++) {
				downloadDailyImage(c);
				c.add(Calendar.DAY_OF_YEAR, 1); // Go to next day
			}
		}
	};

	// The array holds one entry per category name.
	public int[] filterBits = new int[categoryNames.length];

	public boolean[] panelFlags = {true, true, false, false};
	public final String[] searchScopeNames = {"Default", "Current List Only", "All Songs", "All Lyrics"};
	// Column order is file name, album, author, date, then part name, matching the strF arrays
	// built in buildVisibleItems.
	public boolean[] columnFlags = {true, true, true, true, true};
	public final String[] fieldNames = {"Title", "Singer", "Author", "Date", "Place"};

	/** Restore Lists **/
	public ArrayList<Track> lyricClips = new ArrayList<>();

	public ArrayList<Track> filteredItems = new ArrayList<>();

	public int maxClipCount = 50;

	public final DragGridView.DragListener dragListener = new DragGridView.DragListener() {};

	// Background Tasks
	public Runnable hideProgressTask = new Runnable() {
		@Override
		public void run() {
			// Both progress tasks close the blurred background unless the album panel is visible.
			if (bottomBar.getVisibility() != View.VISIBLE) blurredBackground.close();
			progressView.setVisibility(View.GONE);
		}
	};

	public Runnable showListTask = new Runnable() {
		@Override
		public void run() {
			progressView.setVisibility(View.VISIBLE);
			if (bottomBar.getVisibility() != View.VISIBLE) blurredBackground.close();
		}
	};

	// Shows the floating view, and expands the blurred panel only when the full-screen player is
	// not visible.
	public Runnable showOverlayRunnable = new Runnable() {
		@Override
		public void run() {
			floatingView.setVisibility(View.VISIBLE);
			if (bottomBar.getVisibility() != View.VISIBLE) {
				blurredBackground.expand();
			}
		}
	};

	public Runnable copyAssetsTask = new Runnable() {
		@Override
		public void run() {
			chantPlaying = true;
			runOnUiThread(showListTask);

			downloadFile(BaseActivity.prabhupadaVaniUrl + "background_img", "background_img.jpg");
			downloadFile(BaseActivity.prabhupadaVaniUrl + "bg1", "bg1.jpg");

			Stack<PendingDownload> retryStack = new Stack<>();
			while (!downloadStack.isEmpty()) {
				String url, localName;

				PendingDownload task = downloadStack.peek();
				// Entries at position -10 are not downloaded. They are set aside and put back
				// afterwards.
				if (task.position == -10) {
					retryStack.push(task);
					downloadStack.pop();
					continue;
				}
				switch (task.position) {
					case 0: // Images
						localName = "arte_" + task.songIndex + "_comp";
						url = BaseActivity.prabhupadaVaniUrl + localName;
						downloadFile(url, localName);
						break;

					case 1:
						// Images
						url = BaseActivity.vaishnavaSongsUrl + (localName = "a" + task.songIndex + "_compressed1");
						downloadFile(url, localName);
						break;

					case 2:
						// Images
						url = BaseActivity.prabhupadaVaniUrl + task.songIndex;
						localName = "arte_" + task.songIndex;
						downloadFile(url, localName);
						break;

					case 3: // Songs
						SongActivity.Song song = songs.get(task.songIndex);
						downloadFile(url = song.buildUrl(), localName = "bsrm_" + song.sourceCode + ".mp3");
						break;

					case 4: // Chanting
						downloadFile(url = mp3Urls[task.songIndex], localName = chantingFiles[task.songIndex]);
						break;
				}

				// Guarded so an empty stack cannot throw here.
				if (!downloadStack.isEmpty()) downloadStack.pop();
				runOnUiThread(downloadDoneRunnable);
			}

			// Restore Pending Downloads
			while (!retryStack.isEmpty() && downloading) downloadStack.push(retryStack.pop());
			runOnUiThread(downloadDoneRunnable);

			chantPlaying = false;
			// The progress view stays up while another download is still running.
			if (!downloading)
				runOnUiThread(hideProgressTask);
		}
	};

	public Runnable downloadDoneRunnable = new Runnable() {
		@Override
		public void run() {
			BaseAdapter adapter = downloadAdapter;
			if (adapter != null)
				adapter.notifyDataSetChanged();

			// Rebuilt after every download so newly stored files show up in these lists.
			BaseActivity2.artsAdapter = new SelectableAdapter(ListType.arts, -1);
			BaseActivity2.offlineAdapter = new SelectableAdapter(ListType.offline, -1);

			if (contentPage.pageId == 2 && contentPage.currentTab == 1)
				mainList.setAdapter(offlineAdapter);

		}
	};

	public PopupWindow sharePopup = null;

	// Animate Splash Screen
	public Runnable fadeInTask = new Runnable() {
		@Override
		public void run() {
			splashView.animate().alpha(1).setDuration(800);
		}
	};

	public View.OnTouchListener clipTouchListener = new View.OnTouchListener() {
		int durationSec;
		float startX = 0;
		// Bounds are recomputed on every ACTION_DOWN; these are only the initial values.
		float minX = BaseActivity.screenWidth * 6.1f, maxX = (BaseActivity.screenSize.x) - BaseActivity.screenWidth * 8.1f;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			float moveX = event.getRawX();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Offset of the finger from the view's left edge, so the handle does not jump
				// under the finger.
				startX = moveX - v.getX();
				minX = BaseActivity.screenWidth * 6.1f;
				maxX = (BaseActivity.screenSize.x) - BaseActivity.screenWidth * 8.1f;

				// Read once per gesture and converted from milliseconds to seconds.
				durationSec = PlayerState.mediaPlayer.getDuration() / 1_000;
			}
			moveX = moveX - startX;
			moveX = moveX > maxX ? maxX : Math.max(moveX, minX);

			v.setX(moveX);

			// Maps the clamped x linearly onto the track. The handle at minX gives 0; midway
			// between the bounds on a 600 s track gives 300.
			int pos = (int) ((moveX - minX) * durationSec / (maxX - minX));

			// Update UI
			String title = ((pos / 60 / 60 == 0) ? "" : ((((pos / 60 / 60) + "").length() > 1 ? ((pos / 60 / 60) + "") : ("0" + (pos / 60 / 60))) + ":")) +
					(((pos / 60) % 60 + "").length() > 1 ? ((pos / 60) % 60 + "") : ("0" + ((pos / 60) % 60))) + ":" +
					(((pos % 60) + "").length() > 1 ? ((pos % 60) + "") : ("0" + (pos % 60)));

			if (v.getId() == R.id.startPos) {
				// The start handle sets the clip start in seconds; any other view sets the clip
				// end.
				pendingIndex = pos;
				countText.setText(title);
				countText.setY(event.getRawY() - BaseActivity.screenWidth * 8);
				countText.setX(moveX - BaseActivity.screenWidth);

			} else {
				clipEndSec = pos;
				durationText.setText(title);
				durationText.setY(event.getRawY() - BaseActivity.screenWidth * 8);
				durationText.setX(moveX - BaseActivity.screenWidth);
			}

			return true;
		}
	};


	public Runnable updateRunnable = new UpdateRunnable(this);

	public AdapterView.OnItemClickListener clipClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			File dir = getClipsDir(BaseActivity2.this);
			String clip = clips.get(i);
			File clipFile = new File(dir, clip.split("\\$b")[0] + ".mp3");
			int[] times = BaseActivity2.this.parseReference(clip.split("\\$b")[1]);
			// startPosition is set on mediaPlayer, so preparePlayer must create it first.
			if (PlayerState.mediaPlayer == null) {
				BaseActivity2.this.player.preparePlayer();
			}
			// Seconds to milliseconds: 75 becomes 75000.
			PlayerState.mediaPlayer.startPosition = times[1] * 1000;
			BaseActivity2 activity = BaseActivity2.this;
			activity.player.deferPlay = false;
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
			int[] times = BaseActivity2.this.parseReference(rest.substring(0, rest.indexOf("$b")));
			if (PlayerState.mediaPlayer == null) {
				BaseActivity2.this.player.preparePlayer();
			}
			PlayerState.mediaPlayer.startPosition = times[1] * 1000;
			BaseActivity2 activity = BaseActivity2.this;
			activity.player.deferPlay = false;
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
				// Movement under a third of BaseActivity.screenWidth on both axes counts as a tap.
				if (Math.abs(event.getRawX() - downX) < BaseActivity.screenWidth / 3.0F
						&& Math.abs(event.getRawY() - downY) < BaseActivity.screenWidth / 3.0F) {
					view.performClick();
				} else {
					//Snap to the nearest side, inside the vertical limits
					float x = view.getX();
					float y = view.getY();
					int width = BaseActivity.screenSize.x;
					// Snaps to half a unit from the left edge or seven units short of the right
					// edge. Y is clamped between 10 units from the top and 12 units from the
					// bottom. With a unit of 10 on 1080 x 1920, a release at (700, 1850) ends at
					// (1010, 1800).
					float targetX = x < width / 2.0F ? BaseActivity.screenWidth / 2.0F : width - BaseActivity.screenWidth * 7;
					int height = BaseActivity.screenSize.y;
					int unit = BaseActivity.screenWidth;
					float targetY = y > height - unit * 12 ? BaseActivity.screenSize.y - BaseActivity.screenWidth * 12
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
				button.setX(BaseActivity.screenWidth * 4.3F + x);
				ImageButton button2 = BaseActivity2.this.quickBallButton;
				float y = view.getY();
				button2.setY(BaseActivity.screenWidth * 4.3F + y);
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
				// volume. Each BaseActivity.screenWidth pixels of travel is 6 points; with a unit of
				// 10, 50 px up gives +30.
				int delta = (int) ((event.getRawY() - startY) * -6.0F / BaseActivity.screenWidth);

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


                    if (volumeIndex == songs.size() && PlayerState.chantPlayer != null)
                        PlayerState.chantPlayer.setVolume(volume, volume);
                    else if (PlayerState.mediaPlayer == null) return true;
                    else PlayerState.mediaPlayer.setVolume(volume, volume);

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

			// The body runs after BaseActivity.animationDuration, the time allowed for the drawer to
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
								.setDuration(BaseActivity.animationDuration).start();
						contentPage.animate().alpha(1.0F).setDuration(BaseActivity.animationDuration).start();
						return;

					case "Video Library":
						bottomControls.setVisibility(View.VISIBLE);
						findViewById(R.id.search).setVisibility(View.GONE);
						if(libraryWeb.getUrl()==null) libraryWeb.loadUrl(BaseActivity.youtubePlaylistUrl);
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


			}, BaseActivity.animationDuration);

        }
    };

	public static File getClipsDir(BaseActivity2 base) {
		File file = new File(base.getFilesDir(), "clips");
		if (!file.exists()) file.mkdir();
		return file;
	}

	public void updateTimeButton() {
		int time = BaseActivity2.settings.imageSize;
		Button button = findViewById(R.id.sp_time);


		// alarmMinutes counts minutes from midnight: 810 gives hour 13, minute 30 and the text
		// "01:30 PM".
		int hour = time / 60;
		int min = time % 60;

		String daysPart = hour >= 12 ? " PM" : " AM";
		String minPart = (hour % 12) + "";
		String timeText = (minPart.length() > 1 ? "" : "0") + minPart + ":" + (((min + "").length() > 1 ? "" : "0") + min) + daysPart;
		button.setText(timeText);
		// Context.getDrawable(int) exists only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			button.setCompoundDrawablesWithIntrinsicBounds(null,
					null,
					getDrawable(R.drawable.alarm),
					null);
		}
	}

	@Override
	public void refreshPlaybackUi() {
		// Only the first visible list in this order is refreshed and scrolled to the current song.
		// indexOf gives -1 when the song is not in that list.
		if (PlayerState.currentSong != null) {
			refreshNowPlaying();
			runOnUiThread(new ProgressUpdater(this));

			SelectableAdapter sAdapter;
			if (albumHeader.getVisibility() == View.VISIBLE) {
				sAdapter = (SelectableAdapter) mainList.getAdapter();
				sAdapter.notifyDataSetChanged();
				GridView mainGrid = mainList;
				mainGrid.setSelection(sAdapter.indices.indexOf(PlayerState.currentSong.index));

			} else if (bottomBar.getVisibility() == View.VISIBLE && contentPage2.currentTab == 0) {
				sAdapter = (SelectableAdapter) albumList.getAdapter();
				sAdapter.notifyDataSetChanged();
				albumList.setSelection(sAdapter.indices.indexOf(PlayerState.currentSong.index));

			} else if (bottomBar2.currentTab == 2) {
				currentAdapter.notifyDataSetChanged();
				altSongList.setSelection(currentAdapter.indices.indexOf(PlayerState.currentSong.index));
			}
		}

		// Button Icons
		if (PlayerState.mediaPlayer.isPlaying())
			for (int i : buttonIds) {
				ImageButton button = findViewById(i);
				if (button != null) {
					button.setImageResource(android.R.drawable.ic_media_pause);
				}
			}
		else
			for (int i : buttonIds) {
				ImageButton button = findViewById(i);
				if (button != null) {
					button.setImageResource(android.R.drawable.ic_media_play);
				}
			}

		updateControlColors();

		player.updateNotification();
	}

	@Override
	public void togglePlayback() {
		if (chantPanel.getVisibility() == View.VISIBLE && PlayerState.mediaPlayer != null) {
			// While the chant panel is shown, playback before the clip start is moved to that
			// start. Seconds are converted to milliseconds.
			if (PlayerState.mediaPlayer.getCurrentPosition() < pendingIndex * 1_000)
				PlayerState.mediaPlayer.seekTo(pendingIndex * 1_000);
		}
		if (PlayerState.mediaPlayer != null) {
			// Audio-focus pauses are handled here and return without calling player.startPlayback(). A
			// playing player is paused and gives up focus; a paused one is restarted.
			if (PlayerState.mediaPlayer.pausedByFocus && PlayerState.mediaPlayer.isPlaying()) {
				PlayerState.mediaPlayer.pause();
				PlayerState.audioManager.abandonAudioFocus(PlayerState.mediaPlayer);
				return;
			} else if (PlayerState.mediaPlayer.pausedByFocus) {
				PlayerState.mediaPlayer.start();
				return;
			}
		}

		player.startPlayback();
	}

	public void saveClip(String s) {
		if (s.isEmpty()) {
			alertBuilder.setMessage("Set Title").show();
			return;
		}

		// Swaps start and end so start is the smaller: start 40, end 10 becomes start 10, end 40.
		if (pendingIndex > clipEndSec) {
			int t = clipEndSec;
			clipEndSec = pendingIndex;
			pendingIndex = pendingIndex + t - clipEndSec;
		}

		if (clipEndSec - pendingIndex < 5) {
			alertBuilder.setMessage("Clip can not be shorter than 5 Sec").show();
			return;
		}

		// Spaces become underscores, and "$b" is removed because it separates fields in stored
		// clip and bookmark strings.
		s = s.trim().replaceAll(" ", "_").replaceAll("\\$b", "").replaceAll(".mp3", "");
		// Checked again because trimming and removals can leave nothing.
		if (s.isEmpty()) {
			alertBuilder.setMessage("Set Title").show();
			return;
		}
		// Safe only because the title is known to be non-empty here.
		s = s.substring(0, 1).toUpperCase().concat(s.substring(1));

		// Create parent folder if necessary
		File clipsDir = new File(getFilesDir(), "clips");
		if (!clipsDir.exists())
			clipsDir.mkdir();

		File clip = new File(clipsDir, s + ".mp3");
		if (clip.exists()) {
			alertBuilder.setMessage("File " + clip.getName() + " already exists.")
					.setPositiveButton("Overwrite", (dialog, which) -> {
						clip.delete();
						for (String c : clips) {
							c.split("\\$b")[0].equals(clip.getName().replace(".mp3", ""));
						}

						shareClip(clip);

					}).setNegativeButton("Rename", (dialog, which) -> {
				String clipTitle = clip.getName().replace(".mp3", "");
				int val = 1;
				// Find The appended Number
				try {
					String[] split1 = clipTitle.trim().split("_");
					int ext = Integer.parseInt(split1[split1.length - 1]);
					// Strips an underscore and a numeric suffix of up to three digits: "Talk_12"
					// becomes "Talk". A title without a numeric suffix throws in parseInt and
					// stays as it is.
					clipTitle = clipTitle.substring(0, clipTitle.length() - (ext >= 10 ? ext >= 100 ? 4 : 3 : 2));
				} catch (Exception e) {
				}

				// Start appending new Value
				File renamed = new File(clip.getParent(), clipTitle + "_0.mp3");
				// Picks the first free name among _0, _1, _2 and so on.
				while (renamed.exists()) {
					renamed = new File(clip.getParent(), clipTitle + "_" + val + ".mp3");
					val++;

				}
				((EditText) findViewById(R.id.clipTitle)).setText(renamed.getName().replace(".mp3", ""));

			}).show();

		} else shareClip(clip);
	}

	@Override
	public void playNext() {

		// Wraps to the first track after the last. An empty queue leaves the index unchanged.
		if (!player.queue.isEmpty()) player.queueIndex = (player.queueIndex + 1) % player.queue.size();
		PlayerState.currentSong = null;
		player.startPlayback();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!lastBookmark.isEmpty()) {
			// lastBookmark holds "$b" separated fields and needs at least three of them. When the
			// third is "t", the second is replaced with the current track state.
			String[] parts = lastBookmark.split("\\$b");
			if (parts[2].equals("t")) {
				ArrayList<String> list = bookmarks;
				// The bookmark entry is replaced in place, and lastBookmark takes the new value so
				// later lookups still find it.
				list.set(list.indexOf(lastBookmark), lastBookmark = lastBookmark.replace(parts[1], encodeTrackState(PlayerState.currentSong.index, true)));
			}
			bookmarkAdapter.notifyDataSetChanged();
		}
		if (!pendingEdits.isEmpty()) {
			saveState();
		}
		if (player != null) {
			// Back up the settings as one comma separated line
			try {
				// The fields are positional. Inserting or reordering one shifts every later field
				// in the line; shuffle is written as 1 or 0.
				FileOutputStream stream = new FileOutputStream(new File(BaseActivity.filesDir.getPath() + "/toBackup/prefs"));
				stream.write((settings.fontSize + "," + settings.hue + "," + settings.minAngle
						+ "," + settings.imageSize + "," + settings.appUrl + "," + settings.artistName + ","
						+ settings.appShareText + "," + settings.shareSongMessage + "," + settings.angleStep + "," + player.repeatMode
						+ "," + (player.shuffle ? 1 : 0) + "," + settings.alpha + "," + settings.backgroundRed + ","
						+ settings.backgroundBlue + "," + settings.backgroundGreen + "," + settings.lastSearch + "," + settings.alarmUri
						+ "," + settings.backupPath + "," + settings.noisyAction + "," + settings.barHeight + ","
						+ settings.brightness + "," + settings.artMode + "," + settings.autoPlay + "," + settings.audioFocusMode)
						.getBytes());
				stream.close();
				new FileOutputStream(new File(BaseActivity.filesDir, "showHK")).write("1".getBytes());
			} catch (IOException e) {
			}
		}
	}

	public final void handleIntent(Intent intent) {
		Uri sigLink = intent.getData();
		final String action = intent.getAction();

		if ("chant_with_prabhupada".equals(action) && PlayerState.chantPlayer != null) {
			showChantController();
			return;
		}
		if (Intent.ACTION_VIEW.equals(action) && sigLink != null) {

			//Open a vaishnava playlist file
			if (sigLink.toString().endsWith(".vpl") || sigLink.toString().startsWith(ContentResolver.SCHEME_CONTENT)) {
				try {
					readPlaylistIds(new InputStreamReader(Objects.requireNonNull(getContentResolver().openInputStream(sigLink))));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (playlistIds.isEmpty())
					alertBuilder.setMessage("Not a Vaishnava Song Playlist (vpl) file corresponding to this App or playlist is empty").show();
				else showPlaylistMenu(drawerList, -1, -2, false);
				return;
			}
			//Open a vaishnava song file
			int[] r = parseReference(sigLink.toString());
			// A reference outside the song list is ignored without a message.
			if (r[0] < 0 || r[0] >= SongActivity.songs.size()) {
				return;
			}
			if (PlayerState.mediaPlayer == null) {
				player.preparePlayer();
			}
			// The reference stores seconds, while the player position is in milliseconds.
			PlayerState.mediaPlayer.startPosition = r[1] * 1000;
			player.deferPlay = false;
			playTrack(SongActivity.songs.get(r[0]));
			currentAlbum = PlayerState.currentSong.folderIndex;
			return;
		}
		if (SongActivity.songs.isEmpty())
			return;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("nowPlaying")));
			String mString = reader.readLine();
			if (mString != null) {
				int[] r = {0, 0};
				if (!mString.isEmpty()) {
					try {
						// nowPlaying may hold a plain song index or an encoded reference. When
						// none of these parse, playback falls back to the first song.
						PlayerState.currentSong = SongActivity.songs.get(Integer.parseInt(mString));
					} catch (Exception e) {
						try {
							r = parseReference(mString);
							PlayerState.currentSong = SongActivity.songs.get(r[0]);
						} catch (Exception e1) {
							PlayerState.currentSong = SongActivity.songs.get(0);
						}
					}
					if (PlayerState.mediaPlayer == null) {
						player.deferPlay = true;
						player.startPlayback();
						// For a plain index, r stays {0, 0}, so playback resumes from the start.
						// The position is set after startPlayback, so it only takes effect because
						// deferPlay holds playback back.
						PlayerState.mediaPlayer.startPosition = (r[1] * 1000);
					}
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void playPrevious() {
		// While the chant panel is shown, "previous" restarts from pendingIndex instead of changing
		// track. This holds only if a player exists.
		if (chantPanel.getVisibility() == View.VISIBLE) {
			PlayerState.Player mediaPlayer = PlayerState.mediaPlayer;
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(pendingIndex * 1000);
				return;
			}
		}
		if (!player.queue.isEmpty()) {
			// Adding the size before the modulo keeps the result from going negative. With a queue
			// of 5 at index 0, this gives (5 + 0 - 1) % 5 = 4, wrapping to the last entry.
			player.queueIndex = (player.queue.size() + player.queueIndex - 1) % player.queue.size();
		}
		PlayerState.currentSong = null;
		player.startPlayback();
	}

	public void playTrack(SongActivity.Song song) {
		PlayerState.currentSong = song;
		player.startPlayback();
	}

	//Drop queued downloads whose file already exists
	public static void removeDownloaded() {
		for (int i = 0; i < SongActivity.downloadStack.size(); i++) {
			SongActivity.PendingDownload download = SongActivity.downloadStack.get(i);
			int kind = download.position;
			String fileName;
			if (kind == 0) {
				fileName = new StringBuilder("arte_").append(download.songIndex).append("_comp").toString();
			} else if (kind == 1) {
				fileName = new StringBuilder("a").append(download.songIndex).append("_compressed1").toString();
			} else if (kind == 4) {
				// Kind 4 indexes chantingFiles, so songIndex must lie within that one-element
				// array.
				fileName = chantingFiles[download.songIndex];
			} else {
				// Other kinds get no file name and are never dropped here.
				fileName = "";
			}
			if (!fileName.isEmpty() && new File(BaseActivity.filesDir, fileName).exists()) {
				// Stepping i back after the removal keeps the next entry from being skipped.
				SongActivity.downloadStack.remove(i);
				i--;
			}
		}
	}

	//Save state of playlists, favourites, Now playing, Downloads, bookmarks and clips
	public static void saveState() {
		try {
			File targetLocation = new File(BaseActivity.filesDir, "toBackup");
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}
			String folder = BaseActivity.filesDir.getPath() + "/toBackup/";

			//Write Playlists
			File playlists = new File(folder + "playlists");
			// The list of playlist names is opened here but written only after every playlist file
			// is done. An IOException on any step skips all the files after it.
			FileOutputStream fos = new FileOutputStream(playlists);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < SongActivity.playlistNames.size(); i++) {
				sb.append(SongActivity.playlistNames.get(i));
				sb.append(",");
				//Write individual playlist
				final FileOutputStream fos1 = new FileOutputStream(new File(folder + (String) SongActivity.playlistNames.get(i)));
				StringBuilder sb1 = new StringBuilder();
				// Each playlist file starts with the "bsrm," header, followed by one encoded entry
				// per song with no position.
				sb1.append("bsrm,");
				for (int j = 0; j < SongActivity.playlistSongs.get(i).size(); j++) {
					sb1.append(encodeTrackState(SongActivity.playlistSongs.get(i).get(j), false));
					sb1.append(",");
				}
				fos1.write(sb1.toString().getBytes());
				fos1.close();
			}
			fos.write(sb.toString().getBytes());
			fos.close();

			//Write favourites including bookmarks state
			sb = new StringBuilder();
			StringBuilder sb1 = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			StringBuilder sb4 = new StringBuilder();
			int i;
			for (i = 0; i < SongActivity.favourites.size(); i++) {
				sb.append(SongActivity.favourites.get(i) ? "1," : "0,");
				sb1.append(SongActivity.positions.get(i));
				sb1.append(",");
				sb2.append(SongActivity.songs.get(i).categoryField);
				sb2.append(",");
			}
			// This reads one entry past the loop, so positions must hold at least
			// favourites.size() + 1 entries. Songs must also hold at least as many entries as
			// favourites.
			sb1.append(SongActivity.positions.get(i));
			for (SongActivity.Lyrics lyrics : SongActivity.lyricsList) {
				sb4.append(lyrics.lastUpdated);
				sb4.append(",");
			}
			fos = new FileOutputStream(new File(folder, "favourites"));
			// The favourites file has four lines in this order: favourite flags, positions, lyrics
			// update times, song categories. Any reader must keep that order.
			fos.write((sb.toString() + "\n" + sb1.toString() + "\n" + sb4.toString() + "\n" + sb2.toString()).getBytes());
			fos.close();

			//Write current song state
			fos = new FileOutputStream(new File(BaseActivity.filesDir, "nowPlaying"));
			// With no current song the file is written empty, which handleIntent treats as nothing
			// to restore.
			fos.write((PlayerState.currentSong == null ? "" : encodeTrackState(PlayerState.currentSong.index, true)).getBytes());
			fos.close();

			//Write downloads queue state
			fos = new FileOutputStream(new File(BaseActivity.filesDir, "downloadQStack"));
			sb = new StringBuilder();
			// Finished downloads are pruned first so that they are not restored into the queue.
			removeDownloaded();
			for (int j = 0; j < SongActivity.downloadStack.size(); j++) {
				sb.append(SongActivity.downloadStack.get(j).songIndex);
				sb.append(",");
				sb.append(SongActivity.downloadStack.get(j).position);
				sb.append('\n');
			}
			fos.write(sb.toString().getBytes());
			fos.close();

			//Write bookmark files
			fos = new FileOutputStream(new File(folder, "bookmarks"));
			sb = new StringBuilder();
			for (int j = 0; j < SongActivity.bookmarks.size(); j++) {
				sb.append(SongActivity.bookmarks.get(j));
				sb.append('\n');
			}
			fos.write(sb.toString().getBytes());
			fos.close();
			//Write clips queue state
			fos = new FileOutputStream(new File(folder, "clips"));
			sb = new StringBuilder();
			for (int j = 0; j < SongActivity.clips.size(); j++) {
				sb.append(SongActivity.clips.get(j));
				sb.append('\n');
			}
			fos.write(sb.toString().getBytes());
			fos.close();

		} catch (IOException ignored) {
		}
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int outHeight = options.outHeight;
		int outWidth = options.outWidth;
		int inSampleSize = 1;
		if (outHeight > reqHeight || outWidth > reqWidth) {
			int halfHeight = outHeight / 2;
			int halfWidth = outWidth / 2;
			// This doubles the sample size while both halved sides still reach the request, so the
			// result is always a power of two. For 4000x3000 and a request of 1000x1000, the
			// halves are 2000x1500: it passes at 1, fails at 2 (750 < 1000), and returns 2.
			for (; halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth; inSampleSize *= 2) {}
		}
		return inSampleSize;
	}

	public static void openSearchOverlay(BaseActivity2 activity, SongActivity.Song song) {
		activity.showSearchOverlay(song);
	}

	//Download into the files dir unless already present; an HTML response is discarded
	public static void downloadFile(String url, String fileName) {
		// The wake lock times out after 600000 ms (10 minutes) even if the download hangs.
		BaseActivity.wakeLock.acquire(600000L);
		File file = new File(BaseActivity.filesDir, fileName);
		// A file shorter than 10 bytes counts as not yet downloaded and is fetched again.
		if (!file.exists() || file.length() < 10L) {
			try {
				InputStream stream = new BufferedInputStream(new URL(url).openStream());
				FileOutputStream output = new FileOutputStream(file.getPath());
				byte[] buffer = new byte[1024];
				int read = stream.read(buffer);
				// Only the first 1024-byte block is checked. A reply starting with "<" is taken as
				// a markup page, not media, and the file is deleted.
				if (read != -1 && !new String(buffer, StandardCharsets.UTF_8).startsWith("<")) {
					do {
						output.write(buffer, 0, read);
						read = stream.read(buffer);
					} while (-1 != read);
				} else {
					file.delete();
				}
				output.close();
				stream.close();
			} catch (IOException ignored) {}
		}
		// The lock may already have been released by its timeout, so it is checked before release.
		if (BaseActivity.wakeLock.isHeld()) {
			BaseActivity.wakeLock.release();
		}
	}

	public static void downloadDailyImage(Calendar calendar) {
		// This gives names such as "January_05". The file is saved under the .png name although
		// the URL ends in .webp.
		String day = DateFormat.format("MMMM_dd", calendar.getTime()).toString();
		File file = new File(BaseActivity.filesDir, day + ".png");
		if (!file.exists()) {
			downloadFile("https://files.example/q/master/" + day + ".webp", file.getName());
		}
	}

	public static boolean disallowParentIntercept(View view, MotionEvent event) {
		view.getParent().requestDisallowInterceptTouchEvent(true);
		// Returning false lets the view still handle the touch after the parent is told not to
		// intercept.
		return false;
	}

	public static boolean onChoiceSelected(View view, MenuItem item) {
		// The item order is used both as the stored choice and as the index into noisyActionNames.
		settings.noisyAction = item.getOrder();
		((Button) view).setText(PlayerState.noisyActionNames[item.getOrder()]);
		return false;
	}

	//Encode song index, song id and (optionally) current position as characters in a custom base
	public static String encodeTrackState(int index, boolean withPosition) {
		StringBuilder builder = new StringBuilder();
		int songId = (int) SongActivity.songs.get(index).sourceCode;
		for (; index >= BaseActivity.encodeRadix; index /= BaseActivity.encodeRadix) {
			builder.append((char) (index % BaseActivity.encodeRadix + BaseActivity.encodeBase));
		}
		builder.append((char) (index % BaseActivity.encodeRadix + BaseActivity.encodeBase));
		builder.append('/');
		int id;
		for (id = songId; id >= BaseActivity.encodeRadix; id /= BaseActivity.encodeRadix) {
			builder.append((char) (id % BaseActivity.encodeRadix + BaseActivity.encodeBase));
		}
		builder.append((char) (id % BaseActivity.encodeRadix + BaseActivity.encodeBase));
		builder.append('/');
		SongActivity.Song song;
		PlayerState.Player mediaPlayer;
		// The position is saved only for the song that is loaded now and only once its player is
		// prepared. Any other song gets "?" instead.
		if (withPosition && (song = PlayerState.currentSong) != null && song.sourceCode == songId
				&& (mediaPlayer = PlayerState.mediaPlayer) != null && mediaPlayer.prepared) {
			int seconds;
			for (seconds = mediaPlayer.getCurrentPosition() / 1000; seconds >= BaseActivity.encodeRadix; seconds /= BaseActivity.encodeRadix) {
				builder.append((char) (seconds % BaseActivity.encodeRadix + BaseActivity.encodeBase));
			}
			builder.append((char) (seconds % BaseActivity.encodeRadix + BaseActivity.encodeBase));
		} else {
			builder.append("?");
		}
		return builder.toString();
	}

	public static boolean openItemMenu(AdapterView<?> parent, View view, int position, long id) {
		View menu = view.findViewById(com.mayank.srilaprabhupadavani.R.id.list_menu);
		if (menu != null) {
			menu.performClick();
		}
		// Returning true consumes the long click, so no normal click follows it.
		return true;
	}

	public void adjustWebMargin() {
		// The margin is changed only when the web view has history to go back to.
		if (libraryWeb.canGoBack()) {
			View container = this.webContainer;
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
			layoutParams.topMargin = (int) (BaseActivity.scaleFactor * 1.5);
			container.setLayoutParams(layoutParams);
		}
	}

	public void setupAdapters() {
		currentAdapter = new SelectableAdapter(ListType.allSongs, -1);
		if (contentPage.currentTab == 2) {
			altSongList.setAdapter(currentAdapter);
		}
		// Rebuilt adapters keep the previous selection, or 0 when none existed.
		artistAdapter = new SelectableAdapter(ListType.artist, artistAdapter == null ? 0 : artistAdapter.selectedId);
		albumAdapter = new SelectableAdapter(ListType.dMaharaja, albumAdapter == null ? 0 : albumAdapter.selectedId);
		if (contentPage.currentTab == 0) {
			altSongList.setAdapter(artistAdapter);
			altSongList.setOnItemClickListener(folderClickListener);
		}
		// downloadAdapter2 is rebuilt only when at least one playlist exists.
		if (SongActivity.playlistSongs.size() > 0) {
			downloadAdapter2 = new SelectableAdapter(ListType.plAudios, downloadAdapter2 == null ? 0 : downloadAdapter2.selectedId);
		}
		offlineAdapter = new SelectableAdapter(ListType.offline, -1);
		favouritesAdapter = new SelectableAdapter(ListType.fav, -1);
		if (bottomBar2.pageId == 2 && bottomBar2.currentTab == 0) {
			mainList.setAdapter(favouritesAdapter);
		} else if (bottomBar2.pageId == 2 && bottomBar2.currentTab == 1) {
			mainList.setAdapter(offlineAdapter);
		} else if (bottomBar2.pageId == 2) {
			mainList.setAdapter(downloadAdapter2);
		}
		albumSongsAdapter = new SelectableAdapter(ListType.mAudio, albumSongsAdapter != null ? albumSongsAdapter.selectedId : 0);
		if (bottomBar2.pageId == 1) {
			mainList.setAdapter(albumSongsAdapter);
		}
		navigator.refresh();
	}

	public void applyBackground() {
		// An empty backgroundUri means plain colour mode, with each channel slider set to the
		// range 0 to 255.
		if (settings.lastSearch.isEmpty()) {
			alphaSeekBar.setMax(255);
			alphaSeekBar.setProgress(settings.alpha);
			redSeekBar.setMax(255);
			redSeekBar.setProgress(settings.backgroundRed);
			greenSeekBar.setMax(255);
			greenSeekBar.setProgress(settings.backgroundGreen);
			blueSeekBar.setMax(255);
			blueSeekBar.setProgress(settings.backgroundBlue);
		} else {
			int drawable;
			// "sp" and "haribol" name built-in drawables. Any other value is parsed as a content
			// URI.
			if (settings.lastSearch.equals("sp")) {
				drawable = com.mayank.srilaprabhupadavani.R.drawable.sp;
			} else if (settings.lastSearch.equals("haribol")) {
				drawable = com.mayank.srilaprabhupadavani.R.drawable.haribol;
			} else {
				Uri uri = Uri.parse(settings.lastSearch);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the image size so the sample sizes can be chosen
				// before any pixels are decoded.
				options.inJustDecodeBounds = true;
				try {
					InputStream stream = getContentResolver().openInputStream(uri);
					BitmapFactory.decodeStream(stream, null, options);
					if (stream != null) {
						stream.close();
					}
					options.inSampleSize = calculateInSampleSize(options, BaseActivity.screenSize.x, BaseActivity.screenSize.y);
					// This is computed while options still holds the bounds from the first pass,
					// before inSampleSize changes the decode.
					int thumbSampleSize = calculateInSampleSize(options, BaseActivity.scaleFactor * 10, BaseActivity.scaleFactor * 10);
					options.inJustDecodeBounds = false;
					// A fresh stream is opened for each decode because the previous one has
					// already been read to its end.
					InputStream fullStream = getContentResolver().openInputStream(uri);
					((ImageView) findViewById(com.mayank.srilaprabhupadavani.R.id.bg_arte))
							.setImageBitmap(BitmapFactory.decodeStream(fullStream, null, options));
					if (fullStream != null) {
						fullStream.close();
					}
					options.inSampleSize = thumbSampleSize;
					InputStream thumbStream = getContentResolver().openInputStream(uri);
					((ImageView) findViewById(com.mayank.srilaprabhupadavani.R.id.prevBackground))
							.setImageBitmap(BitmapFactory.decodeStream(thumbStream, null, options));
					if (thumbStream != null) {
						thumbStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// This return skips the drawable assignment below, which applies only to the
				// built-in backgrounds.
				return;
			}
			((ImageView) findViewById(com.mayank.srilaprabhupadavani.R.id.prevBackground)).setImageResource(drawable);
			((ImageView) findViewById(com.mayank.srilaprabhupadavani.R.id.bg_arte)).setImageResource(drawable);
		}
	}

	public void refreshNowPlaying() {
		if (PlayerState.currentSong == null) PlayerState.currentSong = songs.get(0);

		// The song's day number counts whole days after timeStamp
		String date_place = (PlayerState.currentSong.duration == 0L) ? partNames[PlayerState.currentSong.pageIndex] : dateFormat2.format(PlayerState.currentSong.duration * 3600000L * 24L + timeStamp) + " " + partNames[PlayerState.currentSong.pageIndex];

		((TextView) findViewById(R.id.date_place_)).setText(date_place);
		((TextView) findViewById(R.id.title1)).setText(PlayerState.currentSong.fileName);
		((TextView) findViewById(R.id.title_)).setText(PlayerState.currentSong.fileName);

		((TextView) findViewById(R.id.artist1)).setText(folders.get(PlayerState.currentSong.folderIndex).title);
		((TextView) findViewById(R.id.artist_)).setText(folders.get(PlayerState.currentSong.folderIndex).title);

		((ImageButton) findViewById(R.id.audio_focus_mode)).setImageResource(PlayerState.audioFocusIcons[settings.audioFocusMode]);

		// getPlaybackParams needs API 23. Any exception it throws leaves the speed label
		// unchanged.
		if (Build.VERSION.SDK_INT >= 23 && PlayerState.mediaPlayer != null) {
			try {
				((Button) findViewById(R.id.speed)).setText(String.format("%s \u00d7", PlayerState.mediaPlayer.getPlaybackParams().getSpeed()));
			} catch (Exception e) {
			}
		}

		// ci stays -1 when the song has no lyrics. Otherwise it is the category of those lyrics.
		int ci = (PlayerState.currentSong.getCategoryId() < 0) ? -1 : lyricsList.get(PlayerState.currentSong.getCategoryId()).categoryIndex;
		ArrayList<ArrayList<String>> labels = PlayerState.currentSong.getAllLabels();
		TextView popupAuthor = findViewById(R.id.author_);
		// labels holds three parallel lists. Entry 0 holds the page keys passed to
		// loadVedabasePage, entry 1 the menu titles, and the first item of entry 2 is shown as the
		// author.
		if (labels != null) {
			popupAuthor.setText(String.format("%s ", labels.get(2).get(0)));
			if (Build.VERSION.SDK_INT >= 21)
				popupAuthor.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(android.R.drawable.arrow_down_float), null);
			popupAuthor.setBackgroundResource(R.drawable.rect);
			popupAuthor.setOnClickListener(view -> {
				PopupMenu popup = new PopupMenu(self, view);
				for (int j = 0; j < labels.get(0).size(); j++)
					popup.getMenu().add(0, j, j, labels.get(1).get(j));
				popup.setOnMenuItemClickListener(item -> {
					// The menu item's order equals its position j, so it indexes straight back
					// into the page keys.
					loadVedabasePage(labels.get(0).get(item.getOrder()));
					return false;
				});
				popup.show();
			});

		} else {
			popupAuthor.setBackgroundColor(Color.argb(0, 0, 0, 0));
			// The first and last categories never get a "by" line, only those strictly between
			// them.
			popupAuthor.setText((ci > 0 && ci < categories.size() - 1) ? "by " + categories.get(ci).name : "");
			popupAuthor.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		// Artwork is looked up by song number. A negative number means the song has none, so the
		// folder's number is used instead.
		String fileName = "arte_" + PlayerState.currentSong.number;
		if (PlayerState.currentSong.number < 0)
			fileName = "arte_" + folders.get(PlayerState.currentSong.folderIndex).sequence;
		// Also records the playing song's folder as currentAlbum.
		selectCategory(currentAlbum = PlayerState.currentSong.folderIndex);

		/*Download image*/
		ImageView arte = navigator.findViewById(R.id.arte), arte2 = bottomBar.findViewById(R.id.arte), arte_ = findViewById(R.id.arte_), blurredArte = findViewById(R.id.blurredArte);
		File imgFile = new File(BaseActivity.filesDir, fileName);
		// A file of 20 bytes or less is treated as missing, so a truncated or empty download falls
		// back to the placeholder and triggers a fresh download.
		if (imgFile.exists() && imgFile.length() > 20L) {
			arte.setImageURI(Uri.fromFile(imgFile));
			arte2.setImageURI(Uri.fromFile(imgFile));

			arte_.setImageURI(Uri.fromFile(imgFile));
			blurredArte.setImageURI(Uri.fromFile(imgFile));
		} else {

			arte2.setImageResource(R.drawable.haribol);

			blurredArte.setImageResource(R.drawable.haribol);

			String finalFileName = fileName;
			// The download runs off the UI thread, and the views are touched again only inside
			// runOnUiThread.
			new Thread(() -> {
				downloadFile("https://artwork-host.example/" + finalFileName, imgFile.getName());

				runOnUiThread(() -> {
					// A failed or too-small download switches the song to its folder's artwork
					// number, so the refresh that follows builds the folder's file name instead.
					if (!imgFile.exists() || imgFile.length() <= 20L)
						PlayerState.currentSong.number = folders.get(PlayerState.currentSong.folderIndex).sequence;
					refreshNowPlaying();
				});
			}).start();
		}


		// A category id of -1 means the song has no lyrics. The newlines pad the message toward
		// the middle of the scrolling view.
		if (PlayerState.currentSong.getCategoryId() == -1)
			((TextView) contentPage2.findViewById(R.id.lyrics)).setText("\n\n\n\n\n\n\n\n\nLyrics not available\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
		else {
			// Text that starts with "<" is rendered as HTML as it is. Plain text is wrapped in a
			// centred italic paragraph, with each newline turned into a line break.
			String text = loadLyrics(PlayerState.currentSong.getCategoryId(), false);
			((TextView) contentPage2.findViewById(R.id.lyrics)).setText(Html.fromHtml(text.startsWith("<") ? text : "<p style=\"text-align: center; font-style: italic\">" + text.replaceAll("\n", "<br/>") + "</p>"));
		}
	}

	// Sets which groups the search list draws from. Index 1 means the current page's list, index 2
	// means every song, folder and playlist, and index 3 means lyrics and categories. This method
	// never sets index 2.
	public void updatePanelFlags() {
		// On the authors (3) or lyrics (5) page, while the bottom bar is not fully opaque, the
		// search covers all lyrics and categories instead of the page list.
		if (bottomBar2.getAlpha() != 1f && (contentPage.pageId == 3 || contentPage.pageId == 5)) {
			panelFlags[0] = true;
			panelFlags[1] = false;
			panelFlags[2] = false;
			panelFlags[3] = true;
		} else {
			panelFlags[0] = true;
			panelFlags[1] = true;
			panelFlags[2] = false;
			panelFlags[3] = false;
		}
	}

	public void showShareSettings() {
		// Closes the full-screen player first when it is showing.
		if (bottomBar.getVisibility() == View.VISIBLE) onBackPressed();

		((EditText) shareView.findViewById(R.id.appShareTxt)).setText(settings.appShareText);
		((EditText) shareView.findViewById(R.id.songShareTxt)).setText(settings.shareSongMessage);
		((Button) shareView.findViewById(R.id.becomingNoisyAction)).setText(PlayerState.noisyActionNames[settings.noisyAction]);
		((Button) shareView.findViewById(R.id.shakeAction)).setText(PlayerState.shakeActionNames[settings.shakeAction]);

		String bp = settings.backupPath;
		((Button) findViewById(R.id.sp_not_sound)).setText(bp.substring(bp.lastIndexOf('/') + 1));

		((CheckBox) findViewById(R.id.showFab)).setChecked(settings.brightness == 1);

		((CheckBox) findViewById(R.id.fixedBackground)).setChecked(settings.artMode == 1);

		((CheckBox) findViewById(R.id.offlineVedabase)).setChecked(settings.autoPlay == 1);

		updateTimeButton();

		/*Show storage info*/
		navigator.hideImmediately();

		// queueAdapter is reused here for the storage list, replacing any earlier adapter.
		queueAdapter = new SelectableAdapter(ListType.storage, -1);
		storageList.setAdapter(queueAdapter);
		ViewGroup.LayoutParams layoutParams = storageList.getLayoutParams();
		// Height grows linearly with entry count. For example, 4 entries with a 10 px unit give
		// 6.9 × 4 × 10 = 276 px.
		layoutParams.height = (int) (6.9 * queueAdapter.count * BaseActivity.screenWidth);
		storageList.setLayoutParams(layoutParams);

		shareView.setVisibility(View.VISIBLE);
	}

	public void buildVisibleItems() {
		// Cleared first so repeated calls rebuild the list rather than append to it.
		lyricClips.clear();

		if (panelFlags[1]) {
			if (bottomBar2.getAlpha() == 1f) {
				switch (bottomBar2.currentTab) {
					case 0: //albums
						for (int i = 0; i < albumAdapter.indices.size(); i++)
							lyricClips.add(new Track(folders.get(albumAdapter.indices.get(i)).title, 1, 0, i));
						break;
					case 1: //playlists
						for (int i = 0; i < playlistNames.size(); i++)
							lyricClips.add(new Track(playlistNames.get(i), 2, 0, i));
						break;
					case 2: //EVERYTHING
						for (Song song : songs) {
							String author = (song.getCategoryId() == -1) ? "" : categories.get(lyricsList.get(song.getCategoryId()).categoryIndex).name;

							String alb = folders.get(song.folderIndex).title;
							// Worked example: day 2 gives 2 × 86,400,000 = 172,800,000 ms past
							// timeStamp. The long literals keep the product from overflowing int.
							String date = (song.duration == 0L) ? "" : dateFormat2.format(song.duration * 3600000L * 24L + timeStamp);
							String[] strF = {song.fileName, alb, author, date, partNames[song.pageIndex]};

							for (int i = 0; i < 5; i++) {
								// Each song adds one entry per enabled, non-empty field, up to
								// five, and all of them carry the same song index.
								if (columnFlags[i] && !strF[i].isEmpty())
									lyricClips.add(new Track(strF[i], 0, i, song.index));
							}
						}
						break;

				}
			} else {
				switch (contentPage.pageId) {
					case 1: //songs
						for (int i : albumSongsAdapter.indices) {
							Song song = songs.get(i);
							String author = (song.getCategoryId() == -1) ? "" : categories.get(lyricsList.get(song.getCategoryId()).categoryIndex).name;

							String alb = folders.get(song.folderIndex).title;
							String date = (song.duration == 0L) ? "" : dateFormat2.format(song.duration * 3600000L * 24L + timeStamp);
							String[] strF = {song.fileName, alb, author, date, partNames[song.pageIndex]};

							for (int ii = 0; ii < 5; ii++) {
								if (columnFlags[ii] && !strF[ii].isEmpty())
									lyricClips.add(new Track(strF[ii], 0, ii, song.index));
							}
						}
						break;
					case 2://fav
						ArrayList<Integer> current;
						if ((contentPage.currentTab == 0))
							current = favouritesAdapter.indices;
						else if (contentPage.currentTab == 1)
							current = offlineAdapter.indices;
						else current = playlistSongs.get(contentPage.currentTab - 2);

						for (int index : current) {
							Song song = songs.get(index);
							String author = (song.getCategoryId() == -1) ? "" : categories.get(lyricsList.get(song.getCategoryId()).categoryIndex).name;
							String alb = folders.get(song.folderIndex).title;
							String date = (song.duration == 0L) ? "" : dateFormat2.format(song.duration * 3600000L * 24L + timeStamp);
							String[] strF = {song.fileName, alb, author, date, partNames[song.pageIndex]};

							for (int ii = 0; ii < 5; ii++) {
								if (columnFlags[ii] && !strF[ii].isEmpty())
									lyricClips.add(new Track(strF[ii], 0, ii, song.index));
							}
						}
						break;
					case 3://authors
						for (int i = 0; i < categories.size(); i++)
							lyricClips.add(new Track(categories.get(i).name, 3, 0, i));
						break;
					case 5://lyrics
						for (int index : categories.get(contentPage.currentTab).songIndices) {
							lyricClips.add(new Track(lyricsList.get(index).name, 4, 0, index));
						}
						break;
				}
			}
		} else {
			if (panelFlags[2]) {
				for (Song song : songs) {
					String author = (song.getCategoryId() == -1) ? "" : categories.get(lyricsList.get(song.getCategoryId()).categoryIndex).name;

					String alb = folders.get(song.folderIndex).title;
					String date = (song.duration == 0L) ? "" : dateFormat2.format(song.duration * 3600000L * 24L + timeStamp);
					String[] strF = {song.fileName, alb, author, date, partNames[song.pageIndex]};

					for (int i = 0; i < 5; i++) {
						if (columnFlags[i] && !strF[i].isEmpty())
							lyricClips.add(new Track(strF[i], 0, i, song.index));
					}
				}

				for (int i = 0; i < folders.size(); i++)
					lyricClips.add(new Track(folders.get(i).title, 1, 0, i));

				for (int i = 0; i < playlistNames.size(); i++)
					lyricClips.add(new Track(playlistNames.get(i), 2, 0, i));
			}
			if (panelFlags[3]) {

				for (int i = 0; i < lyricsList.size(); i++) {
					lyricClips.add(new Track(lyricsList.get(i).name, 4, 0, i));
					// Each lyric is listed twice, once by title and once by its category name, and
					// both entries point at the same lyric index.
					lyricClips.add(new Track(categories.get(lyricsList.get(i).categoryIndex).name, 4, 2, i));
				}

				for (int i = 0; i < categories.size(); i++)
					lyricClips.add(new Track(categories.get(i).name, 3, 0, i));
			}

		}
		// Sorting ignores case. Collections.sort is stable, so equal titles keep their insertion
		// order.
		Collections.sort(lyricClips, (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));
		filteredItems.clear();
		// The filter always starts from the full, sorted list.
		filteredItems.addAll(lyricClips);
	}

	public void updateControlColors() {
		((ImageButton) findViewById(R.id.shuffle)).setColorFilter(player.shuffle ? 0xFFD81B60 : 0xFF888888);
		// The favourites lookup can throw for the current index. It is logged so the remaining
		// buttons still update.
		try {
			((ImageButton) findViewById(R.id.like_)).setColorFilter(favourites.get(PlayerState.currentSong.index) ? 0xFFD81B60 : 0xFF888888);
		} catch (Exception e) {
			Log.e("err", Objects.requireNonNull(e.getMessage()));
		}
		ImageButton repeatButton = findViewById(R.id.repeat);

		// 0 is repeat-one and 1 is repeat-all, both pink. 2 greys out whatever icon was last set.
		switch (player.repeatMode) {
			case 0:
				repeatButton.setImageResource(R.drawable.ic_repeat_one_black_24dp);
				repeatButton.setColorFilter(0xFFD81B60);
				break;
			case 1:
				repeatButton.setImageResource(R.drawable.ic_repeat_black_24dp);
				repeatButton.setColorFilter(0xFFD81B60);
				break;
			case 2:
				repeatButton.setColorFilter(0xFF888888);
		}
	}

	public void enterFullScreen() {
		// Without a current song there is nothing to show, so the layout stays as it is.
		if (PlayerState.currentSong == null) return;
		if (layoutReady) {
			bottomBar.setVisibility(View.VISIBLE);

			navigator.hideImmediately();
			bookmarkPanel.close();
			blurredBackground.collapse();
			blurredBackground.findViewById(R.id.blurredArte).animate().alpha(0f).setDuration(300L).start();
			blurredBackground.findViewById(R.id.blurredArte).setVisibility(View.GONE);
			blurredBackground.findViewById(R.id.blurredArte_).setVisibility(View.GONE);

			contentPage2.setVisibility(View.GONE);
			findViewById(R.id.menu_full_screen).setVisibility(View.GONE);

			webContainer.setVisibility(View.GONE);
			bottomControls.setVisibility(View.GONE);
			bookView.setVisibility(View.GONE);
			// Positions are in screenWidth units. With a unit of 10 px on a 1080 px screen, the
			// left control sits at 61 px and the right one at 1080 − 81 = 999 px.
			leftControl.setX(BaseActivity.screenWidth * 6.1f);
			rightControl.setX(BaseActivity.screenSize.x - BaseActivity.screenWidth * 8.1f);

			// Entering full screen restarts the chant count from zero.
			pendingIndex = 0;
			// The duration is in milliseconds and is stored as whole seconds. This assumes the
			// main player already exists.
			clipEndSec = PlayerState.mediaPlayer.getDuration() / 1000;
			countText.setText("");
			durationText.setText("");
			chantPanel.setVisibility(View.VISIBLE);
		}
	}

	public void showChantController() {
		onTapped();
		bottomControls.setVisibility(View.GONE);
		contentPage2.setVisibility(View.GONE);
		blurredBackground.setVisibility(View.GONE);
		findViewById(R.id.menu_full_screen).setVisibility(View.GONE);

		ImageView arte2 = bottomBar.findViewById(R.id.arte);
		// The chant screen always uses artwork 0, falling back to the bundled image.
		File imgFile = new File(BaseActivity.filesDir, "arte_" + 0);
		findViewById(R.id.chantWithSPController).setVisibility(View.VISIBLE);
		if (imgFile.exists()) arte2.setImageURI(Uri.fromFile(imgFile));
		else arte2.setImageResource(R.drawable.sp);
	}

	public void playChant() {
		File file = new File(BaseActivity.filesDir, "srila_prabhupada_chanting.mp3");
		// Without the downloaded chant file, the user gets an alert and no player is created.
		if (!file.exists()) {
			alertBuilder.setMessage("Sorry!\nSrila Prabhupada Chant is unavailable now.\n\nPlease try in a while.").show();
			return;
		}

		// Resuming only clears the pause flag. Nothing in this method restarts playback.
		if (chantPaused) {
			chantPaused = false;
		} else {
			// The chant player is created once, and later calls while it exists do nothing here.
			if (PlayerState.chantPlayer == null) {
				PlayerState.chantPlayer = new MediaPlayer();
				try {
					PlayerState.chantPlayer.setDataSource(Uri.fromFile(file).toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The listener is set before prepareAsync, so playback, looping and the
				// notification start only once preparation finishes.
				PlayerState.chantPlayer.setOnPreparedListener(mediaPlayer1 -> {
					mediaPlayer1.start();
					chantFabVisibility = View.VISIBLE;
					findViewById(R.id.chantWithSPFAB).setVisibility(View.VISIBLE);
					hideQuickBall(findViewById(R.id.chantWithSPFAB));

					mediaPlayer1.setLooping(true);
					showChantNotification();
				});
				PlayerState.chantPlayer.prepareAsync();
			}
		}
	}

	public void scheduleRefresh() {
		// Posting on bottomControls runs the margin update on the UI thread 300 ms later.
		bottomControls.postDelayed(this::adjustWebMargin, 300L);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public CustomWebView setupWebView(int id, int panelId, boolean zoom) {
		final CustomWebView webView = findViewById(id);

		final View panel = findViewById(panelId);
		final View parent = (View) findViewById(id).getParent();

		webView.setVisibility(View.GONE);
		WebSettings settings = webView.getSettings();
		settings.setAppCachePath(getBaseContext().getCacheDir().getAbsolutePath());
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(zoom);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		webView.setWebChromeClient(new WebChromeClient());

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// pageLoaded is static, so once any web view sets it, no web view archives or
				// reveals its page on finish.
				if (!pageLoaded) {
					// Keep an offline archive of each visited page
					if (view.getId() == R.id.veda_web_view) {
						// A page loaded from a saved .mht archive is not archived a second time.
						if (!url.endsWith(".mht")) {
							File file = getCacheFile(url);
							// An archive is written only on the first visit to a URL, and
							// bookAdapter is refreshed so the new file appears in the list.
							if (!file.exists()) {
								webView.saveWebArchive(file.getAbsolutePath());
								vedabaseFiles.add(file.getName());
								bookAdapter.notifyDataSetChanged();
							}
						}
					}

					webView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
				// Setting pageLoaded here also stops any later onPageFinished from showing this or
				// another web view.
				webView.setVisibility(View.GONE);
				pageLoaded = true;
				TextView con = parent.findViewById(R.id.textView2);
				con.setText(R.string.error_connecting);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The view is hidden before every navigation and shown again by onPageFinished.
				webView.setVisibility(View.GONE);
				// External apps and social links open outside the web view
				if (url.startsWith("https://plus") ||
						url.startsWith("https://play") ||
						url.startsWith("market://") ||
						url.startsWith("vnd:youtube") ||
						url.startsWith("tel:") ||
						url.startsWith("mailto:") ||
						url.startsWith("sms:") ||
						url.startsWith("twitter") ||
						url.contains("facebook")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return true;
				} else {
					if (view.getId() == R.id.veda_web_view) {
						// The saved archive replaces the network page only when autoPlay is 1 or
						// nothing is playing.
						if (BaseActivity2.settings.autoPlay == 1 || !player.isPlaying()) {
							File file = getCacheFile(url);
							if (file.exists()) {
								view.loadUrl(new StringBuilder().append("file:///").append(file.getAbsolutePath()).toString());
								return true;
							}
						}
					}
				}
				// Returning false lets the WebView load the URL itself.
				return false;
			}
		});

		webView.setGestureDetector(new GestureDetector(self, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Multi-touch flings are ignored so pinch zoom does not toggle the panel.
				if (e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1)
					try {
						// A fling more than 20 pixels upward hides the panel and drops the top
						// margin to 0.
						if (e1.getY() - e2.getY() > 20) {
							panel.setVisibility(View.GONE);
							ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
							marginParams.topMargin = 0;
							webView.setLayoutParams(marginParams);
							webView.invalidate();
							return false;
						} else if (e2.getY() - e1.getY() > 20) {
							panel.setVisibility(View.VISIBLE);
							ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
							ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) webContainer.getLayoutParams();
							// The margin is restored only while webContainer itself has a non-zero
							// top margin.
							if (marginParams2.topMargin != 0) marginParams.topMargin = screenWidth;
							webView.setLayoutParams(marginParams);
							webView.invalidate();
							return false;
						}
					} catch (Exception eee) {
						webView.invalidate();
					}
				// The fling is never consumed, so the web view still scrolls.
				return false;
			}

		}));

		return webView;
	}

	@Override
	public void onSwipeStart() {
		fullScreenList.setAdapter(null);
	}

	@Override
	public void toggleFavourite(int index) {
		// An index of -1 means the current track.
		int pos;
		if (index == -1) {
			pos = PlayerState.currentSong.index;
		} else pos = index;

		boolean fav = !favourites.get(pos);
		favourites.set(pos, fav);
		favouritesAdapter = new SelectableAdapter(BaseActivity2.ListType.fav, -1);
		artistAdapter2 = new SelectableAdapter(BaseActivity2.ListType.playlist, -1);
		player.refresh();
		// Rows are redrawn only when the current track was toggled from the player.
		if (index == -1) {
			// Scroll away and back so the visible rows redraw
			altSongList.scrollListBy(screenSize.y);
			mainList.scrollListBy(screenSize.y);
			albumList.scrollListBy(screenSize.y);

			altSongList.scrollListBy(screenSize.y * -1);
			mainList.scrollListBy(screenSize.y * -1);
			albumList.scrollListBy(screenSize.y * -1);

		}
		updateControlColors();
	}

	@Override
	public void shareSong(int index, boolean fav) {
		int position;
		if (index == -1) {
			// With -1 and nothing playing, nothing is shared.
			if (PlayerState.currentSong == null) return;
			position = PlayerState.currentSong.index;
		} else position = index;

		sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		// The placeholder is appended to the saved message itself, so every later share keeps it.
		if (!settings.shareSongMessage.contains("@songUrl"))
			settings.shareSongMessage += "\n\n@songUrl";
		// "@songUrl" becomes the track link followed by a space.
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, settings.shareSongMessage.replace("@songUrl", new StringBuilder().append("https://songs.example/").append(encodeTrackState(position, fav)).append(" ").toString())),
				"Share Link"));
	}

	// listType -2 copies playlistIds, -1 adds the single track index, and any other value selects
	// a source list. currentPlaylist must name an existing playlist, since indexOf returns -1
	// otherwise and get(-1) throws.
	public void addToPlaylist(int listType, boolean fav, int index) {
		if (listType == -2) {
			ArrayList<Integer> in = this.playlistIds;
			int playlist = SongActivity.playlistNames.indexOf(this.currentPlaylist);
			for (int j = 0; j < in.size(); j++) {
				int i = in.get(j);
				// Tracks already in the playlist are skipped, so repeated calls add no duplicates.
				if (!SongActivity.playlistSongs.get(playlist).contains(Integer.valueOf(i)))
					SongActivity.playlistSongs.get(playlist).add(Integer.valueOf(i));
			}
		} else {
			ArrayList<Integer> in;
			if (listType != -1) {
				if (fav) {
					// With fav set, 0 means favourites, 1 offline tracks and 2 or more the
					// playlist at artistAdapter2.indices[listType - 2]. Without it, listType is a
					// folder position.
					if (listType == 0) in = this.favouritesAdapter.indices;
					else if (listType == 1) in = offlineAdapter.indices;
					else
						in = SongActivity.playlistSongs.get((this.artistAdapter2.indices.get(listType - 2)));
				} else in = SongActivity.folders.get(listType).collectSongs();


				int playlist = SongActivity.playlistNames.indexOf(this.currentPlaylist);
				// index -2 marks every source track as a favourite, -3 clears them all, and any
				// other value appends them to the current playlist.
				if (index == -2) {
					for (int j = 0; j < in.size(); j++) {
						SongActivity.favourites.set(in.get(j), true);
					}
				} else if (index == -3) {
					for (int j = 0; j < in.size(); j++) {
						SongActivity.favourites.set(in.get(j), false);
					}
				} else {
					for (int j = 0; j < in.size(); j++) {
						int i = in.get(j);
						if (!SongActivity.playlistSongs.get(playlist).contains(i))
							SongActivity.playlistSongs.get(playlist).add(i);
					}
				}
			} else {
				int playlist = SongActivity.playlistNames.indexOf(this.currentPlaylist);
				if (SongActivity.playlistSongs.get(playlist).contains(index)) {
					Toast.makeText(self, "Already added to this playlist", Toast.LENGTH_SHORT).show();
					return;
				}
				SongActivity.playlistSongs.get(playlist).add(index);
			}
		}
	}

	@Override
	public void updateProgress(long progress) {
		// The value is divided by 1000, so 90500 sets the bar to 90.
		seekBar.setProgress((int) (progress / 1000));
	}

	public void showSupportPopup(Activity context) {
		ViewGroup group = context.findViewById(R.id.support_layout);
		LayoutInflater langLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View inflaterLayout = langLayoutInflater.inflate(R.layout.support_activity, group);
		TextView about = inflaterLayout.findViewById(R.id.textView);
		about.setText(Html.fromHtml(getString(R.string.about)));
		TextView t = inflaterLayout.findViewById(R.id.textView2);
		t.setMovementMethod(LinkMovementMethod.getInstance());
		if (activePopup != null) activePopup.dismiss();

		// The popup is built once; later calls reuse its first content view.
		if (overlayPopup == null) {
			overlayPopup = new PopupWindow(context);
			overlayPopup.setContentView(inflaterLayout);
			// For a 1080 by 1920 screen, 1026 by 1728 pixels at offset 27, 192; 2.5 + 95 + 2.5
			// percent centres it horizontally.
			overlayPopup.setWidth((int) (.95 * screenSize.x));
			overlayPopup.setHeight((int) (.90 * screenSize.y));
			overlayPopup.setFocusable(true);
		}
		activePopup = overlayPopup;
		overlayPopup.showAtLocation(inflaterLayout, Gravity.NO_GRAVITY, (int) (.025 * screenSize.x), (int) (.10 * screenSize.y));
	}

	// i selects the mode: 0 off, 1 silent, 2 with tone. Other values change nothing. showNot only
	// controls the toast.
	public void updateNotificationIcon(Activity activity, int i, int viewId, boolean showNot) {
		final String message;
		switch (i) {
			case 0:
				// getDrawable(int) needs API 21, so older devices keep their icon and still get
				// the toast.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					((Button) shareView.findViewById(viewId)).setCompoundDrawablesWithIntrinsicBounds(null, null, this.getDrawable(R.drawable.not_off), null);
				if (!showNot) return;
				message = "Notification Off";
				break;
			case 1:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					((Button) shareView.findViewById(viewId)).setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getDrawable(R.drawable.not), null);
				if (!showNot) return;
				message = "Notification Shown - Notification Tone Silent";
				break;
			case 2:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					((Button) shareView.findViewById(viewId)).setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getDrawable(R.drawable.not_active), null);
				if (!showNot) return;
				message = "Notification with Alert Tone Active";
				break;
			default:
				return;
		}
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	public void showMenuPopup(Activity activity, View parent) {
		// The popup is created once and reused on every later call.
		if (menuPopup == null) {
			ViewGroup group = activity.findViewById(R.id.popup);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = null;

			if (inflater != null)
				layout = inflater.inflate(R.layout.m, group);
			menuPopup = new PopupWindow(activity);
			menuPopup.setContentView(layout);
			menuPopup.setFocusable(true);
		}
		Objects.requireNonNull(menuPopup.getContentView()).findViewById(R.id.stop).setVisibility(chantFabVisibility);

		// The button row is hidden while either player bar is on screen.
		if (bottomBar.getVisibility() == View.VISIBLE || bottomControls.getVisibility() == View.VISIBLE)
			menuPopup.getContentView().findViewById(R.id.buttons).setVisibility(View.GONE);

		activePopup = menuPopup;
		activePopup.showAsDropDown(parent, 0, -5 * screenWidth);
	}


	public void showPlaylistMenu(View anchor, int listPos, int listType, boolean fav) {
		final android.widget.PopupMenu popup = new android.widget.PopupMenu(self, anchor);
		// Item ids are 0 for create, 1 for favourites and i + 2 for the playlist at position i.
		popup.getMenu().add(0, 0, 0, "Create New Playlist");
		popup.getMenu().add(0, 1, 1, "Favourites");
		for (int i = 0; i < SongActivity.playlistNames.size(); i++) {
			popup.getMenu().add(0, i + 2, i + 2, SongActivity.playlistNames.get(i));
		}

		popup.setOnMenuItemClickListener(item -> {
			int id = -1;
			// Items are matched by title, so a playlist named "Favourites" or "Create New
			// Playlist" acts as that fixed item. currentPlaylist is set before dispatch because
			// addToPlaylist reads it.
			String on = item.getTitle().toString();
			currentPlaylist = on;
			switch (on) {
				case "Create New Playlist":
					id = 0;
					break;
				case "Favourites":
					id = 1;
					break;

			}

			switch (id) {
				case 0:
					createPlaylistDialog(listType, fav, listPos);
					break;
				case 1:
					// A non-negative listPos marks one track; otherwise every track of the source
					// list is marked through index -2.
					if (listPos >= 0) SongActivity.favourites.set(listPos, true);
					else addToPlaylist(listType, fav, -2);
					favouritesAdapter = new SelectableAdapter(ListType.fav, -1);
					break;
				default:
					addToPlaylist(listType, fav, listPos);
					break;

			}

			artistAdapter2 = new SelectableAdapter(ListType.playlist, -1);
			// The list is swapped only while bottomBar2 shows state 1.
			if (bottomBar2.currentTab == 1)
				altSongList.setAdapter(artistAdapter2);
			return false;
		});

		popup.show();
	}

	public void showItemMenu(final ImageView ib, final Song song, final int position, final String[] itemList)
	//<editor-fold desc="Item Menu">
	{
		ib.setOnClickListener(v -> {
			PopupMenu popup = new PopupMenu(self, v);
			for (int i = 0; i < itemList.length; i++)
				popup.getMenu().add(0, i, i, itemList[i]);
			if (queueView.getVisibility() != View.VISIBLE) {
				if (PlayerState.currentSong != null && song != null && song.index == PlayerState.currentSong.index)
					popup.getMenu().removeItem(5);
			} else popup.getMenu().removeItem(5);
			popup.setOnMenuItemClickListener(item -> {

				// Dispatches on the visible title text, so itemList titles must match these cases
				// exactly. Anything else falls to "Work in Progress".
				switch (item.getTitle().toString()) {
					case "Shuffle All":
						player.shuffle = true;
						// shuffling goes on to start playback
					case "Play":
						// Only when the bottom bar is fully shown is the queue replaced. Tab 0
						// loads the folder's songs and tab 1 the playlist's, before playback
						// starts.
						if (bottomBar2.getAlpha() == 1) {
							if (bottomBar2.currentTab == 0)
								player.queue = folders.get(albumAdapter.indices.get(position)).songIds;
							else if (bottomBar2.currentTab == 1)
								player.queue = playlistSongs.get(artistAdapter2.indices.get(position));
						}
						playTrack(song);
						break;
					case "Share":
						shareSong(song.index, false);
						break;
					case "Tag Lyrics":
						showSearchOverlay(song);
						break;
					case "Remove from Queue":
						player.queue.remove(position);
						// The queue is listed in albumList while the bottom bar is visible,
						// otherwise in mainList.
						SelectableAdapter adapter = (SelectableAdapter) (bottomBar.getVisibility() == View.VISIBLE ? albumList : mainList).getAdapter();
						adapter.notifyDataSetChanged();
						break;
					case "Add to Queue":
						if (song != null)
							player.queue.add(song.index);
						else if (bottomBar2.currentTab == 0)
							player.queue.addAll(folders.get(albumAdapter.indices.get(position)).songIds);
						else player.queue.addAll(playlistSongs.get(artistAdapter2.indices.get(position)));
						break;
					case "Add to Playlist":
						if (song != null)
							showPlaylistMenu(v, song.index, -1, false);
						else if (bottomBar2.currentTab == 0)
							showPlaylistMenu(v, -1, albumAdapter.indices.get(position), false);
						else showPlaylistMenu(v, -1, position, true);
						break;
					case "Remove from Playlist":
						// Playlist positions 0 and 1 are Favourites and offline, so user playlists
						// are offset by 2 here and in the other position - 2 lookups.
						int playlistIndex = artistAdapter2.indices.get(contentPage.currentTab - 2);
						playlistSongs.get(playlistIndex).remove(position);
						downloadAdapter2 = new SelectableAdapter(ListType.plAudios, artistAdapter2.indices.get(contentPage.currentTab - 2));
						mainList.setAdapter(downloadAdapter2);
						artistAdapter2 = new SelectableAdapter(ListType.playlist, -1);
						altSongList.setAdapter(artistAdapter2);
						break;
					case "Go to Album":
						openListing(song.folderIndex, 1);
						break;
					case "Play Next":
						if (!player.queue.isEmpty())
							player.queue.add((player.queueIndex + 1) % player.queue.size(), song.index);
						else player.queue.add(song.index);
						break;
					case "download":
						menuHandler = new DownloadTask(null);
						menuHandler.download(song.index);
						break;
					case "delete":
						// This name must match the one built in bindViewHolder for the same song.
						File songPath = new File(BaseActivity.filesDir, "bsrm_" + song.sourceCode + ".mp3");
						if (songPath.exists()) {
							if (songPath.delete()) {
								Toast.makeText(self, "File Deleted", Toast.LENGTH_SHORT).show();
								offlineAdapter = new SelectableAdapter(ListType.offline, -1);
								// The new offline adapter is attached only while the offline tab
								// is on screen. Otherwise it is picked up later from the static
								// field.
								if (albumHeader.getVisibility() == View.VISIBLE && contentPage.pageId == 2 && contentPage.currentTab == 1)
									mainList.setAdapter(offlineAdapter);
							}
						}
						break;
					case "Add to Favourites":
						if (bottomBar2.getAlpha() == 1 && bottomBar2.currentTab == 0)
							addToPlaylist(albumAdapter.indices.get(position), false, -2);
						addToPlaylist(position, true, -2);
						break;
					case "*Share Playlist":
						// Writes the playlist as a .vpl file and shares it through the content provider
						new Thread(() -> {
							String name = null;
							if (position == 0)
								name = "Favourites";
							else if (position == 1)
								name = "offline";
							else name = playlistNames.get(artistAdapter2.indices.get(position - 2));
							File vpl = new File(getCacheDir(), name + ".vpl");
							ArrayList<Integer> pl = null;
							if (position == 0)
								pl = favouritesAdapter.indices;
							else if (position == 1)
								pl = offlineAdapter.indices;
							else pl = playlistSongs.get(artistAdapter2.indices.get(position - 2));
							try {
								FileOutputStream out = new FileOutputStream(vpl);
								StringBuilder playlist = new StringBuilder();
								// The file is a "bsrm," header followed by one encoded track per
								// entry, each ending with a comma.
								playlist.append("bsrm,");
								for (int i = 0; i < pl.size(); i++)
									playlist.append(encodeTrackState(pl.get(i), false)).append(",");

								out.write(playlist.toString().getBytes());
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							String fpath = name;
							runOnUiThread(() -> startActivity(
									Intent.createChooser(
											new Intent(Intent.ACTION_SEND)
													.setType("*/*")
													.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + authority + "/" + fpath + ".vpl"))
													.putExtra(Intent.EXTRA_TEXT, "\uD83D\uDC96  " + getString(R.string.app_name) + " \uD83D\uDC96  \n\nhttps://play.google.com/store/apps/details?id=" + getPackageName()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share Playlist")

							));

						}).start();
						break;
					case "Remove from Favourites":
						addToPlaylist(position, true, -3);
						break;
					case "Remove Playlist":
						// Favourites and offline occupy positions 0 and 1 and cannot be removed.
						if (position < 2) {
							alertBuilder.setMessage("Can not remove Default Playlists");
							alertBuilder.show();
							break;
						}

						// The index is read before anything is removed. playlistSongs and
						// playlistNames share indices, so both drop the same entry, and the name
						// is used for the file before it is removed.
						int removedIndex = artistAdapter2.indices.get(position - 2);

						playlistSongs.remove(removedIndex);
						File file = new File(BaseActivity.filesDir, playlistNames.get(removedIndex));
						file.delete();
						playlistNames.remove(removedIndex);
						artistAdapter2 = new SelectableAdapter(ListType.playlist, -1);
						altSongList.setAdapter(artistAdapter2);
						break;
					case "Download All":
						ArrayList<Integer> songIds = null;
						if (bottomBar2.getAlpha() == 1 && bottomBar2.currentTab == 1) {
							// On the playlist tab, position 1 is the offline list, whose songs are
							// already on the device.
							if (position == 0)
								songIds = favouritesAdapter.indices;
							else if (position == 1) {
								Toast.makeText(this.self, "Already Downloaded", Toast.LENGTH_SHORT).show();
								break;
							} else songIds = playlistSongs.get(artistAdapter2.indices.get(position - 2));
						} else
							songIds = folders.get(albumAdapter.indices.get(position)).songIds;

						boolean connected = false;
						ConnectivityManager connectivityManager =
								(ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo =
								connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						// Only an active Wi-Fi network counts. Mobile data still triggers the data
						// warning.
						connected = networkInfo != null && networkInfo.isConnected();

						if (!connected) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.self);
							TextView message = new TextView(this.self);
							message.setText(R.string.data_warninng);
							ArrayList<Integer> pl = songIds;

							alertDialogBuilder.setTitle("Not Connected to WiFi")
									.setPositiveButton("Download Anyways", (dialog, which) -> enqueueSongs(pl))
									.setNegativeButton("Cancel", (dialog, which) -> selectionStack.push(pl))
									.setView(message)
									.show();
							break;
						}
						enqueueSongs(songIds);
						break;
					default:
						Toast.makeText(this.self, "Work in Progress", Toast.LENGTH_SHORT).show();
						break;

				}
				return false;
			});
			popup.show();
		});
	}
	//</editor-fold>

	@SuppressLint("DefaultLocale")
	public void bindViewHolder(final ViewHolder holder, final int position, final Song song, String summary, String albumName, final String[] itemList) {
		holder.titleText.setText(Html.fromHtml(song.fileName));
		holder.albumText.setText(Html.fromHtml(summary));
		holder.dateText.setText(Html.fromHtml(albumName));
		ArrayList<ArrayList<String>> lb = song.getAllLabels();
		if (lb != null) {
			holder.artistText.setVisibility(View.VISIBLE);
			// Label lists: index 0 holds the keys passed to loadVedabasePage, 1 the menu titles,
			// and 2 the text shown on the row.
			holder.artistText.setText(String.format("%s ", lb.get(2).get(0)));
			holder.artistText.setOnClickListener((view) -> {
				PopupMenu popupMenu = new PopupMenu(self, view);
				for (int i = 0; i < lb.get(0).size(); i++) {
					popupMenu.getMenu().add(0, i, i, lb.get(1).get(i));
				}
				popupMenu.setOnMenuItemClickListener((mi) -> {

					// Items were added with order i, so getOrder() indexes straight into the key
					// list.
					String abc = lb.get(0).get(mi.getOrder());
					loadVedabasePage(abc);
					return false;
				});
				popupMenu.show();
			});
		} else holder.artistText.setVisibility(View.GONE);

		File audioFile = new File(BaseActivity.filesDir, "bsrm_" + song.sourceCode + ".mp3");


		// The hundred-thousands digit of sourceCode picks the language, so 312345 gives index 3,
		// "Bangoli". It must stay within 0..8 or the array lookup throws.
		holder.authorText.setText(Html.fromHtml(languageNames[(int) (song.sourceCode / 100000)]));
		File file = new File(BaseActivity.filesDir, "arte_" + song.number + "_comp");
		File file2 = new File(BaseActivity.filesDir, "arte_" + folders.get(song.folderIndex).sequence + "_comp");
		// Files of 10 bytes or less are treated as missing. The song's art is preferred, then the
		// folder's art, then the default drawable.
		if (file.exists() && file.length() > 10) {
			holder.icon.setImageURI(Uri.fromFile(file));
		} else if (file2.exists() && file2.length() > 10) {
			holder.icon.setImageURI(Uri.fromFile(file2));
		} else
			holder.icon.setImageResource(R.drawable.sp_round);

		// An empty itemList marks a storage row. Its button deletes the file directly instead of
		// opening a menu.
		if (itemList.length == 0) {
			long fileSize = audioFile.length();
			// Sizes use integer division for the kB step. 5000 bytes shows "4 kB" and 3,500,000
			// bytes shows "3.34 MB".
			holder.albumText.setText(fileSize < 1024 ? fileSize + " Bytes" :
					fileSize / 1024 < 1024 ? fileSize / 1024 + " kB" :
							String.format("%.2f", fileSize / 1024 / 1024f) + " MB");
			holder.moreButton.setOnClickListener((v) -> {
				if (audioFile.exists()) {
					if (audioFile.delete()) {
						Toast.makeText(self, "File Deleted", Toast.LENGTH_SHORT).show();
						offlineAdapter = new SelectableAdapter(ListType.offline, -1);
						queueAdapter = new SelectableAdapter(ListType.storage, -1);
						storageList.setAdapter(queueAdapter);
					}
				}
			});
		} else {
			if (audioFile.exists()) {
				// Rewrites the shared array's sixth entry in place, so itemList needs at least six
				// entries. The menu then offers "delete" or "download" to match the file on disk.
				itemList[5] = "delete";
				holder.playButton.animate().alpha(1).setDuration(0).start();
			} else {
				itemList[5] = "download";
				holder.playButton.animate().alpha(0).setDuration(0).start();
			}
			showItemMenu(holder.moreButton, song, position, itemList);


			if (favourites.get(song.index)) {
				holder.menuButton.setImageResource(R.drawable.thumb_pink);
				// The zero-duration animation snaps the thumb to its start pose, so the following
				// 350 ms animation always plays from the same state.
				holder.menuButton.animate().scaleY(0.5f).scaleX(0.5f).rotation(-60f).setDuration(0).start();
				holder.menuButton.animate().scaleY(0.8f).scaleX(0.8f).translationX(BaseActivity.screenWidth / 2f).rotation(0).setDuration(350).start();
			} else {
				holder.menuButton.setImageResource(R.drawable.thumb);
				holder.menuButton.animate().scaleX(1.3f).scaleY(1.3f).translationX(0).start();
			}
			holder.menuButton.setOnClickListener(view -> {

				toggleFavourite(song.index);
				ImageButton mb1 = (ImageButton) view;

				// Reads the flag after toggleFavourite, so the icon shows the new state.
				if (favourites.get(song.index)) {
					mb1.setImageResource(R.drawable.thumb_pink);
					mb1.animate().scaleY(0.6f).scaleX(0.6f).rotation(-30f).setDuration(0).start();
					mb1.animate().scaleY(0.9f).scaleX(0.9f).translationX(BaseActivity.screenWidth / 2f).rotation(0).setDuration(350).start();
				} else {
					mb1.setImageResource(R.drawable.thumb);
					mb1.animate().scaleX(0.9f).scaleY(0.9f).translationX(0).start();
				}
			});
		}
	}

	// Larger batches are all queued; small ones start the first download at once and queue the second
	@Override
	public void enqueueSongs(ArrayList<Integer> songIds) {

		menuHandler = new DownloadTask(null);

		// Each id is inserted at index 0, so the batch lands in reverse order, with the last id at
		// the front of downloadStack.
		if (songIds.size() > 3)
			for (int i = 0; i < songIds.size(); i++)
				downloadStack.add(0, new PendingDownload(songIds.get(i), 3));
		else {
			// This branch reads songIds.get(0) and get(1), so it expects two or three ids.
			menuHandler.cancelled = true;
			menuHandler.download(songIds.get(0));
			downloadStack.add(new PendingDownload(songIds.get(1), 3));
		}

		if (!chantPlaying)
			new Thread(copyAssetsTask).start();
	}


	@Override
	public void adjustVolume(boolean increase)
	{

		lastPosition = lastPosition + (increase ? 10 : -10);
		// Clamps the level into 0..100 after each ±10 step.
		lastPosition = lastPosition <= 100 ? Math.max(lastPosition, 0) : 100;
		// The slot just past the last song index stores this level, not a song's playback
		// position.
		positions.set(songs.size(), lastPosition);
		// Maps the 0–100 slider position onto a logarithmic gain. With maxVolume 100, position 0
		// gives 1 - log(100)/log(100) = 0, 50 gives about 1 - 0.849 = 0.15, and 90 gives 1 -
		// log(10)/log(100) = 0.5.
		float volume = (float)(1 - (Math.log(maxVolume - lastPosition) / Math.log(maxVolume)));
		if(PlayerState.chantPlayer != null)
			PlayerState.chantPlayer.setVolume(volume, volume);
		showChantNotification();
	}

	@Override
	public void onTabSelected(int tabIndex, int pos) {
		switch (tabIndex) {
			case 0:
				// The tab bar is looked up on first use, because this page can be selected before
				// the field is set.
				if (bottomBar2 == null) {

					bottomBar2 = (SwipeTabLayout) findViewById(R.id.tab);


				}
				ImageButton p = (ImageButton) bottomBar2.findViewById(R.id.addPlaylist);
				switch (pos) {

					case 0:
						altSongList.setAdapter(albumAdapter);
						altSongList.setOnItemClickListener(folderClickListener);
						// The button shrinks over 250 ms and is hidden after 350 ms, so the
						// animation ends before it becomes GONE.
						p.animate().alpha(0).scaleY(0.1f).scaleX(0.1f).setDuration(250L).start();
						altSongList.postDelayed(() -> {
							p.setVisibility(View.GONE);
							findViewById(R.id.initWifi).setVisibility(View.VISIBLE);
						}, 350L);
						break;
					case 1:
						altSongList.setAdapter(artistAdapter2);
						altSongList.setOnItemClickListener(backListener);
						// The button is made visible before the grow animation starts, otherwise
						// the animation would not be seen.
						p.setVisibility(View.VISIBLE);
						p.animate().alpha(1).scaleY(0.6f).scaleX(0.6f).setDuration(250L).start();
						findViewById(R.id.initWifi).setVisibility(View.GONE);
						break;
					case 2:
						altSongList.setAdapter(currentAdapter);
						altSongList.setOnItemClickListener(songClickListener);
						p.animate().alpha(0).scaleY(0.1f).scaleX(0.1f).setDuration(250L).start();
						altSongList.postDelayed(() -> {
							p.setVisibility(View.GONE);
							findViewById(R.id.initWifi).setVisibility(View.VISIBLE);
						}, 350L);
						break;
				}
				break;
			case 1:
				// The tab position is mapped through the adapter's indices to a folder index, and
				// BaseActivity2.currentAlbum is shared statically.
				BaseActivity2.currentAlbum = albumAdapter.indices.get(pos);
				albumSongsAdapter = new SelectableAdapter(ListType.mAudio, albumAdapter.indices.get(pos));
				mainList.setAdapter(albumSongsAdapter);
				mainList.setOnItemClickListener(songClickListener);
				SongGroup currentAlbum = SongActivity.folders.get(BaseActivity2.currentAlbum);
				((TextView) albumHeader.findViewById(R.id.album_name)).setText(Html.fromHtml(currentAlbum.title));
				// The first animation uses duration 0 and jumps the title far above and
				// transparent. The second slides it back in over 300 ms.
				findViewById(R.id.album_name).animate().translationY(BaseActivity.screenWidth * -5).alpha(0).setDuration(0).start();
				findViewById(R.id.album_name).animate().translationY(0).alpha(1).setDuration(300).start();
				if (settings.artMode == 0) {
					// Album art is looked for in filesDir as "arte_" plus the album sequence. If
					// the file is missing, the default drawable and the settings colour are used.
					String fname = "arte_" + currentAlbum.sequence;

					File artPath = new File(BaseActivity.filesDir, fname);   //Get Album art folder

					ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
					if (artPath.exists()) imageView.setImageURI(Uri.fromFile(artPath));
					else {

						imageView.setImageResource(R.drawable.haribol);
						contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

					}
				}
				selectCategory(BaseActivity2.currentAlbum);
				break;

			case 2:
				// Positions 0 and 1 are the fixed Favourites and Offline tabs, and user playlists
				// start at position 2. This is why openListing sets the tab count to the playlist
				// count plus 2.
				if (pos == 0) {
					mainList.setAdapter(favouritesAdapter);
					((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.fav);
					drawerList.setAdapter(alternateAdapter = new SelectableAdapter(ListType.dList, 4));
				} else if (pos == 1) {

					((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.offline);

					mainList.setAdapter(offlineAdapter);
					drawerList.setAdapter(alternateAdapter = new SelectableAdapter(ListType.dList, 5));

				} else {

					downloadAdapter2 = new SelectableAdapter(ListType.plAudios, artistAdapter2.indices.get(pos - 2));

					mainList.setAdapter(downloadAdapter2);

					((TextView) albumHeader.findViewById(R.id.album_name)).setText(SongActivity.playlistNames.get(artistAdapter2.indices.get(pos - 2)));
					drawerList.setAdapter(alternateAdapter = new SelectableAdapter(ListType.dList, 0));

				}

				mainList.setOnItemClickListener(songClickListener);


				break;
			case 3:
				if (settings.artMode == 0) {
					ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
					imageView.setImageResource(R.drawable.haribol);
					contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

				}

				((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.vsongbook);
				mainList.setAdapter(lyricsAdapter3);
				mainList.setOnItemClickListener(playlistClickListener);
				break;
			case 4:
				if (settings.artMode == 0) {
					ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
					imageView.setImageResource(R.drawable.haribol);
					contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

				}
				((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.ext_storage);
				mainList.setAdapter(null);
				mainList.setOnItemClickListener(null);
				break;


			case 5:

				// The header links to the category's songIds value and shows the category title.
				int selectedId = lyricsAdapter3.indices.get(pos);
				((TextView) albumHeader.findViewById(R.id.album_name)).setText(Html.fromHtml("<a href = \"" + SongActivity.categories.get(selectedId).label + "\">" + SongActivity.categories.get(selectedId).name + "</a>"));
				lyricsAdapter = new SelectableAdapter(ListType.lyrics, selectedId);
				mainList.setAdapter(lyricsAdapter);
				mainList.setOnItemClickListener(lyricsClickListener);


				if (settings.artMode == 0) {
					// Category art is stored as "a" plus the category index, and it is fetched in
					// the background when absent.
					final String fname = ("a" + selectedId);

					final File artPath = new File(BaseActivity.filesDir, fname);   //Get Album art folder

					final ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
					if (artPath.exists()) imageView.setImageURI(Uri.fromFile(artPath));
					else {

						imageView.setImageResource(R.drawable.haribol);
						contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));
						new Thread(() -> {

							downloadFile("https://art.example/" + artPath.getName() + ".jpg", artPath.getName());
							runOnUiThread(() -> {
								// The art is applied only if the content page is still showing
								// page 5, so a late download does not overwrite another page.
								if (contentPage.pageId == 5) {

									imageView.setImageURI(Uri.fromFile(artPath));
								}
							});
						}).start();

					}


				}
				break;

			case 6: // Lyrics
				mainList.setAdapter(null);
				contentPage.findViewById(R.id.lyricsHolder).setVisibility(View.VISIBLE);
				findViewById(R.id.invertColor).setVisibility(View.VISIBLE);     //open lyrics page
				// pos is replaced by the index into lyricsList from here on.
				pos = lyricsAdapter.indices.get(pos);
				((TextView) albumHeader.findViewById(R.id.album_name)).setText(SongActivity.lyricsList.get(pos).name);
				// Lyrics starting with "<" are shown as HTML. Other lyrics are centred and set in
				// italics, with each newline turned into a line break.
				String lyrics = loadLyrics(pos, false);
				((TextView) contentPage.findViewById(R.id.lyrics)).setText(Html.fromHtml(lyrics.startsWith("<") ? lyrics : ("<p style=\"text-align: center; font-style: italic\">" + lyrics.replaceAll("\n", "<br/>") + "</p>")));

				if (settings.artMode == 0) {
					ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
					imageView.setImageResource(R.drawable.haribol);
					// The alpha here is a fixed 240 instead of settings.alpha.
					contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(240, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

				}
				break;
			case 7:
				switch (pos) {

					case 0:

						albumList.setAdapter(new SelectableAdapter(ListType.Q, -1));  // Queue
						contentPage2.findViewById(R.id.lyricsHolder).setVisibility(View.GONE);
						findViewById(R.id.volumeControls).setVisibility(View.GONE);
						break;
					case 1:

						((DragGridView) contentPage2.findViewById(R.id.list)).setAdapter(null);
						contentPage2.findViewById(R.id.lyricsHolder).setVisibility(View.GONE);
						findViewById(R.id.volumeControls).setVisibility(View.VISIBLE);
						break;
					case 2:
						((DragGridView) contentPage2.findViewById(R.id.list)).setAdapter(null);  // Open lyrics page from playing section
						contentPage2.findViewById(R.id.lyricsHolder).setVisibility(View.VISIBLE);
						findViewById(R.id.volumeControls).setVisibility(View.GONE);

						bottomBar.findViewById(R.id.invertColor1).setVisibility(View.VISIBLE);

						// Position 2 returns early so invertColor1 stays visible. Positions 0 and
						// 1 fall through and hide it, and any other position changes nothing.
						return;
					default:
						return;

				}
				bottomBar.findViewById(R.id.invertColor1).setVisibility(View.GONE);

				break;

		}


	}

	public void createPlaylistDialog(final int pos, final boolean dialogue, final int id) {
		EditText editText = new EditText(self);

		new AlertDialog.Builder(self).setTitle("Create New Playlist").setPositiveButton("Create", (dialogInterface, i) -> {
			currentPlaylist = editText.getText().toString().trim();

			// The names match the fixed Favourites and Offline tabs. The check is case-sensitive
			// and runs after trimming.
			if (currentPlaylist.equals("Favourites") || currentPlaylist.equals("Offline")) {

				alertBuilder.setMessage("Reserved Names!!!\n\n" + currentPlaylist + "\nCan not be used for playlist name").show();

				return;
			}

			// An existing name is reused rather than created again. playlistNames and
			// playlistSongs are always added to together, so their indices stay aligned.
			if (!SongActivity.playlistNames.contains(currentPlaylist)) {
				SongActivity.playlistNames.add(currentPlaylist);
				SongActivity.playlistSongs.add(new ArrayList<>());

			}


			// -10 means create only, with no item to add.
			if (pos == -10)
				alertBuilder.setMessage("You can add bhajans, lectures, albums or other playlists to this playlist by selecting \"Add to Playlist\" option from their context menu.\nIf another playlist with same name already exists, new playlist will not be created.").show();
			else addToPlaylist(pos, dialogue, id);
			artistAdapter2 = new SelectableAdapter(ListType.playlist, -1);

			// Only the playlist tab shows artistAdapter2, so the list is rebound only when that
			// tab is showing.
			if (bottomBar2.currentTab == 1)
				altSongList.setAdapter(artistAdapter2);


		}).setNegativeButton("Cancel", null).setView(editText).show();
	}

	public final void showSearchOverlay(Song selectedItem) {
		fullScreenPanel.setVisibility(View.VISIBLE);
		searchBox.setText(selectedItem.getCategoryId() < 0 ? "" : SongActivity.lyricsList.get(selectedItem.getCategoryId()).name);
		searchBox.requestFocus();
		inputManager.toggleSoftInput(0, 0);
		findViewById(R.id.searchSettings).setVisibility(View.GONE);
		findViewById(R.id.sSettings).setVisibility(View.GONE);
		lyricClips.clear();
		// Each lyrics entry adds two search rows, its own title and its category's title. Both
		// rows point at lyrics index i, so a category match still selects that entry.
		for (int i = 0; i < SongActivity.lyricsList.size(); i++) {
			lyricClips.add(new Track(SongActivity.lyricsList.get(i).name, 4, 0, i));
			lyricClips.add(new Track(SongActivity.categories.get(SongActivity.lyricsList.get(i).categoryIndex).name, 4, 2, i));
		}
		for (int i = 0; i < SongActivity.categories.size(); i++) {
			lyricClips.add(new Track(SongActivity.categories.get(i).name, 3, 0, i));
		}
		// Move the song to the chosen lyrics entry, then restore the normal search handler
		searchList.setOnItemClickListener((adapterView, view, pos, id) -> {
			Track track = filteredItems.get(pos);
			// Integer.valueOf makes this call remove(Object), dropping the song id rather than the
			// element at that position. Removing before adding keeps the id from being listed
			// twice in the target entry.
			SongActivity.lyricsList.get(track.index).songIndices.remove(Integer.valueOf(selectedItem.index));
			selectedItem.categoryField = "" + track.index;
			SongActivity.lyricsList.get(track.index).songIndices.add(Integer.valueOf(selectedItem.index));
			// The overlay is closed first, and then the normal search handler is put back, so this
			// reassignment handles only one tap.
			onBackPressed();
			searchList.setOnItemClickListener(searchResultClickListener);
		});
	}

	public void shareClip(File file) {
		File source = new File(BaseActivity.filesDir, "bsrm_" + PlayerState.currentSong.sourceCode + ".mp3");
		int durationSec = PlayerState.mediaPlayer.getDuration() / 1000;
		int size = (int) source.length();
		// With a 300 s track in a 6,000,000 byte file, pendingIndex 30 and clipEndSec 60 give
		// startByte 600,000 and endByte 1,200,000, so the clip is 600,000 bytes. The clip length
		// is endByte minus startByte, so clipEndSec must be greater than pendingIndex.
		float start = pendingIndex * 1.0F;
		float duration = durationSec;
		float length = size;
		// Byte offsets of the clip, assuming a constant bit rate
		int startByte = (int) (start / duration * length);
		int endByte = (int) (clipEndSec * 1.0F / duration * length);
		// The whole source file is read into memory, and the clip is then copied out of that
		// buffer.
		byte[] data = new byte[size];
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
			in.read(data, 0, size);
			in.close();
			FileOutputStream out = new FileOutputStream(file);
			int clipLength = endByte - startByte;
			byte[] clip = new byte[clipLength];
			System.arraycopy(data, startByte, clip, 0, clipLength);
			out.write(clip);
			out.close();
			// The clip name is recorded only when the read and the write both finish without an
			// IOException.
			SongActivity.clips.add(file.getName().replace(".mp3", "") + "$b" + formatRange(pendingIndex, clipEndSec));
			clipAdapter.notifyDataSetChanged();
		} catch (IOException e) {
		}
		// The share only goes ahead if the target file exists. A file left from an earlier share
		// is sent even if this copy failed.
		if (!file.exists()) {
			return;
		}
		// The stream is offered as a content URI under this activity's authority. Flag 1 is
		// Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen app read it.
		startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("audio/mp3")
				.putExtra("android.intent.extra.STREAM",
						Uri.parse("content://" + authority + "/" + file.getName()))
				.putExtra("android.intent.extra.TEXT",
						"\ud83d\udc96  " + getString(R.string.app_name)
								+ " \ud83d\udc96  \n\nhttps://play.google.com/store/apps/details?id=" + getPackageName())
				.addFlags(1), "Share Clip"));
	}

	@Override
	public void onNetworkUnavailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(self);
		TextView message = new TextView(self);
		message.setText(R.string.should_play_offline);
		builder.setTitle("Network Not Available").setPositiveButton("Play Offline Audios", (dialogInterface, which) -> {
			PlayerState.currentSong = null;
			player.reset();
			// The bit in the last filterBits entry is OR-ed into barHeight, so tapping again
			// leaves the value unchanged.
			settings.barHeight = settings.barHeight | filterBits[filterBits.length - 1];
			setupAdapters();
		}).setNegativeButton("Cancel", null).setView(message).show();
	}

	@Override
	public void toggleChant() {
		if (PlayerState.chantPlayer == null) {
			// If the chant player still cannot be created, the else branch returns without
			// touching the button or the play state.
			playChant();
		}
		MediaPlayer chant = PlayerState.chantPlayer;
		ImageButton button;
		int icon;
		if (chant != null && chant.isPlaying()) {
			PlayerState.chantPlayer.pause();
			button = (ImageButton) findViewById(R.id.playPauseChantWithSP);
			icon = android.R.drawable.ic_media_play;
		} else {
			MediaPlayer current = PlayerState.chantPlayer;
			if (current == null) {
				return;
			}
			current.start();
			button = (ImageButton) findViewById(R.id.playPauseChantWithSP);
			icon = android.R.drawable.ic_media_pause;
		}
		button.setImageResource(icon);
		showChantNotification();
	}

	public void openListing(int tab, int type) {
		if (type == 2) {
			// The two extra tabs are Favourites and Offline. Dragging is enabled only in this
			// playlist listing.
			contentPage.tabCount = SongActivity.playlistNames.size() + 2;
			contentPage.pageId = 2;
			contentPage.resizeTabs();
			mainList.setDragListener(dragListener);
			((ImageView) contentPage.findViewById(R.id.arte)).setImageResource(R.drawable.haribol);
			contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));
		} else {
			// Type 3 has a single tab. Type 5 uses the number of categories, and the remaining
			// types use the lyric count of the category in lyricsAdapter.
			int count = 1;
			if (type == 1) {
				count = SongActivity.folders.get(albumAdapter.selectedId).children.size();
			} else if (type != 3) {
				count = (type == 5 ? SongActivity.categories : SongActivity.categories.get(lyricsAdapter.selectedId).songIndices).size();
			}
			contentPage.tabCount = count;
			contentPage.pageId = type;
			contentPage.resizeTabs();
			mainList.setDragListener(null);
		}
		View view;
		// For lyrics, the search view is hidden instead of lyricsHolder, which stays visible.
		if (type == 6) {
			mainList.setAdapter(null);
			contentPage.findViewById(R.id.lyricsHolder).setVisibility(View.VISIBLE);
			findViewById(R.id.invertColor).setVisibility(View.VISIBLE);
			view = findViewById(R.id.search);
		} else {
			view = contentPage.findViewById(R.id.lyricsHolder);
		}
		view.setVisibility(View.GONE);
		albumHeader.setVisibility(View.VISIBLE);
		ViewPropertyAnimator animator = albumHeader.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F);
		long duration = 300;
		animator.setDuration(duration).start();
		// The tab bar fades out while the header and content page animate in over the same 300 ms.
		bottomBar2.animate().alpha(0.0F).setDuration(duration).start();
		contentPage.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).setDuration(duration).start();
		contentPage.setTabButtons(tab);
	}

}
