/*
 * Runs a splash screen that spins and cycles a loading image and advances a progress bar, then
 * opens ApplyActivity and finishes its activity. onViewCreated checks the network. Offline it uses
 * 30 ms steps and a 3000 ms timeout and shows a toast. Online it uses 70 ms and 7000 ms, registers
 * a local receiver for ad results, and either opens the next screen after one second when remote
 * config is enabled or starts a splash ad load. The timeout, the loader's onLoaded callback and an
 * "ad_loaded" broadcast all leave through startApplyActivity. All timers share one Handler so
 * cancelCallbacks can stop them together, and a system dialog close finishes the activity and sets
 * dialogClosed, which stops any later navigation.
 */
package app.splash.ui;

import app.base.util.NetworkUtils;
import app.base.util.ThemeUtils;
import app.ads.loader.SplashAdLoader;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.activity.ApplyActivity;
import com.bralerix.plugin.manager.RemoteConfig;

import java.util.Random;

public class SplashFragment extends Fragment {
    private ImageView logoView;
    private ImageView loadingView;
    private TextView statusText;
    private ProgressBar progressBar;
    private TextView progressText;
    private ValueAnimator spinAnimator;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered on the activity in onViewCreated and unregistered either when navigation starts
     * or in onDestroyView; the field is nulled after a successful unregister, so neither register
     * nor unregister touches it again.
     */
    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                // 系统关闭对话框时结束当前页面
                dialogClosed = true;
                // dialogClosed is set before finish so a timeout or ad callback that fires
                // afterwards returns from startApplyActivity without starting ApplyActivity.
                getActivity().finish();
            }
        }
    };
    protected Runnable adTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            startApplyActivity(true);
        }
    };
    private boolean dialogClosed;
    /**
     * Set only when the loader's onLoaded delivers an ad, and forwarded to ApplyActivity as
     * "ad_id" when non-empty.
     */
    private String adId;
    private int adTimeout;
    private AdLoadReceiver adLoadReceiver;
    private int frameIndex = 0;
    private int progressStepDelay;
    private int[] loadingFrames = new int[]{
            R.drawable.loading1,
            R.drawable.loading2,
            R.drawable.loading3,
            R.drawable.loading4,
            R.drawable.loading5};
    private int progress = 0;
    /**
     * Thresholds where the status text changes: 20 to 54 here and 55 to 79 below, so the second
     * mark always comes first. Being static, both are drawn once when the class loads and are
     * shared by every instance; for example marks 31 and 62 change the text at 31% and 62%.
     */
    private static final int progressMark2 = new Random().nextInt(35) + 20;
    private static final int progressMark3 = new Random().nextInt(25) + 55;
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment; frame, progress,
     * timeout and the delayed one-second posts all go through it, which lets
     * removeCallbacksAndMessages(null) clear every one of them.
     */
    private Handler handler = new Handler();
    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            nextFrame();
        }
    };
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    private void nextFrame() {
        // Wraps through the five frames, so index 4 becomes 0; rescheduling at the end makes this
        // a 600 ms loop until cancelCallbacks removes it.
        frameIndex = (frameIndex + 1) % loadingFrames.length;
        loadingView.setImageResource(loadingFrames[frameIndex]);
        scheduleFrame();
    }

    private void scheduleFrame() {
        // Removing first keeps at most one frame post pending even if scheduleFrame runs twice.
        handler.removeCallbacks(frameRunnable);
        handler.postDelayed(frameRunnable, 600);
    }

    private void scheduleTimeout() {
        handler.removeCallbacks(adTimeoutRunnable);
        // Fallback exit: if no ad result arrives within adTimeout ms, the apply screen opens
        // with skip_splash set.
        handler.postDelayed(adTimeoutRunnable, adTimeout);
    }

    private void updateProgress() {
        // The bar moves by exactly one per step, so each mark is hit once and the loop stops
        // posting at 100.
        if (progress >= 100) {
            return;
        }
        progress++;
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
        if (progress == progressMark2) {
            statusText.setText(R.string.check_progress_2);
        } else if (progress == progressMark3) {
            statusText.setText(R.string.check_progress_3);
        }
        scheduleProgress();
    }

    private void scheduleProgress() {
        handler.removeCallbacks(progressRunnable);
        // One step per progressStepDelay ms: 100 steps at 70 ms take 7000 ms online and at 30 ms
        // take 3000 ms offline, matching adTimeout so the bar nears 100% as the timeout fires.
        handler.postDelayed(progressRunnable, progressStepDelay);

    }

    protected boolean isAdReady() {
        return RemoteConfig.getInstance().isEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        ThemeUtils.applyBackground(this, R.drawable.splash_bg, rootView);
        logoView = rootView.findViewById(R.id.iv_keyboard_logo);
        loadingView = rootView.findViewById(R.id.iv_loading);
        statusText = rootView.findViewById(R.id.tv_status);
        progressBar = rootView.findViewById(R.id.pb_loading);
        progressText = rootView.findViewById(R.id.tv_progress);
        showLogo();
        startRotation();
        // registerAdReceiver and unregisterAdReceiver use this manager, so they depend on
        // onCreateView having run first.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        return rootView;
    }

    private void showLogo() {
        logoView.setImageResource(R.drawable.ic_icon);
    }

    private void startRotation() {
        // Rotates around the Y axis once per 1200 ms without end; only cancelCallbacks stops it.
        spinAnimator = ObjectAnimator
                .ofFloat(loadingView, "rotationY", 0, 360)
                .setDuration(1200);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.start();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterAdReceiver();
        unregisterCloseReceiver();
        cancelCallbacks();
    }

    protected void loadAd() {
        // onFailed only records the status and leaves the pending timeout to open the next screen.
        // onLoaded drops that timeout at once, then one second later stops every post and the
        // spin, unregisters the ad receiver, keeps the ad id and opens ApplyActivity without
        // skip_splash.
        SplashAdLoader.getInstance().setListener(new SplashAdLoader.SplashListener() {
            @Override
            public void onFailed() {
                RemoteConfig.status = RemoteConfig.Status.FAILED;
            }

            @Override
            public void onLoaded(String ad) {
                handler.removeCallbacks(adTimeoutRunnable);
                handler.postDelayed(() -> {
                    RemoteConfig.status = RemoteConfig.Status.LOADED;
                    cancelCallbacks();
                    unregisterAdReceiver();
                    adId = ad;
                    openApply();
                }, 1000);
            }
        });
        SplashAdLoader.getInstance().load();
    }

    protected void openApply() {
        startApplyActivity(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener set in loadAd is cleared on each pause, and nothing here sets it again on
        // resume.
        SplashAdLoader.getInstance().clearListener();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerCloseReceiver();
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            progressStepDelay = 70;
            adTimeout = 7000;
            registerAdReceiver();
            // Returning here skips the frame, progress and timeout posts below; only the
            // one-second startLoading post drives this path.
            if (isAdReady()) {
                handler.removeCallbacks(adTimeoutRunnable);
                handler.postDelayed(this::startLoading, 1000);
                return;
            } else {
                loadAd();
            }
        } else {
            progressStepDelay = 30;
            adTimeout = 3000;
            Toast.makeText(getActivity(), R.string.out_of_network, Toast.LENGTH_SHORT).show();
        }
        // Reached offline and when an ad load was started, so the timeout can open the next screen
        // if no ad result arrives.
        scheduleFrame();
        scheduleProgress();
        scheduleTimeout();
    }

    private void startLoading() {
        cancelCallbacks();
        unregisterAdReceiver();
        openApply();
    }


    /**
     * Does nothing once dialogClosed is set or the fragment has no activity. SmartCross extras are
     * copied only when the intent has all three of "data", "openType" and "showAlert"; openType is
     * always rewritten to "SmartCross" and showAlert defaults to true.
     */
    private void startApplyActivity(boolean showAds) {
        // 销毁activity不处理进入下一个activity
        if (dialogClosed) {
            return;
        }
        // The close receiver is no longer needed once navigation starts.
        unregisterCloseReceiver();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent applyIntent = new Intent(activity, ApplyActivity.class);
        Intent intent = activity.getIntent();
        //将smartcross入口的携带值还原给ApplyActivity
        if (intent.hasExtra("data") &&
                intent.hasExtra("openType") &&
                intent.hasExtra("showAlert")
        ) {
            applyIntent.setClass(activity, ApplyActivity.class);
            applyIntent.putExtra("data", intent.getStringExtra("data"));
            applyIntent.putExtra("openType", "SmartCross");
            applyIntent.putExtra("showAlert", intent.getBooleanExtra("showAlert", true));
        }
        if (showAds) {
            applyIntent.putExtra("skip_splash", true);
        }
        if (!TextUtils.isEmpty(adId)) {
            applyIntent.putExtra("ad_id", adId);
        }
        // NEW_TASK with CLEAR_TASK clears the task ApplyActivity starts in, so Back does not
        // return to the splash screen.
        applyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(applyIntent);
        activity.finish();
    }


    /**
     * Exceptions from unregistering are swallowed; the field is nulled only on success, and the
     * null check makes repeat calls do nothing.
     */
    protected void unregisterAdReceiver() {
        if (adLoadReceiver != null) {
            try {
                localBroadcastManager.unregisterReceiver(adLoadReceiver);
                adLoadReceiver = null;
            } catch (Exception ignore) {
            }
        }
    }

    private void registerCloseReceiver() {
        if (closeDialogReceiver != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            //注册系统关闭对话框的广播
            getActivity().registerReceiver(closeDialogReceiver, filter);
        }
    }

    private void registerAdReceiver() {
        // Reuses an existing receiver object and listens for both ad actions on the local manager.
        if (adLoadReceiver == null) {
            adLoadReceiver = new AdLoadReceiver();
        }
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("ad_loaded");
        localFilter.addAction("ad_failed_to_load");
        localBroadcastManager.registerReceiver(adLoadReceiver, localFilter);
    }

    private void unregisterCloseReceiver() {
        if (closeDialogReceiver != null) {
            try {
                getActivity().unregisterReceiver(closeDialogReceiver);
                closeDialogReceiver = null;
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) also removes any pending one-second lambdas posted to this
     * handler; the runnable fields are then nulled and the spin animation cancelled.
     */
    protected void cancelCallbacks() {
        handler.removeCallbacks(frameRunnable);
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(adTimeoutRunnable);
        handler.removeCallbacksAndMessages(null);
        frameRunnable = null;
        progressRunnable = null;
        adTimeoutRunnable = null;
        spinAnimator.cancel();
        loadingView.clearAnimation();
    }

    /**
     * Only "ad_loaded" leads anywhere: it stops all posts and opens ApplyActivity without
     * skip_splash, while a failure is ignored so the timeout still decides.
     */
    private class AdLoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ad_loaded":
                    cancelCallbacks();
                    openApply();
                    break;
                case "ad_failed_to_load":
                    break;
                default:
                    break;
            }
        }
    }
}
