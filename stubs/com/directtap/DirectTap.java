package com.directtap;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

import standin.PlaceholderAds;

/**
 * Stand-in for the DirectTap SDK (no ad server can be had here). Starter starts it and loads the
 * full-screen ad when online. FullScreen shows that ad as a plain placeholder (onShow); with
 * noWait it waits for the load (onStartWaiting), without it an ad not loaded yet is not possible
 * (3), and before start there is none (0). dismiss closes it (onDismiss). AdsIcon answers the
 * advertised apps of the inventory, which the example or test sets, up to the number asked.
 */
public final class DirectTap {
    private static final int COLOR = 0xFF6A1B9A;
    static Activity activity;
    private static boolean loaded;
    private static final List<Runnable> waiting = new ArrayList<Runnable>();
    private static final List<DirectTapAd> inventory = new ArrayList<DirectTapAd>();
    private static Dialog shown;

    private DirectTap() {
    }

    /** Stand-in only: the apps that DirectTap advertises. */
    public static void setInventory(List<DirectTapAd> ads) {
        inventory.clear();
        inventory.addAll(ads);
    }

    public static class Starter {
        private final Activity starter;

        public Starter(Activity activity, String applicationCode) {
            this.starter = activity;
        }

        /** The placeholder fits any orientation. */
        public Starter setFullScreenOrientation(int orientation) {
            return this;
        }

        /** The stand-in serves only the inventory, in test mode or not. */
        public Starter setTestMode(boolean testMode) {
            return this;
        }

        public void start() {
            activity = starter;
            loaded = false;
            PlaceholderAds.later(() -> {
                if (PlaceholderAds.online(starter)) {
                    loaded = true;
                    for (Runnable show : new ArrayList<Runnable>(waiting)) {
                        show.run();
                    }
                    waiting.clear();
                }
            });
        }
    }

    public static class FullScreen {
        private final Activity screen;
        private boolean noWait;
        private DirectTapListener listener;

        public FullScreen(Activity activity) {
            this.screen = activity;
        }

        public FullScreen setNoWait(boolean noWait) {
            this.noWait = noWait;
            return this;
        }

        public FullScreen setDirectTapListener(DirectTapListener listener) {
            this.listener = listener;
            return this;
        }

        public void show() {
            if (activity == null || inventory.isEmpty()) {
                listener.onShowNotPossible(screen, 0);
            } else if (loaded) {
                display();
            } else if (noWait) {
                listener.onStartWaiting(screen);
                waiting.add(this::display);
            } else {
                listener.onShowNotPossible(screen, 3);
            }
        }

        private void display() {
            shown = PlaceholderAds.showFullScreen(screen, inventory.get(0).getName(), COLOR, () -> {
                shown = null;
                listener.onDismiss(screen, 0);
            });
            listener.onShow(screen);
        }

        public static void dismiss() {
            if (shown != null) {
                shown.dismiss();
            }
        }
    }

    public static class AdsIcon {
        private final DirectTapAdGroupListener listener;
        private int number = 10;

        public AdsIcon(DirectTapAdGroupListener listener) {
            this.listener = listener;
        }

        public AdsIcon setAdNumber(int number) {
            this.number = number;
            return this;
        }

        public void get() {
            PlaceholderAds.later(() -> {
                if (activity == null || inventory.isEmpty() || !PlaceholderAds.online(activity)) {
                    listener.onFailedToReceiveAds(0);
                } else {
                    listener.onReceiveAds(new DirectTapAdGroup(inventory.subList(0, Math.min(number, inventory.size()))));
                }
            });
        }
    }
}
