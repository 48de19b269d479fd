package app.config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import app.receiver.PlayerState;
import app.ui.DragGridView;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Stack;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends SongActivity implements PlayerState.PlayerListener, PlayerPanel.PanelListener, SwipeTabLayout.SwipeListener {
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

	// Track references wrapper
	public static class Track {
		public String title;
		public int type, index;

		public Track(String title, int type, int group, int index) {
			this.title = title;
			this.type = type;
			this.index = index;
		}
	}

	public static SelectableAdapter offlineAdapter, artsAdapter;
	public SelectableAdapter lyricsAdapter;
	public SelectableAdapter downloadAdapter;
	public SelectableAdapter bookmarkAdapter;
	public SwipeDrawer navigator;
	public DragGridView mainList, folderList;
	public DragGridView altSongList, albumList;
	public View fullScreenPanel;
	public PlayerState player;
	public PlayerPanel blurredBackground;
	public PopupWindow overlayPopup = null;
	public PopupWindow menuPopup = null;
	public PopupWindow activePopup = null;
	public static AlertDialog.Builder alertBuilder;
	public static ArrayList<String> textList = new ArrayList<>();

	public static String searchString = "";
	public View progressView;

	public View splashView;
	public View mainPanel;
	public View albumPanel;
	public SelectableAdapter artistAdapter;
	public SelectableAdapter albumAdapter;
	public SelectableAdapter currentAdapter;

	public static int currentAlbum = 0;

	/**
	 * Fetched File
	 **/
	public static String[] mp3Urls = {"https://media-host.example/" + "srila_prabhupada_chanting.mp3"};
	public static String[] chantingFiles = {"srila_prabhupada_chanting.mp3"};

	// Flags
	public boolean chantPlaying, downloading, autoPlay = true;
	public Runnable initRunnable = new InitRunnable(this);

	public Stack<ArrayList<Integer>> selectionStack = new Stack<>();

	// Visual Elements
	public View bookView;
	public int[] buttonIds;
	public SeekBar positionSeek;
	public SeekBar startSeek;
	public SeekBar endSeek;
	public SeekBar volumeSeek;
	public ImageButton floatingButton;
	public float lastX;

	public static final String[] categoryNames = {
			"Bhajans", "English", "Hindi",
			"Bangoli", "Tamil Translation", "Telugu Translation",
			"Chinese Translation", "Japanese Translation", "Portuguese Translation", "Offline Only"};
	public static Settings settings = new Settings();
	public SwipeTabLayout contentPage, contentPage2, bottomBar2;

	public TextView countText, durationText;

	// A folder without children opens its listing directly and closes the drawer. Otherwise it
	// becomes the current album and its sub-lists are rebuilt.
	public AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> view, View item, int position, long id) {
			SongActivity.Folder folder = folders.get(artistAdapter.indices.get(position));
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
			if (albumPanel.getVisibility() == View.GONE) {
				player.playQueue.clear();
				player.playQueue.addAll(((SelectableAdapter) view.getAdapter()).indices);
			}
			playTrack(songs.get(player.playQueue.get(position)));
		}
	};

	public AdapterView.OnItemLongClickListener songLongClickListener = BaseActivity2::onSongLongClick;

	public AdapterView.OnItemClickListener playlistClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> view, View item, int position, long id) {
			openListing(position, 2);
			if (fullScreenPanel.getVisibility() == View.VISIBLE) {
				onBackPressed();
			}
		}
	};

	public AdapterView.OnItemClickListener clipClickListener = (view, item, position, id) -> openListing(position, 5);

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
					lyricsAdapter = new SelectableAdapter(ListType.lyrics, lyricsEntries.get(track.index).folderIndex);
					openListing(lyricsAdapter.indices.indexOf(track.index), 6);
					break;
			}
			onBackPressed();
		}
	};

	public int chantFabVisibility = View.GONE;

	public String authority = "com.example.srilaprabhupadavani.provider";

	public boolean shuffleQueue = false;

	public String currentPlaylist = "untitled";

	/** Date Format **/
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public Runnable backupTask = new Runnable() {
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

	public int[] filterBits = new int[categoryNames.length];

	public boolean[] panelFlags = {true, true, false, false};
	public final String[] searchScopeNames = {"Default", "Current List Only", "All Songs", "All Lyrics"};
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
			if (albumPanel.getVisibility() != View.VISIBLE) blurredBackground.close();
			progressView.setVisibility(View.GONE);
		}
	};

	public Runnable showListTask = new Runnable() {
		@Override
		public void run() {
			progressView.setVisibility(View.VISIBLE);
			if (albumPanel.getVisibility() != View.VISIBLE) blurredBackground.close();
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

			if (contentPage.currentPage == 2 && contentPage.currentTab == 1)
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

	public int pendingIndex = 0, clipEndSec = 0;

	public View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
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

	public View chantPanel;

	public static File getClipsDir(BaseActivity2 base) {
		File file = new File(base.getFilesDir(), "clips");
		if (!file.exists()) file.mkdir();
		return file;
	}

	public void updateTimeButton() {
		int time = BaseActivity2.settings.alarmMinutes;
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
			activity.runOnUiThread(new ProgressUpdater(this));

			SelectableAdapter sAdapter;
			if (mainPanel.getVisibility() == View.VISIBLE) {
				sAdapter = (SelectableAdapter) mainList.getAdapter();
				sAdapter.notifyDataSetChanged();
				GridView mainGrid = mainList;
				mainGrid.setSelection(sAdapter.indices.indexOf(PlayerState.currentSong.index));

			} else if (albumPanel.getVisibility() == View.VISIBLE && contentPage2.currentTab == 0) {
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
			// Audio-focus pauses are handled here and return without calling player.play(). A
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

		player.play();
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
		if (!player.playQueue.isEmpty()) player.queueIndex = (player.queueIndex + 1) % player.playQueue.size();
		PlayerState.currentSong = null;
		player.play();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!searchString.isEmpty()) {
			// searchString holds "$b" separated fields and needs at least three of them. When the
			// third is "t", the second is replaced with the current track state.
			String[] parts = searchString.split("\\$b");
			if (parts[2].equals("t")) {
				ArrayList<String> list = bookmarks;
				// The bookmark entry is replaced in place, and searchString takes the new value so
				// later lookups still find it.
				list.set(list.indexOf(searchString), searchString = searchString.replace(parts[1], encodeTrackState(PlayerState.currentSong.index, true)));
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
				stream.write((settings.textColor + "," + settings.gridColumns + "," + settings.lastScreen
						+ "," + settings.alarmMinutes + "," + settings.fontSize + "," + settings.lineSpacing + ","
						+ settings.sleepMinutes + "," + settings.sortOrder + "," + settings.alphaControl + "," + player.repeatMode
						+ "," + (player.shuffle ? 1 : 0) + "," + settings.lastTab + "," + settings.lastPosition + ","
						+ settings.lyricsLanguage + "," + settings.lyricsFontSize + "," + settings.themeColor + "," + settings.accentColor
						+ "," + settings.backgroundIndex + "," + settings.homeButton + "," + settings.hideDarkness + ","
						+ settings.toolbarSet + "," + settings.scrollSpeed + "," + settings.vedabasePosition + "," + settings.scrollLanguage)
						.getBytes());
				stream.close();
				new FileOutputStream(new File(BaseActivity.filesDir, "showHK")).write("1".getBytes());
			} catch (IOException e) {
			}
		}
	}

}
