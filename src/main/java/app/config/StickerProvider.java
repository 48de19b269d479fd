/*
 * Serves sticker packs to a sticker client from the app's files directory. A query whose first
 * path segment is "stickers" lists the numbered sticker files of one pack. Any other query lists
 * packs found from tray_<id>.png files: all of them, or only the id in the second segment. Files
 * are opened by their last path segment alone, so stickers and tray icons live in one flat
 * directory.
 */
package app.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.mayank.srilaprabhupadavani.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The sticker provider of StickerPackActivity.stickerAuthority, with what WhatsApp reads of it:
 * metadata (a row per pack whose tray icon addToWhatsApp wrote to filesDir) and metadata/<id>,
 * the other columns of that table left empty; stickers/<id> (a row per sticker of pack id - 1
 * in filesDir under stickerFile's names); the files as stickers_asset/<id>/<file name>.
 */
public class StickerProvider extends ContentProvider {
    /**
     * Column order must match the 13 values of each row built in query: id, name, publisher, icon,
     * six empty links, "1" as image_data_version, then two empty flags.
     */
    public static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"};

    @Override
    public boolean onCreate() {
        // Nothing is set up here, as each call reads the files directory afresh.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        File filesDir = getContext().getFilesDir();
        if (path.get(0).equals("stickers")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            // Pack ids start at 1 and each pack owns 28 file numbers: stickers/2 gives pack 1, so
            // files 29 to 56 are checked and missing numbers are skipped.
            int pack = Integer.parseInt(path.get(1)) - 1;
            for (int n = pack * 28 + 1; n <= pack * 28 + 28; n++)
                if (new File(filesDir, "" + n).exists()) cursor.addRow(new Object[]{"" + n, "\uD83D\uDE4F"});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
        for (String name : filesDir.list()) {
            // replaceFirst returns the name unchanged unless it is tray_<digits>.png, so
            // tray_3.png gives "3" and every other file fails the equals check below.
            String id = name.replaceFirst("^tray_(\\d+)\\.png$", "$1");
            // With only one segment every pack is listed; otherwise only the pack whose id equals
            // the second segment.
            if (!id.equals(name) && (path.size() == 1 || path.get(1).equals(id)))
                cursor.addRow(new Object[]{id, "Strila Prabhupada Sticker Pack - " + id, getContext().getString(R.string.app_name),
                        name, null, null, null, null, null, null, "1", null, null});
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last segment counts, so stickers_asset/2/29 opens the file named 29, and a
        // missing file makes ParcelFileDescriptor.open throw FileNotFoundException.
        File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
