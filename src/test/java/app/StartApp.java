/*
 * Starts the app under Robolectric with native graphics and prints the sizes of the loaded
 * folders, songs, categories and lyrics, with the current song's file name or none. It then draws
 * the window's decor view into an ARGB bitmap and writes it to target/start.png as a PNG. The
 * content server is stopped last, after the picture is written.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import app.config.SongActivity;
import app.receiver.PlayerState;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import v.aWiFi;

/** The start: README's command runs this. Prints what the app loaded and draws its screen to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        aWiFi app = Host.start();
        System.out.println("folders: " + SongActivity.folders.size() + ", songs: " + SongActivity.songs.size()
                + ", categories: " + SongActivity.categories.size() + ", lyrics: " + SongActivity.lyricsList.size()
                + ", current song: " + (PlayerState.currentSong == null ? "none" : PlayerState.currentSong.fileName));
        View screen = app.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1×1, because createBitmap rejects a width or
        // height of zero, which a view that was never laid out reports.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.ContentServer.stop();
    }
}
