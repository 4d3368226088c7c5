package app.base.ui.mvp.presenter;

/**
 * A screen's presenter, driven by its host's lifecycle.
 */
public interface Presenter {
    /**
     * Each method is called from the host's matching lifecycle callback. onResume and onPause may
     * repeat between onCreate and onDestroy.
     */
    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();
}
