package app.config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Objects;

import app.receiver.PlayerState;
import app.ui.CustomWebView;
import app.ui.DragGridView;
import app.ui.DraggableFrame;
import app.ui.PlayerPanel;
import app.ui.SwipeDrawer;
import app.ui.SwipeTabLayout;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends AppBase implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener {

    public static SelectableAdapter offlineAdapter;
    public static AlertDialog.Builder alertBuilder;
    public static String statusText = "";
    public static int currentFolderIndex = 0;
    public static String[] chantFileNames = {"srila_prabhupada_chanting.mp3"};
    public static Settings settings = new Settings();
    public View chantPanel;
    public SwipeTabLayout contentPage;
    public PlayerState player;
    public SwipeTabLayout bottomBar2;
    public int[] buttonIds;
    public long lastClickTime;
    public SeekBar positionSeekBar;
    public SeekBar alphaSeekBar;
    public SeekBar redSeekBar;
    public SeekBar greenSeekBar;
    public SeekBar blueSeekBar;
    public SwipeDrawer navigator;
    public DragGridView mainList;
    public DragGridView drawerList;
    public DragGridView altSongList;
    public CustomWebView libraryWeb;
    public DraggableFrame bottomControls;
    public DraggableFrame webContainer;
    public ImageButton menuButton;
    public SelectableAdapter maharajaAdapter;
    public SelectableAdapter artistAdapter;
    public SelectableAdapter allAdapter;
    public SelectableAdapter plAdapter;
    public SelectableAdapter mediaAdapter;
    public SelectableAdapter favAdapter;
    public boolean firstRun = true;
    public boolean randomPlayback = false;
    public boolean invertColors = false;
    public boolean chantPlaying = false;
    public Runnable hideTask = new InitRunnable(this);
    public int seekSeconds = 0;

    public static class Settings {
        public int rangeFrom = 1;
        public int rangeTo = 360;
        public int rangeStep = 1;
        public int rangeOffset = 0;
        public int altRangeFrom = 1;
        public int altRangeTo = 360;
        public int menuChoice = 1;
        public int interval = 5;
        public int backgroundAlpha = 245;
        public int backgroundRed = 150;
        public int backgroundGreen = 150;
        public int backgroundBlue = 160;
        public int dayLimit = 31;
        public int displayMode = 1;
        public int sortMode = 1;
        public int filterMode = 0;
        public String lastQuery = "";
        public String lastPath = "";
        public String shareAppMessage = "Hare Krishna\nFound wonderful Vaishnava Songs App.\n@appUrl\nPlease install this light weight App and share with your friends as well.\nThank you\n\nYours";
        public String shareSongMessage = "Hare Krishna\nI am listening to @songUrl.";
        public String backgroundUri = "";
        public String extraText = "";
        public String noteText = "";
        public float textScale = 0.0F;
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

    public static class ViewHolder {
        public ImageView icon;
        public TextView titleText;
        public TextView artistText;
        public TextView albumText;
        public TextView durationText;
        public TextView dateText;
        public TextView infoText;
        public ImageButton playButton;
        public ImageButton menuButton;
        public ImageButton downloadButton;
    }

    public final void handleIntent(Intent intent) {
        Uri sigLink = intent.getData();
        final String action = intent.getAction();

        if ("chant_with_prabhupada".equals(action) && PlayerState.chantTrack != null) {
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
                if (AppBase.playlistIds.isEmpty())
                    alertBuilder.setMessage("Not a Vaishnava Song Playlist (vpl) file corresponding to this App or playlist is empty").show();
                else showPlaylistMenu(drawerList, -1, -2, false);
                return;
            }
            //Open a vaishnava song file
            int[] r = parseReference(sigLink.toString());
            // A reference outside the song list is ignored without a message.
            if (r[0] < 0 || r[0] >= AppBase.songs.size()) {
                return;
            }
            if (PlayerState.mediaPlayer == null) {
                player.createPlayer();
            }
            // The reference stores seconds, while the player position is in milliseconds.
            PlayerState.mediaPlayer.position = r[1] * 1000;
            player.deferPlay = false;
            playTrack(AppBase.songs.get(r[0]));
            currentFolderIndex = PlayerState.currentSong.folderIndex;
            return;
        }
        if (AppBase.songs.isEmpty())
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
                        PlayerState.currentSong = AppBase.songs.get(Integer.parseInt(mString));
                    } catch (Exception e) {
                        try {
                            r = parseReference(mString);
                            PlayerState.currentSong = AppBase.songs.get(r[0]);
                        } catch (Exception e1) {
                            PlayerState.currentSong = AppBase.songs.get(0);
                        }
                    }
                    if (PlayerState.mediaPlayer == null) {
                        player.deferPlay = true;
                        player.startPlayback();
                        // For a plain index, r stays {0, 0}, so playback resumes from the start.
                        // The position is set after startPlayback, so it only takes effect because
                        // deferPlay holds playback back.
                        PlayerState.mediaPlayer.position = (r[1] * 1000);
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
        // While the chant panel is shown, "previous" restarts from seekSeconds instead of changing
        // track. This holds only if a player exists.
        if (chantPanel.getVisibility() == View.VISIBLE) {
            PlayerState.Player mediaPlayer = PlayerState.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(seekSeconds * 1000);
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

    public void playTrack(AppBase.Song song) {
        PlayerState.currentSong = song;
        player.startPlayback();
    }

    //Drop queued downloads whose file already exists
    public static void removeDownloaded() {
        for (int i = 0; i < AppBase.downloadStack.size(); i++) {
            AppBase.PendingDownload download = AppBase.downloadStack.get(i);
            int kind = download.position;
            String fileName;
            if (kind == 0) {
                fileName = new StringBuilder("arte_").append(download.songIndex).append("_comp").toString();
            } else if (kind == 1) {
                fileName = new StringBuilder("a").append(download.songIndex).append("_compressed1").toString();
            } else if (kind == 4) {
                // Kind 4 indexes chantFileNames, so songIndex must lie within that one-element
                // array.
                fileName = chantFileNames[download.songIndex];
            } else {
                // Other kinds get no file name and are never dropped here.
                fileName = "";
            }
            if (!fileName.isEmpty() && new File(AppConfig.filesDir, fileName).exists()) {
                // Stepping i back after the removal keeps the next entry from being skipped.
                AppBase.downloadStack.remove(i);
                i--;
            }
        }
    }

    //Save state of playlists, favourites, Now playing, Downloads, bookmarks and clips
    public static void saveState() {
        try {
            File targetLocation = new File(AppConfig.filesDir, "toBackup");
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            String folder = AppConfig.filesDir.getPath() + "/toBackup/";

            //Write Playlists
            File playlists = new File(folder + "playlists");
            // The list of playlist names is opened here but written only after every playlist file
            // is done. An IOException on any step skips all the files after it.
            FileOutputStream fos = new FileOutputStream(playlists);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < AppBase.playlistNames.size(); i++) {
                sb.append(AppBase.playlistNames.get(i));
                sb.append(",");
                //Write individual playlist
                final FileOutputStream fos1 = new FileOutputStream(new File(folder + (String) AppBase.playlistNames.get(i)));
                StringBuilder sb1 = new StringBuilder();
                // Each playlist file starts with the "bsrm," header, followed by one encoded entry
                // per song with no position.
                sb1.append("bsrm,");
                for (int j = 0; j < AppBase.playlistSongs.get(i).size(); j++) {
                    sb1.append(encodeTrackState(AppBase.playlistSongs.get(i).get(j), false));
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
            for (i = 0; i < AppBase.favourites.size(); i++) {
                sb.append(AppBase.favourites.get(i) ? "1," : "0,");
                sb1.append(AppBase.positions.get(i));
                sb1.append(",");
                sb2.append(AppBase.songs.get(i).categoryField);
                sb2.append(",");
            }
            // This reads one entry past the loop, so positions must hold at least
            // favourites.size() + 1 entries. Songs must also hold at least as many entries as
            // favourites.
            sb1.append(AppBase.positions.get(i));
            for (AppBase.Lyrics lyrics : AppBase.lyricsList) {
                sb4.append(lyrics.lastUpdated);
                sb4.append(",");
            }
            fos = new FileOutputStream(new File(folder, "favourites"));
            // The favourites file has four lines in this order: favourite flags, positions, lyrics
            // update times, song categories. Any reader must keep that order.
            fos.write((sb.toString() + "\n" + sb1.toString() + "\n" + sb4.toString() + "\n" + sb2.toString()).getBytes());
            fos.close();

            //Write current song state
            fos = new FileOutputStream(new File(AppConfig.filesDir, "nowPlaying"));
            // With no current song the file is written empty, which handleIntent treats as nothing
            // to restore.
            fos.write((PlayerState.currentSong == null ? "" : encodeTrackState(PlayerState.currentSong.index, true)).getBytes());
            fos.close();

            //Write downloads queue state
            fos = new FileOutputStream(new File(AppConfig.filesDir, "downloadQStack"));
            sb = new StringBuilder();
            // Finished downloads are pruned first so that they are not restored into the queue.
            removeDownloaded();
            for (int j = 0; j < AppBase.downloadStack.size(); j++) {
                sb.append(AppBase.downloadStack.get(j).songIndex);
                sb.append(",");
                sb.append(AppBase.downloadStack.get(j).position);
                sb.append('\n');
            }
            fos.write(sb.toString().getBytes());
            fos.close();

            //Write bookmark files
            fos = new FileOutputStream(new File(folder, "bookmarks"));
            sb = new StringBuilder();
            for (int j = 0; j < AppBase.bookmarks.size(); j++) {
                sb.append(AppBase.bookmarks.get(j));
                sb.append('\n');
            }
            fos.write(sb.toString().getBytes());
            fos.close();
            //Write clips queue state
            fos = new FileOutputStream(new File(folder, "clips"));
            sb = new StringBuilder();
            for (int j = 0; j < AppBase.clips.size(); j++) {
                sb.append(AppBase.clips.get(j));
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

    public static void openSearchOverlay(BaseActivity2 activity, AppBase.Song song) {
        activity.showSearchOverlay(song);
    }

    //Download into the files dir unless already present; an HTML response is discarded
    public static void downloadFile(String url, String fileName) {
        // The wake lock times out after 600000 ms (10 minutes) even if the download hangs.
        AppConfig.wakeLock.acquire(600000L);
        File file = new File(AppConfig.filesDir, fileName);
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
        if (AppConfig.wakeLock.isHeld()) {
            AppConfig.wakeLock.release();
        }
    }

    public static void downloadDailyImage(Calendar calendar) {
        // This gives names such as "January_05". The file is saved under the .png name although
        // the URL ends in .webp.
        String day = DateFormat.format("MMMM_dd", calendar.getTime()).toString();
        File file = new File(AppConfig.filesDir, day + ".png");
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
        // The item order is used both as the stored choice and as the index into choiceLabels.
        settings.menuChoice = item.getOrder();
        ((Button) view).setText(PlayerState.choiceLabels[item.getOrder()]);
        return false;
    }

    //Encode song index, song id and (optionally) current position as characters in a custom base
    public static String encodeTrackState(int index, boolean withPosition) {
        StringBuilder builder = new StringBuilder();
        int songId = (int) AppBase.songs.get(index).songId;
        for (; index >= AppConfig.encodeBase; index /= AppConfig.encodeBase) {
            builder.append((char) (index % AppConfig.encodeBase + AppConfig.encodeOffset));
        }
        builder.append((char) (index % AppConfig.encodeBase + AppConfig.encodeOffset));
        builder.append('/');
        int id;
        for (id = songId; id >= AppConfig.encodeBase; id /= AppConfig.encodeBase) {
            builder.append((char) (id % AppConfig.encodeBase + AppConfig.encodeOffset));
        }
        builder.append((char) (id % AppConfig.encodeBase + AppConfig.encodeOffset));
        builder.append('/');
        AppBase.Song song;
        PlayerState.Player mediaPlayer;
        // The position is saved only for the song that is loaded now and only once its player is
        // prepared. Any other song gets "?" instead.
        if (withPosition && (song = PlayerState.currentSong) != null && song.songId == songId
                && (mediaPlayer = PlayerState.mediaPlayer) != null && mediaPlayer.prepared) {
            int seconds;
            for (seconds = mediaPlayer.getCurrentPosition() / 1000; seconds >= AppConfig.encodeBase; seconds /= AppConfig.encodeBase) {
                builder.append((char) (seconds % AppConfig.encodeBase + AppConfig.encodeOffset));
            }
            builder.append((char) (seconds % AppConfig.encodeBase + AppConfig.encodeOffset));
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
            layoutParams.topMargin = (int) (AppConfig.dp * 1.5);
            container.setLayoutParams(layoutParams);
        }
    }

    public void setupAdapters() {
        allAdapter = new SelectableAdapter(ListType.allSongs, -1);
        if (contentPage.currentTab == 2) {
            altSongList.setAdapter(allAdapter);
        }
        // Rebuilt adapters keep the previous selection, or 0 when none existed.
        artistAdapter = new SelectableAdapter(ListType.artist, artistAdapter == null ? 0 : artistAdapter.selectedId);
        maharajaAdapter = new SelectableAdapter(ListType.dMaharaja, maharajaAdapter == null ? 0 : maharajaAdapter.selectedId);
        if (contentPage.currentTab == 0) {
            altSongList.setAdapter(artistAdapter);
            altSongList.setOnItemClickListener(artistClickListener);
        }
        // plAdapter is rebuilt only when at least one playlist exists.
        if (AppBase.playlistSongs.size() > 0) {
            plAdapter = new SelectableAdapter(ListType.plAudios, plAdapter == null ? 0 : plAdapter.selectedId);
        }
        offlineAdapter = new SelectableAdapter(ListType.offline, -1);
        favAdapter = new SelectableAdapter(ListType.fav, -1);
        if (bottomBar2.section == 2 && bottomBar2.currentTab == 0) {
            mainList.setAdapter(favAdapter);
        } else if (bottomBar2.section == 2 && bottomBar2.currentTab == 1) {
            mainList.setAdapter(offlineAdapter);
        } else if (bottomBar2.section == 2) {
            mainList.setAdapter(plAdapter);
        }
        mediaAdapter = new SelectableAdapter(ListType.mAudio, mediaAdapter != null ? mediaAdapter.selectedId : 0);
        if (bottomBar2.section == 1) {
            mainList.setAdapter(mediaAdapter);
        }
        navigator.refresh();
    }

    public void applyBackground() {
        // An empty backgroundUri means plain colour mode, with each channel slider set to the
        // range 0 to 255.
        if (settings.backgroundUri.isEmpty()) {
            alphaSeekBar.setMax(255);
            alphaSeekBar.setProgress(settings.backgroundAlpha);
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
            if (settings.backgroundUri.equals("sp")) {
                drawable = com.mayank.srilaprabhupadavani.R.drawable.sp;
            } else if (settings.backgroundUri.equals("haribol")) {
                drawable = com.mayank.srilaprabhupadavani.R.drawable.haribol;
            } else {
                Uri uri = Uri.parse(settings.backgroundUri);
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
                    options.inSampleSize = calculateInSampleSize(options, AppConfig.screenSize.x, AppConfig.screenSize.y);
                    // This is computed while options still holds the bounds from the first pass,
                    // before inSampleSize changes the decode.
                    int thumbSampleSize = calculateInSampleSize(options, AppConfig.dp * 10, AppConfig.dp * 10);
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
}
