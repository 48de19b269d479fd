/*
 * Loads a song catalogue from the app's raw resources into static lists that are shared by every
 * instance, then restores the user's playlists, favourites, volumes, lyrics dates, category
 * overrides, pending downloads, bookmarks and clips from files. The loading order matters, because
 * each record type looks up earlier lists by index: folders before songs, categories before lyrics
 * entries, and songs and lyrics before the per-song category line and the user data. After
 * loading, background threads fill a cache of lyrics files, one per lyrics entry, and refetch
 * entries named in a remote update list. parseReference turns stored or shared track references
 * back into song indices, which playlists use.
 */
package app.config;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Stack;

import app.receiver.PlayerState;

public class SongActivity extends StickerPackActivity {

    public static class Category {
        public String name = "";
        public String label = "";
        /**
         * Filled by the Lyrics constructor with the positions that new lyrics entries get in
         * lyricsList.
         */
        public ArrayList<Integer> lyricsIndices = new ArrayList<>();

        /**
         * Uses only the first two fields of data, so a shorter array throws
         * ArrayIndexOutOfBoundsException.
         */
        public Category(String[] data) {
            name = applyCharShift(data[0].trim());
            label = applyCharShift(data[1].trim());
        }
    }

    /**
     * Inner class, because its constructor reads and updates the static lists and uses inherited
     * helpers.
     */
    public class Song {
        public int index;
        /**
         * Encodes a group and a listing position: buildUrl takes the group as sourceCode / 100000
         * and the chapter entry as (sourceCode / 1000) % 100.
         */
        public long sourceCode;
        public String fileName;
        /**
         * Either an integer lyrics index or a ";"-separated list of text reference codes;
         * getLyricsIndex and getAllLabels tell the two apart.
         */
        public String categoryField;
        public String placeName;
        public String subtitle;
        public String urlSuffix;
        public int number;
        public int placeIndex = 0;
        public long day = 0;
        public int folderIndex = 0;

        public Song(String[] csvData) {
            // The song's future position in songs, so it is only right if the caller adds the song
            // to songs before building the next one, as loadCatalogue does.
            index = songs.size();
            sourceCode = hashKey(csvData[0].trim());
            // Folder ids in the data count from zero, but folders[0] is the root group added
            // before any data line, so one is added.
            folderIndex = ((int) hashKey(csvData[1].trim())) + 1;
            number = (int) hashKey(csvData[2].trim());
            // The first song seen in a folder sets that folder's sequence and group; for example,
            // sourceCode 203045 gives group 2.
            if (folders.get(folderIndex).songIds.isEmpty()) {
                folders.get(folderIndex).sequence = number;
                folders.get(folderIndex).groupIndex = (int) (sourceCode / 100000L);
            }
            folders.get(folderIndex).songIds.add(index);
            maxSongNumber = Math.max(maxSongNumber, number);
            // An empty day field leaves day at 0.
            if (!csvData[3].trim().isEmpty()) {
                day = hashKey(csvData[3].trim());
            }
            placeIndex = (int) hashKey(csvData[4].trim());
            fileName = applyCharShift(csvData[5].trim());
            subtitle = applyCharShift(csvData[6].trim());
            urlSuffix = applyCharShift(csvData[7].trim());
        }

        /**
         * Assigns each field one by one, so the String fields refer to the same objects as in
         * other.
         */
        public Song(Song other) {
            sourceCode = other.sourceCode;
            index = other.index;
            folderIndex = other.folderIndex;
            number = other.number;
            fileName = other.fileName;
            placeIndex = other.placeIndex;
            urlSuffix = other.urlSuffix;
            day = other.day;
            categoryField = other.categoryField;
            placeName = other.placeName;
            subtitle = other.subtitle;
        }

        /**
         * Returns -1 when categoryField is not a plain integer; a null field also gives -1,
         * because the NullPointerException is caught.
         */
        public int getLyricsIndex() {
            int lyricsIndex = -1;
            try {
                lyricsIndex = Integer.parseInt(categoryField.trim());
            } catch (Exception ignored) {
            }
            return lyricsIndex;
        }

