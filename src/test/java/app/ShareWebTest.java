/*
 * Covers the main activity's outward actions: share texts, links opened from the menu and the
 * drawer, the reference and notes web views with their toolbar, verse references tied to the
 * playing song, the video web view and the draggable quick ball. Most checks pop the next started
 * activity from the shadow activity and compare its action, data or text. The web views are
 * checked through the shadow's last loaded URL and reload count. Popup menus are driven by calling
 * the latest popup's listener directly with the chosen item, and Host.settle advances time so
 * posted work and animations finish before each assertion.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.config.BaseActivity;
import app.config.BaseActivity2;
import app.config.SongActivity;
import app.receiver.PlayerState;
import com.mayank.srilaprabhupadavani.R;
import java.io.File;
import java.io.IOException;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import v.aWiFi;

/** Sharing and links, Vedabase and notes, the video library, the quick ball. */
@RunWith(RobolectricTestRunner.class)
public class ShareWebTest {
    /**
     * Base of every library page the web view loads; the verse paths are appended to it.
     */
    static final String LIBRARY = "https://vedabase.io/en/library/";

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    /**
     * Each call consumes one recorded start; null when nothing more was started.
     */
    private static Intent next(aWiFi app) {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Picks by position in the menu, not by title.
     */
    private static void pick(int order) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(order));
    }

    /**
     * A chooser wraps the real send intent, so the text is read from the inner one.
     */
    private static String text(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Returns null when the button started nothing; otherwise the start must be a view of a link,
     * whose URL is returned.
     */
    private static String openedLink(aWiFi app, View button) {
        button.performClick();
        Intent intent = next(app);
        if (intent == null) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static String drawerRowLink(aWiFi app, int position) {
        GridView list = app.findViewById(R.id.drawerList);
        // Scrolling to the row first makes it a laid-out child, found at its position minus the
        // first visible position.
        list.setSelection(position);
        Host.settle(100);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // Waits past the animation duration so work delayed by the click has run before the
        // started activity is read.
        Host.settle(BaseActivity.animationDuration + 100);
        Intent intent = next(app);
        return intent == null ? null : intent.getDataString();
    }

    /**
     * The field is held as a View, so it is cast to reach the web view shadow.
     */
    private static String url(View web) {
        return shadowOf((android.webkit.WebView) web).getLastLoadedUrl();
    }

    @Test
    public void shareSongLinkWithAndWithoutTheCurrentSecond() {
        aWiFi app = Host.start();
        app.playTrack(SongActivity.songs.get(0));
        // Three seconds let the song get ready before seeking to 75 s.
        Host.settle(3000);
        PlayerState.mediaPlayer.seekTo(75_000);
        Host.settle(500);
        app.findViewById(R.id.share).performClick();
        // Option 0 shares the link without the playing second; option 1 adds it.
        pick(0);
        // index 0 and sourceCode 1 in base 25 from 'a'; 75 s is "ad" (least digit first)
        assertEquals("Hare Krishna\nI am listening to https://songs.example/a/b/? .", text(next(app)));
        app.findViewById(R.id.share).performClick();
        pick(1);
        assertEquals("Hare Krishna\nI am listening to https://songs.example/a/b/ad .", text(next(app)));
    }

    @Test
    public void appShareRateFeedbackAboutSocialAndDrawerLinks() {
        aWiFi app = Host.start();
        String store = app.getString(R.string.app_url);
        app.findViewById(R.id.menu).performClick();
        View menu = app.menuPopup.getContentView();
        menu.findViewById(R.id.share_app).performClick();
        Intent share = next(app);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(text(share).startsWith("Hare Krishna\nFound wonderful Vaishnava Songs App.\n " + store + " \nPlease"));
        assertEquals(store, openedLink(app, menu.findViewById(R.id.rate_app)));
        menu.findViewById(R.id.feedback).performClick();
        Intent mail = next(app);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mail URI the scheme-specific part is the address alone.
        assertEquals("feedback@app.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Subject: " + app.getString(R.string.app_name) + " feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // the about popup, and its share button; a share text without the link gets it appended
        BaseActivity2.settings.appShareText = "Try it";
        menu.findViewById(R.id.about).performClick();
        View about = app.overlayPopup.getContentView();
        assertTrue(app.overlayPopup.isShowing());
        assertEquals("About this app\nLectures, bhajans and lyrics to listen to, read and share.",
                ((TextView) about.findViewById(R.id.textView)).getText().toString());
        about.findViewById(R.id.send).performClick();
        // The custom text lacks the link, so it gets a blank line and the space-padded store link.
        assertEquals("Try it\n\n " + store + " ", text(next(app)));

        View drawer = app.navigator;
        assertEquals("https://www.facebook.com/example-page/", openedLink(app, drawer.findViewById(R.id.fb)));
        assertEquals("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", openedLink(app, drawer.findViewById(R.id.yt)));
        assertEquals(store, openedLink(app, drawer.findViewById(R.id.app)));
        assertEquals("http://www.radhanathswami.com/srila-prabhupada/", openedLink(app, drawer.findViewById(R.id.web)));
        // This drawer button starts no activity.
        assertNull(openedLink(app, drawer.findViewById(R.id.twitter)));

        // Drawer rows are clicked by position: rows 3, 10 and 11 each open their own link.
        assertEquals("https://amzn.to/2BsTL4h", drawerRowLink(app, 3));
        assertEquals(app.getString(R.string.all_apps_url), drawerRowLink(app, 10));
        assertEquals("https://apps-site.example//", drawerRowLink(app, 11));
    }

    @Test
    public void vedabaseButtonNotesAndToolbar() {
        aWiFi app = Host.start();
        // Fires the web view client's page-load callbacks, as a device would after a load, before
        // the button opens the library.
        shadowOf(app.vedabaseWeb).performSuccessfulPageLoadClientCallbacks();
        app.navigator.findViewById(R.id.vedabasebtn).performClick();
        View box = app.findViewById(R.id.vedabase_container);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(LIBRARY, url(app.vedabaseWeb));
        Host.settle(100);
        assertTrue(SongActivity.vedabaseFiles.contains("base.mht")); // the name the button loads offline

        // The notes button toggles: the first press shows the notes page, the second returns to
        // the reference page and hides the notes.
        app.findViewById(R.id.fab_notes).performClick();
        assertEquals(View.VISIBLE, app.notesWeb.getVisibility());
        assertEquals("https://keep.google.com/", url(app.notesWeb));
        app.findViewById(R.id.reload).performClick();
        assertEquals(1, shadowOf(app.notesWeb).getReloadInvocations());
        app.findViewById(R.id.fab_notes).performClick();
        assertEquals(View.VISIBLE, app.vedabaseWeb.getVisibility());
        assertEquals(View.GONE, app.notesWeb.getVisibility());
        // a mail link in the page goes to the mail app and the page stays; one no app takes is let be
        WebViewClient client = shadowOf(app.vedabaseWeb).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(app.vedabaseWeb, "mailto:notes@app.example"));
        assertEquals("mailto:notes@app.example", next(app).getDataString());
        assertEquals(View.VISIBLE, app.vedabaseWeb.getVisibility());
        // From here a start no activity resolves throws inside the app, so the tel: link has no
        // handler; the client still claims it and the page stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(app.vedabaseWeb, "tel:123"));
        assertEquals(View.VISIBLE, app.vedabaseWeb.getVisibility());

        // nothing ahead: the code says so
        app.findViewById(R.id.goForward).performClick();
        assertEquals("Can not go further", ShadowToast.getTextOfLatestToast());
        // After a load and a step back there is a page ahead, so forward returns to it.
        app.vedabaseWeb.loadUrl(LIBRARY + "bg/");
        app.vedabaseWeb.goBack();
        app.findViewById(R.id.goForward).performClick();
        assertEquals(LIBRARY + "bg/", app.vedabaseWeb.getUrl());

        app.findViewById(R.id.goFullScreen).performClick();
        // Full screen drops the container's top margin to 0; pressing again restores 25 * tenDp.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) box.getLayoutParams()).topMargin);
        app.findViewById(R.id.goFullScreen).performClick();
        assertEquals(BaseActivity.tenDp * 25, ((ViewGroup.MarginLayoutParams) box.getLayoutParams()).topMargin);

        app.findViewById(R.id.fab_close).performClick();
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void verseReferencesLoadSavedPagesWhenTheCodeSaysSo() throws IOException {
        aWiFi app = Host.start();
        SongActivity.Song song = SongActivity.songs.get(6); // "sb.1.2.6;bg.4.7.8": sb/1/2/6, bg/4/7, bg/4/8
        // An existing local file for the song's source code makes it play offline.
        new File(app.getFilesDir(), "bsrm_" + song.sourceCode + ".mp3").createNewFile(); // played offline
        app.playTrack(song);
        Host.settle(2000);
        shadowOf(app.vedabaseWeb).performSuccessfulPageLoadClientCallbacks();
        app.findViewById(R.id.author_).performClick();
        // In the reference menu, item 1 leads to bg/4/7 and item 2 to bg/4/8, as the expected URLs
        // show.
        pick(1);
        assertEquals(View.VISIBLE, app.findViewById(R.id.vedabase_container).getVisibility());
        assertEquals(LIBRARY + "bg/4/7", url(app.vedabaseWeb));
        // the finished page is kept for offline use under its own name; the next open of it loads that
        Host.settle(100);
        // The saved page's name is the verse path with slashes turned into underscores, under a
        // vedabase folder.
        File saved = new File(app.getFilesDir(), "vedabase/bg_4_7.mht");
        assertTrue(SongActivity.vedabaseFiles.contains(saved.getName()));
        saved.getParentFile().mkdirs();
        saved.createNewFile(); // what saveWebArchive writes on a device
        app.findViewById(R.id.author_).performClick();
        pick(2);
        assertEquals(LIBRARY + "bg/4/8", url(app.vedabaseWeb));
        app.findViewById(R.id.author_).performClick();
        pick(1);
        // Once the file exists, the next open of that verse loads it by a file URL.
        assertEquals("file:///" + saved.getAbsolutePath(), url(app.vedabaseWeb));
        // "offline Vedabase" off: the saved page while playing a saved song, the live one while streaming
        app.findViewById(R.id.offlineVedabase).performClick();
        app.findViewById(R.id.author_).performClick();
        pick(1);
        assertEquals("file:///" + saved.getAbsolutePath(), url(app.vedabaseWeb));
        new File(app.getFilesDir(), "bsrm_" + song.sourceCode + ".mp3").delete();
        // After the local file is deleted, playing another song and then this one again makes it
        // stream.
        app.playTrack(SongActivity.songs.get(0));
        app.playTrack(song);
        Host.settle(2000);
        app.findViewById(R.id.author_).performClick();
        pick(1);
        assertEquals(LIBRARY + "bg/4/7", url(app.vedabaseWeb));
    }

    @Test
    public void videoLibraryOpensGoesForwardReloadsAndOpensInYouTube() {
        aWiFi app = Host.start();
        // The video row starts no outside activity; it shows the in-app container loaded with the
        // playlist URL.
        assertNull(drawerRowLink(app, 1));
        assertEquals(View.VISIBLE, app.findViewById(R.id.youtubeContainer).getVisibility());
        assertEquals(BaseActivity.youtubePlaylistUrl, url(app.youtubeWeb));
        app.youtubeWeb.loadUrl("https://www.youtube.com/watch?v=abc");
        app.youtubeWeb.goBack();
        View bar = app.findViewById(R.id.toolbarYt);
        bar.findViewById(R.id.forward).performClick();
        assertEquals("https://www.youtube.com/watch?v=abc", app.youtubeWeb.getUrl());
        bar.findViewById(R.id.refresh).performClick();
        assertEquals(1, shadowOf(app.youtubeWeb).getReloadInvocations());
        // Refresh reloads once and shows the loading text over the page.
        assertEquals(app.getString(R.string.loading),
                ((TextView) app.findViewById(R.id.youtubeContainer).findViewById(R.id.textView2)).getText().toString());
        // Opening outside passes on the URL the page is at now.
        assertEquals("https://www.youtube.com/watch?v=abc", openedLink(app, bar.findViewById(R.id.open_in_yt)));
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event with the down time and event time both now; it is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void quickBallDragsSnapsOpensTheQuickMenuAndHides() {
        aWiFi app = Host.start();
        View ball = app.quickBallButton;
        int u = BaseActivity.tenDp, w = BaseActivity.screenSize.x;
        assertEquals(-5.6f * u, ball.getX(), 0.5f); // hidden at the start
        // drag to the right half, low on the screen
        float x0 = ball.getX() + 5, y0 = ball.getY() + 5;
        touch(ball, MotionEvent.ACTION_DOWN, x0, y0);
        touch(ball, MotionEvent.ACTION_MOVE, w * 0.7f, 150);
        assertEquals(w * 0.7f - 5, ball.getX(), 0.5f);
        touch(ball, MotionEvent.ACTION_UP, w * 0.7f, 150);
        Host.settle(1000);
        // On release it snaps toward the nearer right edge, at w - 7u, keeps y at 150 - 5 = 145
        // and fades to 0.7 alpha.
        assertEquals(w - u * 7, ball.getX(), 0.5f);
        assertEquals(145, ball.getY(), 0.5f);
        assertEquals(0.7f, ball.getAlpha(), 0.01f);
        Host.settle(2000);
        // Two seconds later it slides further, to w - u, almost out of view.
        assertEquals(w - u, ball.getX(), 0.5f);
        // a tap opens the quick menu
        float x = ball.getX() + 5;
        touch(ball, MotionEvent.ACTION_DOWN, x, 150);
        // Down and up one pixel apart count as a tap, not a drag, so the quick menu opens fully
        // opaque.
        touch(ball, MotionEvent.ACTION_UP, x + 1, 151);
        Host.settle(500);
        assertEquals(View.VISIBLE, app.quickMenu.getVisibility());
        assertEquals(1f, app.quickMenu.getAlpha(), 0.01f);
    }
}
