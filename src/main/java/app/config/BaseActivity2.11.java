package app.config;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import app.receiver.PlayerState;
import app.ui.CustomWebView;
import app.ui.PlayerPanel;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import common.util.text.format.Strings;
import java.io.File;
import java.util.ArrayList;

@SuppressLint({"ClickableViewAccessibility","SimpleDateFormat","DefaultLocale"})
public class BaseActivity2 extends AppBase implements
        SwipeTabLayout.SwipeListener,
        PlayerState.PlayerListener,
        PlayerPanel.PanelListener {

    public enum DragMode         { draggable, notDraggable }
    public enum ListType         { dList, dMaharaja, fullScreenMenu, playlist, artist, authors,
                                    lyrics, plAudios, mAudio, Q, fav,
                                    offline, allSongs, ls, downloadManager,
                                    arts, storage, bookmark, clip, vedabase }

    // Size in bytes at or below which an art file is ignored.
    static final int IGNORABLE_SIZE = 10;
    public static ArrayList<String>  pendingNames = new ArrayList<>();
    public ProgressDialog progressDialog;
    public PlayerState    player;
    public SeekBar        balanceSeek;
    public CustomWebView webView;
    public static SelectableAdapter offlineAdapter, bookAdapter;

    public boolean downloading = false;

    // One flag per category name. The last entry is tested as the download-only flag.
    public int[] filterBits = new int[categoryNames.length];

    public static Settings settings   = new Settings();

    public Runnable showListTask = new Runnable() {
        @Override
        public void run() {
            progressView.setVisibility(View.VISIBLE);
            // The blurred background expands only while the bottom bar is hidden.
            if (bottomBar.getVisibility()!=View.VISIBLE)
                blurredBackground.expand();
        }
    };

    public int currentIndex = 0;

    public class SelectableAdapter extends BaseAdapter {
        public String[] subtitles, labels = {"Library", "Video Library", "Song Book", "\uD83D\uDC96 Buy Books \uD83D\uDC96",
                "Favourites", "Offline", "Playing Queue", "Now Playing", "Srila Prabhupada Stickers", "Preferences",
                "More Apps", "About Us" };

        public ListType listType;
        public ArrayList<Integer> indices = new ArrayList<>();
        /**
         * Four entries, all selected at start.
         */
        public boolean[] selected = new boolean[] {true,true,true,true};
        public boolean[] enabled = null;
        public int count = icons.length;
        public boolean hasMenu;
        public int selectedId, layout = R.layout.lid, columns = 0;
        public DragMode dragMode = DragMode.notDraggable;

        @Override
        public int getCount() {
            // These types take their count live from shared collections on each call. All others
            // keep the count fixed at construction or filtering.
            if      (listType == ListType.downloadManager)  count = AppBase.downloadStack.size();
            else if (listType == ListType.bookmark  )       count = bookmarks.size();
            else if (listType == ListType.clip      )       count = clips.size();
            else if (listType == ListType.offline   )       count = indices.size();
            else if (listType == ListType.vedabase  )       count = vedabaseFiles.size();
            else if (listType == ListType.arts      )       count = pendingNames.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Rows are resolved through indices and the shared collections, not through getItem.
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
                    indices = categories.get(selectedId).items;
                    layout = R.layout.lip;
                    count = indices.size();
                    break;
                case fullScreenMenu:
                    layout = R.layout.lifm;
                    labels = new String[]{"Add to Playlist", "Go to Album", "Share", "Favourite", "Tag Lyrics"};
                    // icons is not a field of this adapter. This assignment replaces the enclosing
                    // one for every later reader, including the count default of adapters built
                    // afterwards.
                    icons = new int[]{R.drawable.music_q, R.drawable.sp_round, R.drawable.ic_reply_black_24dp,
                            R.drawable.fav, R.drawable.book};
                    count = icons.length;
                    break;
                case dMaharaja:
                    indices.addAll(folders.get(selectedId).children);
                    layout = R.layout.lidm;
                    count = indices.size();
                    break;
                case downloadManager:
                    count = AppBase.downloadStack.size();
                    layout = R.layout.lid_;
                    break;
                case playlist:
                    subtitles = new String[]{"*Share Playlist", "Play", "Shuffle All", "Add to Queue", "Add to Playlist",
                            "Add to Favourites", "Remove from Favourites", "Download All", "Remove Playlist"};
                    layout = R.layout.lip;
                    // The two extra rows go past the playlists. indices holds only the playlist
                    // positions, and this count survives because playlist takes the early return
                    // below.
                    count = playlistNames.size() + 2;
                    for (int i = 0; i < playlistNames.size(); i++)
                        indices.add((i));
                    break;
                case vedabase:
                    for (int i = 0; i < vedabaseFiles.size(); i++) indices.add(i);
                    layout = R.layout.lip;
                    count = vedabaseFiles.size();
                    break;
                case artist:
                    layout = R.layout.lip;
                    subtitles = new String[]{"Play", "Shuffle All", "Add to Queue", "Add to Playlist",
                            "Add to Favourites", "Remove from Favourites", "Download All"};
                    indices.addAll(folders.get(selectedId).children);
                    count = indices.size();
                    break;
                case fav:
                    layout = R.layout.lia;
                    subtitles = new String[]{"Share", "Add to Queue", "Add to Playlist", "Play Next", "Play",
                            "download", "Go to Album", "Tag Lyrics"};
                    dragMode = DragMode.draggable;
                    for (int i = 0; i < songs.size(); i++) {
                        // favourites is indexed by song position, in parallel with songs.
                        if (favourites.get(i))
                            indices.add(i);
                    }
                    count = indices.size();
                    break;
                case allSongs:
                    layout = R.layout.lia;
                    subtitles = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue",
                            "download", "Go to Album", "Tag Lyrics"};
                    count = songs.size();
                    for (int i = 0; i < count; i++)
                        indices.add((i));
                    break;
                case offline:
                    layout = R.layout.lia;
                    subtitles = new String[]{"Share", "Add to Queue", "Add to Playlist", "Play Next", "Play",
                            "download", "Go to Album", "Tag Lyrics"};
                    dragMode = DragMode.draggable;
                    for (int i = 0; i < songs.size(); i++) {
                        if ((new File(AppConfig.filesDir,
                                Strings.prefixed("bsrm_").append(songs.get(i).sourceCode).append(".mp3").toString())).exists())
                            indices.add(i);
                    }
                    count = indices.size();
                    break;
                case storage:
                    layout = R.layout.lias;
                    subtitles = new String[0];
                    for (int i = 0; i < songs.size(); i++) {
                        if ((new File(AppConfig.filesDir,
                                Strings.prefixed("bsrm_").append(songs.get(i).sourceCode).append(".mp3").toString())).exists())
                        indices.add(i);
                    }
                    count = indices.size();
                    break;
                case arts:
                    // pendingNames is static, so rebuilding it here changes the list behind every
                    // arts adapter. getCount reads its size on each call.
                    pendingNames.clear();
                    pendingNames.add("haribol");
                    pendingNames.add("sp");
                    pendingNames.add("background_img.jpg");
                    pendingNames.add("bg1.jpg");
                    for (int i = 0; i < 500; i++) {
                        File f = new File(AppConfig.filesDir, "arte_" + i);
                        // Files of IGNORABLE_SIZE bytes or fewer are treated as absent. Only
                        // arte_0 to arte_499 are probed.
                        if (f.exists() && f.length() > IGNORABLE_SIZE)
                            pendingNames.add("arte_" + i);
                        f = new File(AppConfig.filesDir, "arte_" + i + "_comp");
                        if (f.exists() && f.length() > IGNORABLE_SIZE)
                            pendingNames.add("arte_" + i + "_comp");
                    }
                    for (int i = 0; i < categories.size(); i++) {
                        File f = new File(AppConfig.filesDir, "a" + i);
                        if (f.exists() && f.length() > IGNORABLE_SIZE)
                            pendingNames.add("a" + i);
                        f = new File(AppConfig.filesDir, "a" + i + "_compressed1");
                        if (f.exists() && f.length() > IGNORABLE_SIZE)
                            pendingNames.add("a" + i + "_compressed1");
                    }
                    layout = R.layout.li_arte;
                    count = pendingNames.size();
                    break;
                case ls:
                    layout = R.layout.lia;
                    subtitles = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue",
                            "download", "Go to Album"};
                    indices = lyricsList.get(selectedId).trackIndices;
                    count = indices.size();
                    break;
                case authors:
                    for (int i = 0; i < categories.size(); i++) {
                        indices.add(i);
                    }
                    layout = R.layout.lip;
                    count = indices.size();
                    break;
                case mAudio:
                    subtitles = new String[]{"Share", "Add to Playlist", "Play Next", "Play", "Add to Queue",
                            "download", "Tag Lyrics"};
                    indices.addAll(folders.get(selectedId).songIndices());
                    count = indices.size();
                    layout = R.layout.lia;
                    break;
                case bookmark:
                    count = bookmarks.size();
                    layout = R.layout.lib;
                    break;
                case clip:
                    count = clips.size();
                    layout = R.layout.lib;
                    break;
                case plAudios:
                    layout = R.layout.lia;
                    dragMode = DragMode.draggable;
                    subtitles = new String[]{"Share", "Remove from Playlist", "Play Next", "Play",
                            "Add to Queue", "download", "Go to Album", "Add to Playlist", "Tag Lyrics"};
                    indices.addAll(playlistSongs.get(selectedId));
                    count = indices.size();
                    break;
                case Q:
                    subtitles = new String[]{"Share", "Remove from Queue", "Add to Playlist", "Play Next", "Play",
                            "download", "Go to Album", "Tag Lyrics"};
                    // This shares player.queue rather than copying it, so the filtering below
                    // removes entries from the queue itself. player must be set before a Q adapter
                    // is built. The lyrics and ls cases share their source lists the same way.
                    indices = player.queue;
                    count = indices.size();
                    layout = R.layout.lia;
                    dragMode = DragMode.draggable;
                    break;
                // dList has no case. It keeps the default layout, labels and a count of
                // icons.length.
                default:
                    return;

            }
            // Only the song-row layouts (lia, lias) get the download and category filters.
            // dMaharaja and artist get the category filter by folder. Every other type returns
            // before the last line, so the count set in its case stays.
            hasMenu = layout == R.layout.lia || layout == R.layout.lias;
            ArrayList<Integer> rr;
            if (hasMenu) {
                rr = new ArrayList<>();
                // highest filter bit set: keep only songs that are downloaded
                if ((settings.barHeight&filterBits[filterBits.length-1]) ==
                        filterBits[filterBits.length-1]) {
                    for (int i = 0; i < indices.size(); i++) {
                        File f = new File(AppConfig.filesDir,
                                Strings.prefixed("bsrm_").append(songs.get(indices.get(i)).sourceCode).append(".mp3").toString());
                        // Files that are missing or under 1000 bytes count as not downloaded. The
                        // offline and storage cases above test only exists(), so a short file is
                        // listed there but dropped here.
                        if (!f.exists() || f.length() < 1000)
                            rr.add(indices.get(i));
                    }
                    indices.removeAll(rr);
                }
                // not all category bits set: keep only items of the selected categories
                if ((settings.barHeight & filterBits[filterBits.length - 1] - 1) !=
                        filterBits[filterBits.length - 1] - 1) {
                    // A new list is needed because the first rr has already been used by
                    // removeAll.
                    rr = new ArrayList<>();
                    for (int i = 0; i < indices.size(); i++) {
                        for (int j = 0; j < filterBits.length - 2; j++) {
                            if ((settings.barHeight & filterBits[j]) == filterBits[j] &&
                                    songs.get((int) indices.get(i)).sourceCode/100000 == j)
                                rr.add(indices.get(i));
                        }
                    }
                    indices.clear();
                    indices.addAll(rr);
                }
            }
            else if (listType==ListType.dMaharaja || listType==ListType.artist) {
                if ((settings.barHeight&filterBits[filterBits.length-1] - 1) !=
                       filterBits[filterBits.length-1] - 1) {
                    rr = new ArrayList<>();
                    for (int i = 0; i < indices.size(); i++) {
                        for (int j=0; j<filterBits.length-2; j++) {
                            if ((settings.barHeight&filterBits[j]) == filterBits[j] &&
                                folders.get((int) indices.get(i)).category == j)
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
    }
}