        /**
         * Returns three lists: the paths, the display names (with the same length as the paths),
         * and a single summary label. Codes are dot-separated, with a text type first; a part that
         * is not numeric where a number is expected throws NumberFormatException.
         */
        public ArrayList<ArrayList<String>> buildLabels(String code) {
            ArrayList<ArrayList<String>> result = new ArrayList<>();
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            boolean isRange = false;
            ArrayList<String> parts = new ArrayList<>(Arrays.asList(code.split("\\.")));
            String textType = parts.get(0);
            // For "sb" types, the parts are canto, chapter, verse and an optional end verse; a
            // code with more than five parts adds no path and no name.
            if (textType.startsWith("sb") && parts.size() >= 2) {
                int canto = Integer.parseInt(parts.get(1));
                int chapter = parts.size() > 2 ? Integer.parseInt(parts.get(2)) : 0;
                if (parts.size() == 5) {
                    isRange = true;
                    int start = Integer.parseInt(parts.get(3).trim());
                    int end = Integer.parseInt(parts.get(4).trim());
                    // For example, "sb.1.2.3.5" gives the paths sb/1/2/3, sb/1/2/4 and sb/1/2/5,
                    // and the label "SB 1.2.3 to 5"; a start greater than the end adds nothing.
                    for (int verse = start; verse <= end; verse++) {
                        paths.add(textType + "/" + canto + "/" + chapter + "/" + verse);
                        names.add("SB Canto " + canto + " Chapter " + chapter + " Text " + verse);
                    }
                } else if (parts.size() == 4) {
                    int verse = Integer.parseInt(parts.get(3));
                    paths.add(textType + "/" + canto + "/" + chapter + "/" + verse);
                    names.add("SB Canto " + canto + " Chapter " + chapter + " Text " + verse);
                } else if (parts.size() == 3) {
                    names.add("SB Canto " + canto + " Chapter " + chapter);
                    paths.add(textType + "/" + canto + "/" + chapter);
                } else if (parts.size() == 2) {
                    paths.add(textType + "/" + canto);
                    names.add("SB Canto " + canto);
                }
            } else if (textType.equals("sb") || parts.size() < 2) {
                paths.add(textType.replace('_', '/').toLowerCase());
                names.add(textType.replace('_', ' ').toUpperCase());
            } else {
                // Other types take a chapter and then an optional verse or verse range; for
                // example, "bg.2.13" gives the path "bg/2/13" and the label "BG 2.13". Unlike the
                // branch above, these paths are not lowercased.
                int chapter = Integer.parseInt(parts.get(1));
                if (parts.size() == 4) {
                    isRange = true;
                    int start = Integer.parseInt(parts.get(2));
                    int end = Integer.parseInt(parts.get(3));
                    for (int verse = start; verse <= end; verse++) {
                        paths.add(textType.replace('_', '/') + "/" + chapter + "/" + verse);
                        names.add(textType.replace('_', ' ').toUpperCase() + " Chapter " + chapter + " Text " + verse);
                    }
                } else if (parts.size() == 3) {
                    int verse = Integer.parseInt(parts.get(2));
                    paths.add(textType.replace('_', '/') + "/" + chapter + "/" + verse);
                    names.add(textType.replace('_', ' ').toUpperCase() + " Chapter " + chapter + " Text " + verse);
                } else if (parts.size() == 2) {
                    paths.add(textType.replace('_', '/') + "/" + chapter);
                    names.add(textType.replace('_', ' ').toUpperCase() + " Chapter " + chapter);
                }
            }
            result.add(paths);
            result.add(names);
            ArrayList<String> label = new ArrayList<>();
            if (isRange) {
                label.add(textType.replace('_', ' ').toUpperCase() + " " + code.substring(code.indexOf('.') + 1, code.lastIndexOf(".")) + " to " + code.substring(code.lastIndexOf(".") + 1));
            } else {
                // A code with no dot gets a label that ends in a single space.
                label.add(textType.replace('_', ' ').toUpperCase() + " " + (code.indexOf('.') > -1 ? code.substring(code.indexOf('.') + 1) : ""));
            }
            result.add(label);
            return result;
        }

