package app.config;

/**
 * The activity's deferred task. Nothing posts it yet, so it has no work of its own.
 */
public class DeferredTask implements Runnable {
    public final BaseActivity2 activity;

    public DeferredTask(BaseActivity2 baseActivity2) {
        this.activity = baseActivity2;
    }

    @Override
    public void run() { }
}
