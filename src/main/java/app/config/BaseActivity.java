/*
 * Base activity that holds static settings and helpers shared by its subclasses, and keeps a set
 * of horizontal scroll views in step. Views register through onScrollViewAttached, and each later
 * onScrolled call moves all of them to the same offset. onCreate stores the instance in self and
 * the app's files directory in the static filesDir, so both are set once a subclass has gone
 * through super.onCreate. The static encoders turn strings and numbers into shifted or base-25
 * letter forms. buildPackPath reads PlayerState.currentSong, which must be set before it is
 * called.
 */
package app.config;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import java.io.File;
import java.util.ArrayList;

import app.receiver.PlayerState;
import app.ui.ObservableHorizontalScrollView;

public class BaseActivity extends Activity implements ObservableHorizontalScrollView.ScrollListener {
    public static String vaishnavaSongsUrl = "https://hymns.example/";
    public static String prabhupadaVaniUrl = "https://lectures.example/";
    public static String youtubePlaylistUrl = "https://www.youtube.com/channel/CHANNEL_ID/playlists";

    /**
     * Static and shared by every subclass; it is assigned in onCreate.
     */
    public static File filesDir;
    /**
     * StickerPackActivity downloads call isHeld on this lock, so it must be assigned before any
     * download thread starts.
     */
    public static PowerManager.WakeLock wakeLock;

    /**
     * 'z' - 'a' is 25, so encoded numbers use 25 letter digits; for non-negative values these run
     * from 'a' to 'y'.
     */
    public static int encodeRadix = 'z' - 'a';
    public static int encodeBase = 'a';
    public static boolean firstRun = true;

    /**
     * Set to this in onCreate, so inner classes and lambdas can pass the activity as a Context.
     */
    public Activity self;

    /**
     * These are the views kept in step by onScrolled; onScrollViewAttached adds to the list and
     * onCreate clears it.
     */
    public ArrayList<ObservableHorizontalScrollView> scrollViews = new ArrayList<>();

    /**
     * Shifts each character up or down by one code point, using an 11-step pattern that repeats by
     * position, then turns every backtick into a comma. For "ab", pattern[0] is true and
     * pattern[1] is false, which gives "ba". removeCharShift applies the opposite shifts but does
     * no comma replacement.
     */
    public static String applyCharShift(String str) {
        boolean[] pattern = {true, false, false, false, true, false, true, true, false, false, true};
        int length = str.length();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char current = str.charAt(i);
            if (pattern[i % 11]) {
                current = (char) (current + 1);
            } else {
                current = (char) (current - 1);
            }
            result.append(current);
        }
        return result.toString().replaceAll("`", ",");
    }

    /**
     * Writes the current song's index, its source code, imageIndex and emojiIndex as base-25
     * letter numbers joined by '/', each with its least significant digit first. For 30: 30 % 25 =
     * 5 gives 'f' and 30 / 25 = 1 gives 'b', so "fb"; 0 gives "a". The four loops differ only in
     * the value they encode.
     */
    public static String buildPackPath(int imageIndex, int emojiIndex) {
        StringBuilder builder = new StringBuilder();
        // The source code is narrowed to int before it is encoded.
        int sourceCode = (int) PlayerState.currentSong.sourceCode;
        int chapterIndex = PlayerState.currentSong.index;
        while (chapterIndex >= encodeRadix) {
            builder.append((char) ((chapterIndex % encodeRadix) + encodeBase));
            chapterIndex /= encodeRadix;
        }
        // The last digit is written after the loop, so a value below 25, including 0, still yields
        // one letter.
        builder.append((char) ((chapterIndex % encodeRadix) + encodeBase));
        builder.append('/');
        while (sourceCode >= encodeRadix) {
            builder.append((char) ((sourceCode % encodeRadix) + encodeBase));
            sourceCode /= encodeRadix;
        }
        builder.append((char) ((sourceCode % encodeRadix) + encodeBase));
        builder.append('/');
        while (imageIndex >= encodeRadix) {
            builder.append((char) ((imageIndex % encodeRadix) + encodeBase));
            imageIndex /= encodeRadix;
        }
        builder.append((char) ((imageIndex % encodeRadix) + encodeBase));
        builder.append('/');
        while (emojiIndex >= encodeRadix) {
            builder.append((char) ((emojiIndex % encodeRadix) + encodeBase));
            emojiIndex /= encodeRadix;
        }
        builder.append((char) ((emojiIndex % encodeRadix) + encodeBase));
        return builder.toString();
    }

    /**
     * Reverses the per-position shift of applyCharShift; offset always equals i, so the pattern
     * lines up with the same positions.
     */
    public static String removeCharShift(String str) {
        boolean[] pattern = {true, false, false, false, true, false, true, true, false, false, true};
        StringBuilder result = new StringBuilder();
        int offset = 0;
        for (int i = 0; i < str.length(); i++) {
            char current = str.charAt(i);
            if (pattern[offset % 11]) {
                current = (char) (current - 1);
            } else {
                current = (char) (current + 1);
            }
            result.append(current);
            offset++;
        }
        return result.toString();
    }

    /**
     * Reads the string as a base-92 number with the first character least significant; each digit
     * is the character's distance from '!'. So "!\"" gives 0 + 1 * 92 = 92. Blank or
     * whitespace-only strings return -1.
     */
    public long hashKey(String str) {
        if (str.trim().isEmpty()) {
            return -1;
        }
        long hashValue = 0;
        for (int i = 0; i < str.length(); i++) {
            // Math.pow works in double, so each term and the running sum pass through double
            // before the cast to long.
            hashValue = (long) ((Math.pow(92, i)) * (str.charAt(i) - '!') + hashValue);
        }
        return hashValue;
    }

    @Override
    public void onScrolled(int x, int y) {
        // Every registered view is moved to the reported offset, including the one that scrolled.
        for (ObservableHorizontalScrollView view : scrollViews) {
            view.scrollTo(x, y);
        }
    }

    @Override
    public void onScrollViewAttached(ObservableHorizontalScrollView view) {
        scrollViews.add(view);
    }

    /**
     * Returns true when storage access is already usable: on API levels before M, where runtime
     * checks do not apply, or when both read and write are granted. Otherwise it starts the system
     * request with code 1 and returns false at once; the user's answer arrives later through the
     * activity's permission result callback.
     */
    public boolean requestStoragePermission() {
        boolean ready = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ready = false;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
        return ready;
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name; an identifier of 0 means it
        // was not found, so the height falls back to 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        self = this;
        super.onCreate(savedInstanceState);
        scrollViews.clear();
        filesDir = getFilesDir();
    }

    public static Point screenSize = new Point();
    public static int maxSongNumber;
    public static int tenDp;
    public static int drawerWidth;
    /**
     * Multiplier for pixel sizes in StickerPackActivity, for example 170 * scaleFactor per tile;
     * it is 0 until some code assigns it.
     */
    public static int scaleFactor;
    public static int animationDuration = 300;
    public static String appName;
}