        public ArrayList<ArrayList<String>> getAllLabels() {
            String[] list = categoryField.split(";");
            // Returns null for an empty first entry or when categoryField holds a lyrics index.
            if (list.length <= 0 || list[0].isEmpty() || getLyricsIndex() >= 0)
                return null;

            ArrayList<ArrayList<String>> result = buildLabels(list[0]);
            for (int i = 1; i < list.length; i++) {
                ArrayList<ArrayList<String>> temp = buildLabels(list[i]);
                result.get(0).addAll(temp.get(0));
                result.get(1).addAll(temp.get(1));
                // Paths and names are concatenated in order, and labels are joined with "; "; for
                // example, "bg.2.13;sb.1.2" gives "BG 2.13; SB 1.2".
                result.get(2).set(0, result.get(2).get(0) + "; " + temp.get(2).get(0));
            }
            return result;
        }

        public String buildUrl() {
            // The cast binds before the division, so the group index is the integer sourceCode
            // divided by 100000, and it must be a valid index into both baseUrls and chapterNames.
            String url = baseUrls[(int) sourceCode / 100000];
            String[] listing = chapterNames.get((int) sourceCode / 100000);
            int chapter = listing.length;
            StringBuilder buffer = new StringBuilder(url);
            if (chapter > 0) {
                // With sourceCode 203045, this picks entry 3 of group 2's listing; a group with an
                // empty listing adds no chapter part.
                buffer.append(applyCharShift(listing[(int) (sourceCode / 1000L) % 100]));
            }
            buffer.append(urlSuffix);
            url = buffer.toString();
            // "#a", "#b", ... are replaced by the matching placeholder values
            for (int i = 0; i < placeholderValues.length; i++) {
                url = url.replaceAll("#" + (char) (i + 97), placeholderValues[i]);
            }
            return url;
        }
    }

    /**
     * Saved by loadUserData's counterpart as "songIndex,kind" lines and restored into
     * downloadStack.
     */
    public static class PendingDownload {
        public int songIndex;
        public int kind;

        public PendingDownload(int songIndex, int kind) {
            this.songIndex = songIndex;
            this.kind = kind;
        }
    }

    public class Lyrics {
        public String name;
        public int categoryIndex;
        public long lastUpdated = 0;
        public ArrayList<Integer> songIndices = new ArrayList<>();

        /**
         * categories must already be loaded, since categoryIndex is used as an index into it.
         */
        public Lyrics(String[] data) {
            name = applyCharShift(data[0].trim());
            categoryIndex = (int) hashKey(data[1].trim());
            // Registers this lyrics entry's index, which is its future position in lyricsList.
            categories.get(categoryIndex).lyricsIndices.add(lyricsList.size());
        }
    }

    /**
     * Folders form a tree, with children stored as indices into folders; a group with parentIndex
     * -1 is the root at index 0.
     */
    public class SongGroup {
        public String title = "";
        public int groupIndex;
        public ArrayList<Integer> songIds = new ArrayList<>();
        public ArrayList<Integer> children = new ArrayList<>();
        public int parentIndex = -1;
        public int sequence = -1;
        /**
         * -1 means the count has not been computed yet.
         */
        public int cachedSize = -1;

        public SongGroup() {
        }

        public SongGroup(String[] data) {
            // As with songs, the data's folder ids are offset by one to skip the root.
            parentIndex = ((int) hashKey(data[0].trim()))+1;
            title = applyCharShift(data[1].trim());
            // Registers the group's future index in its parent, so the parent must already be in
            // folders and this group must be appended right after it is built.
            folders.get(parentIndex).children.add(folders.size());
        }

        /**
         * Depth-first: the folder's own songs come first, then each child's songs in the order the
         * children were added.
         */
        public ArrayList<Integer> collectSongs() {
            ArrayList<Integer> result = new ArrayList<>(songIds);
            for (Integer childId : children) {
                result.addAll(folders.get(childId).collectSongs());
            }
            return result;
        }

