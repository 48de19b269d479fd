package app.config;

/**
 * Lays out the clip editor: puts its two handles at the ends of the track, where openClipEditor
 * also puts them.
 */
public class UpdateRunnable implements Runnable {
    public final BaseActivity2 activity;

    public UpdateRunnable(BaseActivity2 baseActivity2) {
        this.activity = baseActivity2;
    }

    @Override
    public void run() {
        activity.clipStartHandle.setX(BaseActivity.tenDp * 6.1f);
        activity.clipEndHandle.setX(BaseActivity.screenSize.x - BaseActivity.tenDp * 8.1f);
    }
}
