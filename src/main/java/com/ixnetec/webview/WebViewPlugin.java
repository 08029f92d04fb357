/*
 * Lets Unity code drive named WebViewDialog instances on Android through static calls. Each public
 * method hands its work to runSafe, which posts it to the Unity activity's UI thread, so the
 * change takes effect there rather than in the caller's thread. Dialogs are kept in a shared map
 * keyed by name: create adds one, removeDialog drops one, and the other calls look a dialog up by
 * name. A name must be created before its other calls run, because an unknown name gives a null
 * lookup whose exception is only logged.
 */
package com.ixnetec.webview;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class WebViewPlugin {
    private static String LOG_TAG = "WebView";
    /**
     * Read and written only inside runnables posted through runSafe, so every access happens on
     * the UI thread.
     */
    private static HashMap<String, WebViewDialog> webs = new HashMap<>();

    /**
     * Close webview.
     *
     * @param name The webview name
     */
    public static void close(final String name) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                // Closing leaves the entry in webs, so later calls with this name still reach the
                // same dialog until removeDialog runs.
                dlg(name).close();
            }
        });
    }

    /**
     * Create a webview
     *
     * @param name   The webview name
     * @param x      Left edge of the bounds
     * @param y      Vertical position of the bounds
     * @param width  Width of the bounds
     * @param height Height of the bounds
     */
    public static void create(final String name, final int x, final int y, final int width, final int height) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                WebViewDialog w = new WebViewDialog(getUnityActivity(), name);
                w.setBounds(x, y, width, height);
                // A repeated name replaces the earlier entry, and that earlier dialog can then no
                // longer be reached by name.
                webs.put(name, w);
            }
        });
    }

    protected static WebViewDialog dlg(String name) {
        // Returns null for a name never created or already removed, and every caller dereferences
        // the result directly.
        return webs.get(name);
    }

    protected static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void loadURL(final String name, final String url) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                dlg(name).loadURL(url);
            }
        });
    }

    public static void removeDialog(final String name) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                // Drops only the map entry and does not close the dialog, so close must be posted
                // first if the dialog should also go away.
                webs.remove(name);
            }
        });
    }

    /**
     * Exceptions are caught while posting, such as when no Unity activity is set, and inside the
     * runnable when it runs later on the UI thread, such as for a name never created.
     */
    protected static void runSafe(final Runnable runnable) {
        try {
            // A null currentActivity throws here, before anything is posted, and the outer catch
            // logs it.
            getUnityActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Exceptions here occur later on the UI thread, outside the outer try,
                        // which is why this inner catch is needed.
                        runnable.run();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public static void setBackgroundColor(final String name, final int color) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                dlg(name).setBackgroundColor(color);
            }
        });
    }

    public static void setCloseButtonColor(final String name, final int closeButtonColor) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                dlg(name).setCloseButtonColor(closeButtonColor);
            }
        });
    }

    public static void setCloseButtonText(final String name, final String text) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                dlg(name).setCloseButtonText(text);
            }
        });
    }

    public static void setCloseButtonTextColor(final String name, final int closeButtonTextColor) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                dlg(name).setCloseButtonTextColor(closeButtonTextColor);
            }
        });
    }

    public static void setLoadingText(final String name, final String text) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                dlg(name).setLoadingText(text);
            }
        });
    }

    public static void setLoadingTextColor(final String name, final int loadingTextColor) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                dlg(name).setLoadingTextColor(loadingTextColor);
            }
        });
    }

    public static void show(final String name) {
        runSafe(new Runnable() {
            @Override
            public void run() {
                dlg(name).show();
            }
        });
    }
}
