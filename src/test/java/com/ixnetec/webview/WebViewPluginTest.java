/*
 * Robolectric tests that drive WebViewPlugin's name-keyed static calls as the game does, then
 * inspect the dialog it builds. Helpers find a dialog's WebView by walking its window's view tree,
 * step from the page to the loading overlay and close button, and feed raw touches to a view. Each
 * test starts the activity through Launcher first; closing by call, link or button must make dlg
 * return null for that name, and messages for the game are read from Launcher.sent().
 */
package com.ixnetec.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.LinearLayout;

import com.tordetix.scryer.Launcher;
import com.tordetix.scryer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
	/**
	 * The message the game is expected to get when a page link or the close button closes a
	 * dialog.
	 */
	static final String CLOSE = "ScryerEventReceiver webEvent CLOSE";

	/**
	 * Only for a live dialog: dlg returns null after close, and getWindow on that would throw a
	 * NullPointerException.
	 */
	static WebView webView(String name) {
		return find(WebViewPlugin.dlg(name).getWindow().getDecorView());
	}

	/**
	 * Depth-first search in child order; returns the first WebView met, or null if there is none.
	 */
	static WebView find(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** The content's layers above the page: 0 the loading overlay, 1 the close button. */
	static View layer(WebView webView, int index) {
		// The page's grandparent is the content group whose child 0 holds the page, so layer i
		// sits at child i + 1.
		ViewGroup content = (ViewGroup) webView.getParent().getParent();
		View layer = content.getChildAt(index + 1);
		// The close button is wrapped in a group of its own, so its view is that group's first
		// child; the overlay is returned as it is.
		return index == 0 ? layer : ((ViewGroup) layer).getChildAt(0);
	}

	static void touch(View view, int action, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void theGameCreatesLoadsShowsAndClosesADialogByName() throws Exception {
		Launcher.start();
		WebViewPlugin.create("news", 10, 20, 200, 300);
		WindowManager.LayoutParams bounds = WebViewPlugin.dlg("news").getWindow().getAttributes();
		// The window must carry the create arguments as x, y, width and height with left-top
		// gravity, e.g. 10,20,200,300 with LEFT|TOP.
		assertEquals("10,20,200,300," + (Gravity.LEFT | Gravity.TOP), bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height + "," + bounds.gravity);
		WebViewPlugin.loadURL("news", "https://example.com/news");
		WebViewPlugin.setBackgroundColor("news", Color.BLUE);
		WebViewPlugin.setCloseButtonText("news", "");
		WebViewPlugin.setCloseButtonColor("news", Color.RED);
		WebViewPlugin.setCloseButtonTextColor("news", Color.WHITE);
		WebViewPlugin.setLoadingText("news", "Loading");
		WebViewPlugin.setLoadingTextColor("news", Color.GRAY);
		WebViewPlugin.show("news");
		WebViewDialog dialog = WebViewPlugin.dlg("news");
		WebView page = webView("news");
		assertTrue(dialog.isShowing());
		assertEquals("https://example.com/news", shadowOf(page).getLastLoadedUrl());
		assertEquals(Color.BLUE, shadowOf(page).getBackgroundColor());
		assertEquals(View.INVISIBLE, layer(page, 1).getVisibility());
		WebViewPlugin.close("news");
		assertFalse(dialog.isShowing());
		assertNull(WebViewPlugin.dlg("news"));
		// The game's thread closes it again: the UI thread finds no dialog and goes on.
		Thread game = new Thread(() -> WebViewPlugin.close("news"));
		game.start();
		game.join();
		// Runs whatever the second close left on the main looper, so an exception there would fail
		// this test.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void pageLinksCloseTalkToTheGameOrLoadWithTheOverlay() {
		Launcher.start();
		WebViewPlugin.create("shop", 0, 0, 320, 470);
		WebViewPlugin.show("shop");
		WebViewDialog dialog = WebViewPlugin.dlg("shop");
		WebView page = webView("shop");
		android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
		// A plain link is consumed and loaded into the same page, and the loading overlay shows
		// until onPageFinished hides it.
		assertTrue(client.shouldOverrideUrlLoading(page, "https://example.com/item"));
		assertEquals("https://example.com/item", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.VISIBLE, layer(page, 0).getVisibility());
		client.onPageFinished(page, "https://example.com/item");
		assertEquals(View.INVISIBLE, layer(page, 0).getVisibility());
		// pipcb: links are consumed too; BUY leaves the dialog open and reaches the game as a
		// webEvent with the whole URL.
		assertTrue(client.shouldOverrideUrlLoading(page, "pipcb:BUY?item=7"));
		assertTrue(dialog.isShowing());
		client.shouldOverrideUrlLoading(page, "pipcb:CLOSE");
		assertFalse(dialog.isShowing());
		assertNull(WebViewPlugin.dlg("shop"));
		assertEquals(List.of("ScryerEventReceiver webEvent pipcb:BUY?item=7", CLOSE), Launcher.sent().subList(1, 3));
	}

	@Test
	public void closeButtonTapClosesAndDragSnapsToAnEdgeRestoredNextTime() {
		MainActivity activity = Launcher.start();
		WebViewPlugin.create("a", 0, 0, 320, 470);
		WebViewPlugin.show("a");
		View button = layer(webView("a"), 1);
		// A 200-pixel drag ending at x 300 in a 320-wide dialog is expected to snap right:
		// RIGHT|TOP gravity, zero side margins and a top margin of 100 minus half the button
		// height, never below 0.
		touch(button, MotionEvent.ACTION_DOWN, 100, 100);
		touch(button, MotionEvent.ACTION_MOVE, 300, 100);
		touch(button, MotionEvent.ACTION_UP, 300, 100);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
		String snapped = lp.gravity + "," + lp.leftMargin + "," + lp.rightMargin + "," + lp.topMargin;
		assertEquals((Gravity.RIGHT | Gravity.TOP) + ",0,0," + Math.max(100 - button.getHeight() / 2, 0), snapped);
		assertTrue(WebViewPlugin.dlg("a").isShowing());

		WebViewPlugin.create("b", 0, 0, 320, 470);
		WebViewPlugin.show("b");
		// A new dialog's button must come back where the last drag left it.
		View restored = layer(webView("b"), 1);
		lp = (LinearLayout.LayoutParams) restored.getLayoutParams();
		assertEquals(snapped, lp.gravity + "," + lp.leftMargin + "," + lp.rightMargin + "," + lp.topMargin);
		touch(restored, MotionEvent.ACTION_DOWN, 300, 100);
		// A move of 2 by 1 pixels still counts as a tap, so the dialog closes and CLOSE is sent.
		touch(restored, MotionEvent.ACTION_MOVE, 302, 101);
		touch(restored, MotionEvent.ACTION_UP, 302, 101);
		assertNull(WebViewPlugin.dlg("b"));
		assertEquals(CLOSE, Launcher.sent().get(1));

		// Stores a position far outside a 320 by 470 dialog; commit writes it at once, and the
		// next dialog is expected to fall back to 0,0.
		activity.getSharedPreferences("webview_close_button_pos", 0).edit().putInt("left", 5000).putInt("top", 9000).commit();
		WebViewPlugin.create("c", 0, 0, 320, 470);
		lp = (LinearLayout.LayoutParams) layer(webView("c"), 1).getLayoutParams();
		assertEquals("0,0", lp.leftMargin + "," + lp.topMargin);
	}

	@Test
	public void fileChooserIsAnsweredOnceFromTheActivityResult() {
		MainActivity activity = Launcher.start();
		WebViewPlugin.create("upload", 0, 0, 320, 470);
		WebViewPlugin.show("upload");
		WebView page = webView("upload");
		final List<Uri[]> answers = new ArrayList<Uri[]>();
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public Intent createIntent() {
				return new Intent(Intent.ACTION_GET_CONTENT);
			}
			public int getMode() {
				return MODE_OPEN;
			}
			public String[] getAcceptTypes() {
				return new String[0];
			}
			public boolean isCaptureEnabled() {
				return false;
			}
			public CharSequence getTitle() {
				return null;
			}
			public String getFilenameHint() {
				return null;
			}
		};
		// The host's WebView provider reads the picker's answer; Robolectric has none.
		final Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebViewFactoryProvider.Statics.class },
				(proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[] { ((Intent) args[1]).getData() } : null);
		// Every provider call returns the statics proxy above, which maps RESULT_OK with an intent
		// to a one-element array of that intent's data and anything else to null.
		Launcher.setStatic(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WebViewFactoryProvider.class }, (proxy, method, args) -> statics));
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		// The chooser is taken over and the activity is asked to start an image picker under the
		// dialog's request code.
		assertTrue(chrome.onShowFileChooser(page, answers::add, params));
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(WebViewDialog.CHOOSE_FILE_REQUEST_CODE, picker.requestCode);
		assertEquals("image/*", picker.intent.getType());
		Uri image = Uri.parse("content://media/images/5");
		shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(image));
		// The same result delivered twice must reach the callback once.
		shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(image));
		assertEquals(1, answers.size());
		assertArrayEquals(new Uri[] { image }, answers.get(0));

		chrome.onShowFileChooser(page, answers::add, params);
		// A cancelled pick still answers the second chooser, with null.
		shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(2, answers.size());
		assertNull(answers.get(1));
	}
}
