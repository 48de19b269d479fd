/*
 * Drives the app's main screen. It binds to the PlayerState service, builds every list through
 * SelectableAdapter, and routes taps, touches, menus and the back key into playback, downloads,
 * search, bookmarks, clips and a looping chant player. onCreate derives the category filter bits
 * and screen sizes and posts initTask. onStart starts and binds the service, and
 * onServiceConnected restores the comma-separated settings; once the layout is ready it handles
 * the launch intent and starts loadRunnable. Downloads run on worker threads through
 * downloadStack, downloadQueueTask and DownloadTask, which post UI work back with runOnUiThread.
 * Static fields such as settings, currentAlbum and the shared adapters are visible to every
 * instance, and onPause writes the settings line and saveState's lists back to the files
 * directory.
 */
package app.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import app.receiver.Alarm;
import app.receiver.PlayerState;
import app.receiver.receiver;
import app.sQuote;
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends SongActivity implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener {

	// ── File provider authority ──
	public String authority = "com.example.srilaprabhupadavani.provider";

	//Clip handling
	public int clipStartSec = 0;
	// clipStartSec and clipEndSec are seconds into the current track. clipTouchListener sets them
	// from the handle positions and openClipEditor resets them to the whole track.
	// clipClickListener loads a saved range, and shareClip turns the pair into a byte range of the
	// song file.
	public int clipEndSec = 0;


	/** Preferences restored from the backup file */
	// Static settings shared by every instance of this activity class.
	public static class Settings {
		/**
		 * Every field below that the backup stores has a fixed position in the comma-separated
		 * prefs line. onPause writes them in one order and onServiceConnected reads the same
		 * positions back. A new field needs a new position at the end of both. A shorter, older
		 * file then leaves the default in place, because each later read is guarded by a length
		 * test.
		 */
		public int reminderOff = 1;
		public int reminderMinutes = 360;
		public int notificationMode = 1;
		public int noisyAction = 0;
		public int showQuickBall = 1;
		/**
		 * Minutes after midnight for the daily quote alarm; the default 360 is 06:00 AM. The time
		 * picker stores hour × 60 + minute, so 18:45 becomes 1125, and updateTimeButton turns the
		 * value back into a 12-hour label.
		 */
		public int quoteMinutes = 360;
		public int angleStep = 1;
		public int gridColumns = 5;
		/**
		 * alpha and the three channels below run from 0 to 255 and are always combined as
		 * Color.argb(alpha, red, green, blue) for the solid background. applyBackground caps their
		 * seek bars at 255.
		 */
		public int alpha = 245;
		public int backgroundRed = 150;
		public int backgroundGreen = 150;
		public int backgroundBlue = 160;
		/**
		 * 31 is binary 11111.
		 */
		// category filter bits
		public int categoryFilter = 31;
		/**
		 * 1 keeps the content page's album or author art hidden, so the chosen background stays
		 * fixed. 0 shows the art, and onTabSelected then swaps it for each album or category. The
		 * preferences checkbox flips the value with ++ and % 2.
		 */
		public int fixedBackground = 1;
		/**
		 * 1 makes the library web view open a saved .mht archive of a page whenever one exists.
		 * With 0 it does so only when the player is not streaming, or, in the page-link handler,
		 * not playing.
		 */
		public int offlineVedabase = 1;
		/**
		 * Index into PlayerState.audioFocusIcons and audioFocusNames. It is picked from a dialog
		 * list built from those names, so it stays within their length.
		 */
		public int audioFocusMode = 0;
		/**
		 * Index into PlayerState.shakeActionNames; field 24 of the prefs line.
		 */
		public int shakeAction = 0;
		/**
		 * Days of quote pictures fetched ahead by loadRunnable, today first.
		 */
		public int imageDays = 1;
		public String appUrl = "";
		public String artistName = "";
		public String appShareText = "Hare Krishna\nFound wonderful Vaishnava Songs App.\n@appUrl\nPlease install this light weight App and share with your friends as well.\nThank you\n\nYours";
		public String shareSongMessage = "Hare Krishna\nI am listening to @songUrl.";
		/**
		 * An empty value means a solid colour built from the channels above. "sp" and "haribol"
		 * name built-in drawables. Any other value is a URI string that applyBackground reads
		 * through the content resolver.
		 */
		public String backgroundUri = "";
		public String alarmUri = "";
		/**
		 * File path of the chosen notification tone. onActivityResult stores the media DATA column
		 * for request code 3, and the preferences button shows only the part after the last slash.
		 */
		public String notificationTone = "";
		public float lyricsScale = 0;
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


	// Each constant picks a case in SelectableAdapter's constructor and getView. That case decides
	// the row layout, where indices comes from and which item menu the rows get. getCount also
	// recounts some of these types live from their source lists.
	public enum ListType {
		dList,
		dMaharaja,
		fullScreenMenu,
		playlist,
		artist,
		authors,
		lyrics,
		plAudios,
		mAudio,
		Q,
		fav,
		offline,
		allSongs,
		ls,
		downloadManager,
		arts,
		storage,
		bookmark,
		clip,
		vedabase
	}


	// Row views of the song layouts (lia, lias). They are looked up once, when a row is inflated,
	// and kept in the row's tag. Only the search results adapter fills typeText.
	public static class ViewHolder {
		public TextView titleText, artistText, summaryText, authorText, typeText, infoText, languageText;
		public ImageButton downloadIcon, likeButton, moreButton;
		public ImageView icon;
	}

	// These adapters are static, so every instance shares them. downloadDoneRunnable rebuilds
	// artsAdapter and offlineAdapter after each finished download so new files appear.
	public static SelectableAdapter artsAdapter, storageAdapter, fullScreenAdapter;
	public static SelectableAdapter offlineAdapter, vedabaseAdapter;

	public static WifiManager wifiManager;

	// One builder is shared by the simple alerts. Callers that add buttons (saveClip,
	// onRequestPermissionsResult) clear them right after show(), so a later message does not reuse
	// those buttons.
	public static AlertDialog.Builder alertBuilder;

	public static ContentResolver contentResolver;

	// Names of the pictures offered as backgrounds. The arts adapter rebuilds the list: positions
	// 0 and 1 are built-in drawable names, and later entries are file names under
	// BaseActivity.filesDir.
	public static ArrayList<String> artNames = new ArrayList<>();

	/** bookmark entry that was opened last */
	public static String lastBookmark = "";

	// Folder index of the album currently selected. selectAlbum, refreshNowPlaying, onTabSelected
	// and several click listeners set it, and onConfigurationChanged reselects it after rebuilding
	// the views.
	public static int currentAlbum = 0;

	// SimpleDateFormat is not thread-safe, and this one instance is shared by every caller.
	// One formatter is shared by all instances and uses the device's default locale for day and
	// month names.
	public static SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE MMM dd, yyyy", Locale.getDefault());

	// mp3Urls and chantingFiles are parallel arrays: a kind-4 download with index i fetches
	// mp3Urls[i] into chantingFiles[i]. loadRunnable checks only the last file to decide whether
	// to queue the first-run downloads.
	public static String[]
	mp3Urls = {new StringBuilder().append("https://media-host.example/")
			.append("srila_prabhupada_chanting.mp3").toString()},
	chantingFiles = {"srila_prabhupada_chanting.mp3"};

	//Parallel Lang Support
	public static final String[]
			languageNames = {"", "Eng", "Hindi", "Bangoli", "Tamil", "Telugu", "Chinese","Japanese", "Portuguese"},
			// Order matters: the filter menu uses each position as item id and as index into filterBits.
			// filterBits is sized from this array, and onCreate derives one bit per name. Adding or
			// reordering names shifts every bit after it.
			// Index 0 is "Bhajans" and the last entry is "Offline Only". The entries in between follow
			// languageNames shifted by one.
			categoryNames = {"Bhajans", "English", "Hindi",
					"Bangoli", "Tamil Translation", "Telugu Translation",
					"Chinese Translation", "Japanese Translation", "Portuguese Translation", "Offline Only"};

	// Static, so the values outlive an activity instance and are visible to the static helpers.
	// onServiceConnected fills them from the backup and onPause writes them out.
	public static Settings settings = new Settings();

	// Set when a web view reports a load error, which stops onPageFinished from showing that view.
	// The reload and refresh buttons clear it before reloading.
	public static boolean pageLoaded = false;

	public SelectableAdapter favouritesAdapter;
	public SelectableAdapter
	downloadAdapter,
	playlistSongsAdapter,
	clipAdapter;

	public View selectedMenuIcon,
	clipPanel,
	searchPanel,
	fullPlayer;
	public View[] socialButtons;
	public View progressView,
	vedabaseTile,
	clipStartHandle,
	clipEndHandle,
	albumHeader,
	wifiPanel,
	quickMenu,
	//share links
	prefsPanel;

	// Base time in milliseconds. A song's day field counts whole days after it, so the date shown
	// is day × 86,400,000 + timeStamp.
	public long timeStamp;

	public NotificationManager notificationManager;

	public SwipeTabLayout contentPage;

	public PlayerState player;

	public SwipeTabLayout
	wifiTabs,
	playerTabs,
	homeTabs;

	public PlayerPanel playerPanel;

	public EditText searchBox;

	public String searchQuery;

	// Ids of every play/pause button. refreshPlaybackUi sets each button's icon and skips ids that
	// the current layout does not contain.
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
	playerList,
	homeList,
	drawerList;

	public CustomWebView notesWeb;

	public TextView volumeText;

	public CustomWebView vedabaseWeb;

	public TextView titleText;

	public CustomWebView youtubeWeb;

	public TextView clipEndText;

	public DraggableFrame vedabaseContainer;

	public TextView clipStartText;

	public DraggableFrame youtubeContainer;

	public SelectableAdapter lyricsAdapter;

	public ImageButton quickBallButton;

	public SelectableAdapter
	lyricsAdapter2,
	authorsAdapter,
	menuAdapter,
	artistAdapter,
	playlistsAdapter,
	albumAdapter;

	/** maximum stream volume of the device */
	public float maxStreamVolume;

	public SelectableAdapter
	albumSongsAdapter,
	storageSongsAdapter;

	/** The folders that page 1's album tabs were opened over; tab positions map through it. */
	public SelectableAdapter albumTabsAdapter;

	// serviceIntent is created once per instance, in onStart. serviceBound follows the connection
	// callbacks.
	public Intent serviceIntent = null;
	public boolean serviceBound = false;
	// started is set once the launch intent has been handled and loadRunnable started, and
	// layoutReady marks that the views exist. onServiceConnected does that start-up work only when
	// layoutReady is true and started is still false.
	public boolean started = false;
	public boolean layoutReady = false;
	public boolean stopped = false;

	// Receives the player service once bindService in onStart connects. The saved settings are
	// restored here, before any playback or loading starts, because several of them live on the
	// service.
	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// A local binder returns the service object itself, so player can be called directly
			// from here.
			PlayerState.LocalBinder localBinder = (PlayerState.LocalBinder) binder;
			BaseActivity2 activity = BaseActivity2.this;
			activity.player = localBinder.getService();
			activity.serviceBound = true;
			// The service reports playback changes through this static listener, so it is pointed
			// at this activity before anything starts playing.
			PlayerState.listener = activity;

			//Restore comma separated preferences from the backup file
			File file = new File(BaseActivity.filesDir.getPath() + "/toBackup/prefs");
			// try-with-resources closes the reader. A missing prefs file raises
			// FileNotFoundException, which is an IOException, so the catch below leaves every
			// default in place.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
				StringBuilder builder = new StringBuilder();
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					// Lines are joined with \n, so a template text spanning several lines is read
					// back whole; the split that follows is on commas only.
					builder.append(line);
					builder.append("\n");
				}
				String text = builder.toString();
				text.replaceAll(",", " , ");
				// Fields are numbered from 0 in the order onPause writes them. For a saved line
				// "1,360,1,360,...", values[0] is reminderOff 1 and values[3] is quoteMinutes 360.
				String[] values = text.split(",");
				for (int k = 0; k < values.length; k++) {
					// trim drops the spaces and the trailing newline that the read loop added to
					// the last field, so Integer.parseInt gets plain digits.
					values[k] = values[k].trim();
				}
				// Fields 0 to 10 are read without any length test, so the file must hold at least
				// eleven values.
				settings.reminderOff = Integer.parseInt(values[0]);
				settings.reminderMinutes = Integer.parseInt(values[1]);
				settings.notificationMode = Integer.parseInt(values[2]);
				settings.quoteMinutes = Integer.parseInt(values[3]);
				settings.appUrl = values[4];
				settings.artistName = values[5];
				settings.appShareText = values[6];
				settings.shareSongMessage = values[7];
				settings.angleStep = Integer.parseInt(values[8]);
				// Repeat and shuffle are stored on the service object, which is why the settings
				// are restored here and not in onCreate.
				activity.player.repeatMode = Integer.parseInt(values[9]);
				activity.player.shuffle = Integer.parseInt(values[10]) > 0;
				// Fields 11 to 15 are read when the file has more than 15 values.
				if (values.length > 15) {
					// Positions 13 and 14 hold blue and then green, the same order onPause writes
					// them in.
					settings.alpha = Integer.parseInt(values[11]);
					settings.backgroundRed = Integer.parseInt(values[12]);
					settings.backgroundBlue = Integer.parseInt(values[13]);
					settings.backgroundGreen = Integer.parseInt(values[14]);
					settings.backgroundUri = values[15];
				}
				// Each guard tests the length against the highest position it reads. More than 17
				// values means index 17 exists, so reading 16 and 17 is within the array.
				if (values.length > 17) {
					settings.alarmUri = values[16];
					settings.notificationTone = values[17];
				}
				if (values.length > 18) {
					settings.noisyAction = Integer.parseInt(values[18]);
				}
				if (values.length > 20) {
					settings.categoryFilter = Integer.parseInt(values[19]);
					settings.showQuickBall = Integer.parseInt(values[20]);
					// A saved 0 hides the quick ball at once.
					if (settings.showQuickBall == 0) findViewById(R.id.quickBall).setVisibility(View.GONE);
				}
				if (values.length > 21) {
					settings.fixedBackground = Integer.parseInt(values[21]);
				}
				if (values.length > 22) {
					settings.offlineVedabase = Integer.parseInt(values[22]);
				}
				if (values.length > 23) {
					settings.audioFocusMode = Integer.parseInt(values[23]);
				}
				if (values.length > 24) {
					settings.shakeAction = Integer.parseInt(values[24]);
				}
			} catch (IOException e) {
				// An IOException only means that no backup was read; the activity carries on with
				// the defaults.
				e.printStackTrace();
			}
			// Start-up waits for both the bound service and the ready layout. started makes this
			// block run at most once per instance.
			if (activity.layoutReady && !activity.started) {
				activity.started = true;
				activity.handleIntent(activity.getIntent());
				// Playback is resumed only when a player object already exists.
				if (PlayerState.mediaPlayer != null) {
					BaseActivity2.this.player.startPlayback();
				}
				// loadRunnable downloads files, so it runs on a new thread and posts its UI work
				// back.
				new Thread(BaseActivity2.this.loadRunnable).start();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; player keeps its last reference.
			BaseActivity2.this.serviceBound = false;
		}
	};

	// invertColors is flipped by both invert buttons. It decides whether both lyrics views show
	// blue text on the primary colour or white text with a red shadow.
	public boolean invertColors = false;
	public boolean fullScreen = false;
	public boolean searching = false;

	public SelectableAdapter bookmarkAdapter;
	// overlayPopup and menuPopup are built once and then reused. activePopup is whichever one was
	// shown last, and onClick dismisses it at the end of most taps.
	public PopupWindow overlayPopup = null;
	public PopupWindow menuPopup = null;
	public PopupWindow activePopup = null;
	public static ArrayList<String> textList = new ArrayList<>();

	public View splashView;
	// When InitRunnable began, for the splash's minimum time.
	public long startTime;
	public SelectableAdapter allSongsAdapter;

	// Flags
	// autoplay, download, can not be moved to settings as pages might not be initilized
	public boolean autoPlay = true;
	// queueRunning is true while downloadQueueTask loops, so enqueueSongs starts a new queue
	// thread only when none is running. downloading is true while a DownloadTask fetches a song.
	// It decides whether -10 entries are put back on the stack and whether the progress view
	// hides.
	public boolean queueRunning = false, downloading = false;
	public Runnable initTask = new InitRunnable(this);

	// Lists the user declined to download over mobile data are pushed here by the Download All
	// dialog's Cancel button.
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
	public boolean inForeground = true;
	public boolean randomPlayback = false;
	public SeekBar seekBar;
	public SeekBar seekBar2;
	// playChant only ever clears chantPaused; when the flag is set, clearing it is all playChant
	// does.
	public boolean chantPaused = false;
	public static String currentSong = "";
	public float x1;
	public int counter = 0;
	public DownloadTask songDownload;
	public Runnable deferredTask = new DeferredTask(this);
	public DragGridView searchList;

	// Handles taps on folder rows in both the home list and the drawer's album list.
	public AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> view, View item, int position, long id) {
			// The folder is looked up through the home folder list's indices, so position must be
			// a row of artistAdapter.
			SongActivity.SongGroup folder = folders.get(artistAdapter.indices.get(position));
			// An open search panel is closed first, because the listing replaces what it covered.
			if (searchPanel.getVisibility() == View.VISIBLE) {
				onBackPressed();
			}
			// A folder with no sub-folders opens directly as page 1's listing at that row
			// position, and the drawer closes.
			if (folder.children.size() == 0) {
				openListing(position, 1);
				navigator.close();
			} else {
				// A folder with sub-folders becomes currentAlbum and is opened one level down. The
				// position goes through the drawer's album list when the drawer is open, and
				// through the home list otherwise.
				currentAlbum = (!navigator.isOpen() ? artistAdapter : albumAdapter).indices.get(position);
				// Both adapters are rebuilt on the new parent, so the drawer and the home list
				// show the same children and a position in one finds the same folder in the other.
				albumAdapter = new SelectableAdapter(ListType.dMaharaja, currentAlbum);
				if (navigator.isOpen()) {
					drawerList.setAdapter(albumAdapter);
					openListing(position, 1);
					homeList.setAdapter(artistAdapter = new SelectableAdapter(ListType.artist, currentAlbum));
				} else {
					homeList.setAdapter(artistAdapter = new SelectableAdapter(ListType.artist, currentAlbum));
				}
				selectAlbum(currentAlbum);
			}
		}
	};

	public AdapterView.OnItemClickListener songClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> view, View item, int position, long id) {
			// Take over the clicked list as the play queue
			if (fullPlayer.getVisibility() == View.GONE) {
				// The queue is replaced only while the full player is hidden. Tapping a row inside
				// the full player keeps the queue it is working through.
				player.queue.clear();
				// addAll copies the indices, so later filtering or sorting of this adapter does
				// not change the queue.
				player.queue.addAll(((SelectableAdapter) view.getAdapter()).indices);
			}
			// The row position maps through the adapter's indices to a song index, since filtered
			// and sorted lists do not follow the order of songs.
			playTrack(songs.get(((SelectableAdapter) view.getAdapter()).indices.get(position)));
		}
	};

	// A long press does what a tap on the row's menu button does, and returning true consumes the
	// press.
	public AdapterView.OnItemLongClickListener songLongClickListener = BaseActivity2::openItemMenu;

	// Playlist tab rows open page 2, whose first two tabs are Favourites and Offline. The search
	// panel is closed after opening if it was showing.
	public AdapterView.OnItemClickListener playlistClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			openListing(pos, 2);
			if (searchPanel.getVisibility() == View.VISIBLE) onBackPressed();
		}
	};

	public AdapterView.OnItemClickListener authorClickListener = (adapterView, view, pos, id) -> openListing(pos, 5);

	public AdapterView.OnItemClickListener lyricsClickListener = (view, item, position, id) -> openListing(position, 6);

	// SearchItem.type picks the action: 0 plays a song, 1 opens an album tab, 2 a playlist, 3 a
	// category's lyrics list and 4 one lyrics entry.
	public AdapterView.OnItemClickListener searchResultClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> view, View item, int position, long id) {
			SearchItem track = filteredItems.get(position);
			switch (track.type) {
				case 0:
					playTrack(songs.get(track.index));
					break;
				case 1:
					openListing(track.index, 1);
					break;
				case 2:
					// Playlist tabs start at 2, after the Favourites and Offline tabs, so playlist
					// 0 opens as tab 2.
					openListing(track.index + 2, 2);
					break;
				case 3:
					openListing(track.index, 5);
					break;
				case 4:
					// The lyrics page lists one category's entries. The adapter is therefore built
					// for the entry's category first, and the tab is the entry's position in that
					// list.
					lyricsAdapter = new SelectableAdapter(ListType.lyrics, lyricsList.get(track.index).categoryIndex);
					openListing(lyricsAdapter.indices.indexOf(track.index), 6);
					break;
			}
			// The search panel is closed after every result, whatever its type.
			onBackPressed();
		}
	};

	// Mirrors the chant button's visibility, so the menu popup's stop item can match it each time
	// the popup opens.
	public int chantFabVisibility = View.GONE;

	public boolean shuffleQueue = false;

	// Name of the playlist that songs are added to. showPlaylistMenu sets it to the picked title
	// and createPlaylistDialog to the typed name; addToPlaylist finds the list by this name.
	public String currentPlaylist = "untitled";

	/** Date Format **/
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	// Start-up loading on a worker thread. It builds the lists, queues first-run downloads, drains
	// the download queue and then fetches the coming days' quote pictures.
	public Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			// Nothing is loaded until the player service reports that it is ready.
			if (!player.isReady()) return;
			runOnUiThread(showProgressTask);
			// Adapters touch views, so they are built on the UI thread.
			runOnUiThread(() -> setupAdapters());
			// Load Chanting

			if (!new File(BaseActivity.filesDir, chantingFiles[mp3Urls.length - 1]).exists()) {
				// Entries are inserted at the bottom of the stack, and downloadQueueTask takes them
				// from the top. They therefore run after anything already queued, in the order
				// added: category images ascending, then type 0 images, then chanting files.
				for (int i = 0; i < categories.size(); i++) downloadStack.add(0, new PendingDownload(i, 1));
				// One type-0 picture per song number, from 0 to BaseActivity.maxSongNumber − 1.
				for (int i = 0; i < BaseActivity.maxSongNumber; i++) downloadStack.add(0, new PendingDownload(i, 0));
				for (int i = 0; i < mp3Urls.length; i++) downloadStack.add(0, new PendingDownload(i, 4));

				// Entries whose files are already on disk are dropped before the queue runs.
				removeDownloaded();
			}

			// The task is run on this thread rather than started on a new one, so the chant icon
			// and quote pictures below wait until the whole queue is done.
			downloadQueueTask.run();
			runOnUiThread(() -> {
				File imageFile;
				// The picture is used only when it is at least 1024 bytes; a shorter file is
				// treated as not yet downloaded.
				if ((imageFile = new File(BaseActivity.filesDir, "a1_compressed1")).exists() && imageFile.length() >= 1024) {
					Uri uri = Uri.fromFile(imageFile);
					((ImageButton) findViewById(R.id.chantWithSPFAB)).setImageURI(uri);
					((ImageButton) vedabaseTile.findViewById(R.id.vedabasebtn)).setImageURI(uri);
					((ImageButton) navigator.findViewById(R.id.vedabasebtn)).setImageURI(uri);
				}
			});

			// Starts at today and moves one day per picture: with imageDays 3, the pictures for
			// today and the next two days are fetched.
			Calendar c = Calendar.getInstance();
			for (int i = 0; i < settings.imageDays; i++) {
				downloadDailyImage(c);
				c.add(Calendar.DAY_OF_YEAR, 1); // Go to next day
			}
		}
	};

	// One flag per category name. The last entry is tested as the download-only flag.
	// one entry per category: Bhajans, English, Hindi, Bangoli, Tamil Translation, Telugu Translation, Chinese Translation, Japanese Translation, Portuguese Translation, Offline Only
	public int[] filterBits = new int[categoryNames.length];

	// search in: all, current list only, all songs, all lyrics
	public boolean[] scopeFlags = {true, true, false, false};
	// Order matches scopeFlags.
	public final String[] searchScopeNames = {"Default", "Current List Only", "All Songs", "All Lyrics"};
	// Column order is file name, album, author, date, then place, matching the strF arrays
	// built in buildSearchItems.
	// Index 0 (Title) cannot be unticked in the search menu, so it stays true.
	public boolean[] columnFlags = {true, true, true, true, true};
	public final String[] fieldNames = {"Title", "Singer", "Author", "Date", "Place"};

	/** Restore Lists **/
	public ArrayList<SearchItem> searchItems = new ArrayList<>();

	// The list the results adapter shows. buildSearchItems starts it as a full copy of
	// searchItems, sorted by title.
	public ArrayList<SearchItem> filteredItems = new ArrayList<>();

	// Upper limit on the rows the results adapter shows, however many items match.
	public int maxResults = 50;

	// Moves the dragged row to the row under the finger in the draggable list on screen: the full
	// player's list while the full player shows, else the main list. A playlist keeps the new order.
	public final DragGridView.DragListener dragListener = new DragGridView.DragListener() {
		@Override
		public void drag(int from, int to) {
			SelectableAdapter list = (SelectableAdapter) (fullPlayer.getVisibility() == View.VISIBLE ? playerList : mainList).getAdapter();
			// Only lists built with DragMode.draggable (favourites, offline, playlist songs,
			// queue) take drags; the others are left unchanged.
			if (list.dragMode != DragMode.draggable) return;
			// remove followed by add moves one entry. [a, b, c, d] dragged from 0 to 2 becomes [b,
			// c, d] and then [b, c, a, d].
			list.indices.add(to, list.indices.remove(from));
			// The playlist gets a copy, so later changes to this adapter's indices do not reach
			// the saved list.
			if (list.listType == ListType.plAudios) playlistSongs.set(list.selectedId, new ArrayList<>(list.indices));
			// The queue's own list moved: the current song keeps its place in the play order.
			if (list.listType == ListType.Q) player.queueIndex = player.queue.indexOf(PlayerState.currentSong.index);
			list.notifyDataSetChanged();
		}
	};

	// Background Tasks
	public Runnable downloadQueueTask = new Runnable() {
		@Override
		public void run() {
			// Set before any work, so an enqueueSongs call made meanwhile does not start a second
			// queue thread.
			queueRunning = true;
			runOnUiThread(showProgressTask);

			// Both background pictures are requested on every run. downloadFile returns at once
			// when a file of 10 bytes or more is already there.
			downloadFile(BaseActivity.prabhupadaVaniUrl + "background_img", "background_img.jpg");
			downloadFile(BaseActivity.prabhupadaVaniUrl + "bg1", "bg1.jpg");

			Stack<PendingDownload> retryStack = new Stack<>();
			while (!downloadStack.isEmpty()) {
				String url, localName;

				// The entry is peeked, and popped only after its file is done, so it stays in
				// downloadStack while it downloads. The download manager therefore shows it in its
				// top row.
				PendingDownload task = downloadStack.peek();
				// Entries of kind -10 are not downloaded. They are set aside and put back
				// afterwards.
				if (task.kind == -10) {
					retryStack.push(task);
					downloadStack.pop();
					continue;
				}
				// Kind 0 is a song's compressed picture, 1 a category picture, 2 a full-size
				// picture, 3 a song's audio and 4 a chant file. Any other kind downloads nothing
				// but is still popped below.
				switch (task.kind) {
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
						// The audio is saved as bsrm_<sourceCode>.mp3, the name the offline and
						// storage lists look for.
						SongActivity.Song song = songs.get(task.songIndex);
						downloadFile(url = song.buildUrl(), localName = "bsrm_" + song.sourceCode + ".mp3");
						break;

					case 4: // Chanting
						downloadFile(url = mp3Urls[task.songIndex], localName = chantingFiles[task.songIndex]);
						break;
				}

				// The UI thread can remove entries while a file downloads, so the pop is guarded
				// against an empty stack.
				if (!downloadStack.isEmpty()) downloadStack.pop();
				// The download manager and the offline list refresh after each entry.
				runOnUiThread(downloadDoneRunnable);
			}

			// Restore Pending Downloads
			while (!retryStack.isEmpty() && downloading) downloadStack.push(retryStack.pop());
			// The -10 entries set aside go back onto the stack above only while a song download is
			// still running; once downloading is false they are dropped. The lists then refresh
			// once more.
			runOnUiThread(downloadDoneRunnable);

			// queueRunning is cleared before the progress check. The progress view stays while a
			// DownloadTask is still active, and that task's finishDownload hides it instead.
			queueRunning = false;
			if (!downloading)
				runOnUiThread(hideProgressTask);
		}
	};

	public Runnable downloadDoneRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the UI thread after each queued download and once when the queue ends.
			BaseAdapter adapter = downloadAdapter;
			if (adapter != null)
				adapter.notifyDataSetChanged();

			// The arts and offline adapters are rebuilt so pictures and songs that just finished
			// appear. The offline list is swapped in only when page 2's Offline tab is showing.
			BaseActivity2.artsAdapter = new SelectableAdapter(ListType.arts, -1);
			BaseActivity2.offlineAdapter = new SelectableAdapter(ListType.offline, -1);

			if (contentPage.pageId == 2 && contentPage.currentTab == 1)
				mainList.setAdapter(offlineAdapter);

		}
	};

	public PopupWindow sharePopup = null;

	// Animate Splash Screen
	public Runnable splashFadeInTask = new Runnable() {
		@Override
		public void run() {
			// ViewPropertyAnimator starts on its own without start(); the fade takes 800 ms.
			splashView.animate().alpha(1).setDuration(800);
		}
	};

	// forward / revert: a press jumps 10 s, holding keeps seeking
	public View.OnTouchListener seekTouchListener = new SeekTouchListener(this);

	// Drags a clip handle along the track bar and turns its x position into a second of the
	// current track.
	public View.OnTouchListener clipTouchListener = new View.OnTouchListener() {
		// durationSec is read from the player at each touch-down, so a new song's length applies
		// to the next drag.
		int durationSec;
		float startX = 0;
		// The bar runs from 6.1 units to the screen width minus 8.1 units of BaseActivity.tenDp,
		// the same places where openClipEditor puts the two handles.
		float minX = BaseActivity.tenDp * 6.1f, maxX = (BaseActivity.screenSize.x) - BaseActivity.tenDp * 8.1f;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			float moveX = event.getRawX();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Keeps the offset between finger and handle, so the handle does not jump under
				// the finger.
				startX = moveX - v.getX();
				// The limits are recomputed on each touch-down because the screen size changes
				// after rotation.
				minX = BaseActivity.tenDp * 6.1f;
				maxX = (BaseActivity.screenSize.x) - BaseActivity.tenDp * 8.1f;

				durationSec = PlayerState.mediaPlayer.getDuration() / 1_000;
			}
			moveX = moveX - startX;
			// The handle is clamped to the bar before it is placed and converted.
			moveX = moveX > maxX ? maxX : Math.max(moveX, minX);

			v.setX(moveX);

			// A linear map from bar position to seconds. With tenDp 10 on a 1080 px screen the bar
			// runs from 61 to 999 px, so a handle at 530 px on a 300 s track gives (530 − 61) ×
			// 300 / 938 = 150 s.
			int pos = (int) ((moveX - minX) * durationSec / (maxX - minX));

			// Update UI
			String timeText = ((pos / 60 / 60 == 0) ? "" : ((((pos / 60 / 60) + "").length() > 1 ? ((pos / 60 / 60) + "") : ("0" + (pos / 60 / 60))) + ":")) +
					(((pos / 60) % 60 + "").length() > 1 ? ((pos / 60) % 60 + "") : ("0" + ((pos / 60) % 60))) + ":" +
					(((pos % 60) + "").length() > 1 ? ((pos % 60) + "") : ("0" + (pos % 60)));

			// The label above is mm:ss with two-digit padding and adds hh: only from one hour on:
			// 150 s reads 02:30 and 3725 s reads 01:02:05. The start handle updates clipStartSec
			// and its label, and any other view is treated as the end handle.
			if (v.getId() == R.id.startPos) {
				clipStartSec = pos;
				clipStartText.setText(timeText);
				// The label is drawn 8 units above the finger and one unit left of the handle, so
				// the finger does not hide it.
				clipStartText.setY(event.getRawY() - BaseActivity.tenDp * 8);
				clipStartText.setX(moveX - BaseActivity.tenDp);

			} else {
				clipEndSec = pos;
				clipEndText.setText(timeText);
				clipEndText.setY(event.getRawY() - BaseActivity.tenDp * 8);
				clipEndText.setX(moveX - BaseActivity.tenDp);
			}

			// Returning true keeps this listener receiving the rest of the gesture.
			return true;
		}
	};


	public Runnable updateRunnable = new UpdateRunnable(this);

	// Opens a saved clip: it jumps to the clip's song at the clip's start, then either shares the
	// existing file or cuts it again.
	public AdapterView.OnItemClickListener clipClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			File dir = getClipsDir(BaseActivity2.this);
			// A clip entry is "title$breference". parseReference turns the reference into the song
			// index at [0], the start second at [1] and the end second at [2].
			String clip = clips.get(i);
			File clipFile = new File(dir, clip.split("\\$b")[0] + ".mp3");
			int[] times = BaseActivity2.this.parseReference(clip.split("\\$b")[1]);
			// startPosition is set on mediaPlayer, so preparePlayer must create it first.
			if (PlayerState.mediaPlayer == null) {
				BaseActivity2.this.player.preparePlayer();
			}
			// The start is stored in milliseconds on the player, so playback begins at the clip.
			PlayerState.mediaPlayer.startPosition = times[1] * 1000;
			// deferPlay is cleared before playTrack, in the same order handleIntent and
			// bookmarkClickListener use.
			player.deferPlay = false;
			playTrack(songs.get(times[0]));
			currentAlbum = PlayerState.currentSong.folderIndex;
			// An existing file is shared through the file provider with a read grant. A missing
			// file is cut again from the song with the saved range.
			if (clipFile.exists()) {
				BaseActivity2.this.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("audio/mp3")
						.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("content://" + BaseActivity2.this.authority + "/" + clipFile.getName()))
						.putExtra(Intent.EXTRA_TEXT,
						"\ud83d\udc96  " + BaseActivity2.this.getString(R.string.app_name)
						+ " \ud83d\udc96  \n\nhttps://play.google.com/store/apps/details?id="
						+ BaseActivity2.this.getPackageName()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
						BaseActivity2.this.getString(R.string.share_clip)));
			} else {
				clipStartSec = times[1];
				clipEndSec = times[2];
				downloadClip(clipFile);
			}
		}
	};

	// Opens a bookmark. It first writes the current position into the bookmark opened before, when
	// that one follows the listening position.
	public AdapterView.OnItemClickListener bookmarkClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			//Update the position stored in the previously opened bookmark
			if (!lastBookmark.isEmpty()) {
				// Bookmark entries are "title$bstate$bt-or-f$bnotes", and "t" marks a bookmark
				// that follows the listening position.
				String[] parts = lastBookmark.split("\\$b");
				if (parts[2].equals("t")) {
					ArrayList<String> list = bookmarks;
					list.set(list.indexOf(lastBookmark), lastBookmark.replace(parts[1],
							encodeTrackState(PlayerState.currentSong.index, true)));
				}
			}
			String bookmark = bookmarks.get(i);
			lastBookmark = bookmark;
			// rest starts after the title, and the state is the part up to the next $b.
			String rest = bookmark.substring(bookmark.indexOf("$b") + 2);
			int[] times = BaseActivity2.this.parseReference(rest.substring(0, rest.indexOf("$b")));
			if (PlayerState.mediaPlayer == null) {
				BaseActivity2.this.player.preparePlayer();
			}
			PlayerState.mediaPlayer.startPosition = times[1] * 1000;
			player.deferPlay = false;
			playTrack(songs.get(times[0]));
			currentAlbum = PlayerState.currentSong.folderIndex;
		}
	};

	// Drags the floating quick ball and treats a nearly still touch as a tap. Released after a
	// drag, the ball snaps to the nearer side.
	public View.OnTouchListener quickBallTouchListener = new View.OnTouchListener() {
		public float downX;
		public float downY;
		public float offsetX;
		public float offsetY;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// Full opacity on touch, undoing hideQuickBall's fade.
				view.animate().alpha(1.0F).setStartDelay(0L).setDuration(0L).start();
				// The offsets keep the finger's point on the ball while it moves, and the down
				// point is kept to tell a tap from a drag.
				offsetX = (downX = event.getRawX()) - view.getX();
				offsetY = (downY = event.getRawY()) - view.getY();
			} else if (action == MotionEvent.ACTION_MOVE) {
				view.setX(event.getRawX() - offsetX);
				view.setY(event.getRawY() - offsetY);
			} else if (action == MotionEvent.ACTION_UP && view.getId() != R.id.iq) {
				// Movement under a third of BaseActivity.tenDp on both axes counts as a tap.
				if (Math.abs(event.getRawX() - downX) < BaseActivity.tenDp / 3.0F
						&& Math.abs(event.getRawY() - downY) < BaseActivity.tenDp / 3.0F) {
					view.performClick();
				} else {
					//Snap to the nearest side, inside the vertical limits
					float x = view.getX();
					float y = view.getY();
					int width = BaseActivity.screenSize.x;
					// Half a unit in from the left edge or 7 units in from the right, whichever
					// side the ball is on.
					float targetX = x < width / 2.0F ? BaseActivity.tenDp / 2.0F : width - BaseActivity.tenDp * 7;
					int height = BaseActivity.screenSize.y;
					int unit = BaseActivity.tenDp;
					// y is kept between 10 units from the top and 12 units from the bottom. With
					// tenDp 10 on a 2000 px screen, 1950 snaps to 1880 and 50 to 100.
					float targetY = y > height - unit * 12 ? BaseActivity.screenSize.y - BaseActivity.tenDp * 12
							: y < unit * 10 ? unit * 10 : y;
					view.animate().translationXBy(targetX - x).translationYBy(targetY - y).setDuration(200L).start();
					// Once snapped, the ball fades and then slides partly off the screen.
					BaseActivity2.this.hideQuickBall(view);
				}
			}
			// While a view with id iq is touched, quickBallButton follows it on every event,
			// offset 4.3 units right and down.
			if (view.getId() == R.id.iq) {
				quickBallButton.setX(BaseActivity.tenDp * 4.3F + view.getX());
				quickBallButton.setY(BaseActivity.tenDp * 4.3F + view.getY());
			}
			return true;
		}
	};

	// Each bar writes one channel of the solid background. The background and its preview are both
	// repainted from all four values on every change, including the setProgress calls made by
	// applyBackground.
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
			background.setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));
			View preview = BaseActivity2.this.findViewById(R.id.prevBackground);
			preview.setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {}
	};

	// Top of the song volume scale, and also the base of the logarithm that maps a volume to a
	// player gain.
	public float maxVolume = 100.0F;      // for volume processing
	// A vertical drag on a volume label. The song-volume view changes the stored volume of the
	// current song or of the chant; any other view changes the device's music stream.
	public View.OnTouchListener volumeTouchListener = new View.OnTouchListener() {

		float startY;
		/** device volume at the time on volume control  */
		int startDeviceVolume;
		/** current song's volume */
		int startSongVolume, volumeIndex = 0;
		boolean songVolumeMode = false;

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// Decided on every event, from the view being touched.
			songVolumeMode = view.getId() == R.id.songVolume;

			int action = event.getAction();
			volumeText.animate().alpha(0.8F).setDuration(0L).start();
			findViewById(R.id.volumeControls).animate().alpha(1.0F).setDuration(0L).start();


			if(action == MotionEvent.ACTION_DOWN){
				startY = event.getRawY();
				float deviceVolumePercentage = PlayerState.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100.0F;

				// Dividing by maxStreamVolume makes this a percentage. Level 7 of 15
				// gives 700 / 15 = 46.
				startDeviceVolume = (int) (deviceVolumePercentage / maxStreamVolume);

				// Index songs.size() is the chant slot, used while the chant controller is
				// visible, so volumes must hold one more entry than songs.
				// -1 while no song has been chosen: there is no song level to start from.
				volumeIndex = findViewById(R.id.chantWithSPController).getVisibility() == View.GONE ?
						(PlayerState.currentSong == null ? -1 : PlayerState.currentSong.index) : songs.size();
				// No start value is read while volumeIndex is -1, and the move step then leaves
				// the song volume unchanged.
				if (volumeIndex >= 0) startSongVolume = volumes.get(volumeIndex);

				//Update Label
				if(songVolumeMode && PlayerState.currentSong != null)
							volumeText.setText(getString(R.string.song_vol, startSongVolume));
				else  volumeText.setText(getString(R.string.device_vol, startDeviceVolume));


			}

			else if(action == MotionEvent.ACTION_MOVE){
				// Dragging up lowers raw Y, so the sign flip makes an upward drag raise the
				// volume. Each BaseActivity.tenDp pixels of travel is 6 points; with a unit of
				// 10, 50 px up gives +30.
				int delta = (int) ((event.getRawY() - startY) * -6.0F / BaseActivity.tenDp);

				// vol stays 100 when the target passes 100, and a negative target becomes 0. With
				// tenDp 10, a start of 80 dragged up by 50 px gives a target of 110, so 100.
				int vol = 100;
				if (songVolumeMode && (PlayerState.currentSong != null || volumeIndex == songs.size())){
					int target = delta + startSongVolume;
					if (target <= 100) vol = Math.max(target, 0);
					chantVolume = vol;
					// The value is stored at volumeIndex in volumes, which saveState writes out;
					// chantVolume is set to it as well.
					volumes.set(volumeIndex, vol);

					volumeText.setText(getString(R.string.song_vol, vol));

					//Convert to log scale
					final float volume = (float) (1.0 - Math.log(Math.max(maxVolume - vol, 1)) / Math.log(maxVolume));


					// The gain computed above is 1 − ln(max(100 − vol, 1)) / ln(100): vol 100
					// gives 1, vol 50 about 0.15 and vol 0 gives 0, so most of the audible change
					// sits near the top. The chant slot sets the chant player's gain. With no
					// media player the event ends here.
					if (volumeIndex == songs.size() && PlayerState.chantPlayer != null)
						PlayerState.chantPlayer.setVolume(volume, volume);
					else if (PlayerState.mediaPlayer == null) return true;
					else PlayerState.mediaPlayer.setVolume(volume, volume);

				}else if (!songVolumeMode){
					int target = delta + startDeviceVolume;
					if (target <= 100) vol = Math.max(target, 0);


					volumeText.setText(getString(R.string.device_vol, vol));

					// The percentage goes back to stream steps and is truncated: 46 % of 15 steps
					// is 6.9, set as 6.
					PlayerState.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (vol * maxStreamVolume / 100.0F), 0);
				}


			}
			else if(action == MotionEvent.ACTION_UP){
				// The label fades out over half a second after release.
				volumeText.animate().alpha(0.0F).setDuration(500L).start();
				// The chant notification shows the volume, so it is rebuilt after a chant change.
				if(volumeIndex == songs.size()) showChantNotification();//update notification
			}
			return true;
		}


	};

	public View.OnTouchListener swipeTouchListener = new SwipeTouchListener(this);

	public AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

			// The drawer closes first. The real work is delayed so that it starts after the close
			// animation.
			navigator.close();

			// The body runs after BaseActivity.animationDuration, the time allowed for the drawer to
			// close.
			view.postDelayed(() -> {

				// The drawer header goes back to the playing song's album before the chosen page
				// opens.
				Song song = PlayerState.currentSong;
				if (song != null) selectAlbum(song.folderIndex);

				// The pressed look moves from the previous menu icon to the tapped row's icon.
				selectedMenuIcon.setPressed(false);
				selectedMenuIcon = view.findViewById(R.id.arte);
				selectedMenuIcon.setPressed(true);
				youtubeContainer.setVisibility(View.GONE);

				// The switch matches the row's label text from a fresh drawer adapter, so the
				// cases must match SelectableAdapter's labels exactly.
				switch (new SelectableAdapter(ListType.dList, -1).labels[i]) {
					case "Library":
						searchPanel.setVisibility(View.GONE);
						searchPanel.animate().alpha(0.0F).scaleX(0.1F).scaleY(0.1F)
								.setDuration(BaseActivity.animationDuration).start();
						// Library only hides the search panel and brings the content page back.
						contentPage.animate().alpha(1.0F).setDuration(BaseActivity.animationDuration).start();
						return;

					case "Video Library":
						youtubeContainer.setVisibility(View.VISIBLE);
						findViewById(R.id.search).setVisibility(View.GONE);
						// The playlist page is loaded only the first time; later visits keep the
						// page the user left.
						if(youtubeWeb.getUrl()==null) youtubeWeb.loadUrl(BaseActivity.youtubePlaylistUrl);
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

					// There is no break: Playing Queue selects the queue tab and then runs the Now
					// Playing steps.
					case "Playing Queue":
						playerTabs.setTabButtons(0);

					case "Now Playing":
						// youtubeContainer was hidden at the start of this block, so this test
						// passes for both the queue and the now-playing rows.
						if (youtubeContainer.getVisibility() == View.GONE) {
							fullPlayer.setVisibility(View.VISIBLE);
							navigator.hideImmediately();
							playerPanel.showPlaybackControls();
							playerPanel.findViewById(R.id.blurredArte).animate().alpha(0.0F)
									.setDuration(300L).start();
							playerPanel.findViewById(R.id.blurredArte).setVisibility(View.GONE);
							playerPanel.findViewById(R.id.blurredArte_).setVisibility(View.GONE);
							vedabaseContainer.setVisibility(View.GONE);
							vedabaseTile.setVisibility(View.GONE);
						}
						break;

					case "Preferences":
						showPreferences();
						break;

					case "Srila Prabhupada Stickers":
						showGrid();
						break;

					case "\uD83D\uDC96 Buy Books \uD83D\uDC96":
						// Menu links open in whatever app handles ACTION_VIEW for them.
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

	// Static, so adapters and listeners can reach it with only an activity reference. The result
	// of mkdir is not checked.
	public static File getClipsDir(BaseActivity2 base) {
		File file = new File(base.getFilesDir(), "clips");
		if (!file.exists()) file.mkdir();
		return file;
	}

	// Shows quoteMinutes as a 12-hour time on the time button.
	public void updateTimeButton() {
		int time = BaseActivity2.settings.quoteMinutes;
		Button button = findViewById(R.id.sp_time);


		// quoteMinutes counts minutes from midnight: 810 gives hour 13, minute 30 and the text
		// "01:30 PM".
		int hour = time / 60;
		int min = time % 60;

		String amPm = hour >= 12 ? " PM" : " AM";
		// Hours 0 and 12 both show as 12, so 5 minutes after midnight reads "12:05 AM".
		String hourText = (hour % 12 == 0 ? 12 : hour % 12) + "";
		String timeText = (hourText.length() > 1 ? "" : "0") + hourText + ":" + (((min + "").length() > 1 ? "" : "0") + min) + amPm;
		button.setText(timeText);
		// The alarm icon uses getDrawable, which exists from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			button.setCompoundDrawablesWithIntrinsicBounds(null,
					null,
					getDrawable(R.drawable.alarm),
					null);
		}
	}

	// Called after playback changes. It refreshes the now-playing texts, the progress, the
	// highlighted row in whichever song list is showing, the play/pause icons and the service
	// notification.
	@Override
	public void refreshPlaybackUi() {
		if (PlayerState.currentSong != null) {
			refreshNowPlaying();
			// ProgressUpdater goes through runOnUiThread, so it runs at once when this is already
			// the UI thread.
			runOnUiThread(new ProgressUpdater(this));

			SelectableAdapter sAdapter;
			// Only one list is updated, checked in this order: an open album or playlist page, the
			// full player's queue tab, then the home All Songs tab.
			if (albumHeader.getVisibility() == View.VISIBLE) {
				sAdapter = (SelectableAdapter) mainList.getAdapter();
				sAdapter.notifyDataSetChanged();
				// setSelection scrolls to the playing song; indexOf gives -1 when the song is not
				// in this list.
				mainList.setSelection(sAdapter.indices.indexOf(PlayerState.currentSong.index));

			} else if (fullPlayer.getVisibility() == View.VISIBLE && playerTabs.currentTab == 0) {
				sAdapter = (SelectableAdapter) playerList.getAdapter();
				sAdapter.notifyDataSetChanged();
				playerList.setSelection(sAdapter.indices.indexOf(PlayerState.currentSong.index));

			} else if (homeTabs.currentTab == 2) {
				allSongsAdapter.notifyDataSetChanged();
				homeList.setSelection(allSongsAdapter.indices.indexOf(PlayerState.currentSong.index));
			}
		}

		// Button Icons
		if (PlayerState.mediaPlayer.isPlaying())
			for (int i : buttonIds) {
				// PlayerState.mediaPlayer must exist here. Its isPlaying decides between the pause
				// and the play icon for every id in buttonIds.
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

		// The service's notification is rebuilt last, so it shows the state set above.
		player.updateNotification();
	}

	// Play/pause for every button, with two special cases checked before the service toggles
	// playback.
	@Override
	public void togglePlayback() {
		// With the clip editor open, play never starts before the clip: a position of 12 s with
		// clipStartSec 30 is moved to 30,000 ms first.
		if (clipPanel.getVisibility() == View.VISIBLE && PlayerState.mediaPlayer != null) {
			// While the clip panel is shown, playback before the clip start is moved to that
			// start. Seconds are converted to milliseconds.
			if (PlayerState.mediaPlayer.getCurrentPosition() < clipStartSec * 1_000)
				PlayerState.mediaPlayer.seekTo(clipStartSec * 1_000);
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

		// Every other case, including when there is no player yet, goes to the service.
		player.startPlayback();
	}

	// Checks the title and range and cleans the title into a file name. It then either asks about
	// an existing file or cuts and shares the clip.
	public void saveClip(String s) {
		if (s.isEmpty()) {
			alertBuilder.setMessage("Set Title").show();
			return;
		}

		// Reversed handles are swapped without a temporary for the start: start 90 and end 30 give
		// end 90 and start 90 + 30 − 90 = 30.
		if (clipStartSec > clipEndSec) {
			int t = clipEndSec;
			clipEndSec = clipStartSec;
			clipStartSec = clipStartSec + t - clipEndSec;
		}

		// Clips must be at least 5 s long: 30 to 34 is refused and 30 to 35 allowed.
		if (clipEndSec - clipStartSec < 5) {
			alertBuilder.setMessage("Clip can not be shorter than 5 Sec").show();
			return;
		}

		// Spaces become underscores and $b is removed, because clip entries are split on $b.
		s = s.trim().replaceAll(" ", "_").replaceAll("\\$b", "").replaceAll(".mp3", "");
		// Cleaning can leave nothing, so the title is checked again.
		if (s.isEmpty()) {
			alertBuilder.setMessage("Set Title").show();
			return;
		}
		// The first letter is upper-cased, as editBookmark does for titles.
		s = s.substring(0, 1).toUpperCase().concat(s.substring(1));

		// Create parent folder if necessary
		File clipsDir = new File(getFilesDir(), "clips");
		if (!clipsDir.exists())
			clipsDir.mkdir();

		File clip = new File(clipsDir, s + ".mp3");
		// An existing file gets Overwrite and Rename choices instead of being replaced without
		// asking.
		if (clip.exists()) {
			alertBuilder.setMessage("File " + clip.getName() + " already exists.")
					.setPositiveButton("Overwrite", (dialog, which) -> {
						// Overwrite deletes the old file and every clip entry with the same title
						// before shareClip cuts it and adds it again, so the list holds one entry
						// per title.
						clip.delete();
						for (int c = clips.size() - 1; c >= 0; c--) {
							if (clips.get(c).split("\\$b")[0].equals(clip.getName().replace(".mp3", ""))) clips.remove(c);
						}

						shareClip(clip);

					}).setNegativeButton("Rename", (dialog, which) -> {
				// Rename strips a numeric _N suffix (2 characters for one digit, 3 for two, 4 for
				// three). It then tries _0, _1, ... until a free name turns up and puts that name
				// in the title box for the user to save again. "Kirtan_3" with Kirtan_0 taken
				// yields "Kirtan_1".
				String clipTitle = clip.getName().replace(".mp3", "");
				int val = 1;
				// Find The appended Number
				try {
					String[] split1 = clipTitle.trim().split("_");
					// A title whose last part is not a number throws here. The catch ignores it
					// and the title is used whole.
					int ext = Integer.parseInt(split1[split1.length - 1]);
					clipTitle = clipTitle.substring(0, clipTitle.length() - (ext >= 10 ? ext >= 100 ? 4 : 3 : 2));
				} catch (Exception e) {
				}

				// Start appending new Value
				File renamed = new File(clip.getParent(), clipTitle + "_0.mp3");
				while (renamed.exists()) {
					renamed = new File(clip.getParent(), clipTitle + "_" + val + ".mp3");
					val++;

				}
				((EditText) findViewById(R.id.clipTitle)).setText(renamed.getName().replace(".mp3", ""));

			}).show();
			// The shared builder's buttons are cleared right after show, so later plain messages
			// appear without them.
			alertBuilder.setPositiveButton(null, null).setNegativeButton(null, null);

		} else shareClip(clip);
	}

	// Moves one step forward in the queue, wrapping around: index 4 of 5 becomes 0. Unlike
	// playTrack, no song is set before startPlayback, so queueIndex is the only choice made here.
	@Override
	public void playNext() {

		if (!player.queue.isEmpty()) player.queueIndex = (player.queueIndex + 1) % player.queue.size();
		PlayerState.currentSong = null;
		player.startPlayback();
	}

	// Saves everything when the activity leaves the foreground: the open bookmark's position, the
	// lists through saveState, and the settings line.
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
			// The bookmark list refreshes so a changed entry shows its new time.
			bookmarkAdapter.notifyDataSetChanged();
		}
		// Saved only once loadCatalogue has loaded the catalogue, so an empty one never overwrites the
		// user's files.
		if (!songs.isEmpty()) {
			saveState();
		}
		// Repeat and shuffle come from the service, so nothing is written until it is bound.
		if (player != null) {
			// Back up the settings as one comma separated line
			try {
				// The whole prefs file is replaced with one line of 25 values, positions 0 to 24,
				// in the order onServiceConnected reads them back.
				FileOutputStream stream = new FileOutputStream(new File(BaseActivity.filesDir.getPath() + "/toBackup/prefs"));
				stream.write((settings.reminderOff + "," + settings.reminderMinutes + "," + settings.notificationMode
						+ "," + settings.quoteMinutes + "," + settings.appUrl + "," + settings.artistName + ","
						+ settings.appShareText + "," + settings.shareSongMessage + "," + settings.angleStep + "," + player.repeatMode
						+ "," + (player.shuffle ? 1 : 0) + "," + settings.alpha + "," + settings.backgroundRed + ","
						+ settings.backgroundBlue + "," + settings.backgroundGreen + "," + settings.backgroundUri + "," + settings.alarmUri
						+ "," + settings.notificationTone + "," + settings.noisyAction + "," + settings.categoryFilter + ","
						+ settings.showQuickBall + "," + settings.fixedBackground + "," + settings.offlineVedabase + "," + settings.audioFocusMode
						+ "," + settings.shakeAction)
						.getBytes());
				stream.close();
				// A marker file holding "1" is written beside the prefs.
				try (FileOutputStream shown = new FileOutputStream(new File(BaseActivity.filesDir, "showHK"))) {
					shown.write("1".getBytes());
				}
			} catch (IOException e) {
			}
		}
	}

	// Acts on a launch intent: the chant notification's action, a shared playlist file or a shared
	// song link. With none of these, it restores the last playing song saved in nowPlaying.
	public final void handleIntent(Intent intent) {
		Uri link = intent.getData();
		final String action = intent.getAction();

		// The chant notification launches with this action, which only opens the controller while
		// the chant player still exists.
		if ("chant_with_prabhupada".equals(action) && PlayerState.chantPlayer != null) {
			showChantController();
			return;
		}
		if (Intent.ACTION_VIEW.equals(action) && link != null) {

			//Open a vaishnava playlist file
			if (link.toString().endsWith(".vpl") || link.toString().startsWith(ContentResolver.SCHEME_CONTENT)) {
				try {
					readPlaylistIds(new InputStreamReader(Objects.requireNonNull(getContentResolver().openInputStream(link))));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// An empty result is reported. Otherwise the playlist menu opens with list type
				// -2, for which addToPlaylist takes its songs from playlistIds.
				if (playlistIds.isEmpty())
					alertBuilder.setMessage("Not a Vaishnava Song Playlist (vpl) file corresponding to this App or playlist is empty").show();
				else showPlaylistMenu(drawerList, -1, -2, false);
				return;
			}
			//Open a vaishnava song file
			int[] r = parseReference(link.toString());
			// Any other link is a song reference, and an index outside the catalogue is ignored.
			if (r[0] < 0 || r[0] >= SongActivity.songs.size()) {
				return;
			}
			// The player object must exist before its start position can be set.
			if (PlayerState.mediaPlayer == null) {
				player.preparePlayer();
			}
			PlayerState.mediaPlayer.startPosition = r[1] * 1000;
			player.deferPlay = false;
			playTrack(SongActivity.songs.get(r[0]));
			currentAlbum = PlayerState.currentSong.folderIndex;
			return;
		}
		// Without a catalogue there is no song to restore.
		if (SongActivity.songs.isEmpty())
			return;
		try {
			// nowPlaying holds one line: either a track state encoded by saveState or a plain song
			// index. A plain number is tried first, then parseReference, then song 0.
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("nowPlaying")));
			String line = reader.readLine();
			if (line != null) {
				// r stays {0, 0} for a plain index, so playback then starts at 0 s.
				int[] r = {0, 0};
				if (!line.isEmpty()) {
					try {
						PlayerState.currentSong = SongActivity.songs.get(Integer.parseInt(line));
					} catch (Exception e) {
						try {
							r = parseReference(line);
							PlayerState.currentSong = SongActivity.songs.get(r[0]);
						} catch (Exception e1) {
							PlayerState.currentSong = SongActivity.songs.get(0);
						}
					}
					// The saved song is prepared only when no player exists yet, so a running
					// player is left alone. startPlayback must create the player before the
					// position can be set, which is why that line comes after the call.
					if (PlayerState.mediaPlayer == null) {
						player.deferPlay = true;
						player.startPlayback();
						PlayerState.mediaPlayer.startPosition = (r[1] * 1000);
					}
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// With the clip editor open and a player present, Previous returns to the clip start instead
	// of changing track.
	@Override
	public void playPrevious() {
		// While the clip panel is shown, "previous" restarts from clipStartSec instead of changing
		// track. This holds only if a player exists.
		if (clipPanel.getVisibility() == View.VISIBLE) {
			PlayerState.Player mediaPlayer = PlayerState.mediaPlayer;
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(clipStartSec * 1000);
				return;
			}
		}
		if (!player.queue.isEmpty()) {
			// Adding the size keeps the result non-negative: index 0 of 5 becomes (5 + 0 − 1) % 5
			// = 4.
			player.queueIndex = (player.queue.size() + player.queueIndex - 1) % player.queue.size();
		}
		PlayerState.currentSong = null;
		player.startPlayback();
	}

	// Makes song the current one and lets the service start it.
	public void playTrack(SongActivity.Song song) {
		PlayerState.currentSong = song;
		player.startPlayback();
	}

	//Drop queued downloads whose file already exists
	public static void removeDownloaded() {
		// After a removal at i, stepping i back makes the loop look at the entry that slid into
		// slot i instead of skipping it.
		for (int i = 0; i < SongActivity.downloadStack.size(); i++) {
			SongActivity.PendingDownload download = SongActivity.downloadStack.get(i);
			int kind = download.kind;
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
				// Kinds 2, 3 and -10 get no file name, so they are never dropped here.
				fileName = "";
			}
			if (!fileName.isEmpty() && new File(BaseActivity.filesDir, fileName).exists()) {
				SongActivity.downloadStack.remove(i);
				i--;
			}
		}
	}

	//Save state of playlists, favourites, Now playing, Downloads, bookmarks and clips
	public static void saveState() {
		// Writes the user's lists to files: playlists, favourites with volumes, the now-playing
		// state, the download queue, bookmarks and clips. An IOException ends the method, and the
		// files after the failing one keep their old contents.
		try {
			File targetLocation = new File(BaseActivity.filesDir, "toBackup");
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}
			String folder = BaseActivity.filesDir.getPath() + "/toBackup/";

			//Write Playlists
			File playlists = new File(folder + "playlists");
			// The list of playlist names is opened and written only after every playlist file is
			// done. An IOException on any step skips all the files after it.
			StringBuilder sb = new StringBuilder();
			// The names file is "name1,name2,". Each playlist's own file, named after the
			// playlist, is "bsrm," followed by one encoded track state and a comma per song, the
			// same format shared .vpl files use.
			for (int i = 0; i < SongActivity.playlistNames.size(); i++) {
				sb.append(SongActivity.playlistNames.get(i));
				sb.append(",");
				//Write individual playlist
				StringBuilder sb1 = new StringBuilder();
				sb1.append("bsrm,");
				for (int j = 0; j < SongActivity.playlistSongs.get(i).size(); j++) {
					sb1.append(encodeTrackState(SongActivity.playlistSongs.get(i).get(j), false));
					sb1.append(",");
				}
				try (FileOutputStream fos1 = new FileOutputStream(new File(folder + SongActivity.playlistNames.get(i)))) {
					fos1.write(sb1.toString().getBytes());
				}
			}
			// The names file is written last, after every playlist file.
			FileOutputStream fos = new FileOutputStream(playlists);
			fos.write(sb.toString().getBytes());
			fos.close();

			//Write favourites including bookmarks state
			sb = new StringBuilder();
			StringBuilder sb1 = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			StringBuilder sb4 = new StringBuilder();
			int i;
			// Per song this records the favourite flag as 1 or 0, its volume and its
			// categoryField. After the loop, i equals favourites.size().
			for (i = 0; i < SongActivity.favourites.size(); i++) {
				sb.append(SongActivity.favourites.get(i) ? "1," : "0,");
				sb1.append(SongActivity.volumes.get(i));
				sb1.append(",");
				sb2.append(SongActivity.songs.get(i).categoryField);
				sb2.append(",");
			}
			// This reads one entry past the loop, so volumes must hold at least
			// favourites.size() + 1 entries. Songs must also hold at least as many entries as
			// favourites.
			sb1.append(SongActivity.volumes.get(i));
			// One last-updated value per lyrics entry, in lyricsList order.
			for (SongActivity.Lyrics lyrics : SongActivity.lyricsList) {
				sb4.append(lyrics.lastUpdated);
				sb4.append(",");
			}
			fos = new FileOutputStream(new File(folder, "favourites"));
			// The favourites file has four lines in this order: favourite flags, volumes, lyrics
			// update times, song categories. Any reader must keep that order.
			fos.write((sb.toString() + "\n" + sb1.toString() + "\n" + sb4.toString() + "\n" + sb2.toString()).getBytes());
			fos.close();

			//Write current song state
			fos = new FileOutputStream(new File(BaseActivity.filesDir, "nowPlaying"));
			// An empty file means nothing was playing, and handleIntent then restores nothing.
			fos.write((PlayerState.currentSong == null ? "" : encodeTrackState(PlayerState.currentSong.index, true)).getBytes());
			fos.close();

			//Write downloads queue state
			fos = new FileOutputStream(new File(BaseActivity.filesDir, "downloadQStack"));
			sb = new StringBuilder();
			// Finished entries are dropped first, so only pending downloads are saved, one
			// "songIndex,kind" line each.
			removeDownloaded();
			for (int j = 0; j < SongActivity.downloadStack.size(); j++) {
				sb.append(SongActivity.downloadStack.get(j).songIndex);
				sb.append(",");
				sb.append(SongActivity.downloadStack.get(j).kind);
				sb.append('\n');
			}
			fos.write(sb.toString().getBytes());
			fos.close();

			//Write bookmark files
			fos = new FileOutputStream(new File(folder, "bookmarks"));
			sb = new StringBuilder();
			// Bookmarks and clips are already $b-joined strings, so they are written as they are,
			// one per line.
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

	// Returns the largest power of two that keeps both halved dimensions at least the requested
	// size. A 3000 × 4000 image requested at 1080 × 1920 gives 2: the halves are 1500 and 2000,
	// which pass at 1 but not at 2, where 1000 < 1920.
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int outHeight = options.outHeight;
		int outWidth = options.outWidth;
		int inSampleSize = 1;
		if (outHeight > reqHeight || outWidth > reqWidth) {
			int halfHeight = outHeight / 2;
			int halfWidth = outWidth / 2;
			for (; halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth; inSampleSize *= 2) {}
		}
		return inSampleSize;
	}

	// Static entry point for code that holds only an activity reference.
	public static void openSearchOverlay(BaseActivity2 activity, SongActivity.Song song) {
		activity.showSearchOverlay(song);
	}

	//Download into the files dir unless already present; an HTML response is discarded
	public static void downloadFile(String url, String fileName) {
		// The wake lock keeps the CPU running for up to ten minutes while the file downloads, and
		// is released at the end if still held.
		BaseActivity.wakeLock.acquire(600000L);
		File file = new File(BaseActivity.filesDir, fileName);
		// A file under 10 bytes counts as missing and is fetched again.
		if (!file.exists() || file.length() < 10L) {
			try (InputStream stream = new BufferedInputStream(new URL(url).openStream());
				 FileOutputStream output = new FileOutputStream(file.getPath())) {
				byte[] buffer = new byte[1024];
				int read = stream.read(buffer);
				// The first 1024 bytes decide. An empty response, or one whose text starts with
				// "<" like an HTML error page, is not kept.
				if (read != -1 && !new String(buffer, StandardCharsets.UTF_8).startsWith("<")) {
					do {
						output.write(buffer, 0, read);
						read = stream.read(buffer);
					} while (-1 != read);
				} else {
					// Opening the output stream already created the file, so it is deleted.
					file.delete();
				}
			} catch (IOException e) {
				// A part left by a failed download would pass the length check above next time.
				file.delete();
			}
		}
		if (BaseActivity.wakeLock.isHeld()) {
			BaseActivity.wakeLock.release();
		}
	}

	// The picture for the given day is named from the month name and day, such as "March_05", in
	// the device's default locale. The request asks for a .webp name and the local copy gets a
	// .png name, which is the name shareQuote looks for.
	public static void downloadDailyImage(Calendar calendar) {
		String day = DateFormat.format("MMMM_dd", calendar.getTime()).toString();
		File file = new File(BaseActivity.filesDir, day + ".png");
		if (!file.exists()) {
			downloadFile("https://files.example/q/master/" + day + ".webp", file.getName());
		}
	}

	// Stops the parent from taking over the gesture. Returning false lets the view still handle
	// the event.
	public static boolean disallowParentIntercept(View view, MotionEvent event) {
		view.getParent().requestDisallowInterceptTouchEvent(true);
		return false;
	}

	public static boolean onNoisyActionSelected(View view, MenuItem item) {
		// The item order is used both as the stored choice and as the index into noisyActionNames.
		settings.noisyAction = item.getOrder();
		((Button) view).setText(PlayerState.noisyActionNames[item.getOrder()]);
		return false;
	}

	//Encode song index, song id and (optionally) current position as characters in a custom base
	public static String encodeTrackState(int index, boolean withPosition) {
		// The result is "index/id/seconds", each number written least significant digit first with
		// one char per digit: the digit in base BaseActivity.encodeRadix plus
		// BaseActivity.encodeBase. With radix R, an index of 2R + 3 becomes the char for 3
		// followed by the char for 2.
		StringBuilder builder = new StringBuilder();
		// The song id is the song's sourceCode cast to int.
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
		// Seconds are added only when asked for and when this song is the one loaded in a prepared
		// player. Otherwise the third part is "?".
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

	// Returns true to consume the long press, even when the row has no menu button.
	public static boolean openItemMenu(AdapterView<?> parent, View view, int position, long id) {
		View menu = view.findViewById(R.id.list_menu);
		if (menu != null) {
			menu.performClick();
		}
		return true;
	}

	// Pulls the video container down to a small top margin once its web view has history.
	// onBackPressed moves it back up when the history runs out.
	public void adjustWebMargin() {
		if (youtubeWeb.canGoBack()) {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) youtubeContainer.getLayoutParams();
			// scaleFactor is pixels per dp, so the margin is about 1.5 dp, truncated to whole
			// pixels.
			layoutParams.topMargin = (int) (BaseActivity.scaleFactor * 1.5);
			youtubeContainer.setLayoutParams(layoutParams);
		}
	}

	// Rebuilds the lists after the catalogue or the category filter changes. Each adapter keeps
	// its previous selectedId, and a list view gets the new adapter only when it is the list
	// showing.
	public void setupAdapters() {
		allSongsAdapter = new SelectableAdapter(ListType.allSongs, -1);
		if (homeTabs.currentTab == 2) {
			homeList.setAdapter(allSongsAdapter);
		}
		// The artist and album lists rebuild on the folder they showed before, or on folder 0 the
		// first time.
		artistAdapter = new SelectableAdapter(ListType.artist, artistAdapter == null ? 0 : artistAdapter.selectedId);
		albumAdapter = new SelectableAdapter(ListType.dMaharaja, albumAdapter == null ? 0 : albumAdapter.selectedId);
		if (homeTabs.currentTab == 0) {
			homeList.setAdapter(artistAdapter);
			homeList.setOnItemClickListener(folderClickListener);
		}
		// playlistSongsAdapter is rebuilt only when at least one playlist exists.
		if (SongActivity.playlistSongs.size() > 0) {
			playlistSongsAdapter = new SelectableAdapter(ListType.plAudios, playlistSongsAdapter == null ? 0 : playlistSongsAdapter.selectedId);
		}
		offlineAdapter = new SelectableAdapter(ListType.offline, -1);
		favouritesAdapter = new SelectableAdapter(ListType.fav, -1);
		// On page 2, tab 0 is favourites, tab 1 offline and later tabs the open playlist.
		if (contentPage.pageId == 2 && contentPage.currentTab == 0) {
			mainList.setAdapter(favouritesAdapter);
		} else if (contentPage.pageId == 2 && contentPage.currentTab == 1) {
			mainList.setAdapter(offlineAdapter);
		} else if (contentPage.pageId == 2) {
			mainList.setAdapter(playlistSongsAdapter);
		}
		albumSongsAdapter = new SelectableAdapter(ListType.mAudio, albumSongsAdapter != null ? albumSongsAdapter.selectedId : 0);
		if (contentPage.pageId == 1) {
			mainList.setAdapter(albumSongsAdapter);
		}
		// The drawer is refreshed last, after the adapters it may read exist.
		navigator.refresh();
	}

	// Applies settings.backgroundUri. An empty value loads the colour seek bars, whose listener
	// paints the colour. A built-in name sets both image views, and any other URI is decoded at
	// screen size and as a small preview.
	public void applyBackground() {
		if (settings.backgroundUri.isEmpty()) {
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
			if (settings.backgroundUri.equals("sp")) {
				drawable = R.drawable.sp;
			} else if (settings.backgroundUri.equals("haribol")) {
				drawable = R.drawable.haribol;
			} else {
				Uri uri = Uri.parse(settings.backgroundUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the image's size.
				options.inJustDecodeBounds = true;
				try {
					InputStream stream = getContentResolver().openInputStream(uri);
					BitmapFactory.decodeStream(stream, null, options);
					if (stream != null) {
						stream.close();
					}
					// The same bounds give two sample sizes, one for the full screen and one for a
					// preview 10 dp (scaleFactor × 10) square.
					options.inSampleSize = calculateInSampleSize(options, BaseActivity.screenSize.x, BaseActivity.screenSize.y);
					int thumbSampleSize = calculateInSampleSize(options, BaseActivity.scaleFactor * 10, BaseActivity.scaleFactor * 10);
					options.inJustDecodeBounds = false;
					// Each decode opens a new stream, because decodeStream consumes the stream it
					// reads.
					InputStream fullStream = getContentResolver().openInputStream(uri);
					((ImageView) findViewById(R.id.bg_arte))
							.setImageBitmap(BitmapFactory.decodeStream(fullStream, null, options));
					if (fullStream != null) {
						fullStream.close();
					}
					options.inSampleSize = thumbSampleSize;
					InputStream thumbStream = getContentResolver().openInputStream(uri);
					((ImageView) findViewById(R.id.prevBackground))
							.setImageBitmap(BitmapFactory.decodeStream(thumbStream, null, options));
					if (thumbStream != null) {
						thumbStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A URI background returns here; only the built-in names reach the drawable lines
				// below.
				return;
			}
			((ImageView) findViewById(R.id.prevBackground)).setImageResource(drawable);
			((ImageView) findViewById(R.id.bg_arte)).setImageResource(drawable);
		}
	}

	// Fills the player panel for PlayerState.currentSong: date and place, titles, album, speed,
	// author menu, art and lyrics.
	public void refreshNowPlaying() {
		// Falls back to the first song when none is set, so the rest of the method always has a
		// song.
		if (PlayerState.currentSong == null) PlayerState.currentSong = songs.get(0);

		// The song's day number counts whole days after timeStamp
		String date_place = (PlayerState.currentSong.day == 0L) ? placeNames[PlayerState.currentSong.placeIndex] : dateFormat2.format(PlayerState.currentSong.day * 3600000L * 24L + timeStamp) + " " + placeNames[PlayerState.currentSong.placeIndex];

		((TextView) findViewById(R.id.date_place_)).setText(date_place);
		((TextView) findViewById(R.id.title1)).setText(PlayerState.currentSong.fileName);
		((TextView) findViewById(R.id.title_)).setText(PlayerState.currentSong.fileName);

		((TextView) findViewById(R.id.artist1)).setText(folders.get(PlayerState.currentSong.folderIndex).title);
		((TextView) findViewById(R.id.artist_)).setText(folders.get(PlayerState.currentSong.folderIndex).title);

		((ImageButton) findViewById(R.id.audio_focus_mode)).setImageResource(PlayerState.audioFocusIcons[settings.audioFocusMode]);

		// Speed needs API 23. A player that cannot report its playback params leaves the label as
		// it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PlayerState.mediaPlayer != null) {
			try {
				((Button) findViewById(R.id.speed)).setText(String.format("%s \u00d7", PlayerState.mediaPlayer.getPlaybackParams().getSpeed()));
			} catch (Exception e) {
			}
		}

		// ci is the category of the song's lyrics entry, or -1 when it has none.
		int ci = (PlayerState.currentSong.getLyricsIndex() < 0) ? -1 : lyricsList.get(PlayerState.currentSong.getLyricsIndex()).categoryIndex;
		// When present, labels holds three parallel lists: page paths at 0, menu titles at 1, and
		// at 2 the text shown as the author.
		ArrayList<ArrayList<String>> labels = PlayerState.currentSong.getAllLabels();
		TextView popupAuthor = findViewById(R.id.author_);
		if (labels != null) {
			popupAuthor.setText(String.format("%s ", labels.get(2).get(0)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				popupAuthor.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(android.R.drawable.arrow_down_float), null);
			popupAuthor.setBackgroundResource(R.drawable.rect);
			// The author label opens a menu of the song's pages, and each item loads its path in
			// the library web view.
			popupAuthor.setOnClickListener(view -> {
				PopupMenu popup = new PopupMenu(self, view);
				for (int j = 0; j < labels.get(0).size(); j++)
					popup.getMenu().add(0, j, j, labels.get(1).get(j));
				popup.setOnMenuItemClickListener(item -> {
					loadVedabasePage(labels.get(0).get(item.getOrder()));
					return false;
				});
				popup.show();
			});

		} else {
			popupAuthor.setBackgroundColor(Color.TRANSPARENT);
			// The "by" line appears only for categories 1 to size − 2, leaving out the first and
			// the last category.
			popupAuthor.setText((ci > 0 && ci < categories.size() - 1) ? "by " + categories.get(ci).name : "");
			popupAuthor.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		// The art file follows the song number; a negative number uses the folder's picture
		// instead.
		String fileName = "arte_" + PlayerState.currentSong.number;
		if (PlayerState.currentSong.number < 0)
			fileName = "arte_" + folders.get(PlayerState.currentSong.folderIndex).sequence;
		// Also records the playing song's folder as currentAlbum.
		selectAlbum(currentAlbum = PlayerState.currentSong.folderIndex);

		/*Download image*/
		ImageView arte = navigator.findViewById(R.id.arte), arte2 = fullPlayer.findViewById(R.id.arte), arte_ = findViewById(R.id.arte_), blurredArte = findViewById(R.id.blurredArte);
		File imgFile = new File(BaseActivity.filesDir, fileName);
		// Files of 20 bytes or less count as missing.
		if (imgFile.exists() && imgFile.length() > 20L) {
			arte.setImageURI(Uri.fromFile(imgFile));
			arte2.setImageURI(Uri.fromFile(imgFile));

			arte_.setImageURI(Uri.fromFile(imgFile));
			blurredArte.setImageURI(Uri.fromFile(imgFile));
		} else {

			// The placeholder shows while the picture downloads on a worker thread.
			arte2.setImageResource(R.drawable.haribol);

			blurredArte.setImageResource(R.drawable.haribol);

			String finalFileName = fileName;
			new Thread(() -> {
				downloadFile("https://artwork-host.example/" + finalFileName, imgFile.getName());

				runOnUiThread(() -> {
					// A failed or too-small download switches the song to its folder's artwork
					// number, so the refresh that follows builds the folder's file name instead.
					// Once the folder's own artwork has failed too, the placeholder stays.
					if (!imgFile.exists() || imgFile.length() <= 20L) {
						if (imgFile.getName().equals("arte_" + folders.get(PlayerState.currentSong.folderIndex).sequence))
							return;
						PlayerState.currentSong.number = folders.get(PlayerState.currentSong.folderIndex).sequence;
					}
					// Refreshing again shows the new picture or, after a failed song picture,
					// tries the folder's. The name check above stops this once the folder's
					// picture has failed too.
					refreshNowPlaying();
				});
			}).start();
		}


		// A lyrics index of -1 means the song has no lyrics. The newlines pad the message toward
		// the middle of the scrolling view.
		if (PlayerState.currentSong.getLyricsIndex() == -1)
			((TextView) playerTabs.findViewById(R.id.lyrics)).setText("\n\n\n\n\n\n\n\n\nLyrics not available\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
		else {
			// Text that already starts with an HTML tag is shown as it is. Plain text is centred
			// and italic, with its newlines turned into <br/>.
			String text = loadLyrics(PlayerState.currentSong.getLyricsIndex(), false);
			((TextView) playerTabs.findViewById(R.id.lyrics)).setText(Html.fromHtml(text.startsWith("<") ? text : "<p style=\"text-align: center; font-style: italic\">" + text.replaceAll("\n", "<br/>") + "</p>"));
		}
	}

	// Sets which groups the search list draws from. Index 1 means the current page's list, index 2
	// means every song and playlist and the album list's folders, and index 3 means lyrics and
	// categories. This method never sets index 2.
	public void updateScopeFlags() {
		// On the authors (3) or lyrics (5) page, while the home tabs are not fully opaque, the
		// search covers all lyrics and categories instead of the page list.
		if (homeTabs.getAlpha() != 1f && (contentPage.pageId == 3 || contentPage.pageId == 5)) {
			scopeFlags[0] = true;
			scopeFlags[1] = false;
			scopeFlags[2] = false;
			scopeFlags[3] = true;
		} else {
			scopeFlags[0] = true;
			scopeFlags[1] = true;
			scopeFlags[2] = false;
			scopeFlags[3] = false;
		}
	}

	// Opens the preferences panel with the current settings shown and the storage list sized to
	// its rows.
	public void showPreferences() {
		// The full player is closed first, so the panel is not left under it.
		if (fullPlayer.getVisibility() == View.VISIBLE) onBackPressed();

		((EditText) prefsPanel.findViewById(R.id.appShareTxt)).setText(settings.appShareText);
		((EditText) prefsPanel.findViewById(R.id.songShareTxt)).setText(settings.shareSongMessage);
		((Button) prefsPanel.findViewById(R.id.becomingNoisyAction)).setText(PlayerState.noisyActionNames[settings.noisyAction]);
		((Button) prefsPanel.findViewById(R.id.shakeAction)).setText(PlayerState.shakeActionNames[settings.shakeAction]);

		// Only the last path segment of the tone is shown: "/sdcard/tones/bell.ogg" shows as
		// "bell.ogg".
		String tone = settings.notificationTone;
		((Button) findViewById(R.id.sp_not_sound)).setText(tone.substring(tone.lastIndexOf('/') + 1));

		((CheckBox) findViewById(R.id.showFab)).setChecked(settings.showQuickBall == 1);

		((CheckBox) findViewById(R.id.fixedBackground)).setChecked(settings.fixedBackground == 1);

		((CheckBox) findViewById(R.id.offlineVedabase)).setChecked(settings.offlineVedabase == 1);

		updateTimeButton();

		/*Show storage info*/
		navigator.hideImmediately();

		// The storage list gets a fresh adapter, replacing any earlier one.
		storageSongsAdapter = new SelectableAdapter(ListType.storage, -1);
		storageList.setAdapter(storageSongsAdapter);
		ViewGroup.LayoutParams layoutParams = storageList.getLayoutParams();
		// The list is made tall enough for every row, 6.9 units each, so it never scrolls inside
		// the panel: 4 songs with tenDp 30 give 828 px.
		layoutParams.height = (int) (6.9 * storageSongsAdapter.count * BaseActivity.tenDp);
		storageList.setLayoutParams(layoutParams);

		prefsPanel.setVisibility(View.VISIBLE);
	}

	// Builds the list that search runs over from scopeFlags and columnFlags, then sorts it by
	// title and copies it to filteredItems.
	public void buildSearchItems() {
		searchItems.clear();

		if (scopeFlags[1]) {
			// With the home tabs fully shown, the current home tab decides; otherwise the open
			// content page does.
			if (homeTabs.getAlpha() == 1f) {
				switch (homeTabs.currentTab) {
					case 0: //albums
						// Album items carry their row position in artistAdapter, which
						// searchResultClickListener opens as a tab.
						for (int i = 0; i < artistAdapter.indices.size(); i++)
							searchItems.add(new SearchItem(folders.get(artistAdapter.indices.get(i)).title, 1, 0, i));
						break;
					case 1: //playlists
						for (int i = 0; i < playlistNames.size(); i++)
							searchItems.add(new SearchItem(playlistNames.get(i), 2, 0, i));
						break;
					case 2: //EVERYTHING
						// Each song adds one item per ticked, non-empty field, all pointing at
						// song.index. A song can therefore appear several times: once under its
						// title, once under its album, and so on.
						for (Song song : songs) {
							String author = (song.getLyricsIndex() == -1) ? "" : categories.get(lyricsList.get(song.getLyricsIndex()).categoryIndex).name;

							String alb = folders.get(song.folderIndex).title;
							// Worked example: day 2 gives 2 × 86,400,000 = 172,800,000 ms past
							// timeStamp. The long literals keep the product from overflowing int.
							String date = (song.day == 0L) ? "" : dateFormat2.format(song.day * 3600000L * 24L + timeStamp);
							String[] strF = {song.fileName, alb, author, date, placeNames[song.placeIndex]};

							for (int i = 0; i < 5; i++) {
								if (columnFlags[i] && !strF[i].isEmpty())
									searchItems.add(new SearchItem(strF[i], 0, i, song.index));
							}
						}
						break;

				}
			} else {
				switch (contentPage.pageId) {
					case 1: //songs
						for (int i : albumSongsAdapter.indices) {
							Song song = songs.get(i);
							String author = (song.getLyricsIndex() == -1) ? "" : categories.get(lyricsList.get(song.getLyricsIndex()).categoryIndex).name;

							String alb = folders.get(song.folderIndex).title;
							String date = (song.day == 0L) ? "" : dateFormat2.format(song.day * 3600000L * 24L + timeStamp);
							String[] strF = {song.fileName, alb, author, date, placeNames[song.placeIndex]};

							for (int ii = 0; ii < 5; ii++) {
								if (columnFlags[ii] && !strF[ii].isEmpty())
									searchItems.add(new SearchItem(strF[ii], 0, ii, song.index));
							}
						}
						break;
					case 2://fav
						ArrayList<Integer> current;
						// Tab 0 is favourites and tab 1 offline; later tabs index playlistSongs
						// directly with tab − 2.
						if ((contentPage.currentTab == 0))
							current = favouritesAdapter.indices;
						else if (contentPage.currentTab == 1)
							current = offlineAdapter.indices;
						else current = playlistSongs.get(contentPage.currentTab - 2);

						for (int index : current) {
							Song song = songs.get(index);
							String author = (song.getLyricsIndex() == -1) ? "" : categories.get(lyricsList.get(song.getLyricsIndex()).categoryIndex).name;
							String alb = folders.get(song.folderIndex).title;
							String date = (song.day == 0L) ? "" : dateFormat2.format(song.day * 3600000L * 24L + timeStamp);
							String[] strF = {song.fileName, alb, author, date, placeNames[song.placeIndex]};

							for (int ii = 0; ii < 5; ii++) {
								if (columnFlags[ii] && !strF[ii].isEmpty())
									searchItems.add(new SearchItem(strF[ii], 0, ii, song.index));
							}
						}
						break;
					case 3://authors
						for (int i = 0; i < categories.size(); i++)
							searchItems.add(new SearchItem(categories.get(i).name, 3, 0, i));
						break;
					case 5://lyrics
						// The lyrics page lists the entries of the category at the current tab.
						for (int index : categories.get(contentPage.currentTab).lyricsIndices) {
							searchItems.add(new SearchItem(lyricsList.get(index).name, 4, 0, index));
						}
						break;
				}
			}
		} else {
			// Without the current-list scope, index 2 adds all songs, folders and playlists, and
			// index 3 adds all lyrics entries and categories.
			if (scopeFlags[2]) {
				for (Song song : songs) {
					String author = (song.getLyricsIndex() == -1) ? "" : categories.get(lyricsList.get(song.getLyricsIndex()).categoryIndex).name;

					String alb = folders.get(song.folderIndex).title;
					String date = (song.day == 0L) ? "" : dateFormat2.format(song.day * 3600000L * 24L + timeStamp);
					String[] strF = {song.fileName, alb, author, date, placeNames[song.placeIndex]};

					for (int i = 0; i < 5; i++) {
						if (columnFlags[i] && !strF[i].isEmpty())
							searchItems.add(new SearchItem(strF[i], 0, i, song.index));
					}
				}

				for (int i = 0; i < artistAdapter.indices.size(); i++)
					searchItems.add(new SearchItem(folders.get(artistAdapter.indices.get(i)).title, 1, 0, i));

				for (int i = 0; i < playlistNames.size(); i++)
					searchItems.add(new SearchItem(playlistNames.get(i), 2, 0, i));
			}
			if (scopeFlags[3]) {

				for (int i = 0; i < lyricsList.size(); i++) {
					// Each lyrics entry is added twice, under its own name and under its
					// category's name, and both items open the entry.
					searchItems.add(new SearchItem(lyricsList.get(i).name, 4, 0, i));
					searchItems.add(new SearchItem(categories.get(lyricsList.get(i).categoryIndex).name, 4, 2, i));
				}

				for (int i = 0; i < categories.size(); i++)
					searchItems.add(new SearchItem(categories.get(i).name, 3, 0, i));
			}

		}
		// The sort ignores case, so "abc" and "ABC" sit together. filteredItems starts as the
		// whole sorted list.
		Collections.sort(searchItems, (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));
		filteredItems.clear();
		filteredItems.addAll(searchItems);
	}

	// Pink marks an active control and grey an inactive one, for shuffle, favourite and repeat.
	public void updateControlColors() {
		((ImageButton) findViewById(R.id.shuffle)).setColorFilter(player.shuffle ? 0xFFD81B60 : 0xFF888888);
		// With no current song the favourite lookup throws and only the log line runs; the other
		// buttons are still updated.
		try {
			((ImageButton) findViewById(R.id.like_)).setColorFilter(favourites.get(PlayerState.currentSong.index) ? 0xFFD81B60 : 0xFF888888);
		} catch (Exception e) {
			Log.e("err", Objects.requireNonNull(e.getMessage()));
		}
		ImageButton repeatButton = findViewById(R.id.repeat);

		// repeatMode 0 shows the repeat-one icon and 1 the repeat-all icon; 2 greys out whichever
		// icon is already there.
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

	// Opens the full player with the clip bar in place of its tabs. Nothing happens without a
	// current song or before the layout is ready.
	public void openClipEditor() {
		if (PlayerState.currentSong == null) return;
		if (layoutReady) {
			fullPlayer.setVisibility(View.VISIBLE);

			navigator.hideImmediately();
			bookmarkPanel.close();
			playerPanel.showPlaybackControls();
			playerPanel.findViewById(R.id.blurredArte).animate().alpha(0f).setDuration(300L).start();
			playerPanel.findViewById(R.id.blurredArte).setVisibility(View.GONE);
			playerPanel.findViewById(R.id.blurredArte_).setVisibility(View.GONE);

			playerTabs.setVisibility(View.GONE);
			findViewById(R.id.menu_full_screen).setVisibility(View.GONE);

			vedabaseContainer.setVisibility(View.GONE);
			youtubeContainer.setVisibility(View.GONE);
			vedabaseTile.setVisibility(View.GONE);
			// Positions are in tenDp units. With a unit of 10 px on a 1080 px screen, the
			// start handle sits at 61 px and the end handle at 1080 − 81 = 999 px.
			clipStartHandle.setX(BaseActivity.tenDp * 6.1f);
			clipEndHandle.setX(BaseActivity.screenSize.x - BaseActivity.tenDp * 8.1f);

			// The clip editor opens with the clip starting at zero.
			clipStartSec = 0;
			// The end starts at the track's full length in seconds, so an untouched range covers
			// the whole song.
			clipEndSec = PlayerState.mediaPlayer.getDuration() / 1000;
			// The labels stay empty until a handle is dragged.
			clipStartText.setText("");
			clipEndText.setText("");
			clipPanel.setVisibility(View.VISIBLE);
		}
	}

	// onTapped shows the full player first. The chant controller then replaces its tabs and panel,
	// showing the chant picture or the built-in one.
	public void showChantController() {
		onTapped();
		youtubeContainer.setVisibility(View.GONE);
		playerTabs.setVisibility(View.GONE);
		playerPanel.setVisibility(View.GONE);
		findViewById(R.id.menu_full_screen).setVisibility(View.GONE);

		ImageView arte2 = fullPlayer.findViewById(R.id.arte);
		File imgFile = new File(BaseActivity.filesDir, "arte_" + 0);
		findViewById(R.id.chantWithSPController).setVisibility(View.VISIBLE);
		if (imgFile.exists()) arte2.setImageURI(Uri.fromFile(imgFile));
		else arte2.setImageResource(R.drawable.sp);
	}

	// Starts the looping chant; the chant file must already be downloaded.
	public void playChant() {
		File file = new File(BaseActivity.filesDir, "srila_prabhupada_chanting.mp3");
		if (!file.exists()) {
			alertBuilder.setMessage("Sorry!\nSrila Prabhupada Chant is unavailable now.\n\nPlease try in a while.").show();
			return;
		}

		// A set chantPaused is only cleared here.
		if (chantPaused) {
			chantPaused = false;
		} else {
			// A player is created only once. prepareAsync keeps the UI responsive, and the
			// listener starts playback when the player is ready.
			if (PlayerState.chantPlayer == null) {
				PlayerState.chantPlayer = new MediaPlayer();
				try {
					PlayerState.chantPlayer.setDataSource(Uri.fromFile(file).toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Once prepared, the chant loops, its floating button appears and then fades
				// aside, and the notification is posted.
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
		// Posting on youtubeContainer runs the margin update on the UI thread 300 ms later.
		youtubeContainer.postDelayed(this::adjustWebMargin, 300L);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public CustomWebView setupWebView(int id, int panelId, boolean zoom) {
		// Sets up one web view and the panel that a fling hides, and returns the view.
		final CustomWebView webView = findViewById(id);

		final View panel = findViewById(panelId);
		final View parent = (View) findViewById(id).getParent();

		// The view stays hidden until a page finishes, so a blank or failed load is never shown.
		webView.setVisibility(View.GONE);
		WebSettings settings = webView.getSettings();
		// LOAD_CACHE_ELSE_NETWORK uses any cached copy, however old, before going to the network.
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
				// After an error pageLoaded is true, and the view stays hidden until a reload
				// clears it.
				if (!pageLoaded) {
					// Keep an offline archive of each visited page
					if (view.getId() == R.id.veda_web_view) {
						// Pages opened from an .mht archive are not archived again.
						if (!url.endsWith(".mht")) {
							File file = getCacheFile(url);
							// An archive is written only on the first visit to a URL, and
							// vedabaseAdapter is refreshed so the new file appears in the list.
							if (!file.exists()) {
								webView.saveWebArchive(file.getAbsolutePath());
								vedabaseFiles.add(file.getName());
								vedabaseAdapter.notifyDataSetChanged();
							}
						}
					}

					webView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
				webView.setVisibility(View.GONE);
				pageLoaded = true;
				TextView statusView = parent.findViewById(R.id.textView2);
				statusView.setText(R.string.error_connecting);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The view is hidden before every navigation and shown again by onPageFinished; a link
				// handed to another app loads nothing here, so the page is shown again at once.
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
					webView.setVisibility(View.VISIBLE);
					try {
						startActivity(intent);
					} catch (android.content.ActivityNotFoundException ignored) {
						// no app takes this link: the page stays as it was
					}
					return true;
				} else {
					if (view.getId() == R.id.veda_web_view) {
						// The saved archive replaces the network page only when offlineVedabase is 1 or
						// nothing is playing.
						if (BaseActivity2.settings.offlineVedabase == 1 || !player.isPlaying()) {
							File file = getCacheFile(url);
							if (file.exists()) {
								view.loadUrl(new StringBuilder().append("file:///").append(file.getAbsolutePath()).toString());
								return true;
							}
						}
					}
				}
				// Returning false lets the web view load the URL itself.
				return false;
			}
		});

		webView.setGestureDetector(new GestureDetector(self, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only single-finger flings of more than 20 px vertically count. Up hides the
				// panel and moves the web view to the top; down shows the panel again.
				if (e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1)
					try {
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
							ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) vedabaseContainer.getLayoutParams();
							// The margin is restored only while vedabaseContainer itself has a non-zero
							// top margin.
							if (marginParams2.topMargin != 0) marginParams.topMargin = tenDp;
							webView.setLayoutParams(marginParams);
							webView.invalidate();
							return false;
						}
					} catch (Exception eee) {
						webView.invalidate();
					}
				return false;
			}

		}));

		return webView;
	}

	// A swipe starting clears the full-screen menu list.
	@Override
	public void onSwipeStart() {
		fullScreenList.setAdapter(null);
	}

	// -1 means the playing song. The favourite flag flips, and the favourites and playlist
	// adapters are rebuilt, since the playlist rows show the favourites count.
	@Override
	public void toggleFavourite(int index) {
		int pos;
		if (index == -1) {
			// With -1 and nothing playing, nothing is toggled.
			if (PlayerState.currentSong == null) return;
			pos = PlayerState.currentSong.index;
		} else pos = index;

		boolean fav = !favourites.get(pos);
		favourites.set(pos, fav);
		favouritesAdapter = new SelectableAdapter(BaseActivity2.ListType.fav, -1);
		playlistsAdapter = new SelectableAdapter(BaseActivity2.ListType.playlist, -1);
		player.refresh();
		if (index == -1) {
			// Scroll away and back so the visible rows redraw
			homeList.scrollListBy(screenSize.y);
			mainList.scrollListBy(screenSize.y);
			playerList.scrollListBy(screenSize.y);

			homeList.scrollListBy(screenSize.y * -1);
			mainList.scrollListBy(screenSize.y * -1);
			playerList.scrollListBy(screenSize.y * -1);

		}
		updateControlColors();
	}

	// Shares a link to a song, where -1 means the playing song. fav is passed to encodeTrackState
	// as withPosition, so true adds the current second.
	@Override
	public void shareSong(int index, boolean fav) {
		int position;
		if (index == -1) {
			if (PlayerState.currentSong == null) return;
			position = PlayerState.currentSong.index;
		} else position = index;

		// Closing the system dialogs first brings the chooser above a pulled-down notification
		// shade.
		sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		// The @songUrl marker is appended if the user removed it, and the change is kept in
		// settings.
		if (!settings.shareSongMessage.contains("@songUrl"))
			settings.shareSongMessage += "\n\n@songUrl";
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, settings.shareSongMessage.replace("@songUrl", new StringBuilder().append("https://songs.example/").append(encodeTrackState(position, fav)).append(" ").toString())),
				"Share Link"));
	}

	// Adds songs to currentPlaylist or, when index is -2 or -3, marks or unmarks them as
	// favourites. listType -2 takes the songs from playlistIds, -1 takes only the song at index,
	// and any other value names a list.
	public void addToPlaylist(int listType, boolean fav, int index) {
		if (listType == -2) {
			ArrayList<Integer> in = this.playlistIds;
			// The playlist is found by name, so currentPlaylist must be an existing playlist's
			// name.
			int playlist = SongActivity.playlistNames.indexOf(this.currentPlaylist);
			for (int j = 0; j < in.size(); j++) {
				int i = in.get(j);
				// Picked as Favourites (index -2), the tracks are marked instead.
				if (index == -2) SongActivity.favourites.set(i, true);
				else if (!SongActivity.playlistSongs.get(playlist).contains(i))
					SongActivity.playlistSongs.get(playlist).add(i);
			}
		} else {
			ArrayList<Integer> in;
			if (listType != -1) {
				if (fav) {
					// With fav set, 0 means favourites, 1 offline tracks and 2 or more the
					// playlist at playlistsAdapter.indices[listType - 2]. Without it, listType is a
					// folder position.
					if (listType == 0) in = this.favouritesAdapter.indices;
					else if (listType == 1) in = offlineAdapter.indices;
					else
						in = SongActivity.playlistSongs.get((this.playlistsAdapter.indices.get(listType - 2)));
				} else in = SongActivity.folders.get(listType).collectSongs();


				int playlist = SongActivity.playlistNames.indexOf(this.currentPlaylist);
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
						// A song already in the playlist is skipped, so adding a list twice does
						// not duplicate entries.
						if (!SongActivity.playlistSongs.get(playlist).contains(i))
							SongActivity.playlistSongs.get(playlist).add(i);
					}
				}
			} else {
				int playlist = SongActivity.playlistNames.indexOf(this.currentPlaylist);
				// A single song that is already present is refused with a message.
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
		// Progress arrives in milliseconds and the seek bar counts seconds.
		seekBar.setProgress((int) (progress / 1000));
	}

	// Shows the about popup. The window is created once at 95 % × 90 % of the screen and placed
	// 2.5 % from the left and 10 % from the top.
	public void showSupportPopup(Activity context) {
		ViewGroup group = context.findViewById(R.id.support_layout);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View inflaterLayout = inflater.inflate(R.layout.support_activity, group);
		TextView about = inflaterLayout.findViewById(R.id.textView);
		about.setText(Html.fromHtml(getString(R.string.about)));
		TextView t = inflaterLayout.findViewById(R.id.textView2);
		t.setMovementMethod(LinkMovementMethod.getInstance());
		// Any other popup is dismissed first, so only one is open.
		if (activePopup != null) activePopup.dismiss();

		if (overlayPopup == null) {
			overlayPopup = new PopupWindow(context);
			overlayPopup.setContentView(inflaterLayout);
			overlayPopup.setWidth((int) (.95 * screenSize.x));
			overlayPopup.setHeight((int) (.90 * screenSize.y));
			overlayPopup.setFocusable(true);
		}
		activePopup = overlayPopup;
		overlayPopup.showAtLocation(inflaterLayout, Gravity.NO_GRAVITY, (int) (.025 * screenSize.x), (int) (.10 * screenSize.y));
	}

	// Sets the notification button's icon for mode 0 (off), 1 (shown, silent) or 2 (with tone)
	// and, when showNot is true, shows a toast saying so.
	public void updateNotificationIcon(Activity activity, int i, int viewId, boolean showNot) {
		final String message;
		switch (i) {
			case 0:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					((Button) prefsPanel.findViewById(viewId)).setCompoundDrawablesWithIntrinsicBounds(null, null, this.getDrawable(R.drawable.not_off), null);
				if (!showNot) return;
				message = "Notification Off";
				break;
			case 1:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					((Button) prefsPanel.findViewById(viewId)).setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getDrawable(R.drawable.not), null);
				if (!showNot) return;
				message = "Notification Shown - Notification Tone Silent";
				break;
			case 2:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					((Button) prefsPanel.findViewById(viewId)).setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getDrawable(R.drawable.not_active), null);
				if (!showNot) return;
				message = "Notification with Alert Tone Active";
				break;
			default:
				return;
		}
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	// Opens the overflow menu, which is built once from layout m and reused.
	public void showMenuPopup(Activity activity, View parent) {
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
		// The stop item appears only while the chant button does.
		Objects.requireNonNull(menuPopup.getContentView()).findViewById(R.id.stop).setVisibility(chantFabVisibility);

		// The button row is hidden over the full player and over the video page.
		if (fullPlayer.getVisibility() == View.VISIBLE || youtubeContainer.getVisibility() == View.VISIBLE)
			menuPopup.getContentView().findViewById(R.id.buttons).setVisibility(View.GONE);
		else menuPopup.getContentView().findViewById(R.id.buttons).setVisibility(View.VISIBLE);

		activePopup = menuPopup;
		// Dropped down from the anchor, but shifted up by 5 units.
		activePopup.showAsDropDown(parent, 0, -5 * tenDp);
	}


	// Offers where to add: a new playlist (id 0), Favourites (id 1) or one of the playlists (id 2
	// onward, in playlistNames order).
	public void showPlaylistMenu(View anchor, int listPos, int listType, boolean fav) {
		final PopupMenu popup = new PopupMenu(self, anchor);
		popup.getMenu().add(0, 0, 0, "Create New Playlist");
		popup.getMenu().add(0, 1, 1, "Favourites");
		for (int i = 0; i < SongActivity.playlistNames.size(); i++) {
			popup.getMenu().add(0, i + 2, i + 2, SongActivity.playlistNames.get(i));
		}

		popup.setOnMenuItemClickListener(item -> {
			int id = -1;
			String title = item.getTitle().toString();
			// currentPlaylist takes the title of whatever is picked, so addToPlaylist finds the
			// playlist by that name.
			currentPlaylist = title;
			switch (title) {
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
					// A single song is marked directly, and a whole list goes through
					// addToPlaylist with index -2.
					if (listPos >= 0) SongActivity.favourites.set(listPos, true);
					else addToPlaylist(listType, fav, -2);
					favouritesAdapter = new SelectableAdapter(ListType.fav, -1);
					break;
				default:
					addToPlaylist(listType, fav, listPos);
					break;

			}

			// playlistsAdapter is rebuilt because the counts on its rows may have changed.
			playlistsAdapter = new SelectableAdapter(ListType.playlist, -1);
			// The list is swapped only while homeTabs shows state 1.
			if (homeTabs.currentTab == 1)
				homeList.setAdapter(playlistsAdapter);
			return false;
		});

		popup.show();
	}

	// Attaches a popup of itemList to a row's menu button. song is null for album and playlist
	// rows, and position is the row's position in its list.
	public void showItemMenu(final ImageView ib, final Song song, final int position, final String[] itemList)
	//<editor-fold desc="Item Menu">
	{
		ib.setOnClickListener(v -> {
			PopupMenu popup = new PopupMenu(self, v);
			// Each item's id and order is its array position, which removeItem(5) relies on.
			for (int i = 0; i < itemList.length; i++)
				popup.getMenu().add(0, i, i, itemList[i]);
			// Item 5, the download or delete slot, is removed for the playing song, and always
			// while wifiPanel is visible.
			if (wifiPanel.getVisibility() != View.VISIBLE) {
				if (PlayerState.currentSong != null && song != null && song.index == PlayerState.currentSong.index)
					popup.getMenu().removeItem(5);
			} else popup.getMenu().removeItem(5);
			popup.setOnMenuItemClickListener(item -> {

				// The switch is on item titles, so they must match the strings in rowMenuItems
				// exactly.
				switch (item.getTitle().toString()) {
					case "Shuffle All":
						player.shuffle = true;
						// shuffling goes on to start playback
					case "Play":
						// Only when the home tabs are fully shown is the queue replaced. Tab 0
						// loads the folder's songs and tab 1 the playlist's, before playback
						// starts.
						if (homeTabs.getAlpha() == 1) {
							if (homeTabs.currentTab == 0)
								player.queue = new ArrayList<>(folders.get(artistAdapter.indices.get(position)).collectSongs());
							else if (homeTabs.currentTab == 1)
								player.queue = new ArrayList<>(position < 2 ? (position == 0 ? favouritesAdapter : offlineAdapter).indices : playlistSongs.get(playlistsAdapter.indices.get(position - 2)));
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
						// remove with an int removes the row at that position in the queue, and
						// queueIndex is then found again from the playing song.
						player.queue.remove(position);
						player.queueIndex = player.queue.indexOf(PlayerState.currentSong.index);
						// The queue is listed in playerList while the full player is visible,
						// otherwise in mainList.
						SelectableAdapter adapter = (SelectableAdapter) (fullPlayer.getVisibility() == View.VISIBLE ? playerList : mainList).getAdapter();
						adapter.notifyDataSetChanged();
						break;
					case "Add to Queue":
						if (song != null)
							player.queue.add(song.index);
						else if (homeTabs.currentTab == 0)
							player.queue.addAll(folders.get(artistAdapter.indices.get(position)).collectSongs());
						else player.queue.addAll(position < 2 ? (position == 0 ? favouritesAdapter : offlineAdapter).indices : playlistSongs.get(playlistsAdapter.indices.get(position - 2)));
						break;
					case "Add to Playlist":
						if (song != null)
							showPlaylistMenu(v, song.index, -1, false);
						else if (homeTabs.currentTab == 0)
							showPlaylistMenu(v, -1, artistAdapter.indices.get(position), false);
						else showPlaylistMenu(v, -1, position, true);
						break;
					case "Remove from Playlist":
						int playlistIndex = playlistsAdapter.indices.get(contentPage.currentTab - 2);
						playlistSongs.get(playlistIndex).remove(position);
						playlistSongsAdapter = new SelectableAdapter(ListType.plAudios, playlistsAdapter.indices.get(contentPage.currentTab - 2));
						mainList.setAdapter(playlistSongsAdapter);
						playlistsAdapter = new SelectableAdapter(ListType.playlist, -1);
						homeList.setAdapter(playlistsAdapter);
						break;
					case "Go to Album":
						openAlbum(song.folderIndex);
						break;
					case "Play Next":
						// Play Next inserts right after the playing entry, or starts the queue
						// when it is empty.
						if (!player.queue.isEmpty())
							player.queue.add(player.queueIndex + 1, song.index);
						else player.queue.add(song.index);
						break;
					case "download":
						// A DownloadTask with no entry fetches the song at once.
						songDownload = new DownloadTask(null);
						songDownload.download(song.index);
						break;
					case "delete":
						// Delete removes the saved audio file and rebuilds the offline list,
						// showing it only when that page is open.
						File songPath = new File(BaseActivity.filesDir, "bsrm_" + song.sourceCode + ".mp3");
						if (songPath.exists()) {
							if (songPath.delete()) {
								Toast.makeText(self, "File Deleted", Toast.LENGTH_SHORT).show();
								offlineAdapter = new SelectableAdapter(ListType.offline, -1);
								if (albumHeader.getVisibility() == View.VISIBLE && contentPage.pageId == 2 && contentPage.currentTab == 1)
									mainList.setAdapter(offlineAdapter);
							}
						}
						break;
					case "Add to Favourites":
						if (homeTabs.getAlpha() == 1 && homeTabs.currentTab == 0)
							addToPlaylist(artistAdapter.indices.get(position), false, -2);
						else addToPlaylist(position, true, -2);
						break;
					case "*Share Playlist":
						// Writes the playlist as a .vpl file and shares it through the content provider
						new Thread(() -> {
							String name = null;
							if (position == 0)
								name = "Favourites";
							else if (position == 1)
								name = "offline";
							else name = playlistNames.get(playlistsAdapter.indices.get(position - 2));
							// The file goes in the cache directory under the list's name and uses
							// the same "bsrm," format as saveState, so handleIntent can read it
							// back.
							File vpl = new File(getCacheDir(), name + ".vpl");
							ArrayList<Integer> pl = null;
							if (position == 0)
								pl = favouritesAdapter.indices;
							else if (position == 1)
								pl = offlineAdapter.indices;
							else pl = playlistSongs.get(playlistsAdapter.indices.get(position - 2));
							try {
								FileOutputStream out = new FileOutputStream(vpl);
								StringBuilder playlist = new StringBuilder();
								playlist.append("bsrm,");
								for (int i = 0; i < pl.size(); i++)
									playlist.append(encodeTrackState(pl.get(i), false)).append(",");

								out.write(playlist.toString().getBytes());
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							String fpath = name;
							// The chooser starts on the UI thread after the file is written. The
							// content URI names the .vpl file and carries a read grant.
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
						if (homeTabs.getAlpha() == 1 && homeTabs.currentTab == 0)
							addToPlaylist(artistAdapter.indices.get(position), false, -3);
						else addToPlaylist(position, true, -3);
						break;
					case "Remove Playlist":
						// Rows 0 and 1 are Favourites and Offline and cannot be removed.
						if (position < 2) {
							alertBuilder.setMessage("Can not remove Default Playlists");
							alertBuilder.show();
							break;
						}

						// The song list, the backup file and the name are removed by the same
						// index, so the lists stay aligned.
						int removedIndex = playlistsAdapter.indices.get(position - 2);

						playlistSongs.remove(removedIndex);
						File file = new File(BaseActivity.filesDir, "toBackup/" + playlistNames.get(removedIndex));
						file.delete();
						playlistNames.remove(removedIndex);
						playlistsAdapter = new SelectableAdapter(ListType.playlist, -1);
						homeList.setAdapter(playlistsAdapter);
						break;
					case "Download All":
						ArrayList<Integer> songIds = null;
						// On the playlist tab, rows 0 and 1 are favourites and offline; on any
						// other tab the row is a folder.
						if (homeTabs.getAlpha() == 1 && homeTabs.currentTab == 1) {
							if (position == 0)
								songIds = favouritesAdapter.indices;
							else if (position == 1) {
								Toast.makeText(this.self, "Already Downloaded", Toast.LENGTH_SHORT).show();
								break;
							} else songIds = playlistSongs.get(playlistsAdapter.indices.get(position - 2));
						} else
							songIds = folders.get(artistAdapter.indices.get(position)).collectSongs();

						boolean connected = false;
						// The Wi-Fi check uses the service's ConnectivityManager. Without Wi-Fi
						// the user must confirm before the batch is queued.
						ConnectivityManager connectivityManager =
								(ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo =
								connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						connected = networkInfo != null && networkInfo.isConnected();

						if (!connected) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.self);
							TextView message = new TextView(this.self);
							message.setText(R.string.data_warninng);
							ArrayList<Integer> pl = songIds;

							// Download Anyways queues the list, and Cancel keeps it on
							// selectionStack.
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
	public void bindViewHolder(final ViewHolder holder, final int position, final Song song, String summary, String author, final String[] itemList) {
		// Fills a song row: titles and art, language, the download or delete menu slot and the
		// favourite button. An empty itemList marks a storage row, which shows the file size and a
		// delete button instead.
		holder.titleText.setText(Html.fromHtml(song.fileName));
		holder.summaryText.setText(Html.fromHtml(summary));
		holder.authorText.setText(Html.fromHtml(author));
		ArrayList<ArrayList<String>> lb = song.getAllLabels();
		if (lb != null) {
			holder.artistText.setVisibility(View.VISIBLE);
			holder.artistText.setText(String.format("%s ", lb.get(2).get(0)));
			holder.artistText.setOnClickListener((view) -> {
				PopupMenu popupMenu = new PopupMenu(self, view);
				for (int i = 0; i < lb.get(0).size(); i++) {
					popupMenu.getMenu().add(0, i, i, lb.get(1).get(i));
				}
				popupMenu.setOnMenuItemClickListener((mi) -> {

					loadVedabasePage(lb.get(0).get(mi.getOrder()));
					return false;
				});
				popupMenu.show();
			});
		} else holder.artistText.setVisibility(View.GONE);

		File audioFile = new File(BaseActivity.filesDir, "bsrm_" + song.sourceCode + ".mp3");


		// The language comes from sourceCode / 100000: 203456 gives 2, which is "Hindi", and index
		// 0 is the empty name.
		holder.languageText.setText(Html.fromHtml(languageNames[(int) (song.sourceCode / 100000)]));
		File file = new File(BaseActivity.filesDir, "arte_" + song.number + "_comp");
		File file2 = new File(BaseActivity.filesDir, "arte_" + folders.get(song.folderIndex).sequence + "_comp");
		// Files of IGNORABLE_SIZE bytes or less are treated as missing. The song's art is preferred, then the
		// folder's art, then the default drawable.
		if (file.exists() && file.length() > IGNORABLE_SIZE) {
			holder.icon.setImageURI(Uri.fromFile(file));
		} else if (file2.exists() && file2.length() > IGNORABLE_SIZE) {
			holder.icon.setImageURI(Uri.fromFile(file2));
		} else
			holder.icon.setImageResource(R.drawable.sp_round);

		// Sizes use whole kB and two-decimal MB: 1500 bytes shows as 1 kB and 3,000,000 bytes as
		// 2.86 MB.
		if (itemList.length == 0) {
			long fileSize = audioFile.length();
			holder.summaryText.setText(fileSize < 1024 ? fileSize + " Bytes" :
					fileSize / 1024 < 1024 ? fileSize / 1024 + " kB" :
							String.format("%.2f", fileSize / 1024 / 1024f) + " MB");
			// Deleting rebuilds the offline and storage lists, and the storage list is rebound at
			// once.
			holder.moreButton.setOnClickListener((v) -> {
				if (audioFile.exists()) {
					if (audioFile.delete()) {
						Toast.makeText(self, "File Deleted", Toast.LENGTH_SHORT).show();
						offlineAdapter = new SelectableAdapter(ListType.offline, -1);
						storageSongsAdapter = new SelectableAdapter(ListType.storage, -1);
						storageList.setAdapter(storageSongsAdapter);
					}
				}
			});
		} else {
			if (audioFile.exists()) {
				// Slot 5 of the row menu reads delete or download depending on whether the audio
				// is saved. This writes into the adapter's shared array, so itemList needs at
				// least six entries.
				itemList[5] = "delete";
				holder.downloadIcon.animate().alpha(1).setDuration(0).start();
			} else {
				itemList[5] = "download";
				holder.downloadIcon.animate().alpha(0).setDuration(0).start();
			}
			// The menu acts on the catalogue's song: a search row's copy carries the highlight.
			showItemMenu(holder.moreButton, songs.get(song.index), position, itemList);


			// Favourites get the pink thumb with a quick pop animation, and other songs the plain
			// thumb.
			if (favourites.get(song.index)) {
				holder.likeButton.setImageResource(R.drawable.thumb_pink);
				holder.likeButton.animate().scaleY(0.5f).scaleX(0.5f).rotation(-60f).setDuration(0).start();
				holder.likeButton.animate().scaleY(0.8f).scaleX(0.8f).translationX(BaseActivity.tenDp / 2f).rotation(0).setDuration(350).start();
			} else {
				holder.likeButton.setImageResource(R.drawable.thumb);
				holder.likeButton.animate().scaleX(1.3f).scaleY(1.3f).translationX(0).start();
			}
			holder.likeButton.setOnClickListener(view -> {

				// The toggle runs first, so the check below reads the new state.
				toggleFavourite(song.index);
				ImageButton button = (ImageButton) view;

				if (favourites.get(song.index)) {
					button.setImageResource(R.drawable.thumb_pink);
					button.animate().scaleY(0.6f).scaleX(0.6f).rotation(-30f).setDuration(0).start();
					button.animate().scaleY(0.9f).scaleX(0.9f).translationX(BaseActivity.tenDp / 2f).rotation(0).setDuration(350).start();
				} else {
					button.setImageResource(R.drawable.thumb);
					button.animate().scaleX(0.9f).scaleY(0.9f).translationX(0).start();
				}
			});
		}
	}

	// Larger batches are all queued; small ones start the first download at once and queue the rest
	@Override
	public void enqueueSongs(ArrayList<Integer> songIds) {

		// A fresh task is created each time, so its flags start at their defaults.
		songDownload = new DownloadTask(null);

		// More than three songs are all queued at the bottom, behind pending work, so 5 songs make
		// 5 entries. With up to three, the first one starts now and plays once data arrives.
		if (songIds.size() > 3)
			for (int i = 0; i < songIds.size(); i++)
				downloadStack.add(0, new PendingDownload(songIds.get(i), 3));
		else {
			// The first one is fetched now and the others are queued.
			songDownload.playAfterFirstChunk = true;
			songDownload.download(songIds.get(0));
			// The others go on top of the stack, so the queue takes them next.
			for (int i = 1; i < songIds.size(); i++)
				downloadStack.add(new PendingDownload(songIds.get(i), 3));
		}

		// A queue thread is started only when none is running.
		if (!queueRunning)
			new Thread(downloadQueueTask).start();
	}


	// One chant volume step: ±10, clamped to 0–100, stored in the chant slot of volumes and
	// applied with the same log curve as the drag control.
	@Override
	public void adjustVolume(boolean increase)
	{

		chantVolume = chantVolume + (increase ? 10 : -10);
		chantVolume = chantVolume <= 100 ? Math.max(chantVolume, 0) : 100;
		volumes.set(songs.size(), chantVolume);
		float volume = (float)(1 - (Math.log(Math.max(maxVolume - chantVolume, 1)) / Math.log(maxVolume)));
		if(PlayerState.chantPlayer != null)
			PlayerState.chantPlayer.setVolume(volume, volume);
		showChantNotification();
	}

	// Called when a tab is chosen. Case 0 handles the home tabs, cases 1 to 6 the page types that
	// openListing sets as contentPage.pageId, and case 7 the full player's tabs.
	@Override
	public void onTabSelected(int tabIndex, int pos) {
		switch (tabIndex) {
			case 0:
				// homeTabs is looked up here if setupViews has not set it yet.
				if (homeTabs == null) {

					homeTabs = (SwipeTabLayout) findViewById(R.id.tab);


				}
				ImageButton addPlaylistButton = (ImageButton) homeTabs.findViewById(R.id.addPlaylist);
				switch (pos) {

					case 0:
						homeList.setAdapter(artistAdapter);
						homeList.setOnItemClickListener(folderClickListener);
						// The add-playlist button shrinks over 250 ms and is hidden at 350 ms,
						// after the animation has ended.
						addPlaylistButton.animate().alpha(0).scaleY(0.1f).scaleX(0.1f).setDuration(250L).start();
						homeList.postDelayed(() -> {
							addPlaylistButton.setVisibility(View.GONE);
							findViewById(R.id.initWifi).setVisibility(View.VISIBLE);
						}, 350L);
						break;
					case 1:
						homeList.setAdapter(playlistsAdapter);
						homeList.setOnItemClickListener(playlistClickListener);
						addPlaylistButton.setVisibility(View.VISIBLE);
						addPlaylistButton.animate().alpha(1).scaleY(0.6f).scaleX(0.6f).setDuration(250L).start();
						findViewById(R.id.initWifi).setVisibility(View.GONE);
						break;
					case 2:
						homeList.setAdapter(allSongsAdapter);
						homeList.setOnItemClickListener(songClickListener);
						addPlaylistButton.animate().alpha(0).scaleY(0.1f).scaleX(0.1f).setDuration(250L).start();
						homeList.postDelayed(() -> {
							addPlaylistButton.setVisibility(View.GONE);
							findViewById(R.id.initWifi).setVisibility(View.VISIBLE);
						}, 350L);
						break;
				}
				break;
			case 1:
				// The tab position is mapped through the adapter's indices to a folder index, and
				// BaseActivity2.currentAlbum is shared statically.
				BaseActivity2.currentAlbum = albumTabsAdapter.indices.get(pos);
				albumSongsAdapter = new SelectableAdapter(ListType.mAudio, albumTabsAdapter.indices.get(pos));
				mainList.setAdapter(albumSongsAdapter);
				mainList.setOnItemClickListener(songClickListener);
				SongGroup album = SongActivity.folders.get(BaseActivity2.currentAlbum);
				((TextView) albumHeader.findViewById(R.id.album_name)).setText(Html.fromHtml(album.title));
				findViewById(R.id.album_name).animate().translationY(BaseActivity.tenDp * -5).alpha(0).setDuration(0).start();
				findViewById(R.id.album_name).animate().translationY(0).alpha(1).setDuration(300).start();
				// With the background not fixed, page 1 shows the album's picture, or the
				// placeholder on the chosen colour.
				if (settings.fixedBackground == 0) {
					String fname = "arte_" + album.sequence;

					File artPath = new File(BaseActivity.filesDir, fname);   //Get Album art folder

					ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
					if (artPath.exists()) imageView.setImageURI(Uri.fromFile(artPath));
					else {

						imageView.setImageResource(R.drawable.haribol);
						contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

					}
				}
				selectAlbum(BaseActivity2.currentAlbum);
				break;

			case 2:
				if (pos == 0) {
					mainList.setAdapter(favouritesAdapter);
					((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.fav);
					// The drawer highlights Favourites (row 4) or Offline (row 5), the positions
					// of those labels in the drawer list.
					drawerList.setAdapter(menuAdapter = new SelectableAdapter(ListType.dList, 4));
				} else if (pos == 1) {

					((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.offline);

					mainList.setAdapter(offlineAdapter);
					drawerList.setAdapter(menuAdapter = new SelectableAdapter(ListType.dList, 5));

				} else {

					// Playlist tabs start at 2, and the tab maps through playlistsAdapter.indices
					// to a playlist.
					playlistSongsAdapter = new SelectableAdapter(ListType.plAudios, playlistsAdapter.indices.get(pos - 2));

					mainList.setAdapter(playlistSongsAdapter);

					((TextView) albumHeader.findViewById(R.id.album_name)).setText(SongActivity.playlistNames.get(playlistsAdapter.indices.get(pos - 2)));
					drawerList.setAdapter(menuAdapter = new SelectableAdapter(ListType.dList, 0));

				}

				mainList.setOnItemClickListener(songClickListener);


				break;
			case 3:
				if (settings.fixedBackground == 0) {
					ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
					imageView.setImageResource(R.drawable.haribol);
					contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

				}

				((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.vsongbook);
				mainList.setAdapter(authorsAdapter);
				mainList.setOnItemClickListener(authorClickListener);
				break;
			case 4:
				if (settings.fixedBackground == 0) {
					ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
					imageView.setImageResource(R.drawable.haribol);
					contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

				}
				((TextView) albumHeader.findViewById(R.id.album_name)).setText(R.string.ext_storage);
				mainList.setAdapter(null);
				mainList.setOnItemClickListener(null);
				break;


			case 5:

				// The tab maps through the authors list to a category, and the header becomes a
				// link to that category's label.
				int selectedId = authorsAdapter.indices.get(pos);
				((TextView) albumHeader.findViewById(R.id.album_name)).setText(Html.fromHtml("<a href = \"" + SongActivity.categories.get(selectedId).label + "\">" + SongActivity.categories.get(selectedId).name + "</a>"));
				lyricsAdapter = new SelectableAdapter(ListType.lyrics, selectedId);
				mainList.setAdapter(lyricsAdapter);
				mainList.setOnItemClickListener(lyricsClickListener);


				if (settings.fixedBackground == 0) {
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
								// this category of page 5, so a late download does not overwrite another.
								if (contentPage.pageId == 5 && lyricsAdapter.selectedId == selectedId) {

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
				// pos changes here from a tab position to the lyrics entry's index in lyricsList.
				pos = lyricsAdapter.indices.get(pos);
				((TextView) albumHeader.findViewById(R.id.album_name)).setText(SongActivity.lyricsList.get(pos).name);
				String lyrics = loadLyrics(pos, false);
				((TextView) contentPage.findViewById(R.id.lyrics)).setText(Html.fromHtml(lyrics.startsWith("<") ? lyrics : ("<p style=\"text-align: center; font-style: italic\">" + lyrics.replaceAll("\n", "<br/>") + "</p>")));

				if (settings.fixedBackground == 0) {
					ImageView imageView = (ImageView) contentPage.findViewById(R.id.arte);
					imageView.setImageResource(R.drawable.haribol);
					// The lyrics page uses a fixed alpha of 240, whatever settings.alpha is.
					contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(240, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));

				}
				break;
			case 7:
				// Player tab 0 is the queue, 1 the volume controls and 2 the lyrics.
				switch (pos) {

					case 0:

						playerList.setAdapter(new SelectableAdapter(ListType.Q, -1));  // Queue
						playerTabs.findViewById(R.id.lyricsHolder).setVisibility(View.GONE);
						findViewById(R.id.volumeControls).setVisibility(View.GONE);
						break;
					case 1:

						((DragGridView) playerTabs.findViewById(R.id.list)).setAdapter(null);
						playerTabs.findViewById(R.id.lyricsHolder).setVisibility(View.GONE);
						findViewById(R.id.volumeControls).setVisibility(View.VISIBLE);
						break;
					case 2:
						((DragGridView) playerTabs.findViewById(R.id.list)).setAdapter(null);  // Open lyrics page from playing section
						playerTabs.findViewById(R.id.lyricsHolder).setVisibility(View.VISIBLE);
						findViewById(R.id.volumeControls).setVisibility(View.GONE);

						fullPlayer.findViewById(R.id.invertColor1).setVisibility(View.VISIBLE);

						// Returning here keeps the invert button that the other tabs hide below.
						return;
					default:
						return;

				}
				fullPlayer.findViewById(R.id.invertColor1).setVisibility(View.GONE);

				break;

		}


	}

	// Asks for a name and creates the playlist. listType -10 comes from the add button and shows a
	// hint instead of adding songs.
	public void createPlaylistDialog(final int listType, final boolean fav, final int index) {
		EditText editText = new EditText(self);

		new AlertDialog.Builder(self).setTitle("Create New Playlist").setPositiveButton("Create", (dialogInterface, i) -> {
			currentPlaylist = editText.getText().toString().trim();

			// Favourites and Offline are the names of the two built-in tabs, so they are refused.
			if (currentPlaylist.equals("Favourites") || currentPlaylist.equals("Offline")) {

				alertBuilder.setMessage("Reserved Names!!!\n\n" + currentPlaylist + "\nCan not be used for playlist name").show();

				return;
			}

			// An existing name is not created again; the songs are then added to that existing
			// playlist.
			if (!SongActivity.playlistNames.contains(currentPlaylist)) {
				SongActivity.playlistNames.add(currentPlaylist);
				SongActivity.playlistSongs.add(new ArrayList<>());

			}


			if (listType == -10)
				alertBuilder.setMessage("You can add bhajans, lectures, albums or other playlists to this playlist by selecting \"Add to Playlist\" option from their context menu.\nIf another playlist with same name already exists, new playlist will not be created.").show();
			else addToPlaylist(listType, fav, index);
			playlistsAdapter = new SelectableAdapter(ListType.playlist, -1);

			// Only the playlist tab shows playlistsAdapter, so the list is rebound only when that
			// tab is showing.
			if (homeTabs.currentTab == 1)
				homeList.setAdapter(playlistsAdapter);


		}).setNegativeButton("Cancel", null).setView(editText).show();
	}

	// Tags a song with lyrics. The search panel lists only lyrics and categories, the box is
	// filled with the song's current lyrics name, and a tap on a lyrics row moves the song to that
	// entry.
	public final void showSearchOverlay(Song selectedItem) {
		searchPanel.setVisibility(View.VISIBLE);
		searchBox.requestFocus();
		inputManager.toggleSoftInput(0, 0);
		findViewById(R.id.searchSettings).setVisibility(View.GONE);
		findViewById(R.id.sSettings).setVisibility(View.GONE);
		searchItems.clear();
		for (int i = 0; i < SongActivity.lyricsList.size(); i++) {
			searchItems.add(new SearchItem(SongActivity.lyricsList.get(i).name, 4, 0, i));
			searchItems.add(new SearchItem(SongActivity.categories.get(SongActivity.lyricsList.get(i).categoryIndex).name, 4, 2, i));
		}
		for (int i = 0; i < SongActivity.categories.size(); i++) {
			searchItems.add(new SearchItem(SongActivity.categories.get(i).name, 3, 0, i));
		}
		searchBox.setText(selectedItem.getLyricsIndex() < 0 ? "" : SongActivity.lyricsList.get(selectedItem.getLyricsIndex()).name);
		// Move the song to the chosen lyrics entry, then restore the normal search handler
		searchList.setOnItemClickListener((adapterView, view, pos, id) -> {
			SearchItem track = filteredItems.get(pos);
			// Only a lyrics row (type 4) names an entry; an author row's index is a category.
			if (track.type != 4) return;
			// Integer.valueOf makes this call remove(Object), dropping the song id rather than the
			// element at that position. The song leaves the entry it had, so it is listed once.
			if (selectedItem.getLyricsIndex() > -1) SongActivity.lyricsList.get(selectedItem.getLyricsIndex()).songIndices.remove(Integer.valueOf(selectedItem.index));
			// categoryField keeps the new entry's index as text, which saveState writes into the
			// favourites file's last line.
			selectedItem.categoryField = "" + track.index;
			SongActivity.lyricsList.get(track.index).songIndices.add(Integer.valueOf(selectedItem.index));
			onBackPressed();
			// Normal search taps are restored after one tag.
			searchList.setOnItemClickListener(searchResultClickListener);
		});
	}

	// Cuts a clip whose file is gone again from its song, which is fetched first when it is not
	// offline. shareClip reads the song's length from the player, so the cut waits until the player
	// has prepared it; the clip's old entry goes, as shareClip adds it again.
	public void downloadClip(final File file) {
		// The song is taken before the thread starts, so a song change meanwhile does not change
		// which file is cut.
		final Song song = PlayerState.currentSong;
		new Thread(() -> {
			// downloadFile returns at once when the song is already saved.
			downloadFile(song.buildUrl(), "bsrm_" + song.sourceCode + ".mp3");
			while (!PlayerState.mediaPlayer.prepared) SystemClock.sleep(100);
			runOnUiThread(() -> {
				for (int i = clips.size() - 1; i >= 0; i--)
					if (clips.get(i).startsWith(file.getName().replace(".mp3", "$b"))) clips.remove(i);
				shareClip(file);
			});
		}).start();
	}

	// Shares today's quote picture, which downloadDailyImage saved, through the file provider.
	public void shareQuote() {
		// The same day format as downloadDailyImage, so the URI names today's saved picture.
		String day = DateFormat.format("MMMM_dd", Calendar.getInstance().getTime()).toString();
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + authority + "/" + day + ".png"))
				.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_url))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share Quote"));
	}

	// Shows sticker pack pack, or the pack overview for -1, and sets its add button.
	public void openPack(int pack) {
		// selectedPack is static, so the sticker screen reads the same value.
		StickerPackActivity.selectedPack = pack;
		adapter.notifyDataSetChanged();
		// The add button is refreshed on a worker thread.
		new Thread(() -> refreshAddButton(pack)).start();
	}

	public void shareClip(File file) {
		File source = new File(BaseActivity.filesDir, "bsrm_" + PlayerState.currentSong.sourceCode + ".mp3");
		int durationSec = PlayerState.mediaPlayer.getDuration() / 1000;
		// The whole song file is read into memory, sized by source.length() cast to int.
		int size = (int) source.length();
		// With a 300 s track in a 6,000,000 byte file, clipStartSec 30 and clipEndSec 60 give
		// startByte 600,000 and endByte 1,200,000, so the clip is 600,000 bytes. The clip length
		// is endByte minus startByte, so clipEndSec must be greater than clipStartSec.
		float start = clipStartSec * 1.0F;
		float duration = durationSec;
		float length = size;
		// Byte offsets of the clip, assuming a constant bit rate
		int startByte = (int) (start / duration * length);
		int endByte = (int) (clipEndSec * 1.0F / duration * length);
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
			// The entry joins the title and BaseActivity.buildPackPath(clipStartSec, clipEndSec)
			// with $b, the separator that clip readers split on.
			SongActivity.clips.add(file.getName().replace(".mp3", "") + "$b" + BaseActivity.buildPackPath(clipStartSec, clipEndSec));
			clipAdapter.notifyDataSetChanged();
		} catch (IOException e) {
			// A failed read or write deletes the target file, which also stops the share below.
			file.delete();
		}
		// The share only goes ahead if the target file exists; a failed copy deletes it.
		if (!file.exists()) {
			return;
		}
		// The stream is offered as a content URI under this activity's authority; the read grant
		// lets the chosen app read it.
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("audio/mp3")
				.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("content://" + authority + "/" + file.getName()))
				.putExtra(Intent.EXTRA_TEXT,
						"\ud83d\udc96  " + getString(R.string.app_name)
								+ " \ud83d\udc96  \n\nhttps://play.google.com/store/apps/details?id=" + getPackageName())
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share Clip"));
	}

	// Offers to stop streaming and play saved songs. The player is reset and the offline-only
	// filter bit is set, so the rebuilt song lists show only downloaded songs.
	@Override
	public void onNetworkUnavailable() {
		AlertDialog.Builder builder = new AlertDialog.Builder(self);
		TextView message = new TextView(self);
		message.setText(R.string.should_play_offline);
		builder.setTitle("Network Not Available").setPositiveButton("Play Offline Audios", (dialogInterface, which) -> {
			PlayerState.currentSong = null;
			player.reset();
			// The bit in the last filterBits entry is OR-ed into categoryFilter, so tapping again
			// leaves the value unchanged.
			settings.categoryFilter = settings.categoryFilter | filterBits[filterBits.length - 1];
			setupAdapters();
		}).setNegativeButton("Cancel", null).setView(message).show();
	}

	// Pauses or resumes the chant, first starting it when there is no chant player; the button
	// icon and the notification follow.
	@Override
	public void toggleChant() {
		if (PlayerState.chantPlayer == null) {
			playChant();
		}
		// playChant may still leave the player null, as when the file is missing, so the else
		// branch checks again.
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

	// Opens a folder as a tap in the Albums tab does: page 1's tabs are its parent's sub-albums.
	// The main list keeps the folders it shows.
	public void openAlbum(int folder) {
		// artistAdapter and the filter are saved so both can be put back once the parent's list is
		// built.
		SelectableAdapter shown = artistAdapter;
		int shownBits = settings.categoryFilter;
		// The album opens whether or not the category filter lists it; its song list still follows the filter.
		settings.categoryFilter |= filterBits[filterBits.length - 1] - 1;
		// The widened filter sets every category bit (with ten categories the last bit is 512, so
		// 511 is OR-ed in), so the parent's list includes this folder.
		artistAdapter = new SelectableAdapter(ListType.artist, folders.get(folder).parentIndex);
		settings.categoryFilter = shownBits;
		// openListing stores this parent list as albumTabsAdapter, so the tabs still map through
		// it after artistAdapter is restored below.
		openListing(artistAdapter.indices.indexOf(folder), 1);
		artistAdapter = shown;
	}

	// Opens a content page of the given type at tab: 1 an album, 2 favourites, offline and
	// playlists, 3 the song book, 4 external songs, 5 a category's lyrics list and 6 one lyrics
	// entry.
	public void openListing(int tab, int type) {
		if (type == 2) {
			// Page 2 has one tab per playlist plus Favourites and Offline, and its rows can be
			// dragged.
			contentPage.tabCount = SongActivity.playlistNames.size() + 2;
			contentPage.pageId = 2;
			contentPage.resizeTabs();
			mainList.setDragListener(dragListener);
			((ImageView) contentPage.findViewById(R.id.arte)).setImageResource(R.drawable.haribol);
			contentPage.findViewById(R.id.arte).setBackgroundColor(Color.argb(settings.alpha, settings.backgroundRed, settings.backgroundGreen, settings.backgroundBlue));
		} else {
			int count = 1;
			if (type == 1) {
				// Album tabs are the folders of the current home list, kept as albumTabsAdapter
				// for onTabSelected.
				count = (albumTabsAdapter = artistAdapter).indices.size();
			} else if (type != 3) {
				// Type 5 has one tab per category and type 6 one tab per lyrics entry of the
				// category lyricsAdapter shows. Types 3 and 4 have a single tab.
				count = (type == 5 ? SongActivity.categories : SongActivity.categories.get(lyricsAdapter.selectedId).lyricsIndices).size();
			}
			contentPage.tabCount = count;
			contentPage.pageId = type;
			contentPage.resizeTabs();
			// Only the playlist page allows dragging rows.
			mainList.setDragListener(null);
		}
		View view;
		// The lyrics page shows its text holder and hides the search button; every other page
		// hides the lyrics holder.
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
		// The home tabs fade to alpha 0, which other code reads as a content page being open.
		homeTabs.animate().alpha(0.0F).setDuration(duration).start();
		contentPage.animate().alpha(1.0F).scaleX(1.0F).scaleY(1.0F).setDuration(duration).start();
		contentPage.setTabButtons(tab);
	}

	// Shows the progress view, and expands the player panel only when the full-screen player is
	// not visible.
	public Runnable showProgressTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the UI thread; loadRunnable and downloadQueueTask post it there.
			progressView.setVisibility(View.VISIBLE);
			// The player panel shows the mini player only while the full player is hidden.
			if(fullPlayer.getVisibility() != View.VISIBLE)playerPanel.showMiniPlayer();
		}
	};
	// Runs 300 ms after a 100 ms fade-out and brings prefsPanel back over 800 ms.
	public Runnable fadeInTask = new Runnable() {
		@Override
		public void run() {
			prefsPanel.animate().alpha(1).setDuration(800);
		}
	};

	// One search result: the kind of match and its index in the matching list.
	public static class SearchItem {
		public int index;
		public String title;
		public int type;

		/**
		 * tag is not stored. type gives the kind of item (0 song, 1 album row, 2 playlist, 3
		 * category, 4 lyrics, -1 no results) and index its position or id.
		 */
		public SearchItem(String name, int type, int tag, int child) {
			this.title = name;
			this.type = type;
			this.index = child;
		}
	}

	// Offline snapshot of a vedabase page
	public File getCacheFile(String url) {
		// The library root is stripped, and an empty path becomes "base/". The trailing slash goes
		// and separators become underscores, so "bg/2/47/" is saved as bg_2_47.mht in the vedabase
		// folder under the files directory.
		String path = url.replace("https://vedabase.io/en/library/", "");
		if (path.isEmpty()) path = "base/";
		String name = path.replaceAll("/$", "").replaceAll(File.separator, "_") + ".mht";
		return new File(BaseActivity.filesDir.getAbsolutePath() + File.separator + "vedabase", name);
	}

	// The panel's bounce has ended over the full-screen player: it shows the current song.
	@Override
	public void onFullscreenVisible() {
		refreshNowPlaying();
	}

	@Override
	public void onTapped() {
		// Tapping restores the normal layout: the full player shows, the drawer and Vedabase tile hide,
		// and both blurred art layers fade out over 250 ms.
		fullPlayer.setVisibility(View.VISIBLE);
		playerTabs.setTabButtons(1);
		navigator.hideImmediately();
		vedabaseTile.setVisibility(View.GONE);
		playerPanel.showPlaybackControls();
		findViewById(R.id.blurredArte).animate().alpha(0).setDuration(250).start();
		findViewById(R.id.blurredArte_).animate().alpha(0).setDuration(250).start();
	}

	// Opens the bookmark dialog. Index -1 adds a new bookmark at the current position; any other
	// index edits or deletes that entry.
	public void editBookmark(final int index) {
		navigator.close();
		View dialogView = View.inflate(self, R.layout.i, null);
		EditText titleInput = dialogView.findViewById(R.id.title), notes = dialogView.findViewById(R.id.notes);
		CheckBox autoPlay = dialogView.findViewById(R.id.dynamic);
		if (index >= 0) {
			String[] data = bookmarks.get(index).split("\\$b");
			titleInput.setText(data[0]);
			autoPlay.setChecked(data[2].equals("t"));
			// The info line shows for bookmarks whose third part ends in "t".
			dialogView.findViewById(R.id.dynamic_info).setVisibility(data[2].endsWith("t") ? View.VISIBLE : View.GONE);
			notes.setText(data.length>3?data[3]:"");
		}
		// The state is taken when the dialog opens, so a new or edited bookmark stores the
		// position at that moment; a current song is required.
		String data = encodeTrackState(PlayerState.currentSong.index, true);

		AlertDialog.Builder builder = new AlertDialog.Builder(self);
		builder.setTitle("Add Bookmark")
		.setNeutralButton("Save", (dialog, which) -> {
			String text = titleInput.getText().toString().trim(), notes_ = notes.getText().toString().trim(),
					autoPlay_ = autoPlay.isChecked() ? "t" : "f";
			// $b is removed from the title because it separates the bookmark's parts. An empty
			// title becomes "Bookmark N", with N one more than the current count.
			text = text.replaceAll("\\$b", "").trim();
			text = text.isEmpty()? "Bookmark " + (bookmarks.size() + 1):
					text.substring(0, 1).toUpperCase() + text.substring(1);

			// A negative index means a new bookmark is appended. Otherwise the entry at that index
			// is replaced in place, and lastBookmark follows it when it was the one opened last.
			if (index < 0) bookmarks.add(text + "$b" + data +"$b" + autoPlay_ + "$b" + notes_);
			else if (bookmarks.set(index, text  + "$b" + data +"$b" + autoPlay_ + "$b" + notes_).equals(lastBookmark)) lastBookmark = bookmarks.get(index);
			bookmarkAdapter.notifyDataSetChanged();
		})
		.setNegativeButton("Cancel", null)
		.setView(dialogView);

		// Delete is offered only for saved bookmarks, and it clears lastBookmark when that pointed
		// at the removed entry.
		if (index >= 0) builder.setPositiveButton("Delete", (dialog, which) -> {
			if (bookmarks.remove(index).equals(lastBookmark)) lastBookmark = "";
			bookmarkAdapter.notifyDataSetChanged();
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		});
		builder.setIcon(R.drawable.bookmark).show();
		// The bookmark panel is opened so the change can be seen.
		if(!bookmarkPanel.isOpen())bookmarkPanel.open();
	}

	// Returns the songs of the open album or playlist page when one shows and has rows, and all
	// songs otherwise.
	@Override
	public ArrayList<Integer> getCurrentIndices(){
		ArrayList<Integer> indices = allSongsAdapter.indices;
		if (albumHeader.getVisibility() == View.VISIBLE && albumSongsAdapter != null)
			indices = albumSongsAdapter.indices;

		if (indices.isEmpty()) indices = allSongsAdapter.indices;
		return indices;
	}

	// Shows folder index in the drawer header with its picture, downloading the picture when it is
	// missing.
	public void selectAlbum(int index){
		currentAlbum = index;
		titleText.setText(Html.fromHtml("<u>" + folders.get(currentAlbum).title + "</u>"));

		// Social buttons with an empty address are hidden. Only the first four entries of
		// socialButtons are set here.
		String[] strArr = new String[]{"https://social.example/page/", "", "", "https://video.example/channel/"};

		for (int i2 = 0; i2 < 4; i2++) {
			socialButtons[i2].setVisibility(strArr[i2].isEmpty() ? View.GONE : View.VISIBLE);
		}
		final String artName = "arte_" + folders.get(currentAlbum).sequence;
		final File imgFile = new File(BaseActivity.filesDir, artName);
		final File bgImage = new File(BaseActivity.filesDir, "background_img.jpg");

		final ImageView im = navigator.findViewById(R.id.arte);
		final ImageView im2 = contentPage.findViewById(R.id.arte);

		// A negative sequence marks a user-chosen background, which is shown in both image views.
		if (folders.get(currentAlbum).sequence < 0) {//Custom image selected
			im.setImageURI(Uri.fromFile(bgImage));
			im2.setImageURI(Uri.fromFile(bgImage));
		} else {
			if (imgFile.exists()) im.setImageURI(Uri.fromFile(imgFile));
			else {//Need to download the offline art
				im.setImageResource(R.drawable.haribol);
				// The picture is fetched on a worker thread. The content page gets it too, but
				// only on the album page with a background that is not fixed.
				new Thread(() -> {
					downloadFile("https://assets.example/" + artName, imgFile.getName());
					runOnUiThread(() -> {
						im.setImageURI(Uri.fromFile(imgFile));
						if(contentPage.pageId == 1 && settings.fixedBackground == 0)
							im2.setImageURI(Uri.fromFile(imgFile));
					});
				}).start();
			}
		}
	}

	public void hideQuickBall(View v) {
		// Fades to 0.7 after 500 ms. The start delay is then reset, so later animations on this
		// view start at once.
		v.animate().alpha(0.7f).setStartDelay(500).setDuration(300).start();
		v.animate().setStartDelay(0);

		// After 2 s the ball slides toward the nearer screen edge. The slide is skipped if its
		// alpha is back to 1 by then or the quick menu is showing.
		v.postDelayed(() -> {
			// The ball goes 5.6 units past the left edge or to one unit from the right edge,
			// whichever is nearer.
			float currentPosition = v.getX();
			float destinationX = currentPosition < BaseActivity.screenSize.x /2f ?
					-BaseActivity.tenDp * 5.6f : BaseActivity.screenSize.x - BaseActivity.tenDp;

			if(v.getAlpha() != 1f && quickMenu.getVisibility() != View.VISIBLE)
				v.animate().translationXBy(destinationX - currentPosition)
						.setDuration(300).start();
		}, 2000);
	}

	@Override
	public void stopPlayback() {
		// The player is released and nulled so later checks see no active player, and the next
		// playChant starts the chant anew. The chant button is hidden.
		if (PlayerState.chantPlayer != null) {
			PlayerState.chantPlayer.stop();
			PlayerState.chantPlayer.release();
			PlayerState.chantPlayer = null;
			if(findViewById(R.id.chantWithSPController).getVisibility() == View.VISIBLE)
				closeChantController();

			chantFabVisibility = View.GONE;
			findViewById(R.id.chantWithSPFAB).setVisibility(View.GONE);
		}
		// Notification 101 is the chant notification, and it is cancelled even when no chant
		// player existed.
		notificationManager.cancel(101);
	}

	public void pickRingtone(int what) {
		// The picker needs storage permission; when requestStoragePermission returns false,
		// nothing opens.
		if (requestStoragePermission()) {
			Intent trackPicker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

			// The request code passed in as "what" comes back in onActivityResult. Code 2
			// preselects the alarm tone and any other code preselects notificationTone.
			trackPicker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
							RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM)
					.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone")
					.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(
							what == 2 ? settings.alarmUri : settings.notificationTone))
					.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
							RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
					.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			startActivityForResult(Intent.createChooser(
					trackPicker, "Select Notification Tone"), what);
		}
	}

	public void loadVedabasePage(String url) {
		File cacheFile = getCacheFile(url);

		// The saved snapshot is used only when it exists and either settings.offlineVedabase is 1 or the
		// player is not streaming. In every other case the live page is loaded, with url as the path
		// under the library root.
		if((settings.offlineVedabase == 1 || !player.streaming) && cacheFile.exists())
			vedabaseWeb.loadUrl("file:///" + cacheFile.getAbsolutePath());
		else vedabaseWeb.loadUrl("https://vedabase.io/en/library/" + url);

		vedabaseContainer.setVisibility(View.VISIBLE);
		notesWeb.setVisibility(View.GONE);
	}

	// Shows one preferences section and hides the other three; tapping an open section closes it.
	public void togglePrefPanel(int showPanelId){
		int[] panelIds = new int[] {R.id.pref_gen_btns, R.id.pref_notification_btns,
				R.id.sp_time_picker, R.id.storage};

		for (int elementId : panelIds) {
			if (elementId != showPanelId) findViewById(elementId).setVisibility(View.GONE);
		}

		if (findViewById(showPanelId).getVisibility() == View.GONE)
			findViewById(showPanelId).setVisibility(View.VISIBLE);
		else findViewById(showPanelId).setVisibility(View.GONE);
	}

	// Handles results: 108 from the sticker screen, 1 a picked background picture and 3 a picked
	// notification tone.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 108){
			adapter.notifyDataSetChanged();
			openPack(StickerPackActivity.selectedPack);
		} else if (resultCode == Activity.RESULT_OK && data != null) {
			// The tone picker (codes 2 and 3) hands its pick in an extra, with no data URI.
			Uri uri = requestCode == 1 ? data.getData() : data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// The DATA column gives the file path behind the picked content URI.
			String[] filePath = {MediaStore.Images.Media.DATA};
			Cursor c = getContentResolver().query(Objects.requireNonNull(uri), filePath, null, null, null);
			Objects.requireNonNull(c).moveToFirst();

			int columnIndex = c.getColumnIndex(filePath[0]);

			if (requestCode == 1) {
				settings.backgroundUri = c.getString(columnIndex);
				if (!settings.backgroundUri.startsWith("file://")) settings.backgroundUri = "file://" + settings.backgroundUri;

				applyBackground();
				// The preferences panel fades out over 100 ms, and fadeInTask brings it back 300 ms
				// later, after the new background has been applied.
				prefsPanel.animate().alpha(0).setDuration(100).start();
				prefsPanel.postDelayed(fadeInTask, 300);
			} else if (requestCode == 3) {
				settings.notificationTone = c.getString(columnIndex);
				Button toneButton = findViewById(R.id.sp_not_sound);
				toneButton.setText(settings.notificationTone.substring(settings.notificationTone.lastIndexOf('/') + 1));
			}
			c.close();
		}
	}

	// Closes one layer per press. A few resets always run first, and then the first visible layer
	// in the chain below is closed.
	@Override
	public void onBackPressed() {
		findViewById(R.id.invertColor).setVisibility(View.GONE);
		if(youtubeContainer.getVisibility() == View.GONE)
			findViewById(R.id.search).setVisibility(View.VISIBLE);
		findViewById(R.id.colorPicker).setVisibility(View.GONE);
		// The background picker list is emptied and its tap handler set back to the clip handler.
		backgroundList.setAdapter(null);
		backgroundList.setOnItemClickListener(clipClickListener);

		if (quickMenu.getVisibility() == View.VISIBLE){
			float ballX = quickBallButton.getX();
			// The ball returns to the nearer side, half a unit from the left or 7 units from the
			// right, the same places quickBallTouchListener snaps to.
			float xTarget = -ballX;

			if(ballX < BaseActivity.screenSize.x /2f) xTarget += BaseActivity.tenDp/2f;
			else xTarget += (BaseActivity.screenSize.x - BaseActivity.tenDp * 7);
			quickBallButton.animate().translationXBy(xTarget).setDuration(200).start();

			quickMenu.animate().translationXBy(xTarget).scaleX(.1f).scaleY(0.1f).rotation(-90).alpha(0)
					.setDuration(200).start();

			// The menu is hidden 20 ms after its 200 ms close animation, and the ball then fades
			// aside.
			quickMenu.postDelayed(() -> {
				quickMenu.setVisibility(View.GONE);
				hideQuickBall(quickBallButton);
			}, 200 + 20);
		} else if (findViewById(R.id.download_manager).getVisibility() == View.VISIBLE)
			findViewById(R.id.download_manager).setVisibility(View.GONE);
		else if (findViewById(R.id.chantWithSPController).getVisibility() == View.VISIBLE)
			closeChantController();
		else if (findViewById(R.id.daily_nectar_container).getVisibility() == View.VISIBLE)
			findViewById(R.id.daily_nectar_container).setVisibility(View.GONE);
		else if (bookmarkPanel.isOpen())
			bookmarkPanel.close();
		else if (!navigator.isOpen()) {
			if (searchPanel.getVisibility() == View.VISIBLE) {
				searchPanel.setVisibility(View.GONE);
				vedabaseTile.setVisibility(View.VISIBLE);
				backgroundList.setAdapter(null);
			} else if (prefsPanel.getVisibility() == View.VISIBLE) {
				prefsPanel.setVisibility(View.GONE);
				navigator.close();
				// Leaving preferences saves the two share texts from their edit boxes.
				settings.appShareText = ((EditText) prefsPanel.findViewById(R.id.appShareTxt)).getText().toString();
				settings.shareSongMessage = ((EditText) prefsPanel.findViewById(R.id.songShareTxt)).getText().toString();
				drawerList.setAdapter(menuAdapter = new SelectableAdapter(
						ListType.dList, menuAdapter.selectedId));
			} else if (fullPlayer.getVisibility() == View.VISIBLE) {
				// An open full-screen menu closes first, and a second press closes the full
				// player.
				if(fullScreenList.getAdapter() != null) fullScreenList.setAdapter(null);
				else {
					playerPanel.showMiniPlayer();
					fullPlayer.setVisibility(View.GONE);
					navigator.close();
					clipPanel.setVisibility(View.GONE);
					playerTabs.setVisibility(View.VISIBLE);
					findViewById(R.id.menu_full_screen).setVisibility(View.VISIBLE);
					drawerList.setAdapter(menuAdapter = new SelectableAdapter(
							ListType.dList, menuAdapter.selectedId));
					vedabaseTile.setVisibility(View.VISIBLE);
				}
			} else if (vedabaseContainer.getVisibility() == View.VISIBLE) {
				CustomWebView targetWV;
				// In the notes view, back steps through the notes history and then returns to the
				// library view.
				if (findViewById(R.id.notes_web_view).getVisibility() == View.VISIBLE) {
					if(!notesWeb.canGoBack()) {
						notesWeb.setVisibility(View.GONE);
						vedabaseWeb.setVisibility(View.VISIBLE);
						((ImageButton)findViewById(R.id.fab_notes)).
								setImageResource(R.drawable.note);
						return;
					} else targetWV = notesWeb;
				} else if(!vedabaseWeb.canGoBack()) {
					vedabaseContainer.setVisibility(View.GONE);
					return;
				} else targetWV = vedabaseWeb;

				targetWV.goBack();
			} else if (youtubeContainer.getVisibility() == View.VISIBLE){
				if (youtubeWeb.canGoBack()){
					youtubeWeb.goBack();
					youtubeWeb.postDelayed(() -> {
						if(!youtubeWeb.canGoBack()){
							ViewGroup.MarginLayoutParams m =
									(ViewGroup.MarginLayoutParams) youtubeContainer.getLayoutParams();
							// At the start of the video history, the container goes back to a
							// negative top margin of 24.5 units.
							m.topMargin = -(int) (BaseActivity.tenDp*24.5);
							youtubeContainer.setLayoutParams(m);
						}
					}, 300);
				} else {
					youtubeContainer.setVisibility(View.GONE);
					drawerList.setAdapter(menuAdapter = new SelectableAdapter(ListType.dList, 0));
					findViewById(R.id.search).setVisibility(View.VISIBLE);
				}
			} else if(StickerPackActivity.focusedPosition>0){
				// A focused sticker is unfocused first, then an open pack returns to the list of
				// packs, and then the grid closes.
				StickerPackActivity.focusedPosition = 0;
				openPack(StickerPackActivity.selectedPack);
			} else if (StickerPackActivity.selectedPack >= 0) {
				gridView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(200).start();
				gridView.postDelayed(()->gridView.animate().scaleX(1.0f).scaleY(1.0f)
						.setDuration(100).start(),200+20);

				StickerPackActivity.selectedPack = -1;
				adapter.notifyDataSetChanged();
				gridView.setPadding(0, 0,0,0);
				gridView.setNumColumns(1);
				openPack(StickerPackActivity.selectedPack);
			} else if (gridView.getVisibility() == View.VISIBLE) {
				gridView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(200).start();
				gridView.postDelayed(() -> gridView.setVisibility(View.GONE), 200 + 10);
				drawerList.setAdapter(menuAdapter = new SelectableAdapter(ListType.dList, 0));
				// Each back press closes only the first visible layer in this order: quick menu,
				// download manager, chant controller, daily nectar, bookmark panel, then, with the
				// navigator closed, the screens behind it, else the navigator's own list.
				findViewById(R.id.search).setVisibility(View.VISIBLE);
			} else if (albumHeader.getVisibility() == View.VISIBLE){
				// An open content page steps back one level. The lyrics page (no adapter) returns
				// to its category list, a lyrics entry's song list to that entry, and a category's
				// lyrics list to the song book. Any other list closes the page and shows the home
				// tabs.
				SelectableAdapter artViewerAdapter = (SelectableAdapter) mainList.getAdapter();

				if (artViewerAdapter == null){
					openListing(lyricsAdapter.selectedId, 5);
				} else if (artViewerAdapter.listType == ListType.ls){
					openListing(lyricsAdapter.indices.indexOf(lyricsSongsAdapter.selectedId), 6);
				} else if (artViewerAdapter.listType == ListType.lyrics){
					openListing(0, 3);
				} else {
					albumHeader.animate().alpha(0).scaleX(.10f).scaleY(0.10f).setDuration(300).start();
					homeTabs.animate().alpha(1).setDuration(300).start();
					homeTabs.postDelayed(() -> albumHeader.setVisibility(View.GONE), 300);

					SongActivity.Song currentSong1 = PlayerState.currentSong;
					if(currentSong1 != null) selectAlbum(currentSong1.folderIndex);

					drawerList.setAdapter(menuAdapter = new SelectableAdapter(ListType.dList, 0));
				}
			} else if (playerPanel.findViewById(R.id.ui_bottom).getAlpha() == 1){
				playerPanel.showMiniPlayer();
			} else if (homeTabs.currentTab != 0) {
				homeTabs.setTabButtons(0);
			} else if (artistAdapter.selectedId != 0) {
				// On the Albums tab inside a sub-folder, back moves up to the parent folder.
				albumAdapter = new SelectableAdapter(ListType.artist,
						SongActivity.folders.get(artistAdapter.selectedId).parentIndex);
				homeList.setAdapter(artistAdapter = new SelectableAdapter(
						ListType.artist,
						SongActivity.folders.get(artistAdapter.selectedId).parentIndex));
			} else if (BaseActivity.firstRun) {
				// Only at this point does the system back run, and only when BaseActivity.firstRun
				// is true.
				super.onBackPressed();
			}
		} else {
			// The navigator is open here. Pressing back on the drawer's dMaharaja list with a
			// selected artist reopens the artist lists for the current album's artist, floored at
			// 0, instead of closing.
			int artistID = SongActivity.folders.get(artistAdapter.selectedId).parentIndex;

			// In the drawer's album list of a chosen folder, back moves both lists up to the
			// artist level; otherwise the drawer closes.
			if (albumAdapter.selectedId > 0 && ((SelectableAdapter) drawerList.getAdapter()).listType == ListType.dMaharaja) {
				selectAlbum(albumAdapter.selectedId);
				drawerList.setAdapter(albumAdapter = new SelectableAdapter(
						ListType.artist, Math.max(artistID, 0)));
				homeList.setAdapter(artistAdapter = new SelectableAdapter(
						ListType.artist, Math.max(artistID, 0)));
			} else {
				navigator.close();
			}
		}
	}

	public static String shareUrl = "";
	public SelectableAdapter lyricsSongsAdapter;
	public long lastTime;

	// Single click handler for the layout's buttons. A first chain handles the search controls,
	// and a second chain, run after it, dispatches every other id. Most taps then dismiss the open
	// popup and start launchIntent if one was set.
	public void onClick(View currentView) {
		Intent launchIntent = null;
		hideKeyboard();

		// Respond to clicks...
		int buttonId = currentView.getId();
		boolean dismissPopup = true;

		// The search settings menu has "Search In All", then a Search In submenu over scopeFlags
		// and a Search For submenu over columnFlags.
		if (buttonId == R.id.searchSettings) {
			PopupMenu popup = new PopupMenu(self, currentView);
			hideKeyboard();

			// With Default on, the scope is recomputed for the page now showing before the menu
			// displays it.
			if (scopeFlags[0])
				updateScopeFlags();

			popup.getMenu().add("Search In All");
			popup.getMenu().addSubMenu("Search In");

			for (int i = 0; i < searchScopeNames.length; i++) {
				// Item ids equal array indices, which the listener uses to index scopeFlags and
				// columnFlags.
				popup.getMenu().getItem(1).getSubMenu().add(0, i, i, searchScopeNames[i]);
				popup.getMenu().getItem(1).getSubMenu().getItem(i).setChecked(scopeFlags[i]);
			}

			popup.getMenu().getItem(1).getSubMenu().setGroupCheckable(0, true, false);

			popup.getMenu().addSubMenu("Search For");
			for (int i = 0; i < fieldNames.length; i++) {
				popup.getMenu().getItem(2).getSubMenu().add(1, i, i, fieldNames[i]);
				popup.getMenu().getItem(2).getSubMenu().getItem(i).setChecked(columnFlags[i]);
			}
			popup.getMenu().getItem(2).getSubMenu().getItem(0).setEnabled(false);
			popup.getMenu().getItem(2).getSubMenu().setGroupCheckable(1, true, false);

			// Group 0 items toggle scopes and group 1 items toggle the searched fields; item ids
			// are array positions.
			popup.setOnMenuItemClickListener(menuItem -> {
				if (menuItem.isCheckable()) {
					int idx = menuItem.getItemId();
					if (idx == 0)
						updateScopeFlags();
					else
						scopeFlags[0] = false;
					popup.getMenu().getItem(1).getSubMenu().getItem(0).setChecked(scopeFlags[0]);

					if (menuItem.getGroupId() == 0) {
						menuItem.setChecked(scopeFlags[idx] = !scopeFlags[idx]);
						// Default resets to the page's scope. Current List clears the wider
						// scopes. A wider scope clears Default and Current List, and if both wider
						// scopes end up off, Current List is turned back on so some scope stays
						// active.
						if (idx==0) {
							updateScopeFlags();
							for (int i = 0; i < scopeFlags.length; i++)
								popup.getMenu().getItem(1).getSubMenu().getItem(i).setChecked(scopeFlags[i]);
						} else if (idx == 1) {
							popup.getMenu().getItem(1).getSubMenu().getItem(0).setChecked(scopeFlags[0] = false);
							popup.getMenu().getItem(1).getSubMenu().getItem(2).setChecked(scopeFlags[2] = false);
							popup.getMenu().getItem(1).getSubMenu().getItem(3).setChecked(scopeFlags[3] = false);
						} else {
							popup.getMenu().getItem(1).getSubMenu().getItem(0).setChecked(scopeFlags[0] = false);
							popup.getMenu().getItem(1).getSubMenu().getItem(1).setChecked(scopeFlags[1] = false);
							if (!scopeFlags[2] && !scopeFlags[3])
								popup.getMenu().getItem(1).getSubMenu().getItem(1).setChecked(scopeFlags[1] = true);
						}
					} else
						menuItem.setChecked(columnFlags[idx] = !columnFlags[idx]);

					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
					menuItem.setActionView(new View(getApplicationContext()));
					menuItem.setOnActionExpandListener(new NoOpExpandListener(this));
				}  // isCheckable()
				return false;
			});
			popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu) {
					// Closing the menu toggles the soft keyboard back and rebuilds the results, so
					// the new scope and fields take effect; putting the typed text back filters them by it.
					inputManager.toggleSoftInput(0, 0);
					buildSearchItems();
					searchBox.getText().replace(0, searchBox.length(), searchBox.getText().toString());
				}
			});
			popup.show();

		} else if (buttonId == R.id.clearSearch) {
			searchBox.setText("");

		} else if (searchPanel.getVisibility() == View.VISIBLE)
			onBackPressed();

		// This chain runs separately from the one above, including after back was pressed for an
		// open search panel. Ids handled above reach the final else here, where uri stays
		// empty and nothing is started.
		if (buttonId == R.id.drawer_btn || buttonId == R.id.app_name) {
			navigator.open();

		} else if (buttonId == R.id.name) {
			// The drawer header swaps the drawer between the menu list and the album list.
			if (((SelectableAdapter) drawerList.getAdapter()).listType == ListType.dList) {
				drawerList.setAdapter(albumAdapter);
				drawerList.setOnItemClickListener(folderClickListener);
				navigator.pendingClick = true;
			} else {
				drawerList.setAdapter(menuAdapter);
				drawerList.setOnItemClickListener(menuClickListener);
				navigator.pendingClick = false;
			}

		} else if (buttonId == R.id.menu || buttonId == R.id.menu1) {
			int[] location = new int[2];
			Point point = new Point();
			currentView.getLocationOnScreen(location);
			point.set(location[0], location[1]);
			showMenuPopup(self, currentView);
			dismissPopup = false;

		} else if (buttonId == R.id.feedback) {
			launchIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null));
			launchIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject: "+ BaseActivity.appName +" feedback");
			launchIntent.putExtra(Intent.EXTRA_TEXT, "Thanks for approaching us.\n" +
					"Please write your feedback below.\n\n" +
					"Please do not change the subject line\n---\n");

		} else if (buttonId == R.id.share_app || buttonId == R.id.send) {
			// The @appUrl marker is appended if missing, then replaced by the store URL from the
			// resources.
			if (!settings.appShareText.contains("@appUrl"))
				settings.appShareText += "\n\n@appUrl";
			launchIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
			launchIntent.putExtra(Intent.EXTRA_TEXT, settings.appShareText.replace("@appUrl", " " + getString(R.string.app_url) + " "));

		} else if (buttonId == R.id.rate_app) {
			launchIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.app_url)));

		} else if (buttonId == R.id.back) {
			onBackPressed();

		} else if (buttonId == R.id.prabhupada_today) {
			startActivity(new Intent(self, sQuote.class));

		} else if (buttonId == R.id.playPauseChantWithSP) {
			toggleChant();

		} else if (buttonId == R.id.stopChantWithSP) {
			stopPlayback();

		} else if (buttonId == R.id.chantWithSPFAB) {
			showChantController();

		} else if (buttonId == R.id.quickBall) {
			float y = currentView.getY(), x = currentView.getX(), dX=0f, dY=0f;
			// The ball moves 8 units of BaseActivity.tenDp away from the nearer side edge.
			// Vertically it moves 8 units away from the bottom or top band, and otherwise keeps
			// its height.
			if (x < BaseActivity.screenSize.x / 2f)
				dX = BaseActivity.tenDp * 8;
			else
				dX = BaseActivity.tenDp * -8;

			// Example: with tenDp 10 on a 1080 × 2000 screen, a ball at (20, 1900) moves 80 px
			// right and 80 px up, since 1900 is below the 1800 px line.
			if (y>(BaseActivity.screenSize.y-(BaseActivity.tenDp*20))) // bottom
				dY = BaseActivity.tenDp * -8;
			else if (y<(BaseActivity.tenDp * 18))  // top
				dY = BaseActivity.tenDp * 8;

			// quickMenu is placed 4.3 units up and left of the ball. It is snapped at zero
			// duration to 10% size, transparent and turned -180°, then grows and turns back over
			// 200 ms while moving with the ball.
			quickMenu.setX(x - (BaseActivity.tenDp * 4.3f)); quickMenu.setY(y - (BaseActivity.tenDp * 4.3f));
			quickMenu.animate().scaleY(.1f).scaleX(.1f).alpha(0).rotation(-180f).setDuration(0).start();
			quickMenu.setVisibility(View.VISIBLE);

			quickMenu.animate().translationXBy(dX).
					translationYBy(dY).scaleX(1f).scaleY(1f).alpha(1).rotation(0f).setDuration(200).start();

			currentView.animate().translationXBy(dX).
					translationYBy(dY).setDuration(200).start();

		} else if (buttonId == R.id.stop) {
			stopPlayback();

		} else if (buttonId == R.id.chant_with_prabhupada || buttonId == R.id.pl_chant || buttonId == R.id.mahamantra) {
			playChant();

		} else if (buttonId == R.id.daily_nectar_container) {
			currentView.setVisibility(View.GONE);

		} else if (buttonId == R.id.send_daily_nectar) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, ((TextView) findViewById(R.id.daily_nectar)).getText() + "-His Holiness Bhakti Rasamrita Swami\n\n" + getString(R.string.app_url));
			shareIntent.setType("text/plain");
			startActivity(shareIntent);

		} else if (buttonId == R.id.search) {
			// Opening search clears the box, brings up the keyboard and builds the items for the
			// current page.
			searchPanel.setVisibility(View.VISIBLE);
			searchBox.setText("");
			searchBox.requestFocus();
			inputManager.toggleSoftInput(0, 0);
			// With the home tabs hidden on content page 6, the search settings controls are
			// hidden.
			if (homeTabs.getAlpha()==0 && contentPage.pageId==6) {
				findViewById(R.id.searchSettings).setVisibility(View.GONE);
				findViewById(R.id.sSettings).setVisibility(View.GONE);
			} else {
				findViewById(R.id.searchSettings).setVisibility(View.VISIBLE);
				findViewById(R.id.sSettings).setVisibility(View.VISIBLE);
			}
			buildSearchItems();

		} else if (buttonId == R.id.filter) {
			// Each category is a checkable item whose id is its index. Toggling sets or clears its
			// bit and rebuilds the lists, so 511 with Hindi (index 2, bit 4) unticked becomes 507.
			PopupMenu popup = new PopupMenu(self, findViewById(R.id.menu));
			for (int i = 0; i < categoryNames.length; i++) {
				popup.getMenu().add(0, i, i, categoryNames[i]);
			}
			Menu menu = popup.getMenu();
			menu.setGroupCheckable(0, true, false);
			for (int i = 0; i < categoryNames.length; i++) {
				// An entry shows as checked when all of its bits are set in settings.categoryFilter.
				menu.getItem(i).setChecked((settings.categoryFilter & filterBits[i]) == filterBits[i]);
			}
			popup.setOnMenuItemClickListener(menuItem -> {
				int id = menuItem.getItemId();
				menuItem.setChecked(!menuItem.isChecked());
				settings.categoryFilter = (menuItem.isChecked()) ?
						(settings.categoryFilter | filterBits[id]) : (settings.categoryFilter & ~filterBits[id]);
				setupAdapters();

				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menuItem.setActionView(new View(getApplicationContext()));
				menuItem.setOnActionExpandListener(new NoOpExpandListener(this));
				return false;
			});
			popup.show();
		} else if (buttonId == R.id.sort) {
			String[] list;
			// With the home tabs shown, tab 2 gets the song sorts including album and other tabs
			// get name and count sorts. With the bar hidden (alpha 0), the song sorts without
			// album are offered.
			if (homeTabs.getAlpha() > 0 && homeTabs.currentTab != 2)
				list = new String[]{"Sort by Name", "Sort by Song Count"};
			else if (homeTabs.getAlpha() > 0 && homeTabs.currentTab == 2)
				list = new String[]{"Sort by Title", "Sort by Album", "Sort by Place", "Sort by Date"};
			else
				list = new String[]{"Sort by Title", "Sort by Place", "Sort by Date"};

			// The sort menu hangs off the menu button while a popup is showing, since the tapped
			// view may be inside that popup.
			PopupMenu popup = new PopupMenu(self, (activePopup!=null && activePopup.isShowing()) ?
					findViewById(R.id.menu) : currentView);
			for (String s : list) popup.getMenu().add(s);
			popup.setOnMenuItemClickListener(menuItem -> {
				// The sort applies to mainList's adapter while the album header is showing,
				// otherwise to homeList's.
				SelectableAdapter listAdapter = (SelectableAdapter) (albumHeader.getVisibility() == View.VISIBLE ? mainList : homeList).getAdapter();
				// Each title maps to a sort: 0 name, 1 song count, 2 title, 3 album, 4 place and 5
				// date.
				int flag;
				switch (menuItem.getTitle().toString()) {
					case "Sort by Title":
						flag=2;
						break;
					case "Sort by Name":
						flag=0;
						break;
					case "Sort by Song Count":
						flag=1;
						break;
					case "Sort by Album":
						flag=3;
						break;
					case "Sort by Place":
						flag=4;
						break;
					case "Sort by Date":
						flag=5;
						break;
					default:
						flag=-1;
				}
				switch (flag) {
					case 0:
						// Name, Title and Album share sortDescending[0], so every one of these taps
						// flips the direction, even when switching between them.
						listAdapter.sortDescending[0] ^= true;
						// listAdapter.indices holds positions into playlistNames or folders, depending on
						// the list type. Only that index order changes; the source lists stay as
						// they are.
						Collections.sort(listAdapter.indices, (lhs, rhs) -> {
							int val = listAdapter.sortDescending[0] ? -1 : 1;
							return (listAdapter.listType == ListType.playlist) ?
									playlistNames.get(lhs).compareToIgnoreCase(playlistNames.get(rhs)) * val :
									folders.get(lhs).title.compareToIgnoreCase(folders.get(rhs).title) * val;
						});
						break;

					case 1:
						listAdapter.sortDescending[1] ^= true;
						Collections.sort(listAdapter.indices, (lhs, rhs) -> {
							int val = listAdapter.sortDescending[1] ? -1 : 1;
							return (listAdapter.listType == ListType.playlist) ?
									(playlistSongs.get(lhs).size() - playlistSongs.get(rhs).size()) * val :
									(folders.get(lhs).getSongCount() - folders.get(rhs).getSongCount()) * val;
						});
						break;

					case 2:
						listAdapter.sortDescending[0] ^= true;
						Collections.sort(listAdapter.indices, (lhs, rhs) -> {
							int val = listAdapter.sortDescending[0] ? -1 : 1;
							return songs.get(lhs).fileName.compareToIgnoreCase(songs.get(rhs).fileName) * val;
						});
						break;

					case 3:
						listAdapter.sortDescending[0] ^= true;
						Collections.sort(listAdapter.indices, (lhs, rhs) -> {
							int val = listAdapter.sortDescending[0] ? -1 : 1;
							return folders.get(songs.get(lhs).folderIndex).title.compareToIgnoreCase(folders.get(songs.get(rhs).folderIndex).title) * val;
						});
						break;

					case 4:
						// Place shares sortDescending[1] with Song Count; Date has sortDescending[2]
						// to itself.
						listAdapter.sortDescending[1] ^= true;
						Collections.sort(listAdapter.indices, (lhs, rhs) -> {
							String t1, t2;
							t1 = placeNames[songs.get(lhs).placeIndex];
							t2 = placeNames[songs.get(rhs).placeIndex];

							int val = listAdapter.sortDescending[1] ? -1 : 1;
							if (val == 1) {
								// When sorting ascending, empty place names stand in as "zzz" so
								// they sort last.
								t1 = (t1.isEmpty()) ? "zzz" : t1;
								t2 = (t2.isEmpty()) ? "zzz" : t2;
							}
							return t1.compareToIgnoreCase(t2) * val;
						});
						break;

					case 5:
						listAdapter.sortDescending[2] ^= true;
						Collections.sort(listAdapter.indices, (lhs, rhs) -> {
							long t1, t2;
							t1 = songs.get(lhs).day;
							t2 = songs.get(rhs).day;

							int val = listAdapter.sortDescending[2] ? -1 : 1;
							if (val == 1) {
								// When sorting ascending, undated songs count as today's day
								// number since the epoch.
								t1 = (t1 == 0) ? (new Date().getTime() / 3600 / 1000 / 24) : t1;
								t2 = (t2 == 0) ? (new Date().getTime() / 3600 / 1000 / 24) : t2;
							}
							return ((t1 == t2) ? 0 : ((t1 - t2) < 0 ? -1 : 1)) * val;
						});
						break;
				}
				listAdapter.notifyDataSetChanged();
				// Both lists scroll back to the top after a sort.
				homeList.setSelection(0);
				mainList.setSelection(0);

				return false;
			});
			popup.show();

		} else if (buttonId == R.id.shuffle_all) {
			// Shuffle All turns shuffle on, reshuffles the queue and moves on to the next song.
			player.shuffle = true; player.reshuffle(); playNext();

		} else if (buttonId == R.id.preferences_btn) {
			if (fullPlayer.getVisibility() == View.VISIBLE)
				onBackPressed();
			showPreferences();

		} else if (buttonId == R.id.menu_full_screen) {
			playerTabs.setTabButtons(1);
			fullScreenList.setAdapter(new SelectableAdapter(ListType.fullScreenMenu, -1));

		} else {
			// The tab buttons drive the Wi-Fi tabs while that panel shows, and the home tabs
			// otherwise.
			if (buttonId == R.id.tab1_ && wifiPanel.getVisibility() == View.VISIBLE)
				wifiTabs.setTabButtons(0);
			else if (buttonId == R.id.tab2_ && wifiPanel.getVisibility() == View.VISIBLE)
				wifiTabs.setTabButtons(1);
			else if (buttonId == R.id.tab3_ && wifiPanel.getVisibility() == View.VISIBLE)
				wifiTabs.setTabButtons(2);

			else if (buttonId == R.id.tab1_)
				homeTabs.setTabButtons(0);
			else if (buttonId == R.id.tab2_)
				homeTabs.setTabButtons(1);
			else if (buttonId == R.id.tab3_)
				homeTabs.setTabButtons(2);

			else if (buttonId == R.id.shuffle) {
				player.shuffle = !player.shuffle;
				updateControlColors();
				player.reshuffle();

			} else if (buttonId == R.id.repeat) {
				// Repeat cycles through 0, 1, 2 and back to 0.
				player.repeatMode = ++player.repeatMode % 3;
				updateControlColors();

			} else if (buttonId == R.id.share) {
					if (clipPanel.getVisibility() != View.VISIBLE) {
						PopupMenu o = new PopupMenu(self, currentView);
						Menu m = o.getMenu();
						m.add(0, 1, 1, R.string.share_url);
						m.add(0, 2, 2, R.string.share_url_at_time);
						m.add(0, 3, 3, R.string.share_clip);

						o.setOnMenuItemClickListener(item -> {
							switch (item.getOrder()) {
								case 1:
									shareSong(-1, false);
									break;

								case 2:
									shareSong(-1, true);
									break;

								case 3:
									openClipEditor();
									break;
							}
							return true;
						});
						o.show();
					} else
						saveClip(((EditText) findViewById(R.id.clipTitle)).getText().toString());

			} else if (buttonId == R.id.cut) {
				openClipEditor();

			} else if (buttonId == R.id.clip) {
				saveClip(((EditText) findViewById(R.id.clipTitle)).getText().toString());

			} else if (buttonId == R.id.like_) {
				toggleFavourite(-1);

			} else if (buttonId == R.id.playPause || buttonId == R.id.playPause1) {
				togglePlayback();

			} else if (buttonId == R.id.next) {
				playNext();

			} else if (buttonId == R.id.prev) {
				playPrevious();

			} else if (buttonId == R.id.speed) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					PopupMenu popup = new PopupMenu(self, currentView);
					float[] speed = {0.25f, .5f, .75f, 1, 1.25f, 1.5f, 1.75f, 2};
					Menu subMenu = popup.getMenu();
					for (int i = 0; i < 8; i++)
						subMenu.add(0, i, i, String.format("%s ×", speed[i]));
					popup.setOnMenuItemClickListener(item -> {
						PlayerState.mediaPlayer.setPlaybackParams(PlayerState.mediaPlayer.getPlaybackParams().setSpeed(speed[item.getOrder()]));
						((Button) currentView).setText(item.getTitle());
						refreshPlaybackUi();
						return false;
					});
					popup.show();
				} else {
					Toast.makeText(self, "This feature is available only for Android M and above", Toast.LENGTH_LONG).show();
				}

			} else if (buttonId == R.id.audio_focus_mode) {
				new AlertDialog.Builder(self).setTitle(R.string.audio_focus_prompt)
						.setItems(PlayerState.audioFocusNames, (dialog, which) -> {
							settings.audioFocusMode = which;
							((ImageButton) currentView).setImageResource(PlayerState.audioFocusIcons[which]);
						}).show();

			} else if (buttonId == R.id.invertColor1 || buttonId == R.id.invertColor) {
				invertColors ^= true;
				TextView lyrics = contentPage.findViewById(R.id.lyrics), playerLyrics = playerTabs.findViewById(R.id.lyrics);
				if (invertColors) {
					lyrics.setBackgroundResource(R.color.colorPrimary); lyrics.setTextColor(Color.BLUE); lyrics.setShadowLayer(0f, 0f, 0f, 0);
					playerLyrics.setBackgroundResource(R.color.colorPrimary); playerLyrics.setTextColor(Color.BLUE); playerLyrics.setShadowLayer(0f, 0f, 0f, 0);
				} else {
					lyrics.setBackgroundResource(android.R.color.transparent); lyrics.setTextColor(Color.WHITE); lyrics.setShadowLayer(8f, 0, 0, Color.RED);
					playerLyrics.setBackgroundResource(android.R.color.transparent); playerLyrics.setTextColor(Color.WHITE); playerLyrics.setShadowLayer(8f, 0, 0, Color.RED);
				}

			} else if (buttonId == R.id.audio) {
				if (fullPlayer.getVisibility() == View.VISIBLE) {
					// The song list is only built when the playing song has a lyrics entry (index
					// above -1).
					if (PlayerState.currentSong.getLyricsIndex() > -1) {
						playerList.setAdapter(lyricsSongsAdapter = new SelectableAdapter(ListType.ls, PlayerState.currentSong.getLyricsIndex()));
						playerList.setOnItemClickListener(songClickListener);
						playerTabs.findViewById(R.id.lyricsHolder).setVisibility(View.GONE);
					}
				} else {
					int tabAt = lyricsAdapter.indices.get(contentPage.currentTab);
					mainList.setAdapter(lyricsSongsAdapter = new SelectableAdapter(ListType.ls, tabAt));
					mainList.setOnItemClickListener(songClickListener);
					contentPage.findViewById(R.id.lyricsHolder).setVisibility(View.GONE);
				}
				findViewById(R.id.invertColor).setVisibility(View.GONE);
				findViewById(R.id.search).setVisibility(View.VISIBLE);

			} else if (buttonId == R.id.pref_gen) {
				togglePrefPanel(R.id.pref_gen_btns);

			} else if (buttonId == R.id.pref_notification) {
				togglePrefPanel(R.id.pref_notification_btns);

			} else if (buttonId == R.id.pref_storage) {
				togglePrefPanel(R.id.storage);

			} else if (buttonId == R.id.becomingNoisyAction) {
				PopupMenu o = new PopupMenu(self, currentView);
				Menu m = o.getMenu();
				for (int i = 0; i < PlayerState.noisyActionNames.length; i++) m.add(0, i, i, PlayerState.noisyActionNames[i]);
				o.setOnMenuItemClickListener(new PopupMenuClickListener(currentView));
				o.show();

			} else if (buttonId == R.id.shakeAction) {
				PopupMenu o = new PopupMenu(self, currentView);
				Menu m = o.getMenu();
				for (int i = 0; i < PlayerState.shakeActionNames.length; i++) m.add(0, i, i, PlayerState.shakeActionNames[i]);
				o.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						settings.shakeAction = item.getOrder();
						((Button) currentView).setText(PlayerState.shakeActionNames[item.getOrder()]);
						if (item.getOrder() == 2) player.shakeDelay = 1000;
						return false;
					}
				});
				o.show();

			} else if (buttonId == R.id.setBackground) {
				PopupMenu o = new PopupMenu(self, currentView);
				Menu m = o.getMenu();
				m.add(0, 0, 0, "Select Color");
				m.add(1, 1, 1, "Select From Album Arte");
				m.add(2, 2, 2, "Select From Device");
				PopupMenu.OnMenuItemClickListener l = item -> {
					switch (item.getItemId()) {
						case 2:
							if (requestStoragePermission()) {
								Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								startActivityForResult(Intent.createChooser(intent, "Choose Image"), 1);
							}
							break;

						case 1:
							backgroundList.setAdapter(artsAdapter);
							backgroundList.setOnItemClickListener((parent, view2, index, id) -> {
								// Entries 0 and 1 of artNames are stored as they are. Later
								// entries are file names under BaseActivity.filesDir and are stored as
								// file URIs.
								settings.backgroundUri = (index==0 || index==1) ? artNames.get(index) :
										Uri.fromFile(new File(BaseActivity.filesDir, artNames.get(index))).toString();
								applyBackground();
								prefsPanel.animate().alpha(0f).setDuration(100).start();
								prefsPanel.postDelayed(fadeInTask, 300);
								backgroundList.setOnItemClickListener(clipClickListener);
								backgroundList.setAdapter(null);
							});
							break;

						case 0:
							((ImageView) findViewById(R.id.bg_arte)).setImageBitmap(null);
							((ImageView) findViewById(R.id.prevBackground)).setImageBitmap(null);
							settings.backgroundUri = "";
							applyBackground();
							findViewById(R.id.colorPicker).setVisibility(View.VISIBLE);
							break;
					}
					return false;
				};
				o.setOnMenuItemClickListener(l);
				o.show();
				findViewById(R.id.colorPicker).setVisibility(View.GONE);

			} else if (buttonId == R.id.showFab) {
				settings.showQuickBall = ++settings.showQuickBall % 2;
				if (settings.showQuickBall == 1) {
					quickBallButton.setVisibility(View.VISIBLE);
					float dX=0f, dY=0f;
					float x = quickBallButton.getX(), y = quickBallButton.getY();

					if (x < BaseActivity.screenSize.x / 2f)
						dX = (float) BaseActivity.tenDp / 2;
					else
						dX = BaseActivity.screenSize.x - BaseActivity.tenDp * 7;

					if (y>(BaseActivity.screenSize.y-(BaseActivity.tenDp * 12)))     // bottom
						dY = BaseActivity.screenSize.y - (BaseActivity.tenDp * 12);
					else if (y < (BaseActivity.tenDp * 10))    // top
						dY = BaseActivity.tenDp * 10;
					else
						dY = y;

					dX = dX - x; dY = dY - y;

					quickBallButton.animate().translationXBy(dX).translationYBy(dY).setDuration(200).start();
					hideQuickBall(quickBallButton);
				} else
					quickBallButton.setVisibility(View.GONE);

			} else if (buttonId == R.id.fixedBackground) {
				settings.fixedBackground = ++settings.fixedBackground % 2;
				contentPage.findViewById(R.id.arte).setVisibility((settings.fixedBackground==0) ? View.VISIBLE : View.GONE);

			} else if (buttonId == R.id.offlineVedabase) {
				settings.offlineVedabase = ++settings.offlineVedabase % 2;

			} else if (buttonId == R.id.pref_notification_prabhupada_today) {
				settings.notificationMode = ++settings.notificationMode % 3;
				updateNotificationIcon(self, settings.notificationMode, buttonId, true);

			} else if (currentView.getId() == R.id.vedabasebtn) {
				if (vedabaseContainer.getVisibility() == View.GONE) {
					vedabaseContainer.setVisibility(View.VISIBLE);
					notesWeb.setVisibility(View.GONE);
					vedabaseWeb.setVisibility(View.VISIBLE);
					((ImageButton) findViewById(R.id.fab_notes)).setImageResource(R.drawable.note);

					if (vedabaseWeb.getUrl() == null) {
						File f = getCacheFile("");
						// && binds tighter than ||. The cached page is skipped when it is missing,
						// or when offlineVedabase is not 1 during streaming.
						if (settings.offlineVedabase != 1 && player.streaming || !f.exists())
							vedabaseWeb.loadUrl("https://vedabase.io/en/library/");
						else
							vedabaseWeb.loadUrl("file:///"+f.getAbsolutePath());
					}
					navigator.close();
				} else
					vedabaseContainer.setVisibility(View.GONE);

			} else if (buttonId == R.id.sp_time) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					TimePicker timePicker = findViewById(R.id.sp_time_picker);
					if (timePicker.getVisibility()==View.GONE) {
						timePicker.setVisibility(View.VISIBLE);
						((Button) currentView).setText(R.string.set_time);
					} else {
						timePicker.setVisibility(View.GONE);
						settings.quoteMinutes = timePicker.getHour() * 60 + timePicker.getMinute();
						updateTimeButton();
						new Alarm().schedule(self, "spQuoteNotification", 0, settings.quoteMinutes);
					}
				}

			} else if (buttonId == R.id.sp_not_sound) {
				pickRingtone(3);

			} else if (buttonId == R.id.download_manager) {
				currentView.setVisibility(View.GONE);

			} else if (buttonId == R.id.updating_resources) {
				findViewById(R.id.download_manager).setVisibility(View.VISIBLE);
				downloadAdapter = new SelectableAdapter(ListType.downloadManager, -1);
				((DragGridView) findViewById(R.id.download_list)).setAdapter(downloadAdapter);

			} else if (buttonId == R.id.cancel_download_manager) {
				if (!downloadStack.isEmpty()) {
					// Every entry below the top one whose kind is not -10 is removed. i--
					// keeps the index on the element that slid into the removed slot.
					PendingDownload item = downloadStack.pop();
					for (int i=0; i < downloadStack.size(); i++) {
						if (downloadStack.get(i).kind != -10)
							downloadStack.remove(i--);
					}
					downloadStack.push(item); // add back latest one
					downloadAdapter.notifyDataSetChanged();
				}

			} else if (buttonId == R.id.done) {
				findViewById(R.id.colorPicker).setVisibility(View.GONE);

				prefsPanel.animate().alpha(0f).setDuration(100).start();
				prefsPanel.postDelayed(fadeInTask, 300);

			} else if (currentView.getId() == R.id.fab_close) {
				vedabaseContainer.setVisibility(View.GONE);
			} else if (currentView.getId() == R.id.reload) {
				((TextView) vedabaseContainer.findViewById(R.id.textView2)).setText(R.string.loading);
				pageLoaded = false;
				((notesWeb.getVisibility()==View.VISIBLE) ? notesWeb : vedabaseWeb).reload();

			} else if (currentView.getId() == R.id.goForward) {
				if (findViewById(R.id.notes_web_view).getVisibility()==View.VISIBLE) {
					if (notesWeb.canGoForward())
						notesWeb.goForward();
					else
						Toast.makeText(self, "Can not go further", Toast.LENGTH_SHORT).show();
				} else {
					if (vedabaseWeb.canGoForward())
						vedabaseWeb.goForward();
					else
						Toast.makeText(self, "Can not go further", Toast.LENGTH_SHORT).show();
				}

			} else if (currentView.getId() == R.id.goFullScreen) {
				ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) vedabaseContainer.getLayoutParams();
				if (cParams.topMargin == 0) {
					cParams.topMargin = vedabaseContainer.savedTopMargin == 0 ? BaseActivity.tenDp * 25 : vedabaseContainer.savedTopMargin;
					vedabaseContainer.setLayoutParams(cParams);
					((ImageButton) currentView).setImageResource(R.drawable.fullscreen);
				} else {
					cParams.topMargin = 0;
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vedabaseWeb.getLayoutParams();
					params.topMargin = 0;
					vedabaseWeb.setLayoutParams(params); notesWeb.setLayoutParams(params);
					vedabaseContainer.setLayoutParams(cParams);
					((ImageButton) currentView).setImageResource(R.drawable.fullscreen_exit);
				}
			} else if (currentView.getId() == R.id.fab_notes) {
				if (findViewById(R.id.notes_web_view).getVisibility()!=View.VISIBLE) {
					notesWeb.setVisibility(View.VISIBLE);
					vedabaseWeb.setVisibility(View.GONE);
					if (notesWeb.getUrl()==null)
						notesWeb.loadUrl("https://keep.google.com/");
					((ImageButton) findViewById(R.id.fab_notes)).setImageURI(Uri.fromFile(new File(BaseActivity.filesDir, "a1_compressed1")));
				} else {
					notesWeb.setVisibility(View.GONE);
					vedabaseWeb.setVisibility(View.VISIBLE);
					((ImageButton) findViewById(R.id.fab_notes)).setImageResource(R.drawable.note);
				}

			} else if (buttonId == R.id.open_in_yt) {
				Toast.makeText(self, "Opening current page in YouTube Application\n" +
						"\nPlease subscribe to the Channel", Toast.LENGTH_SHORT).show();
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setData(Uri.parse(youtubeWeb.getUrl()));
				startActivity(viewIntent);

			} else if (buttonId == R.id.forward) {
				if (youtubeWeb.canGoForward())
					youtubeWeb.goForward();
				scheduleRefresh();

			} else if (buttonId == R.id.refresh) {
				youtubeWeb.setVisibility(View.GONE);
				((TextView) findViewById(R.id.textView2)).setText(R.string.loading);
				pageLoaded = false;
				youtubeWeb.reload();

			} else if (buttonId == R.id.about) {
				showSupportPopup(self);
				dismissPopup = false;

			} else if (buttonId == R.id.bookmarks) {
				navigator.close();
				bookmarkPanel.open();

			} else if (buttonId == R.id.rd_title) {
				if (!((TextView) currentView).getText().toString().trim().equals("Bookmarks")) {
					((TextView) currentView).setText(R.string.bookmarks);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						((TextView) currentView).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.bookmark),
								null, getDrawable(R.drawable.music_q), null);
					}
					bookmarkPanel.findViewById(R.id.add_bookmark).setVisibility(View.VISIBLE);
					bookmarkPanel.findViewById(R.id.cut).setVisibility(View.GONE);
					((DragGridView) findViewById(R.id.rd_list)).setAdapter(bookmarkAdapter);
					((DragGridView) findViewById(R.id.rd_list)).setOnItemClickListener(bookmarkClickListener);
				} else {
					((TextView) currentView).setText(R.string.audio_clips);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						((TextView) currentView).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.music_q),
								null, getDrawable(R.drawable.bookmark), null);
					}
					bookmarkPanel.findViewById(R.id.add_bookmark).setVisibility(View.GONE);
					bookmarkPanel.findViewById(R.id.cut).setVisibility(View.VISIBLE);
					clipAdapter = new SelectableAdapter(ListType.clip, -1);
					((DragGridView) findViewById(R.id.rd_list)).setAdapter(clipAdapter);
					((DragGridView) findViewById(R.id.rd_list)).setOnItemClickListener(clipClickListener);
				}
			} else if (buttonId == R.id.add_bookmark) {
				editBookmark(-1);
			} else if (buttonId == R.id.addPlaylist) {
				createPlaylistDialog(-10, true, -10);
			} else if (buttonId == R.id.add_to_wa) {
				addToWhatsApp(StickerPackActivity.selectedPack);
			} else if (buttonId == R.id.prabhupada_str) {
				shareQuote();
			} else {
				String uri = "";
				if (buttonId == R.id.fb)
					uri = "https://www.facebook.com/example-page/";
				else if (buttonId == R.id.app)
					uri = getString(R.string.app_url);
				else if (buttonId == R.id.twitter || buttonId == R.id.in)
					uri = "";
				else if (buttonId == R.id.yt)
					uri = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
				else if (buttonId == R.id.web)
					uri = "http://www.radhanathswami.com/srila-prabhupada/";

				if (!uri.equals(""))
					launchIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
			}
		}
		if (activePopup != null && dismissPopup) activePopup.dismiss();
		if (launchIntent != null) startActivity(launchIntent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (navigator == null)
			return;
		quickMenu.setVisibility(View.GONE);
		navigator.postDelayed(() -> {
			BaseActivity.screenSize.x = Resources.getSystem().getDisplayMetrics().widthPixels;
			BaseActivity.screenSize.y = Resources.getSystem().getDisplayMetrics().heightPixels;
			if (getStatusBarHeight() > BaseActivity.tenDp * 2.4)
				BaseActivity.screenSize.y += getStatusBarHeight();
			navigator.removeAllViews();
			navigator.setupViews();
			setupViews();
			navigator.close();
			bookmarkPanel.close();
			selectAlbum(currentAlbum);
			drawerList.setOnTouchListener(ViewTouchHandler.INSTANCE);
			// Since tenDp is 10dp in pixels, this places the button 20dp left of its
			// parent's edge.
			quickBallButton.setX(BaseActivity.tenDp * -2);

			findViewById(R.id.chantWithSPFAB).setX(BaseActivity.tenDp * -2);
			if (clipPanel.getVisibility() == View.VISIBLE)
				openClipEditor();
		}, 200);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filterBits[0] = 1;
		for (int i = 1; i < categoryNames.length; i += 1)
			filterBits[i] = filterBits[i - 1] * 2;
		// The default categoryFilter of 31 is replaced here by the highest bit minus one. With ten
		// categories that is 512 - 1 = 511: bits for the first nine categories set, and the bit
		// for "Offline Only" clear.
		settings.categoryFilter = filterBits[filterBits.length - 1] - 1;
		// tenDp holds the pixel size of 10dp. Dividing by 10 gives
		// pixels per dp, e.g. 30 px gives 3.
		BaseActivity.scaleFactor = (BaseActivity.tenDp = getResources().getDimensionPixelSize(R.dimen.dp10)) / 10;
		BaseActivity.screenSize.x = Resources.getSystem().getDisplayMetrics().widthPixels;
		BaseActivity.screenSize.y = Resources.getSystem().getDisplayMetrics().heightPixels;
		if (getStatusBarHeight() > BaseActivity.tenDp * 2.4)
			BaseActivity.screenSize.y += getStatusBarHeight();

		BaseActivity.drawerWidth = getResources().getDimensionPixelSize(R.dimen.drawerWidth);
		BaseActivity.appName = getString(R.string.app_name);
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		setContentView(R.layout.k);
		View splashView = findViewById(R.id.s_bar);
		ViewGroup.LayoutParams lp = splashView.getLayoutParams();
		lp.height = getStatusBarHeight() - getResources().getDimensionPixelSize(R.dimen.status_bar_height);
		splashView.setLayoutParams(lp);
		findViewById(R.id.r).animate().scaleY(1).scaleX(1).alpha(1).setDuration(580).start();
		// initTask runs at 600 ms, just after the 580 ms intro animation ends.
		splashView.postDelayed(initTask, 600);
	}

	@Override
	public void onDestroy() {
		onPause();
		unbindService(serviceConnection); // unbind from the player service
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean granted = true;
		for (int result : grantResults)
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		if (!granted) {
			alertBuilder.setMessage("You must grant permission to access storage to avail this functionality").setPositiveButton("Grant Permission", (dialog, which1) -> requestStoragePermission()).show();
			alertBuilder.setPositiveButton(null, null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (selectedMenuIcon != null)
			selectedMenuIcon.setPressed(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// serviceIntent stays set after the first start, so the service is bound once per
		// instance. This matches the single unbind in onDestroy.
		if (serviceIntent == null) { // If the player service hasn't been started yet
			serviceIntent = new Intent(this, PlayerState.class);
			startService(serviceIntent); // Create service
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE); // Connect to the player service
		}
	}

	public void showChantNotification() {
		Activity act = self;
		Intent resultIntent = new Intent(act, act.getClass());
		resultIntent.setAction("chant_with_prabhupada");
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(act, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent buttonIntent = new Intent("com.example.vaishnavasongs.pause_chant_with_sp1").setClass(self, receiver.class);
		PendingIntent pending = PendingIntent.getBroadcast(act, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent playPausePI = new Intent("com.example.vaishnavasongs.play_pause_chant_with_sp1").setClass(self, receiver.class);
		PendingIntent pendingPPI = PendingIntent.getBroadcast(act, 0, playPausePI, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent volumeUp = new Intent("com.example.vaishnavasongs.sp_chant_vol_up1").setClass(self, receiver.class);
		PendingIntent pendingVU = PendingIntent.getBroadcast(act, 0, volumeUp, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent volumeDown = new Intent("com.example.vaishnavasongs.sp_chant_vol_down1").setClass(self, receiver.class);
		PendingIntent pendingVD = PendingIntent.getBroadcast(act, 0, volumeDown, PendingIntent.FLAG_UPDATE_CURRENT);

		MediaPlayer mediaPlayer = PlayerState.chantPlayer;
		int drawableId = mediaPlayer != null && mediaPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
		Notification.Builder mBuilder = new Notification.Builder(act)
				.setContentIntent(resultPendingIntent)
				.setSmallIcon(R.drawable.sp)
				.setContentTitle("Chant with Srila Prabhupada")
				.setContentText(new StringBuilder("Volume: ").append(chantVolume).append(" % of system volume").toString())
				.addAction(R.drawable.ic_volume_down_black_24dp, "Decrease Volume", pendingVD)
				.addAction(R.drawable.ic_volume_up_black_24dp, "Increase Volume", pendingVU)
				.addAction(drawableId, "Pause", pendingPPI)
				.addAction(R.drawable.stop, "Stop", pending)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.sp));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC).setStyle(new Notification.MediaStyle().setShowActionsInCompactView(2)).setColor(Color.rgb(216, 27, 96));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("spchant", "SP Chant Controls", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("Music Controls for Chant with Srila Prabhupada");
			channel.enableLights(false);
			notificationManager.createNotificationChannel(channel);
			mBuilder.setChannelId("spchant");
		}
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(101, notification);
	}

	public void closeChantController() {
		playerPanel.setVisibility(View.VISIBLE);
		playerTabs.setVisibility(View.VISIBLE);
		findViewById(R.id.menu_full_screen).setVisibility(View.VISIBLE);
		findViewById(R.id.chantWithSPController).setVisibility(View.GONE);
		onBackPressed();
		refreshNowPlaying();
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view == null)
			view = new View(self);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void setupViews() {
		bookmarkPanel.contentView = navigator.contentView = findViewById(R.id.bg);
		File file = new File(BaseActivity.filesDir, "a1_compressed1");
		if (file.exists() && file.length() > 1024) {
			ImageButton ibVedabase = navigator.findViewById(R.id.vedabasebtn);
			ibVedabase.setImageURI(Uri.fromFile(file));
		}

		drawerList = findViewById(R.id.drawerList);
		albumAdapter = new SelectableAdapter(ListType.dMaharaja, 0);
		// The main list's folders go back to the top with the drawer's, so a tap in the drawer's
		// folder list still finds its folder in the main list's.
		artistAdapter = new SelectableAdapter(ListType.artist, 0);
		artsAdapter = new SelectableAdapter(ListType.arts, -1);
		drawerList.setAdapter(menuAdapter = new SelectableAdapter(ListType.dList, menuAdapter == null ? 0 : menuAdapter.selectedId));
		drawerList.setOnItemClickListener(menuClickListener);
		int[] ids = {R.id.fb, R.id.twitter, R.id.in, R.id.yt, R.id.app};
		socialButtons = new View[ids.length];
		for (int i = 0; i < ids.length; i++)
			socialButtons[i] = findViewById(ids[i]);

		titleText = navigator.findViewById(R.id.name);

		homeTabs = findViewById(R.id.tab);
		homeTabs.resizeTabs();
		contentPage = findViewById(R.id.holder_tab);
		contentPage.resizeTabs();
		playerTabs = findViewById(R.id.fst);
		playerTabs.resizeTabs();
		wifiTabs = findViewById(R.id.wifiTab);
		wifiTabs.resizeTabs();
		if (player != null && !player.streaming) {
			homeTabs.setTabButtons(-1);
			playerTabs.setTabButtons(-1);
			// A listing is replayed only while it shows; a closed one would re-mark its drawer row.
			if (albumHeader.getVisibility() == View.VISIBLE) contentPage.setTabButtons(-1);
			wifiTabs.setTabButtons(-1);
		}
		if (albumHeader.getVisibility() == View.VISIBLE)
			homeTabs.animate().alpha(0).setDuration(0).start();
		if (prefsPanel.getVisibility() == View.VISIBLE) {
			showPreferences();
		}
		storageList = findViewById(R.id.storage);
		backgroundList = findViewById(R.id.backgroundList);
	}

	public static class AlbumHolder {
		public ImageView artView, actionButton;
		public TextView title, subtitle, languageText;
		// The download manager's live size display of the row last bound to this holder.
		public Runnable sizeTask;
	}

	// This adapter serves every list in the activity. songRows marks the song-row layouts, and
	// listType decides how album-style rows are bound. indices maps each row position to an index
	// in the backing list.
	public class SelectableAdapter extends BaseAdapter {
		public String[] labels = {"Library", "Video Library", "Song Book", "💖 Buy Books 💖", "Favourites", "Offline", "Playing Queue", "Now Playing", "Srila Prabhupada Stickers",
				"Preferences", "More Apps", "About Us"}, rowMenuItems;
		public int[] icons = {R.drawable.music_lib, R.drawable.video_library, R.drawable.book, R.drawable.book, R.drawable.thumb_pink, R.drawable.download, R.drawable.music_q, R.drawable.music_note, R.drawable.ic_baseline_photo_24, R.drawable.setting, R.drawable.near_me,
				R.drawable.info};
		public ListType listType;
		public ArrayList<Integer> indices = new ArrayList<>();
		/**
		 * Sort directions of the sort menu, true for descending. Four entries, all true at start.
		 */
		public boolean[] sortDescending = new boolean[] {true,true,true,true};
		public boolean[] selectedStates = null;
		// Rows ticked in selectedStates, kept by the Wi-Fi sharing screen.
		public int selectedCount = 0;
		public int count = icons.length;
		public boolean songRows;
		public int selectedId, layoutRes = R.layout.lid, columnCount = 0;
		public DragMode dragMode = DragMode.notDraggable;

		@Override
		public int getCount() {
			if      (listType == ListType.downloadManager)  count = SongActivity.downloadStack.size();
			else if (listType == ListType.bookmark  )       count = bookmarks.size();
			else if (listType == ListType.clip      )       count = clips.size();
			else if (listType == ListType.offline   )       count = indices.size();
			else if (listType == ListType.Q         )       count = indices.size();
			else if (listType == ListType.vedabase  )       count = vedabaseFiles.size();
			else if (listType == ListType.arts      )       count = artNames.size();
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public SelectableAdapter(ListType list, int id){
			listType = list;
			selectedId = id;
			indices.clear();
			switch (listType) {
				case lyrics:
					indices = categories.get(selectedId).lyricsIndices;
					layoutRes = R.layout.lip;
					count = indices.size();
					break;
				case fullScreenMenu:
					layoutRes = R.layout.lifm;
					labels = new String[]{"Add to Playlist", "Go to Album", "Share", "Favourite", "Tag Lyrics"};
					icons = new int[]{R.drawable.music_q, R.drawable.sp_round, R.drawable.ic_reply_black_24dp,
							R.drawable.fav, R.drawable.book};
					count = icons.length;
					break;
				case dMaharaja:
					indices.addAll(folders.get(selectedId).children);
					layoutRes = R.layout.lidm;
					count = indices.size();
					break;
				case downloadManager:
					count = SongActivity.downloadStack.size();
					layoutRes = R.layout.lid_;
					break;
				case playlist:
					rowMenuItems = new String[]{"*Share Playlist", "Play", "Shuffle All", "Add to Queue", "Add to Playlist",
							"Add to Favourites", "Remove from Favourites", "Download All", "Remove Playlist"};
					layoutRes = R.layout.lip;
					count = playlistNames.size() + 2;
					for (int i = 0; i < playlistNames.size(); i++)
						indices.add(i);
					break;
				case vedabase:
					for (int i = 0; i < vedabaseFiles.size(); i++) indices.add(i);
					layoutRes = R.layout.lip;
					count = vedabaseFiles.size();
					break;
				case artist:
					layoutRes = R.layout.lip;
					rowMenuItems = new String[]{"Play", "Shuffle All", "Add to Queue", "Add to Playlist",
							"Add to Favourites", "Remove from Favourites", "Download All"};
					indices.addAll(folders.get(selectedId).children);
					count = indices.size();
					break;
				case fav:
					layoutRes = R.layout.lia;
					rowMenuItems = new String[]{"Share", "Add to Queue", "Add to Playlist", "Play Next", "Play",
							"download", "Go to Album", "Tag Lyrics"};
					dragMode = DragMode.draggable;
					for (int i = 0; i < songs.size(); i++) {
						if (favourites.get(i))
							indices.add(i);
					}
					count = indices.size();
					break;
				case allSongs:
					layoutRes = R.layout.lia;
					rowMenuItems = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue",
							"download", "Go to Album", "Tag Lyrics"};
					count = songs.size();
					for (int i = 0; i < count; i++)
						indices.add(i);
					break;
				case offline:
					layoutRes = R.layout.lia;
					rowMenuItems = new String[]{"Share", "Add to Queue", "Add to Playlist", "Play Next", "Play",
							"download", "Go to Album", "Tag Lyrics"};
					dragMode = DragMode.draggable;
					for (int i = 0; i < songs.size(); i++) {
						if ((new File(BaseActivity.filesDir,
								new StringBuilder("bsrm_").append(songs.get(i).sourceCode).append(".mp3").toString())).exists())
							indices.add(i);
					}
					count = indices.size();
					break;
				case storage:
					layoutRes = R.layout.lias;
					rowMenuItems = new String[0];
					for (int i = 0; i < songs.size(); i++) {
						if ((new File(BaseActivity.filesDir,
								new StringBuilder("bsrm_").append(songs.get(i).sourceCode).append(".mp3").toString())).exists())
						indices.add(i);
					}
					count = indices.size();
					break;
				case arts:
					// artNames is static, so rebuilding it here changes the list behind every
					// arts adapter. getCount reads its size on each call.
					artNames.clear();
					artNames.add("haribol");
					artNames.add("sp");
					artNames.add("background_img.jpg");
					artNames.add("bg1.jpg");
					for (int i = 0; i < 500; i++) {
						File f = new File(BaseActivity.filesDir, "arte_" + i);
						if (f.exists() && f.length() > IGNORABLE_SIZE)
							artNames.add("arte_" + i);
						f = new File(BaseActivity.filesDir, "arte_" + i + "_comp");
						if (f.exists() && f.length() > IGNORABLE_SIZE)
							artNames.add("arte_" + i + "_comp");
					}
					for (int i = 0; i < categories.size(); i++) {
						File f = new File(BaseActivity.filesDir, "a" + i);
						if (f.exists() && f.length() > IGNORABLE_SIZE)
							artNames.add("a" + i);
						f = new File(BaseActivity.filesDir, "a" + i + "_compressed1");
						if (f.exists() && f.length() > IGNORABLE_SIZE)
							artNames.add("a" + i + "_compressed1");
					}
					layoutRes = R.layout.li_arte;
					count = artNames.size();
					break;
				case ls:
					layoutRes = R.layout.lia;
					rowMenuItems = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue",
							"download", "Go to Album"};
					indices.addAll(lyricsList.get(selectedId).songIndices);
					count = indices.size();
					break;
				case authors:
					for (int i = 0; i < categories.size(); i++) {
						indices.add(i);
					}
					layoutRes = R.layout.lip;
					count = indices.size();
					break;
				case mAudio:
					rowMenuItems = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue",
							"download", "Tag Lyrics"};
					indices.addAll(folders.get(selectedId).collectSongs());
					count = indices.size();
					layoutRes = R.layout.lia;
					break;
				case bookmark:
					count = bookmarks.size();
					layoutRes = R.layout.lib;
					break;
				case clip:
					count = clips.size();
					layoutRes = R.layout.lib;
					break;
				case plAudios:
					layoutRes = R.layout.lia;
					dragMode = DragMode.draggable;
					rowMenuItems = new String[]{"Share", "Remove from Playlist", "Play Next", "Play",
							"Add to Queue", "download", "Go to Album", "Add to Playlist", "Tag Lyrics"};
					indices.addAll(playlistSongs.get(selectedId));
					count = indices.size();
					break;
				case Q:
					rowMenuItems = new String[]{"Share", "Remove from Queue", "Add to Playlist", "Play Next", "Play",
							"download", "Go to Album", "Tag Lyrics"};
					// This shares player.queue rather than copying it, so drags and Remove from
					// Queue act on the queue itself; the filters below leave it whole. player must
					// be set before a Q adapter is built. The lyrics case shares its source list
					// the same way.
					indices = player.queue;
					count = indices.size();
					layoutRes = R.layout.lia;
					dragMode = DragMode.draggable;
					break;
				default:
					return;

			}
			// Only the song-row layouts (lia, lias), the queue's aside, get the download and category
			// filters. dMaharaja and artist get the category filter by folder. Every other type returns
			// before the last line, so the count set in its case stays.
			songRows = layoutRes == R.layout.lia || layoutRes == R.layout.lias;
			ArrayList<Integer> rr;
			if (songRows && listType != ListType.Q) {
				rr = new ArrayList<>();
				// highest filter bit set: keep only songs that are downloaded
				if ((settings.categoryFilter&filterBits[filterBits.length-1]) ==
						filterBits[filterBits.length-1]) {
					for (int i = 0; i < indices.size(); i++) {
						File f = new File(BaseActivity.filesDir,
								new StringBuilder("bsrm_").append(songs.get(indices.get(i)).sourceCode).append(".mp3").toString());
						if (!f.exists() || f.length() < 1000)
							rr.add(indices.get(i));
					}
					indices.removeAll(rr);
				}
				// not all category bits set: keep only items of the selected categories
				if ((settings.categoryFilter & filterBits[filterBits.length - 1] - 1) !=
						filterBits[filterBits.length - 1] - 1) {
					rr = new ArrayList<>();
					for (int i = 0; i < indices.size(); i++) {
						for (int j = 0; j < filterBits.length - 1; j++) {
							if ((settings.categoryFilter & filterBits[j]) == filterBits[j] &&
									songs.get(indices.get(i)).sourceCode/100000 == j)
								rr.add(indices.get(i));
						}
					}
					indices.clear();
					indices.addAll(rr);
				}
			}
			else if (listType==ListType.dMaharaja || listType==ListType.artist) {
				if ((settings.categoryFilter&filterBits[filterBits.length-1] - 1) !=
					   filterBits[filterBits.length-1] - 1) {
					rr = new ArrayList<>();
					for (int i = 0; i < indices.size(); i++) {
						for (int j=0; j<filterBits.length-1; j++) {
							if ((settings.categoryFilter&filterBits[j]) == filterBits[j] &&
								folders.get(indices.get(i)).groupIndex == j)
									rr.add(indices.get(i));
						}
					}
					indices.clear();
					indices.addAll(rr);
				}
			}
			else return;
			count = indices.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (songRows) {
				ViewHolder holder;
				// With song rows, dList and downloadManager rows are always inflated fresh and never
				// reuse convertView; every other list type reuses the holder stored in the tag.
				if (convertView == null || (listType == ListType.dList || listType == ListType.downloadManager)) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(self).inflate(layoutRes, parent, false);

					holder.icon =   (ImageView) convertView.findViewById(R.id.arte);
					holder.titleText =    (TextView) convertView.findViewById(R.id.title);
					holder.artistText =  (TextView) convertView.findViewById(R.id.artist);
					holder.summaryText =     (TextView) convertView.findViewById(R.id.date_place);
					holder.authorText =    (TextView) convertView.findViewById(R.id.author);
					holder.downloadIcon =  (ImageButton) convertView.findViewById(R.id.download_);
					holder.likeButton =  (ImageButton) convertView.findViewById(R.id.like);
					holder.moreButton =  (ImageButton) convertView.findViewById(R.id.list_menu);
					holder.languageText = (TextView) convertView.findViewById(R.id.lang);

					if (dragMode == DragMode.draggable)
						convertView.findViewById(R.id.dragHandle).setVisibility(View.VISIBLE);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final Song tempSng;
				{
					tempSng = songs.get(indices.get(position));
				}

				// day is a long, so the multiply is done in long. One day is 86,400,000 ms, so in
				// int arithmetic a day count above 24 would overflow. For example, 30 days is
				// 2,592,000,000 ms, which is past the int maximum.
				final String timeInfo;
				{
					// A day of 0 means the row has no date, so only the place name is shown.
					if (tempSng.day == 0) {
						timeInfo = placeNames[tempSng.placeIndex];
					} else {
						// day is a day count added to the base time
						timeInfo = dateFormat2.format(tempSng.day * 24 * 60 * 60 * 1000 + timeStamp)
								+ (" " + placeNames[tempSng.placeIndex]);
					}
				}

				final String authorText;
				{
					int lyricIndex=tempSng.getLyricsIndex();
					int authorId;
					if(lyricIndex>=0){
						authorId=lyricsList.get(lyricIndex).categoryIndex;
					}else{
						authorId=-1;
					}

					if(authorId>0&&authorId<categories.size()-1)
						authorText = new StringBuilder().append("by ").append(categories.get(authorId).name).toString();
					else
						authorText="";
				}
				BaseActivity2.this.bindViewHolder(holder,position,tempSng,timeInfo,authorText,this.rowMenuItems);

				if (PlayerState.currentSong != null && PlayerState.currentSong.sourceCode == tempSng.sourceCode) {
					convertView.setBackgroundResource(R.drawable.rect);
				} else
					convertView.setBackgroundResource(R.drawable.rect1);

				// CURRENTLY ONLY FOR OFFLINE DOWNLOADS
				if (this.listType == ListType.offline && this.selectedStates != null) {
					if (this.selectedStates[position]) {
						convertView.setBackgroundResource(R.color.colorAccent1);
						convertView.findViewById(R.id.tick).setVisibility(View.VISIBLE);
					} else {
						convertView.setBackgroundResource(R.color.colorAccent2);
						convertView.findViewById(R.id.tick).setVisibility(View.GONE);
					}
				}
				return convertView;
			} else {
				AlbumHolder aHolder;
				if (convertView == null) {
					aHolder =   new AlbumHolder();
					convertView = LayoutInflater.from(self).inflate(layoutRes, parent, false);
					aHolder.artView =   (ImageView) convertView.findViewById(R.id.arte);
					aHolder.title =   (TextView) convertView.findViewById(R.id.title);
					aHolder.subtitle =     (TextView) convertView.findViewById(R.id.album_details);
					aHolder.actionButton = (ImageView) convertView.findViewById(R.id.list_menu);
					aHolder.languageText=      (TextView) convertView.findViewById(R.id.lang);
					convertView.setTag(aHolder);
				} else {
					aHolder = (AlbumHolder) convertView.getTag();
				}

				switch (listType) {
					case dList:
						aHolder.artView.setImageResource(icons[position]);
						aHolder.title.setText(labels[position]);
						// The selected row's icon is kept in selectedMenuIcon and shown pressed. Every
						// other row clears its pressed state, because reused views would otherwise
						// keep it.
						if (position==selectedId) {
							selectedMenuIcon=aHolder.artView;
							selectedMenuIcon.setPressed(true);
						} else
						{
							aHolder.artView.setPressed(false);
						}
						return convertView;
					case artist:
						showItemMenu(aHolder.actionButton, null, position, rowMenuItems);
					case dMaharaja: {
						SongGroup folder = folders.get(indices.get(position));
						aHolder.title.setText(folder.title);
						aHolder.subtitle.setText(folder.children.size() > 0
								? getString(R.string.albums_and_songs, folder.children.size(), folder.getSongCount())
								: getString(R.string.songs, folder.getSongCount()));
						// folder.groupIndex indexes languageNames directly, so it must stay within 0
						// to 8.
						aHolder.languageText.setText(languageNames[folder.groupIndex]);
						String strCreator="arte_"+folder.sequence;
						File artPath= new File(BaseActivity.filesDir,strCreator+"_comp");
						// An art file of IGNORABLE_SIZE bytes or less counts as missing, and the placeholder
						// is shown instead.
						if(!artPath.exists()||artPath.length()<=IGNORABLE_SIZE) {
							aHolder.artView.setImageResource(R.drawable.sp_round);
						}else{
							aHolder.artView.setImageURI(Uri.fromFile(artPath));
						}
						break;
					}
					case fullScreenMenu: {
						aHolder.artView.setImageResource(icons[position]);
						aHolder.title.setText(labels[position]);
						if (position == 2) {
							aHolder.artView.animate().rotationY(180f).setDuration(0).start();
						}
						// slide the row in from above and the title in from the side, later rows later
						convertView.animate().translationY(BaseActivity.scaleFactor * -4.5f * position).alpha(0f)
								.setDuration(0).start();
						convertView.findViewById(R.id.title).animate().translationX(BaseActivity.scaleFactor * 200)
								.alpha(0f).setDuration(0).start();
						ViewPropertyAnimator titleAnimator = convertView.findViewById(R.id.title).animate()
								.translationX(0f).alpha(1f);
						int delay = position * 50;
						titleAnimator.setDuration(delay + 250).start();
						convertView.animate().translationY(0f).alpha(1f).setDuration(delay + 150).start();
						return convertView;
					}
					case playlist:
						showItemMenu(aHolder.actionButton, null, position, rowMenuItems);
						if (position == 0) {
							aHolder.title.setText(R.string.fav);
							aHolder.subtitle.setText(getString(R.string.songs, favouritesAdapter.count));
						} else if (position == 1) {
							aHolder.title.setText(R.string.offline);
							aHolder.subtitle.setText(getString(R.string.songs, offlineAdapter.count));
						} else {
							aHolder.title.setText(playlistNames.get(indices.get(position - 2)));
							aHolder.subtitle.setText(getString(R.string.songs, playlistSongs.get(indices.get(position - 2)).size()));
						}
						break;
					case authors: {
						aHolder.actionButton.setVisibility(View.GONE);
						aHolder.title.setText(categories.get(indices.get(position)).name);
						aHolder.subtitle.setText(getString(R.string.songs,categories.get(indices.get(position)).lyricsIndices.size()));
						String strCreator="a"+String.valueOf(indices.get(position));
						File artPath= new File(BaseActivity.filesDir,strCreator+"_compressed1");
						if(artPath.exists()&&artPath.length()>IGNORABLE_SIZE) {
							aHolder.artView.setImageURI(Uri.fromFile(artPath));
						}else{
							aHolder.artView.setImageResource(R.drawable.sp_round);
						}
						break;
					}
					case lyrics: {
						aHolder.actionButton.setVisibility(View.GONE);
						aHolder.title.setText(lyricsList.get(indices.get(position)).name);
						aHolder.subtitle.setText(categories.get(lyricsList.get(indices.get(position)).categoryIndex).name);
						String strCreator="a"+lyricsList.get(indices.get(position)).categoryIndex;
						File artPath= new File(BaseActivity.filesDir,strCreator+"_compressed1");
						if(artPath.exists()&&artPath.length()>IGNORABLE_SIZE) {
							aHolder.artView.setImageURI(Uri.fromFile(artPath));
						}else{
							aHolder.artView.setImageResource(R.drawable.sp_round);
						}
						break;
					}
					case downloadManager: {
						PendingDownload curInfo = downloadStack.get(count - position - 1);
						// A recycled row stops showing the size of the row it was bound to before.
						homeTabs.removeCallbacks(aHolder.sizeTask);
						switch (curInfo.kind) {
							case 0:
								String strCreator=new StringBuilder().append("arte_").append(curInfo.songIndex).toString();
								aHolder.title.setText(strCreator);
								break;
							case 1:
								aHolder.title.setText(getString(R.string.lyrics_arte_id, curInfo.songIndex));
								break;
							case 2:
								aHolder.title.setText(getString(R.string.arte_id, curInfo.songIndex));
								break;
							case 3:
							case 4:
								if(curInfo.kind==4)
								aHolder.title.setText(chantingFiles[curInfo.songIndex]);
						}
						// -10 and 3 are song downloads: show the song with its folder art
						if (curInfo.kind == -10 || curInfo.kind == 3) {
							Song tempSng3=songs.get(curInfo.songIndex);
							SongGroup tempFolder =folders.get(tempSng3.folderIndex);
							String strCreator=new StringBuilder().append("arte_").append(tempFolder.sequence).toString();
							File artPath= new File(BaseActivity.filesDir,strCreator+"_comp");
							if(artPath.exists()&&artPath.length()>IGNORABLE_SIZE) {
									aHolder.artView.setImageURI(Uri.fromFile(artPath));
							}else{
								aHolder.artView.setImageResource(R.drawable.haribol);
							}
							aHolder.title.setText(tempSng3.fileName);
							aHolder.subtitle.setText(tempFolder.title);
							// Only a -10 entry or the top row gets the live size display. It first
							// runs after 50 ms and then repeats every 250 ms until curInfo leaves
							// downloadStack or its holder is bound again.
							if(curInfo.kind==-10||(position==0)) {
								homeTabs.postDelayed(aHolder.sizeTask = new Runnable() {
									@Override
									public void run() {
										// shows the size downloaded so far, repeating while the item is still queued
										long length = new File(BaseActivity.filesDir, "bsrm_" + tempSng3.sourceCode + ".mp3").length();
										aHolder.subtitle.setText(length < 1024 ? length + " Bytes"// Bytes
												: length / 1024 < 1024 ? (length / 1024) + " kB" // kB
												: (String.format("%.2f", (length / 1024) / 1024f)) + " MB");// MB
										if (downloadStack.contains(curInfo))
											homeTabs.postDelayed(this, 250);
									}
								}, 50);
							}
						}
						if (curInfo.kind != 3 && curInfo.kind != -10) {
							aHolder.artView.setImageResource(R.drawable.haribol);
							aHolder.subtitle.setText("");
						}
						if (position == 0 || curInfo.kind == -10) {
							aHolder.actionButton.setImageResource(R.drawable.download);
							aHolder.actionButton.setOnClickListener(null);
						} else {
							aHolder.actionButton.setImageResource(R.drawable.x);
							aHolder.actionButton.setOnClickListener(v -> {
								downloadStack.remove(count - position - 1);
								downloadAdapter.notifyDataSetChanged();
							});
						}
						break;
					}
					case arts: {
						ImageView iView=aHolder.artView;
						switch (position){
							case 0:
								iView.setImageResource(R.drawable.haribol);
								break;
							case 1:
								iView.setImageResource(R.drawable.sp);
								break;
							default:
								// Positions 0 and 1 are built-in images. From position 2 on,
								// artNames is read at the row position itself, so its first
								// two slots line up with those built-ins.
								iView.setImageURI(Uri.fromFile(new File(BaseActivity.filesDir, artNames.get(position))));
						}

						if (this.selectedStates != null) {
							if (this.selectedStates[position]) {
								convertView.setBackgroundResource(R.color.colorAccent1);
								convertView.findViewById(R.id.tick).setVisibility(View.VISIBLE);
							} else {
								convertView.setBackgroundResource(R.color.colorAccent2);
								convertView.findViewById(R.id.tick).setVisibility(View.GONE);
							}
						}
						break;
					}
					case bookmark: {
						String[] titleandtime = bookmarks.get(position).split("\\$b");
						int bkmrk = titleandtime[2].equals("t") ?
								R.drawable.bookmark : R.drawable.bookmark_blue;
						aHolder.artView.setImageResource(bkmrk);

						int[] times = parseReference(titleandtime[1]);
						int start = times[1];
						aHolder.title.setText(Html.fromHtml(titleandtime[0] + " <span style=\"color:gray\"><small><i>(marked at " + (start > 60 ? start / 60 > 60 ? (start / 3600 + "h:" + (start / 60) % 60 + "m:" + start % 60 + "s") : (start / 60 + "m:" + start % 60 + "s") : start + " sec") + ")</i></small></span>"));
						aHolder.subtitle.setText(songs.get(times[0]).fileName);

						aHolder.actionButton.setOnClickListener(v -> editBookmark(position));
						break;
					}
					case clip: {
						String[] parts = clips.get(position).split("\\$b");
						aHolder.artView.setImageResource(R.drawable.music_note);
						aHolder.actionButton.setImageResource(R.drawable.delete);
						int[] times1 = parseReference(parts[1]);
						Song tempSong = songs.get(times1[0]);
						int startsAt = times1[1];
						int endsAt = times1[2];
						aHolder.title.setText(Html.fromHtml(parts[0] + " <span style=\"color:gray\"><small><i>(from " + (startsAt > 60 ? startsAt / 60 > 60 ? (startsAt / 3600 + "h:" + (startsAt / 60) % 60 + "m:" + startsAt % 60 + "s") : (startsAt / 60 + "m:" + startsAt % 60 + "s") : startsAt + " sec") + " to " + (endsAt > 60 ? endsAt / 60 > 60 ? (endsAt / 3600 + "h:" + (endsAt / 60) % 60 + "m:" + endsAt % 60 + "s") : (endsAt / 60 + "m:" + endsAt % 60 + "s") : endsAt + " sec") + ")</i></small></span>"));
						aHolder.subtitle.setText(tempSong.fileName);
						String clipName = parts[0];
						aHolder.actionButton.setOnClickListener(v -> {
							File f = new File(getClipsDir(BaseActivity2.this), clipName + ".mp3");
							if (f.exists()) {
								f.delete();
							}
							clips.remove(position);
							clipAdapter.notifyDataSetChanged();
						});
						break;
					}
					case vedabase: {
						aHolder.actionButton.setVisibility(View.GONE);
						String ftitle=vedabaseFiles.get(position).replace(".mht","");
						int tleIndex=ftitle.indexOf("#");
						if(tleIndex>0)
							ftitle=ftitle.substring(0,tleIndex);
						boolean cantoPrefixFound= ftitle.startsWith("cc");
						ftitle=ftitle.replaceFirst("_", " ");
						if(cantoPrefixFound)
							ftitle=ftitle.replaceFirst("_", " ");
						aHolder.title.setText(ftitle.toUpperCase().replaceAll("_","."));
						if (this.selectedStates != null) {
							if (this.selectedStates[position]) {
								convertView.setBackgroundResource(R.color.colorAccent1);
								convertView.findViewById(R.id.tick).setVisibility(View.VISIBLE);
							} else {
								convertView.setBackgroundResource(R.color.colorAccent2);
								convertView.findViewById(R.id.tick).setVisibility(View.GONE);
							}
						}
						break;
					}
					default:
				}
				return convertView;
			}
		}
	}

	public class DownloadTask {
		public boolean playAfterFirstChunk = false, showProgress = true;
		public PendingDownload track;
		public int trackIndex = 0;

		public DownloadTask(PendingDownload track) {
			this.track = track;
		}

		public void download(final Integer... params) {
			BaseActivity.wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
			downloading = true;
			showProgressTask.run();
			if (showProgress && autoPlay)
				progressDialog.show();
			new Thread(() -> {
				trackIndex = params[0];
				downloadStack.add(track = new PendingDownload(params[0], -10));
				int count;
				File file = new File(BaseActivity.filesDir, new StringBuilder("bsrm_").append(songs.get(trackIndex).sourceCode).append(".mp3").toString());
				if (file.exists()) {
					runOnUiThread(this::finishDownload);
					return;
				}
				InputStream input = null;
				OutputStream output = null;
				HttpURLConnection connection = null;
				try {
					URL url = new URL(songs.get(trackIndex).buildUrl());
					connection = (HttpURLConnection) url.openConnection();
					// might be -1: server did not report the length
					long fileLength = connection.getContentLength();
					// download the file
					connection.connect();
					input = connection.getInputStream();
					output = new FileOutputStream(file);
					byte data[] = new byte[4098];
					long total = 0;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
						total += count;
						// publishing the progress, only if the total length is known
						if (fileLength > 0) {
							final Integer[] progress = {(int) (total * 100 / fileLength)};
							runOnUiThread(() -> {
								if (!showProgress)
									return;
								if (progress[0] == -1) {
									playTrack(songs.get(trackIndex));
									progressDialog.dismiss();
								} else if (!autoPlay)
									return;
								progressDialog.setIndeterminate(false);
								progressDialog.setMax(100);
								progressDialog.setProgress(progress[0]);
							});
						}
						// The flag does not end the loop. It plays the track and dismisses the
						// dialog, then clears the flag while the download keeps reading.
						if (playAfterFirstChunk) {
							Integer[] progress = new Integer[1];
							progress[0] = -1;
							runOnUiThread(() -> {
								if (!showProgress)
									return;
								if (progress[0] == -1) {
									playTrack(songs.get(trackIndex));
									progressDialog.dismiss();
								} else if (!autoPlay)
									return;
								progressDialog.setIndeterminate(false);
								progressDialog.setMax(100);
								progressDialog.setProgress(progress[0]);
							});
							playAfterFirstChunk = false;
						}
					}
				} catch (Exception e) {
					e.toString();
					file.delete();
				} finally {
					try {
						if (output != null) {
							output.close();
						}
						if (input != null) {
							input.close();
						}
					} catch (IOException ignored) {
					}

					if (connection != null) {
						connection.disconnect();
					}
				}
				runOnUiThread(this::finishDownload);
			}).start();
		}

		public void finishDownload() {
			if (BaseActivity.wakeLock.isHeld())
				BaseActivity.wakeLock.release();
			downloading = false;
			if (!showProgress)
				return;
			progressDialog.dismiss();
			downloadStack.remove(track);
			downloadDoneRunnable.run();
			if (!queueRunning)
				hideProgressTask.run();
		}
	}

	public enum DragMode {
		draggable, notDraggable
	}

	public int[] socialIds;

	public Runnable hideProgressTask = new Runnable() {
		@Override
		public void run() {

			if (fullPlayer.getVisibility() != View.VISIBLE)
				playerPanel.showMiniPlayer();
			progressView.setVisibility(View.GONE);
		}
	};
	static final int IGNORABLE_SIZE = 10;
	public int currentIndex = 0;

	public int[] resIds;

	// Adapter for the search results; matches of the search query are highlighted.
	public class ResultsAdapter extends BaseAdapter {

		public String[] menuItems;

		@Override
		public int getCount() {

			int size = filteredItems.size();

			// An empty result list shows a single "no results" row.
			if(size == 0)
			{
			  filteredItems.add(new SearchItem("", -1, -1 ,-1));

				return 1;
			}

			// At most maxResults rows are shown, even when more items match.
			return Math.min(size, maxResults);

		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(self).inflate(R.layout.lia, parent, false);

				holder = new ViewHolder();

				holder.icon = (ImageView)convertView.findViewById(R.id.arte);

				holder.titleText =(TextView) convertView.findViewById(R.id.title);
				holder.artistText =(TextView) convertView.findViewById(R.id.artist);

				holder.summaryText =(TextView) convertView.findViewById(R.id.date_place);
				holder.authorText =(TextView) convertView.findViewById(R.id.author);

				holder.downloadIcon = (ImageButton) convertView.findViewById(R.id.download_);
				holder.likeButton = (ImageButton) convertView.findViewById(R.id.like);
				holder.moreButton = (ImageButton) convertView.findViewById(R.id.list_menu);

				holder.typeText =(TextView) convertView.findViewById(R.id.type);
				holder.languageText =(TextView) convertView.findViewById(R.id.lang);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SearchItem result = filteredItems.get(position);

			switch (result.type)
			{
				case -1:
					holder.titleText.setText(Html.fromHtml("<i><small>No results found...</small></i>"));
					holder.summaryText.setText("");
					break;

				case 0: {
					menuItems = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue", "download", "Go to Album"};
					Song elem = new Song(songs.get(result.index));
					elem.placeName = placeNames[elem.placeIndex];

					// The query is matched as literal text, ignoring case. Each match is
					// replaced by the upper-cased query inside a highlighted span, which
					// Html.fromHtml then renders.
					elem.fileName = elem.fileName.replaceAll("(?i)"+Pattern.quote(searchQuery), "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + Matcher.quoteReplacement(searchQuery.toUpperCase()) + "</font></span>");
					elem.placeName = elem.placeName.replaceAll("(?i)"+Pattern.quote(searchQuery), "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + Matcher.quoteReplacement(searchQuery.toUpperCase()) + "</font></span>");

					int categoryIndex = -1;
					// A negative lyrics index leaves categoryIndex at -1, so the category name stays
					// empty instead of indexing lyricsList.
					if (elem.getLyricsIndex() >= 0) {
						categoryIndex = lyricsList.get(elem.getLyricsIndex()).categoryIndex;
					}

					// The day field holds the day count added to the time offset.
					long days = elem.day;
					// The arithmetic is in long because days is long, so large day counts do not
					// overflow int. For example, days = 2 gives 2 × 86,400,000 = 172,800,000 ms,
					// added to timeStamp. A zero day count shows no date.
					String dateTxt = days == 0L ? "" : dateFormat2.format(days * 3600000L * 24L + timeStamp).replaceAll("(?i)"+Pattern.quote(searchQuery), "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + Matcher.quoteReplacement(searchQuery.toUpperCase()) + "</font></span>");

					String categoryName = categoryIndex < 0 ? "" : categories.get(categoryIndex).name.replaceAll("(?i)"+Pattern.quote(searchQuery), "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + Matcher.quoteReplacement(searchQuery.toUpperCase()) + "</font></span>");

					bindViewHolder(holder, position, elem, dateTxt + elem.placeName, categoryName, menuItems);

					holder.typeText.setText(R.string.song);
					break;
				}

				case 1:
					menuItems = new String[]{"Play", "Shuffle All", "Add to Queue",  "Add to Playlist","Add to Favourites", "Remove from Favourites", "Download All"};
					showItemMenu(holder.moreButton, null, result.index, menuItems);

					// For albums, the result index goes through artistAdapter.indices before
					// selecting from folders, so it is a position in that adapter, not in folders.
					final SongGroup album = SongActivity.folders.get(artistAdapter.indices.get(result.index));

					holder.titleText.setText(Html.fromHtml(album.title.replaceAll("(?i)"+Pattern.quote(searchQuery), "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + Matcher.quoteReplacement(searchQuery.toUpperCase()) + "</font></span>")));
					holder.summaryText.setText(getString(R.string.songs, album.collectSongs().size()));
					holder.languageText.setText(languageNames[album.groupIndex]);
					String derivedPath = "arte_" + album.sequence;
					File artFile = new File(BaseActivity.filesDir, derivedPath + "_comp");
					if(artFile.exists()) holder.icon.setImageURI(Uri.fromFile(artFile));

					holder.typeText.setText(R.string.album);
					break;

				case 2:
					menuItems = new String[]{"*Share Playlist", "Play", "Shuffle All", "Add to Queue",  "Add to Playlist","Add to Favourites", "Remove from Favourites", "Download All",  "Remove Playlist"};
					showItemMenu(holder.moreButton, null, result.index + 2, menuItems);

					holder.titleText.setText(Html.fromHtml(playlistNames.get(result.index).replaceAll("(?i)"+Pattern.quote(searchQuery), "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + Matcher.quoteReplacement(searchQuery.toUpperCase()) + "</font></span>")));
					holder.summaryText.setText(getString(R.string.songs, playlistSongs.get(result.index).size()));
					holder.icon.setImageResource(R.drawable.sp_round);
					holder.typeText.setText(R.string.playlist);
					break;

				case 3: {
					final Category cat = categories.get(result.index);

					holder.titleText.setText(Html.fromHtml(cat.name.replaceAll("(?i)"+Pattern.quote(searchQuery), "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + Matcher.quoteReplacement(searchQuery.toUpperCase()) + "</font></span>")));
					holder.summaryText.setText(getString(R.string.songs, cat.lyricsIndices.size()));

					String imageName = "a" + result.index;
					File file = new File(BaseActivity.filesDir, imageName + "_compressed1");
					if (!imageName.trim().isEmpty() && file.exists()) {
						holder.icon.setImageURI(Uri.fromFile(file));
					} else {
						holder.icon.setImageResource(R.drawable.sp_round);
					}

					holder.typeText.setText(R.string.author);
					break;
				}

				case 4: {
					final Lyrics lyrics = lyricsList.get(result.index);

					holder.titleText.setText(Html.fromHtml(lyrics.name.replaceAll("(?i)"+Pattern.quote(searchQuery), "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + Matcher.quoteReplacement(searchQuery.toUpperCase()) + "</font></span>")));
					holder.summaryText.setText(Html.fromHtml(categories.get(lyrics.categoryIndex).name.replaceAll("(?i)"+Pattern.quote(searchQuery), "<span style=\"background-color: #FFFF00\"><font size=\"2\" color=\"blue\">" + Matcher.quoteReplacement(searchQuery.toUpperCase()) + "</font></span>")));

					String imageName = "a" + lyrics.categoryIndex;
					File file1 = new File(BaseActivity.filesDir, imageName + "_compressed1");
					// Lyrics art needs a file longer than IGNORABLE_SIZE bytes. Otherwise the default round
					// image is used.
					if (file1.exists() && file1.length() > IGNORABLE_SIZE) {
						holder.icon.setImageURI(Uri.fromFile(file1));
					} else {
						holder.icon.setImageResource(R.drawable.sp_round);
					}

					holder.typeText.setText(R.string.lyrics);
					break;
				}
			}

			int buttonVisibility;
			if(result.type == 0)
			{
				buttonVisibility = View.VISIBLE;
			}

			else {

				holder.authorText.setText("");
				holder.artistText.setText("");
				buttonVisibility = View.GONE;

			}

			holder.downloadIcon.setVisibility(buttonVisibility);
			holder.likeButton.setVisibility(buttonVisibility);

			return convertView;
		}
	}

}
