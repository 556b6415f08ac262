/*
 * Base for interstitial ad wrappers that run a caller's action around showing an ad. show stores
 * the action and, according to the subclass's getState, runs it before the show, right after it,
 * or when the ad closes or fails. Each of these paths ends in
 * AdManager.onInterstitialStateChanged. A static receiver, registered once for all instances,
 * watches playback state broadcasts and captures the current AudioItem on the next Paused state
 * when awaitingCurrentItem is set.
 */
package com.mivorio.dev540217.app748421;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Static, so one receiver serves all instances; the null checks in register and unregister
     * keep it registered at most once.
     */
    private static AudioServiceReceiver stateReceiver;
    private Runnable pendingAction;

    static boolean ready;
    boolean enabled = true;

    static boolean awaitingCurrentItem;
    static AudioItem currentItem;

    static Context appContext;

    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || !"com.mivorio.dev540217.app748421.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            final String state = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.STATE");
            // valueOf throws if the state extra is missing or names no PlaybackState constant;
            // only Paused is acted on.
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused:
                    // The item is captured once per request: clearing the flag makes later Paused
                    // broadcasts leave currentItem alone.
                    if (awaitingCurrentItem) {
                        currentItem = intent.getParcelableExtra("com.mivorio.dev540217.app748421.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    }
                    break;
            }
        }
    }

    protected final void onAdClosed() {
        if (getState() == AdState.RUN_ON_CLOSE || getState() == AdState.RUN_ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialStateChanged();
    }

    protected final void onAdFailed() {
        if (getState() == AdState.RUN_ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialStateChanged();
    }

    protected void onHidden() {

    }

    /**
     * Clearing the action after it runs means a later close or fail callback finds nothing left to
     * run.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract int getState();

    protected abstract boolean isLoaded();

    protected abstract boolean tryShow(Activity activity);

    protected abstract void load();

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        // Trace for RUN_BEFORE_SHOW: the action runs and is cleared here, so if tryShow then
        // fails, the second runPendingAction finds nothing and the action still runs only once.
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialStateChanged();
        }
        final boolean shown = tryShow(activity);
        if (!shown || getState() == AdState.RUN_AFTER_SHOW) {
            // nothing will be displayed this time, or the action should not wait for the ad: run it now
            runPendingAction();
            AdManager.onInterstitialStateChanged();
        }

        return shown;
    }
}
