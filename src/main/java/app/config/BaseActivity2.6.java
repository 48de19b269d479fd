package app.config;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import app.receiver.PlayerState;
import app.ui.DragGridView;
import app.ui.PlayerPanel;
import app.ui.SwipeTabLayout;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

@SuppressLint({"ClickableViewAccessibility", "SimpleDateFormat", "DefaultLocale"})
public class BaseActivity2 extends SongActivity implements SwipeTabLayout.SwipeListener, PlayerState.PlayerListener, PlayerPanel.PanelListener
{

    // Index 0 is empty so that codes below 100000 show no language label.
    public static final String[] languageNames = {"", "Eng", "Hindi", "Bangoli", "Tamil", "Telugu", "Chinese", "Japanese", "Portuguese"};

    public View bottomBar;
    public View queueView, albumHeader;

    public SwipeTabLayout bottomBar2;
    public SwipeTabLayout contentPage;

    public DragGridView albumList;
    public DragGridView mainList, altSongList, storageList;
    public SelectableAdapter albumAdapter;
    public SelectableAdapter artistAdapter2, downloadAdapter2, favouritesAdapter;
    public SelectableAdapter queueAdapter;
    public static AlertDialog.Builder alertBuilder;
    public SeekBar alphaSeekBar, balanceSeek;
    public PlayerState player;

    public boolean autoPlay = true;

    public static String currentSong = "";

    public boolean chantPlaying = false;
    public boolean downloading = false;
    public float maxVolume = 100;
    public float x1;
    public int counter = 0;


    public static SelectableAdapter offlineAdapter;



    public DownloadTask menuHandler;

    public Runnable deferredTask = new DeferredTask(this);
    public String authority = "com.example.audioplayer.provider";
    public Stack<ArrayList<Integer>> selectionStack = new Stack<>();
    public Runnable showProgressTask = () -> {
        progressView.setVisibility(View.VISIBLE);
        // The blurred background is refreshed only when the bottom bar is hidden.
        if (bottomBar.getVisibility() != View.VISIBLE)
            blurredBackground.refresh();
    };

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
                                player.queue = folders.get(albumAdapter.indices.get(position)).songIds();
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
                            player.queue.addAll(folders.get(albumAdapter.indices.get(position)).songIds());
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
                            player.queue.add((player.currentIndex + 1) % player.queue.size(), song.index);
                        else player.queue.add(song.index);
                        break;
                    case "download":
                        menuHandler = new DownloadTask(null);
                        menuHandler.download(song.index);
                        break;
                    case "delete":
                        // This name must match the one built in bindViewHolder for the same song.
                        File songPath = new File(AppConfig.filesDir, "bsrm_" + song.sourceCode + ".mp3");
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
                        File file = new File(AppConfig.filesDir, playlistNames.get(removedIndex));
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
                            songIds = folders.get(albumAdapter.indices.get(position)).songIds();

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

        File audioFile = new File(AppConfig.filesDir, "bsrm_" + song.sourceCode + ".mp3");


        // The hundred-thousands digit of sourceCode picks the language, so 312345 gives index 3,
        // "Bangoli". It must stay within 0..8 or the array lookup throws.
        holder.authorText.setText(Html.fromHtml(languageNames[(int) (song.sourceCode / 100000)]));
        File file = new File(AppConfig.filesDir, "arte_" + song.number + "_comp");
        File file2 = new File(AppConfig.filesDir, "arte_" + folders.get(song.folderIndex).number + "_comp");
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
                holder.menuButton.animate().scaleY(0.8f).scaleX(0.8f).translationX(AppConfig.screenWidth / 2f).rotation(0).setDuration(350).start();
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
                    mb1.animate().scaleY(0.9f).scaleX(0.9f).translationX(AppConfig.screenWidth / 2f).rotation(0).setDuration(350).start();
                } else {
                    mb1.setImageResource(R.drawable.thumb);
                    mb1.animate().scaleX(0.9f).scaleY(0.9f).translationX(0).start();
                }
            });
        }
    }


    public static class ViewHolder {
        public ImageView icon;
        public TextView titleText, artistText, dateText, albumText, infoText, authorText;
        public ImageButton playButton;
        public ImageButton menuButton, moreButton;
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
        if(PlayerState.mediaPlayer != null)
            PlayerState.mediaPlayer.setVolume(volume, volume);
        showChantNotification();
    }
}