        /**
         * Once computed, the count is returned as is, even if songIds or children change later.
         */
        public int getSongCount() {
            if (cachedSize >= 0)
                return cachedSize;
            int count = collectSongs().size();
            cachedSize = count;
            return count;
        }
    }

    public static ArrayList<Song> songs = new ArrayList<>();
    public static ArrayList<SongGroup> folders = new ArrayList<>();
    public static ArrayList<Category> categories = new ArrayList<>();
    public static ArrayList<Lyrics> lyricsList = new ArrayList<>();
    /**
     * Parallel to songs; loadCatalogue pads it with false so every song has an entry.
     */
    public static ArrayList<Boolean> favourites = new ArrayList<>();
    /**
     * One volume per song plus one last slot for chantVolume.
     */
    public static ArrayList<Integer> volumes = new ArrayList<>();
    /**
     * One array of chapter entries per group, indexed the same way as baseUrls.
     */
    public static ArrayList<String[]> chapterNames = new ArrayList<>();
    public static String[] placeNames;
    public static String[] placeholderValues;
    public static ArrayList<String> playlistNames = new ArrayList<>();
    public static ArrayList<String> bookmarks = new ArrayList<>();
    public static ArrayList<String> clips = new ArrayList<>();
    public static ArrayList<String> vedabaseFiles = new ArrayList<>();
    /**
     * Parallel to playlistNames; each list holds song indices.
     */
    public static ArrayList<ArrayList<Integer>> playlistSongs = new ArrayList<>();
    public static final String[] baseUrls = {
            "https://audio.iskcondesiretree.com/01_-_Srila_Prabhupada/02_-_Bhajans/Vol-0",
            "https://audio.iskcondesiretree.com/01_-_Srila_Prabhupada/01_-_Lectures/01_-_English/01_-_Topic_wise/",
            "https://audio.iskcondesiretree.com/01_-_Srila_Prabhupada/01_-_Lectures/03_-_Hindi/SP_Hindi_",
            "https://audio.iskcondesiretree.com/01_-_Srila_Prabhupada/01_-_Lectures/02_-_Bengali/",
            "https://audio.iskcondesiretree.com/01_-_Srila_Prabhupada/01_-_Lectures/04_-_Translation/Tamil/BG_0",
            "https://audio.iskcondesiretree.com/01_-_Srila_Prabhupada/01_-_Lectures/04_-_Translation/Telugu/SP_Telugu_Translation_SB_0",
            "https://audio.iskcondesiretree.com/01_-_Srila_Prabhupada/01_-_Lectures/04_-_Translation/Chinese/SP_Chinese_Translation_",
            "https://audio.iskcondesiretree.com/01_-_Srila_Prabhupada/01_-_Lectures/04_-_Translation/Japanese/",
            "https://audio.iskcondesiretree.com/01_-_Srila_Prabhupada/01_-_Lectures/04_-_Translation/Portuguese/"};
    public static Stack<PendingDownload> downloadStack = new Stack<>();
    public int chantVolume = 100;
    /**
     * The newest lyrics update day that loadUserData read, counted in days since the epoch; the
     * update thread compares the remote list's date against it.
     */
    public long lastUpdateDay = 0;
    public ArrayList<Integer> playlistIds = new ArrayList<>();

    public SongActivity() {
    }

