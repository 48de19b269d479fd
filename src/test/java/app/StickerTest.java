/*
 * Drives the sticker screen under Robolectric through helpers that open the drawer's item 8, click
 * a pack's download cell, poll the files directory for the pack's sticker files, open the pack,
 * and tap the add button until an activity starts or a new dialog shows. The first test registers
 * a com.whatsapp package and a whitelist provider whose answer is the static added field. It then
 * plays WhatsApp's part, reading metadata, sticker rows and asset files through the app's provider
 * and comparing them byte for byte with the stored files. The other tests cover a pack whose
 * download ends early and a pack tapped before it is fetched, on a device where WhatsApp does not
 * resolve.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import app.config.StickerPackActivity;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import v.aWiFi;

/**
 * The drawer's Stickers shows the packs; a pack downloads as 512×512 WebP, opens, and goes to
 * WhatsApp, whose part the test plays: it takes the intent, reads the pack through the app's
 * sticker provider and answers through its whitelist provider.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    /** WhatsApp's sticker_whitelist_check provider: result 1 once the pack is added. */
    public static class WhatsAppList extends ContentProvider {
        /**
         * The value every query returns in its result column; the test sets it to 0 at the start
         * and to 1 just before reporting RESULT_OK. It is static because Robolectric builds the
         * provider instance and the test keeps no reference to it.
         */
        static int added;

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // One row with one column named result, whatever URI, projection or selection was
            // asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
            cursor.addRow(new Object[]{added});
            return cursor;
        }

        /**
         * The other overrides are required by ContentProvider and do nothing here; onCreate
         * returns true so the provider counts as created.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    /**
     * Scrolls the drawer so that position 8 is laid out, then clicks that child. getChildAt counts
     * only visible children, so the first visible position is subtracted. Returns the stickers
     * grid after a 1000 ms settle.
     */
    static GridView openStickers(aWiFi app) {
        GridView drawer = app.findViewById(R.id.drawerList);
        drawer.setSelection(8);
        Host.settle(100);
        drawer.performItemClick(drawer.getChildAt(8 - drawer.getFirstVisiblePosition()), 8, 8);
        Host.settle(1000);
        return app.findViewById(R.id.stickers);
    }

    /** Runs the app until the app's threads have done what the test waits for. */
    static void waitFor(BooleanSupplier done, long millis) {
        // The boolean from Host.waitFor is dropped, so the extra 500 ms settle runs whether the
        // condition held or the time ran out.
        Host.waitFor(done, millis);
        Host.settle(500);
    }

    static View downloadCell(GridView grid, int pack) {
        // Builds a new row with a null convertView; the row's second child is a LinearLayout, and
        // its sixth child is the download control that gets clicked.
        return ((LinearLayout) ((LinearLayout) grid.getAdapter().getView(pack, null, grid)).getChildAt(1)).getChildAt(5);
    }

    /** What the app stored as sticker file n: "image/webp 512x512" once saved. */
    static String stickerFormat(aWiFi app, int n) {
        // With inJustDecodeBounds only the header is read: decodeFile returns no bitmap but fills
        // outMimeType, outWidth and outHeight.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getFilesDir(), "" + n).getPath(), o);
        return o.outMimeType + " " + o.outWidth + "x" + o.outHeight;
    }

    /** All 26 stickers of the pack saved (looked at without decoding: a decode under Robolectric keeps a file open). */
    static boolean downloaded(aWiFi app, int pack) {
        // Pack p's stickers are files p*28+1 to p*28+26, so pack 0 uses 1–26 and pack 1 uses
        // 29–54. File.length() is 0 for a missing file and for an empty one, so both count as not
        // yet saved.
        for (int n = pack * 28 + 1; n <= pack * 28 + 26; n++) if (new File(app.getFilesDir(), "" + n).length() == 0) return false;
        return true;
    }

    /**
     * Waits for the pack's 26 stickers, then opens the pack by its row. A fetch that fails ends a
     * pack's download (the app has it so), and the user taps download again: so does the test.
     */
    static void openDownloadedPack(aWiFi app, GridView grid, int pack) {
        // At most three rounds. The first waits on the download the caller already started; each
        // later round taps download again and waits up to 40 s. The loop ends early once all 26
        // files are there.
        for (int i = 0; i < 3 && !downloaded(app, pack); i++) {
            if (i > 0) downloadCell(grid, pack).performClick();
            waitFor(() -> downloaded(app, pack), 40_000);
        }
        SystemClock.sleep(500);
        // A new row view for the pack is built and clicked, which opens the pack; callers then
        // check selectedPack and the grid's count.
        grid.getAdapter().getView(pack, null, grid).performClick();
        Host.settle(1000);
    }

    static Intent tapAdd(aWiFi app) {
        // The latest dialog is noted first, so only a dialog shown by this tap ends the wait, not
        // an older one.
        Dialog before = ShadowAlertDialog.getLatestDialog();
        app.findViewById(R.id.add_to_wa).performClick();
        Intent[] sent = new Intent[1];
        // The started intent is stored through a one-element array because a lambda cannot assign
        // a local. If the tap showed a dialog instead, the result is null, as in the test without
        // WhatsApp.
        waitFor(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null || ShadowAlertDialog.getLatestDialog() != before, 60_000);
        return sent[0];
    }

    @Test
    public void packDownloadsOpensAndWhatsAppReadsItThroughTheProvider() throws Exception {
        aWiFi app = Host.start();
        // Registers the com.whatsapp package and a provider with WhatsApp's whitelist-check
        // authority, backed by WhatsAppList, so the app sees WhatsApp installed and can ask
        // whether the pack is added.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        packages.installPackage(whatsApp);
        ProviderInfo list = new ProviderInfo();
        list.authority = "com.whatsapp.provider.sticker_whitelist_check";
        list.packageName = "com.whatsapp";
        list.name = WhatsAppList.class.getName();
        packages.addOrUpdateProvider(list);
        Robolectric.buildContentProvider(WhatsAppList.class).create(list.authority);
        // Starts at 0, so every whitelist query answers not added until the test changes it.
        WhatsAppList.added = 0;

        GridView grid = openStickers(app);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Before a pack is opened the grid lists 5 packs; after opening it lists the pack's 26
        // stickers, as checked below.
        assertEquals(5, grid.getAdapter().getCount());
        downloadCell(grid, 0).performClick();
        openDownloadedPack(app, grid, 0);
        // By the numbering in downloaded, files 1 to 26 are pack 0's stickers, and each must be
        // stored as 512×512 WebP.
        for (int n = 1; n <= 26; n++) assertEquals("sticker " + n, "image/webp 512x512", stickerFormat(app, n));
        assertEquals(0, StickerPackActivity.selectedPack);
        assertEquals(26, grid.getAdapter().getCount());
        Button add = app.findViewById(R.id.add_to_wa);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(app.getString(R.string.add_sticker_pack_to_whatsapp), add.getText());

        Intent sent = tapAdd(app);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // Pack 0 goes out with identifier 1, the id the provider paths below use in metadata/1,
        // stickers/1 and stickers_asset/1.
        assertEquals("1", sent.getStringExtra("sticker_pack_id"));
        String authority = sent.getStringExtra("sticker_pack_authority");
        assertEquals(app.getPackageName() + ".strprovider", authority);
        // WhatsApp reads the pack through the provider the intent names.
        ContentResolver resolver = app.getContentResolver();
        Uri base = Uri.parse("content://" + authority);
        // Both metadata URIs must give exactly one row, for pack 1. Its name must match the
        // intent's sticker_pack_name extra, and its tray icon and data version are fixed; the
        // store link is null.
        for (String metadata : new String[]{"metadata", "metadata/1"})
            try (Cursor c = resolver.query(Uri.withAppendedPath(base, metadata), null, null, null, null)) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                assertEquals("1", c.getString(c.getColumnIndexOrThrow("sticker_pack_identifier")));
                assertEquals(sent.getStringExtra("sticker_pack_name"), c.getString(c.getColumnIndexOrThrow("sticker_pack_name")));
                assertEquals("tray_1.png", c.getString(c.getColumnIndexOrThrow("sticker_pack_icon")));
                assertEquals("1", c.getString(c.getColumnIndexOrThrow("image_data_version")));
                assertNull(c.getString(c.getColumnIndexOrThrow("android_play_store_link")));
            }
        try (Cursor c = resolver.query(Uri.withAppendedPath(base, "stickers/1"), null, null, null, null)) {
            assertEquals(26, c.getCount());
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndexOrThrow("sticker_file_name"));
                // Rows come in order: the row at position 0 names file 1, and so on up to file 26,
                // and each row carries a non-empty emoji.
                assertEquals("" + (c.getPosition() + 1), name);
                assertFalse(c.getString(c.getColumnIndexOrThrow("sticker_emoji")).isEmpty());
            }
        }
        // The tray icon and the first and last stickers, as served by the provider, must equal
        // byte for byte the files of those names in the app's files directory.
        for (String name : new String[]{"tray_1.png", "1", "26"})
            try (InputStream in = resolver.openAssetFileDescriptor(Uri.withAppendedPath(base, "stickers_asset/1/" + name), "r").createInputStream()) {
                assertArrayEquals(name, Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), in.readAllBytes());
            }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getFilesDir(), "tray_1.png").getPath(), o);
        // Only the bounds are decoded; the tray icon must be 96 pixels wide.
        assertEquals(96, o.outWidth);

        // WhatsApp cancelled: the button still adds, and a second tap asks again.
        shadowOf(app).receiveResult(sent, Activity.RESULT_CANCELED, null);
        Host.settle(500);
        assertEquals(app.getString(R.string.add_sticker_pack_to_whatsapp), add.getText());
        sent = tapAdd(app);
        assertEquals("1", sent.getStringExtra("sticker_pack_id"));
        // WhatsApp added it: its whitelist says so and the button follows.
        WhatsAppList.added = 1;
        shadowOf(app).receiveResult(sent, Activity.RESULT_OK, null);
        waitFor(() -> !add.isEnabled(), 60_000);
        assertEquals(app.getString(R.string.already_added_to_wa), add.getText());
    }

    /** The stand-in has pack 3's five previews only: its download ends at its sixth sticker, and so does the bar. */
    @Test
    public void aStickerTheServerLacksEndsThePackDownloadAndItsBar() {
        aWiFi app = Host.start();
        // Starts the download of the pack at index 2 and lets the app's threads finish; the
        // progress bar must then be gone even though not every sticker arrived.
        downloadCell(openStickers(app), 2).performClick();
        Host.awaitThreads();
        Host.settle(500);
        assertEquals(View.GONE, app.findViewById(R.id.strProgress).getVisibility());
    }

    @Test
    public void aPackNotFetchedAsksFirstAndWithoutWhatsAppTheInstallDialogShows() {
        aWiFi app = Host.start();
        GridView grid = openStickers(app);
        // Row 1 is tapped before its stickers exist, so no pack is selected (-1) and a confirm
        // dialog asks first. Its positive button starts the download, and openDownloadedPack then
        // waits for the pack and opens it.
        grid.getAdapter().getView(1, null, grid).performClick();
        Host.settle(200);
        assertEquals(-1, StickerPackActivity.selectedPack);
        AlertDialog get = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Get This Sticker Pack?", shadowOf(get).getMessage().toString());
        get.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(100);
        openDownloadedPack(app, grid, 1);
        assertEquals(1, StickerPackActivity.selectedPack);

        // With checkActivities(true), startActivity fails for intents nothing resolves, so the add
        // tap starts nothing, tapAdd returns null, and the install dialog shows instead. The check
        // is turned off before the dialog's button is pressed, so the store intent it sends is
        // recorded.
        shadowOf(app.getApplication()).checkActivities(true);
        assertNull(tapAdd(app));
        AlertDialog install = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("WhatsApp is not installed", shadowOf(install).getMessage().toString());
        shadowOf(app.getApplication()).checkActivities(false);
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(100);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"),
                shadowOf(app).getNextStartedActivity().getData());
    }
}
