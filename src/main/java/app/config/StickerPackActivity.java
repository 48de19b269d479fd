/*
 * Lists sticker packs in a grid, downloads their images and hands finished packs to WhatsApp. The
 * static selectedPack picks the mode: -1 shows one row per pack with five previews and a download
 * or add icon, and any other value shows that pack's stickers as square tiles. Images are fetched
 * from baseUrl on background threads, redrawn as 512x512 WebP files named by global index in the
 * files directory. A full pack is fetched one sticker at a time through loadSticker,
 * downloadSticker, saveStickerImage and advanceLoad. onStart must bind the views before showGrid
 * builds the adapter.
 */
package app.config;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mayank.srilaprabhupadavani.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StickerPackActivity extends BaseActivity {
    /**
     * -1 means the pack overview; a pack index switches the grid to that pack's stickers. It is
     * static, so it outlives this activity instance.
     */
    public static int selectedPack = -1;
    /**
     * Number of pack rows in the overview.
     */
    public int packCount = 5;
    public static int focusedPosition;
    /**
     * This app's sticker content provider authority, set in onCreate and sent by
     * WhatsAppHelper.isWhitelisted.
     */
    public static String stickerAuthority;

    public GridView gridView;
    public Button addButton;
    public ProgressBar progressBar;

    /**
     * Each sticker URL is this prefix plus the zero-based global index from buildPackUrls.
     */
    public String baseUrl = "https://raw.githubusercontent.com/example-org/s/master/";
    public StickerAdapter adapter;

    /**
     * Serves both grid modes according to selectedPack; overview rows and pack tiles are told
     * apart by an instanceof check on the recycled view.
     */
    public class StickerAdapter extends BaseAdapter {
        public int previewSize;

        public StickerAdapter() {
            // previewSize is the overview preview height in pixels, so scaleFactor must already be
            // set. The grid starts with one column for the pack rows.
            this.previewSize = 57 * scaleFactor;
            gridView.setNumColumns(1);
        }

        /**
         * Gives the item count for a mode. A negative index means the overview, with packCount
         * rows; a pack whose index equals packCount has 28 stickers, and every other pack has 26.
         */
        public int countStickers(int packIndex) {
            if (packIndex < 0) {
                return packCount;
            }
            return packIndex == packCount ? 28 : 26;
        }

        /**
         * Moves a sequential pack download on by one sticker. If a sticker remains, it shows
         * progress as next of count and starts loadSticker for it on a fresh thread, so a long run
         * of cached stickers does not nest calls on one stack; otherwise it hides the bar and
         * redraws. For a 26-sticker pack, pos 25 gives next 26, which ends the run.
         */
        public void advanceLoad(int packIndex, int pos) {
            int next = pos + 1;
            int count = countStickers(packIndex);
            if (next < count) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(count);
                    progressBar.setProgress(next);
                });
                new Thread(() -> loadSticker(packIndex, next)).start();
            } else {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                });
            }
        }

        /**
         * Applies the same rule as countStickers(selectedPack).
         */
        @Override
        public int getCount() {
            if (selectedPack < 0) {
                return packCount;
            }
            return selectedPack == packCount ? 28 : 26;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Returns the cache file name and the download URL for a zero-based position; packs are
         * spaced 28 apart. Pack 2, pos 3 gives index 59, file "60" and URL baseUrl + "59", so the
         * file name equals stickerFile(pack, pos + 1).
         */
        public String[] buildPackUrls(int packIndex, int pos) {
            int emojiIndex = (packIndex * 28) + pos;
            return new String[]{String.valueOf(emojiIndex + 1), baseUrl + emojiIndex};
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (selectedPack >= 0) {
                View stickerView;
                StickerViewHolder holder;
                // Overview rows are LinearLayouts and fail this check, so only tiles that carry a
                // holder tag are reused.
                if (convertView instanceof FrameLayout) {
                    holder = (StickerViewHolder) convertView.getTag();
                    stickerView = convertView;
                } else {
                    stickerView = getLayoutInflater().inflate(R.layout.liq, parent, false);
                    holder = new StickerViewHolder(stickerView);
                    stickerView.setTag(holder);
                }
                // Tiles and grid columns are 170 * scaleFactor pixels wide.
                gridView.setColumnWidth(170 * scaleFactor);
                stickerView.setLayoutParams(new ViewGroup.LayoutParams(170 * scaleFactor, 170 * scaleFactor));
                // Tile positions are zero-based and sticker files one-based.
                final File stickerImage = stickerFile(selectedPack, position + 1);
                if (stickerImage.exists()) {
                    holder.image.setImageURI(Uri.fromFile(stickerImage));
                } else {
                    holder.image.setImageResource(R.drawable.sp);
                    // The placeholder stays until the download is saved and notifyDataSetChanged
                    // rebinds this position from the file.
                    downloadSticker(buildPackUrls(selectedPack, position), (bitmap, imgFile) -> {
                        saveStickerImage(imgFile, bitmap);
                        runOnUiThread(this::notifyDataSetChanged);
                    }, null);
                }
                convertView = stickerView;
            } else {
                // In overview mode, each new row is a title (child 0) above a horizontal strip
                // (child 1) of five previews and an action icon (child 5); the getChildAt calls
                // below depend on this order.
                LinearLayout row;
                if (convertView instanceof LinearLayout) {
                    row = (LinearLayout) convertView;
                } else {
                    row = new LinearLayout(self);
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(5 * scaleFactor, 5 * scaleFactor, 5 * scaleFactor, 5 * scaleFactor);
                    row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    LinearLayout emojiContainer = new LinearLayout(self);
                    emojiContainer.setOrientation(LinearLayout.HORIZONTAL);
                    emojiContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    emojiContainer.setPadding(5 * scaleFactor, 5 * scaleFactor, 5 * scaleFactor, 5 * scaleFactor);
                    emojiContainer.setGravity(Gravity.CENTER_VERTICAL);
                    // The five previews share the width equally and are previewSize tall.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, previewSize);
                    layoutParams.weight = 1.0f;
                    for (int i = 0; i < 5; i++) {
                        ImageView emoji = new ImageView(self);
                        emoji.setLayoutParams(layoutParams);
                        emoji.setPadding(3 * scaleFactor, 3 * scaleFactor, 3 * scaleFactor, 3 * scaleFactor);
                        emojiContainer.addView(emoji);
                    }
                    ImageView trayIcon = new ImageView(self);
                    trayIcon.setLayoutParams(new ViewGroup.LayoutParams(previewSize, previewSize));
                    trayIcon.setPadding(15 * scaleFactor, 15 * scaleFactor, 15 * scaleFactor, 15 * scaleFactor);
                    emojiContainer.addView(trayIcon);
                    TextView title = new TextView(self);
                    title.setPadding(5 * scaleFactor, 5 * scaleFactor, 5 * scaleFactor, 5 * scaleFactor);
                    title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    row.addView(title);
                    row.addView(emojiContainer);
                }
                ((TextView) row.getChildAt(0)).setText(getString(R.string.sp_stickers, position + 1));
                LinearLayout emojiRow = (LinearLayout) row.getChildAt(1);
                // Previews show stickers 1 to 5 of the pack and download any that are missing; i
                // is below the count, so i % count is just i.
                for (int i = 0; i < 5 && i < countStickers(position); i++) {
                    File img = stickerFile(position, i % countStickers(position) + 1);
                    ImageView emoji = (ImageView) emojiRow.getChildAt(i);
                    if (img.exists()) {
                        emoji.setImageURI(Uri.fromFile(img));
                    } else {
                        emoji.setImageResource(R.drawable.sp);
                        downloadSticker(buildPackUrls(position, i), (bitmap, imgFile) -> {
                            saveStickerImage(imgFile, bitmap);
                            runOnUiThread(this::notifyDataSetChanged);
                        }, null);
                    }
                }
                // Sticker 7 is not fetched by the previews, so its presence is taken as the sign
                // of a downloaded pack, both here and in the click handler and refreshAddButton.
                if (stickerFile(position, 7).exists()) {
                    ((ImageView) emojiRow.getChildAt(5)).setImageResource(android.R.drawable.ic_input_add);
                    emojiRow.getChildAt(5).setOnClickListener((v) -> addToWhatsApp(position));
                } else {
                    ((ImageView) emojiRow.getChildAt(5)).setImageResource(R.drawable.download);
                    emojiRow.getChildAt(5).setOnClickListener((v) -> loadSticker(position, 0));
                }
                convertView = row;
            }
            // Clicks act only in overview mode; tapping a tile in pack mode does nothing.
            convertView.setOnClickListener((v) -> {
                if (selectedPack < 0) {
                    if (stickerFile(position, 7).exists()) {
                        // Collapses instantly, swaps to sticker mode, then grows back over 300 ms.
                        gridView.animate().scaleY(0).scaleX(0).setDuration(0).start();
                        StickerPackActivity.selectedPack = position;
                        notifyDataSetChanged();
                        gridView.animate().scaleY(1).scaleX(1).setDuration(300).start();
                        gridView.setPadding(0, 0, 0, 48 * StickerPackActivity.scaleFactor);
                        gridView.setNumColumns(GridView.AUTO_FIT);
                        // The add-button check queries other apps' content providers, so it runs
                        // off the UI thread.
                        new Thread(() -> refreshAddButton(StickerPackActivity.selectedPack)).start();
                    } else {
                        // A pack without sticker 7 asks for confirmation before starting the
                        // sequential download from position 0.
                        new AlertDialog.Builder(self).setMessage("Get This Sticker Pack?").setPositiveButton("Get", (dialog, which) -> loadSticker(position, 0)).show();
                    }
                }
            });
            return convertView;
        }


        /**
         * Centers the bitmap on a 512x512 canvas with the longer side scaled to 480; a 240x120
         * source gets scale 2 and lands at 16,136 to 496,376. Saved as WebP quality 75 on the
         * caller's (download) thread, so the file is there when the caller refreshes the grid or
         * goes on; srcBitmap must not be null.
         */
        public void saveStickerImage(File imgFile, Bitmap srcBitmap) {
            Bitmap stickerBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Canvas canvas = new Canvas(stickerBitmap);
            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();
            float scale = 480.0f / Math.max(srcWidth, srcHeight);
            Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
            RectF destRect = new RectF((512.0f - (srcWidth * scale)) / 2.0f,
                    (512.0f - (srcHeight * scale)) / 2.0f,
                    (512.0f + (srcWidth * scale)) / 2.0f, (512.0f + (srcHeight * scale)) / 2.0f);
            canvas.drawBitmap(srcBitmap, srcRect, destRect, paint);
            try {
                FileOutputStream stream = new FileOutputStream(imgFile);
                stickerBitmap.compress(Bitmap.CompressFormat.WEBP, 75, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * urls[0] is the cache file name, urls[1] the URL. Callbacks run on this download thread.
         * An existing file ends with no callback; onFail follows a non-200 response, a body that
         * is no image, or an IOException.
         */
        public void downloadSticker(final String[] urls, final BitmapCallback onSuccess, final FailureCallback onFail) {
            (new Thread() {
                public void run() {
                    // The lock is taken with a ten-minute timeout and is not released in this
                    // method, so the timeout ends it; a lock that is already held is not taken
                    // again.
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire(60 * 10 * 1000L);
                    }

                    // This is the same cache file the callers' saves write to, so a finished
                    // download is skipped the next time.
                    final File img = new File(getFilesDir(), urls[0]);
                    if (!img.exists()) {
                        InputStream imgStream = null;
                        HttpURLConnection urlConnection = null;
                        try {
                            URL url = new URL(urls[1]);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.connect();

                            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                Log.e("Server returned HTTP", urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage() + ", url = " + urls[1]);
                                throw new IOException("HTTP " + urlConnection.getResponseCode());
                            }

                            imgStream = urlConnection.getInputStream();
                            Bitmap srcBitmap = BitmapFactory.decodeStream(imgStream);
                            if (srcBitmap == null) throw new IOException("not an image");

                            onSuccess.onBitmapReady(srcBitmap, img);

                        } catch (IOException ex) {
                            Log.e("fetch", urls[0] + "; " + ex.getMessage());

                            if (onFail != null) {
                                onFail.onFailed();
                            }
                        } finally {
                            // The stream and the connection are released after success and after
                            // every failure.
                            if (imgStream != null) {
                                try {
                                    imgStream.close();
                                } catch (IOException ex) {
                                }
                            }
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }
            }).start();
        }

        /**
         * Runs one step of a sequential pack download: a cached sticker skips straight to
         * advanceLoad; otherwise the sticker is fetched, saved and then advanced. A full pack
         * starts with pos 0.
         */
        public void loadSticker(final int pack, final int pos) {
            final String[] urls = buildPackUrls(pack, pos);
            final File imgFile = new File(getFilesDir(), urls[0]);
            if (imgFile.exists()) {
                advanceLoad(pack, pos);
                return;
            }

            downloadSticker(urls, new BitmapCallback() {
                @Override
                public void onBitmapReady(Bitmap bitmap, File stickerImageFile) {
                    // imgFile names the same file as stickerImageFile, since both are built from
                    // urls[0].
                    saveStickerImage(imgFile, bitmap);
                    advanceLoad(pack, pos);
                }
            }, () -> runOnUiThread(() -> {
                // A sticker that fails ends the pack's download, as its last one does.
                progressBar.setVisibility(View.GONE);
                notifyDataSetChanged();
            }));
        }
    }

    /**
     * Receives the decoded download and its cache file; it is called on the download thread, so UI
     * work must be posted.
     */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap, File targetFile);
    }

    /**
     * Called on the download thread when a fetch fails.
     */
    public interface FailureCallback {
        void onFailed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; it equals the authority that addToWhatsApp puts in its
        // intent.
        stickerAuthority = getPackageName() + ".strprovider";

        super.onCreate(savedInstanceState);
    }


    /**
     * Asks WhatsApp to add pack packIndex under the identifier packIndex + 1. On a background
     * thread it first makes a 96x96 PNG tray icon from the pack's first sticker if none is cached.
     * Then, on the UI thread, it sends the enable intent to WhatsApp, falls back to the business
     * package, and offers a store link if neither accepts it.
     */
    public void addToWhatsApp(int packIndex) {
        final String stickerPackIdentifier = String.valueOf(packIndex + 1);
        final String stickerPackName = "Strila Prabhupada Sticker Pack - " + (packIndex + 1);
        final File trayImageFile = new File(getFilesDir(), "tray_" + (packIndex + 1) + ".png");
            new Thread(() -> {
                // The tray file is written once and reused on later adds.
                if (!trayImageFile.exists()) try (FileOutputStream stream = new FileOutputStream(trayImageFile);
                        FileInputStream sticker = new FileInputStream(stickerFile(packIndex, 1))) {
                    Bitmap.createScaledBitmap(
                            BitmapFactory.decodeStream(sticker),
                            96, 96, false).compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                runOnUiThread(() -> {
                    Intent intent = new Intent();
                    intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
                    intent.putExtra("sticker_pack_id", stickerPackIdentifier);
                    intent.putExtra("sticker_pack_authority", getPackageName() + ".strprovider");
                    intent.putExtra("sticker_pack_name", stickerPackName);
                    try {
                        // Request code 108 marks this request's result in onActivityResult.
                        startActivityForResult(intent.setPackage("com.whatsapp"), 108);
                    } catch (Exception e) {
                        try {
                            startActivityForResult(intent.setPackage("com.whatsapp.w4b"), 108);
                        } catch (Exception e2) {
                            new AlertDialog.Builder(this)
                                    .setTitle("Package Not Installed")
                                    .setMessage("WhatsApp is not installed")
                                    .setPositiveButton("Install WhatsApp", (dialogInterface, i) ->
                                            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"))))
                                    .show();
                        }
                    }
                });
            }).start();
    }

    /**
     * Sets up the add button for a pack. It runs on a worker thread because the WhatsApp checks
     * query content providers, and it posts every view change to the UI thread. A negative index
     * hides the button.
     */
    public void refreshAddButton(final int packIndex) {
        if (packIndex < 0) {
            runOnUiThread(() -> addButton.setVisibility(View.GONE));
        } else {
            runOnUiThread(() -> addButton.setVisibility(View.VISIBLE));
            final String id = String.valueOf(packIndex + 1);
            boolean whitelisted = false;
            try {
                // A pack counts as added only when both apps report it as added. isWhitelisted
                // returns true for an app that is not installed or enabled, so when only WhatsApp
                // is installed its answer decides alone. Any exception leaves the pack treated as
                // not added.
                if (WhatsAppHelper.isPackageEnabled("com.whatsapp", getPackageManager()) ||
                WhatsAppHelper.isPackageEnabled("com.whatsapp.w4b", getPackageManager())) {
                    boolean whitelistedWhatsApp = WhatsAppHelper.isWhitelisted(this, id, "com.whatsapp");
                    boolean whitelistedWhatsAppBusiness = WhatsAppHelper.isWhitelisted(this, id, "com.whatsapp.w4b");
                    if (whitelistedWhatsApp && whitelistedWhatsAppBusiness) {
                        whitelisted = true;
                    }
                }
            } catch (Exception ignored) {}
            final boolean isWhitelisted = whitelisted;
            runOnUiThread(() -> {
                // Three states: already added (disabled), downloaded and ready to add, or still to
                // download.
                if (isWhitelisted) {
                    addButton.setEnabled(false);
                    addButton.setText(R.string.already_added_to_wa);
                } else if (stickerFile(packIndex, 7).exists()) {
                    addButton.setEnabled(true);
                    addButton.setText(R.string.add_sticker_pack_to_whatsapp);
                } else {
                    addButton.setEnabled(true);
                    addButton.setText(R.string.get_str_pack);
                }
            });
        }
    }

    /**
     * Returns the cache file for one-based sticker pos of pack, named pack * 28 + pos with no
     * extension; pack 1, pos 1 is "29". The names match those from buildPackUrls.
     */
    public File stickerFile(int pack, int pos) {
        return new File(getFilesDir(), "" + (pack * 28 + pos));
    }

    /**
     * Keeps the tile's image view in the view tag, so recycled tiles skip findViewById.
     */
    public static class StickerViewHolder {
        public ImageView image;

        public StickerViewHolder(View view) {
            this.image = view.findViewById(R.id.arte);
        }
    }

    /**
     * Shows the grid with a 250 ms grow-in and attaches a fresh adapter in whatever mode
     * selectedPack holds; gridView must already be bound by onStart, and scaleFactor set.
     */
    public void showGrid() {
        gridView.setVisibility(View.VISIBLE);
        gridView.animate().scaleY(1).scaleX(1).alpha(1).setDuration(250).start();
        gridView.setAdapter(adapter = new StickerAdapter());
        findViewById(R.id.search).setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are bound on every start; the adapter and the download callbacks read these
        // fields.
        gridView = findViewById(R.id.stickers);
        progressBar = findViewById(R.id.strProgress);
        addButton = findViewById(R.id.add_to_wa);
    }
}