    /**
     * Must run before anything reads the static lists; the catalogue part runs once per process,
     * because a non-empty songs list makes later calls return early.
     */
    public void loadCatalogue() {
        File vedabaseDir = new File(filesDir, "vedabase");
        if (!vedabaseDir.exists()) {
            vedabaseDir.mkdir();
        }
        // This listing runs before the early return, so it runs on every call.
        File[] list = vedabaseDir.listFiles();
        if (list != null) {
            for (File file : list) {
                vedabaseFiles.add(file.getName());
            }
        }
        File clipsDir = new File(filesDir, "clips");
        if (!clipsDir.exists()) {
            clipsDir.mkdir();
        }
        if (!songs.isEmpty()) {
            return;
        }
        Uri resource = Uri.parse("android.resource://" + getPackageName() + "/raw/k");
        try {
            // Root folder at index 0; every data id is shifted by one to leave room for it.
            folders.add(new SongGroup());
            ContentResolver resolver = getContentResolver();
            BufferedReader stream = new BufferedReader(new InputStreamReader(Objects.requireNonNull(resolver.openInputStream(resource))));
            String line;
            while ((line = stream.readLine()) != null) {
                // Adding a space after each "~" keeps empty fields, because split drops trailing
                // empty strings and the fields are trimmed later; for example, "a~~b~" gives four
                // fields.
                folders.add(new SongGroup(line.replaceAll("~", "~ ").split("~")));
            }
            stream.close();
            resource = Uri.parse("android.resource://" + getPackageName() + "/raw/u");
            stream = new BufferedReader(new InputStreamReader(Objects.requireNonNull(resolver.openInputStream(resource))));
            while ((line = stream.readLine()) != null) {
                // These lines are split without the added spaces, so trailing empty entries are
                // dropped.
                chapterNames.add(line.split("~"));
            }
            stream.close();
            resource = Uri.parse("android.resource://" + getPackageName() + "/raw/p");
            stream = new BufferedReader(new InputStreamReader(Objects.requireNonNull(resolver.openInputStream(resource))));
            // Holds a single line of place names; a missing line throws NullPointerException,
            // which the IOException handler below does not catch.
            placeNames = stream.readLine().split("~");
            for (int i = 0; i < placeNames.length; i++) {
                placeNames[i] = applyCharShift(placeNames[i].trim());
            }
            stream.close();
            resource = Uri.parse("android.resource://" + getPackageName() + "/raw/_");
            stream = new BufferedReader(new InputStreamReader(Objects.requireNonNull(resolver.openInputStream(resource))));
            // An empty resource leaves no placeholder values, so buildUrl then replaces nothing.
            line = stream.readLine();
            if (line != null) {
                placeholderValues = line.split("~");
            } else {
                placeholderValues = new String[0];
            }
            for (int i = 0; i < placeholderValues.length; i++) {
                placeholderValues[i] = applyCharShift(placeholderValues[i].trim());
            }
            stream.close();
            resource = Uri.parse("android.resource://" + getPackageName() + "/raw/c");
            stream = new BufferedReader(new InputStreamReader(Objects.requireNonNull(resolver.openInputStream(resource))));
            while ((line = stream.readLine()) != null) {
                categories.add(new Category(line.replaceAll("~", "~ ").split("~")));
            }
            stream.close();
            resource = Uri.parse("android.resource://" + getPackageName() + "/raw/l");
            stream = new BufferedReader(new InputStreamReader(Objects.requireNonNull(resolver.openInputStream(resource))));
            while ((line = stream.readLine()) != null) {
                lyricsList.add(new Lyrics(line.replaceAll("~", "~ ").split("~")));
            }
            stream.close();
            resource = Uri.parse("android.resource://" + getPackageName() + "/raw/a");
            stream = new BufferedReader(new InputStreamReader(Objects.requireNonNull(resolver.openInputStream(resource))));
            while ((line = stream.readLine()) != null) {
                songs.add(new Song(line.replaceAll("~", "~ ").split("~")));
            }
            stream.close();
            resource = Uri.parse("android.resource://" + getPackageName() + "/raw/r");
            stream = new BufferedReader(new InputStreamReader(Objects.requireNonNull(resolver.openInputStream(resource))));
            // A single line with one category field per song, in song order; each numeric field
            // also adds the song to its lyrics entry.
            String[] categorySplit = stream.readLine().replaceAll("~", "~ ").split("~");
            for (int i = 0; i < categorySplit.length; i++) {
                songs.get(i).categoryField = categorySplit[i].trim();
                if (songs.get(i).getLyricsIndex() >= 0) lyricsList.get(songs.get(i).getLyricsIndex()).songIndices.add(i);
            }
            stream.close();
            // A folder with subfolders copies group and sequence from its first child. Children
            // come after their parents, so going from the last folder back lets a child's copied
            // values reach its parent.
            for (int i = folders.size() - 1; i >= 0; i--) {
                if (folders.get(i).children.size() > 0) {
                    folders.get(i).groupIndex = folders.get(folders.get(i).children.get(0)).groupIndex;
                    folders.get(i).sequence = folders.get(folders.get(i).children.get(0)).sequence;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Tries the backup folder first, then the files directory itself, only if nothing was
        // loaded yet.
        if (playlistNames.isEmpty()) {
            loadUserData(filesDir.getPath() + "/toBackup/");
            if ( playlistNames.isEmpty() ) loadUserData(filesDir.getPath() + "/");
        }
        // Falls back to the first song, so songs must not be empty at this point.
        PlayerState.currentSong = PlayerState.currentSong == null ? songs.get(0) : PlayerState.currentSong;
        for (int jj = favourites.size(); jj < songs.size(); jj++) {
            favourites.add(false);
        }
        // volumes holds one extra slot, at index songs.size(), which stores chantVolume.
        for (int jj = volumes.size(); jj < songs.size() + 1; jj++) {
            volumes.add(100);
        }
        // Reads the extra slot past the last song.
        chantVolume = volumes.get(songs.size());
        // The last lyrics entry's cache file serves as a marker that the full download finished,
        // since entries are fetched in order.
        if (!(new File(filesDir, "lyrics_" + (lyricsList.size() - 1))).exists()) {
            new Thread(() -> {
                // The wake lock times out after 600 seconds even if the thread is still running.
                wakeLock.acquire(600 * 1000);  //10 minutes
                for (int i = 0; i < lyricsList.size(); i++) {
                    loadLyrics(i, false);
                }
                if (wakeLock.isHeld()) wakeLock.release();
            }).start();
        }
        Thread updateThread = new Thread(() -> {
            try {
                URL fileURL = new URL("https://updates-host.example/" + "last_updates.txt");
                URLConnection connection = fileURL.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // The first line is expected to hold a date in its second column; any failure in
                // this thread is silently ignored.
                String[] firstLine = in.readLine().split(",");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                Date date = simpleDateFormat.parse(firstLine[1]);
                // Milliseconds divided down to whole days since the epoch; for example, 86,400,000
                // ms is day 1. A date on or before lastUpdateDay means there is nothing new to
                // fetch.
                if (Objects.requireNonNull(date).getTime()/60/60/1000 / 24 <= lastUpdateDay) {
                    in.close();
                    return;
                }
                // Skips the second line; each line after it names a lyrics index in its first
                // column, and that entry is refetched.
                in.readLine();
                String dataLine;
                while ((dataLine = in.readLine()) != null) {
                    String[] nums = dataLine.split(",");
                    loadLyrics(Integer.parseInt(nums[0].trim()), true);
                }
                in.close();
            } catch (Exception ignored) {
            }
        });
        updateThread.setPriority(Thread.MIN_PRIORITY);
        updateThread.start();

    }

    /**
     * Reuses and returns the playlistIds field, so a caller must copy the result before the next
     * call; loadUserData does this with addAll.
     */
    public ArrayList<Integer> readPlaylistIds(InputStreamReader file) {
        playlistIds.clear();
        try (BufferedReader reader = new BufferedReader(file)) {
            String buffer = reader.readLine();
            if (buffer == null) {
                return new ArrayList<>();
            }
            String[] data = buffer.split(",");
            // The first comma-separated value must be the header "bsrm"; otherwise the result is a
            // new empty list, and the field is left cleared.
            if (!data[0].equals("bsrm")) {
                return new ArrayList<>();
            }
            // Only the song index, element 0 of parseReference's result, is kept for each
            // reference.
            for (int i = 1; i < data.length; i++) {
                if (!data[i].trim().equals(""))
                    playlistIds.add(parseReference(data[i].trim())[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return playlistIds;
    }

    /**
     * Downloads when there is no cache file or when update is set, otherwise reads the cache; it
     * returns the text read so far even when reading fails.
     */
    public String loadLyrics(final int num, boolean update) {
        File f = new File(filesDir, "lyrics_" + num);
        StringBuilder lyrics = new StringBuilder();
        BufferedReader in = null;
        try {
            if (!f.exists() || update) {
                URL fileURL = new URL("https://lyrics-host.example/" + "lyrics_" + num + ".html");
                URLConnection connection = fileURL.openConnection();
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Records today's day number as soon as the stream opens, before any line is read.
                lyricsList.get(num).lastUpdated = new Date().getTime() / 1000 / 24 / 60 / 60;
            } else {
                in = new BufferedReader(new InputStreamReader(openFileInput(f.getName())));
            }
            String dataLine;
            boolean inPre = false;
            while ((dataLine = in.readLine()) != null) {
                // Title lines are dropped.
                if (dataLine.contains("<title>")) {
                    continue;
                }
                if (dataLine.contains("<pre>")) {
                    inPre = true;
                } else if (dataLine.contains("</pre>")) {
                    inPre = false;
                }
                // The line that opens a pre block already ends in "<br/>", while the closing line
                // ends in a newline, because the flag changes before the append.
                lyrics.append(dataLine).append(inPre ? "<br/>" : "\n");
            }
            in.close();
        } catch (Exception ignored) {
            // A fetch or read that fails saves nothing, so a cached file keeps its lyrics.
            try {
                if (in != null) in.close();
            } catch (IOException ignoredToo) {
            }
            return lyrics.toString();
        }
        String lyrics2 = lyrics.toString();
        // Without update, an existing file is never rewritten and empty content is never saved.
        // With update set, the file is rewritten with the page that was read.
        if (!update && (f.exists() || lyrics2.isEmpty())) {
            return lyrics.toString();
        }
        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(lyrics2.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lyrics2;
    }

    /**
     * Returns {song index, seek, ci}: the song index is checked against source codes, seek is 0
     * when absent or "?", and ci is 0 when absent.
     */
    public int[] parseReference(String query) {
        // A stored reference (encodeTrackState) has no host segment before it, a shared link does.
        if (!query.startsWith("https://")) query = "/" + query;
        query = query.replace("https://", "");
        // After the prefixing, segment 0 is the host or empty, and segments 1 to 4 hold the song
        // index, the source code, the seek and ci.
        String[] bodu = query.split("/");
        // each segment is a number in base encodeRadix, least significant digit first
        int folderId = 0;
        String segment = bodu[1].trim();
        for (int shti = 0; shti < segment.length(); shti++) {
            // Digit shti adds (char minus encodeBase) times encodeRadix to the power shti; for
            // example, a segment "xy" gives (x - encodeBase) + (y - encodeBase) * encodeRadix.
            folderId = (int) (Math.pow(encodeRadix, shti) * (double) (segment.charAt(shti) - encodeBase) + folderId);
        }
        int songSourceCode = 0;
        segment = bodu[2].trim();
        for (int shti = 0; shti < segment.length(); shti++) {
            songSourceCode = (int) (Math.pow(encodeRadix, shti) * (double) (segment.charAt(shti) - encodeBase) + songSourceCode);
        }
        int seek = 0;
        if (bodu.length > 3) {
            segment = bodu[3].trim();
            if (!segment.equals("?")) {
                for (int shti = 0; shti < segment.length(); shti++) {
                    seek = (int) (Math.pow(encodeRadix, shti) * (double) (segment.charAt(shti) - encodeBase) + seek);
                }
            }
        }
        // A reference whose index no longer matches its source code (or lies past the song list) is
        // re-resolved by source code. If no song has that code, the decoded index is kept.
        if (folderId >= songs.size() || songs.get(folderId).sourceCode != songSourceCode) {
            for (int ii = 0; ii < songs.size(); ii++) {
                if (songs.get(ii).sourceCode == songSourceCode) {
                    folderId = ii;
                    break;
                }
            }
        }
        int ci = 0;
        if (bodu.length > 4) {
            segment = bodu[4].trim();
            for (int shti = 0; shti < segment.length(); shti++) {
                ci = (int) (Math.pow(encodeRadix, shti) * (double) (segment.charAt(shti) - encodeBase) + ci);
            }
        }

        return new int[]{folderId, seek, ci};
    }

    /**
     * Reads files under the source prefix; an IOException at any point, such as a missing file,
     * skips all the steps after it.
     */
    public void loadUserData(String source) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(source + "playlists"))));
            String dataLine = in.readLine();
            in.close();
            if ( dataLine != null ) {
                // Replaces playlistNames, but appends to playlistSongs; each playlist is read from
                // a file named after the playlist.
                playlistNames = new ArrayList<>(Arrays.asList(dataLine.split(",")));
                for (int i = 0; i < playlistNames.size(); i++) {
                    playlistSongs.add(new ArrayList<>());
                    playlistSongs.get(i).addAll(readPlaylistIds(new InputStreamReader(new FileInputStream(new File(source + playlistNames.get(i))))));
                }
            }

            in = new BufferedReader(new InputStreamReader(new FileInputStream(source + "favourites")));
            // The first line holds the favourites, with "1" meaning a favourite; an empty file
            // ends loading here, before downloads, bookmarks and clips are read.
            dataLine = in.readLine();
            if ( dataLine == null ) {
                in.close();
                return;
            }
            for (String s : dataLine.split(",")) {
                favourites.add(s.equals("1"));
            }
            dataLine = in.readLine();
            if ( dataLine != null && !dataLine.trim().equals("") ) {
                for (String s : dataLine.split(",")) {
                    // The second line holds the volumes in song order, with the last one for chant
                    // volume; a value that is not a number throws NumberFormatException, which is
                    // not caught here.
                    volumes.add(Integer.parseInt(s));
                }
            }
            dataLine = in.readLine();
            if ( dataLine != null && !dataLine.trim().equals("") ) {
                String[] times = dataLine.split(",");

                for (int i = 0; i < times.length; i++) {
                    // The third line holds one update day per lyrics entry, and the largest
                    // becomes lastUpdateDay.
                    long day = Long.parseLong(times[i]);
                    lyricsList.get(i).lastUpdated = day;
                    lastUpdateDay = Math.max(day, lastUpdateDay);
                }
            }
            dataLine = in.readLine();
            if ( dataLine != null && !dataLine.trim().equals("") ) {
                String[] cats = dataLine.split(",");
                // The fourth line overrides each song's category field; remove is given
                // Integer.valueOf(i) so it drops the element equal to i, not the one at position
                // i.
                for (int i = 0; i < cats.length; i++) {
                    // The song leaves the lyrics entry it was listed under before.
                    if (songs.get(i).getLyricsIndex() >= 0) lyricsList.get(songs.get(i).getLyricsIndex()).songIndices.remove(Integer.valueOf(i));
                    songs.get(i).categoryField = cats[i];
                    final int lyricsIndex = songs.get(i).getLyricsIndex();
                    if (lyricsIndex >= 0) {
                        lyricsList.get(songs.get(i).getLyricsIndex()).songIndices.add(i);
                    }
                }
            }
            in.close();

            in = new BufferedReader(new InputStreamReader(openFileInput("downloadQStack")));
            String line;
            // Read from the app's own files directory, whatever the source; a blank line ends the
            // list.
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    break;
                }
                String[] tokens = line.split(",");
                // saveState wrote the stack from the bottom up, so each line goes on top of the
                // earlier ones and the last line is popped first, as before the restart.
                downloadStack.add(new PendingDownload(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1])));
            }
            in.close();
            in = new BufferedReader(new InputStreamReader(new FileInputStream(source + "bookmarks")));
            // Bookmarks and clips are one per line, up to the first blank line.
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    break;
                }
                bookmarks.add(line);
            }
            in.close();

            in = new BufferedReader(new InputStreamReader(new FileInputStream(source + "clips")));
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    break;
                }
                clips.add(line);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
