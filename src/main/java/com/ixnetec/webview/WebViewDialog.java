/*
 * Shows a full-screen immersive dialog that holds a JavaScript-enabled WebView, a loading overlay
 * and a draggable close button, stacked in that order in one FrameLayout. The constructor builds
 * the views. The color and text setters only store values, and show() applies the background color
 * and the close-button visibility before it displays the dialog and registers it as an application
 * listener. Links starting with pipcb: and taps on the close button are forwarded to Unity as
 * webEvent messages. close() dismisses the dialog and unregisters it from WebViewPlugin and the
 * application. File chooser requests open an image picker on Platform.mainActivity, and the result
 * comes back through onActivityResult.
 */
package com.ixnetec.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tordetix.scryer.ApplicationListener;
import com.tordetix.scryer.Platform;
import com.tordetix.scryer.ScryerApplication;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;

/**
 * Acts as the touch listener for the close button only, and receives application callbacks from
 * show() until close().
 */
public class WebViewDialog extends Dialog implements View.OnTouchListener, ApplicationListener {

	/**
	 * Request code passed to startActivityForResult for the image picker; onActivityResult acts
	 * only on results that carry this code.
	 */
	public static final int CHOOSE_FILE_REQUEST_CODE = 10201;
	
	/** 名字。 */
	private String name;
	
	/** 布满屏幕的内容容器。 */
	private FrameLayout content;
	
	/** WebView容器。 */
	private LinearLayout webViewContainer;
	
	/** WebView。 */
	private WebView webView;
	
	/** 载入Loading的容器。 */
	private LinearLayout loadingContainer;
	
	/** 关闭按钮的容器。 */
	private LinearLayout buttonContainer;
	
	/** 关闭按钮。 */
	private ImageView closeButton;
	
	/** 关闭按钮的文字。 */
	private String closeButtonText = "关闭";
	
	/** 关闭按钮背景色。 */
	private int closeButtonColor = Color.BLACK;
	
	/** 关闭按钮文字颜色。 */
	private int closeButtonTextColor = Color.WHITE;

	/** 内容背景色。 */
	private int backgroundColor = Color.BLACK;
	
	/** 载入文字。 */
	private String loadingText = "正在加载...";
	
	/** 载入文字颜色。 */
	private int loadingTextColor = Color.WHITE;
	
	/** 默认的按钮边框。 */
	private int defaultMargin = 0;
	
	/** 拖动起始位置。 */
	private int dragStartX, dragStartY;
	
	/** 是否拖动。 */
	private boolean dragging = false;
	
	/** chooseFile。 */
	private ValueCallback<Uri[]> chooseFileCallback = null;
	
	/** 构造。 */
	public WebViewDialog(Context context, String name) {
		super(context, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		this.name = name;
		Window window = this.getWindow();
		// Not cancelable, so the back key does not cancel the dialog.
		this.setCancelable(false);
		// The window starts unfocusable; show() clears this flag only after it has applied the
		// immersive system UI flags.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		// Whenever the visibility of the system bars changes, the same immersive full-screen flags
		// are applied again.
		window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			public void onSystemUiVisibilityChange(int visibility) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
		                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
        });
		
		// Order matters: content must exist before the other views are added into it, and
		// FrameLayout draws later children on top, so the loading overlay covers the WebView and
		// the close button sits above both.
		this.createContent();
		this.createWebView();
		this.createLoading();
		this.createButtons();
		this.addContentView(this.content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/** 关闭按钮。 */
	private void createButtons() {
		buttonContainer = new LinearLayout(getContext());
		buttonContainer.setOrientation(LinearLayout.VERTICAL);
		Bitmap closeImage = null;
		// A missing or unreadable asset is ignored and leaves closeImage null, which gives an
		// ImageView with no picture.
		try {
			InputStream is = Platform.mainActivity.getAssets().open("webview_closebtn.png");
			closeImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
		}
		closeButton = new ImageView(getContext());
		closeButton.setImageBitmap(closeImage);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		Point screenSize = Platform.getScreenSize();
		// The button is a square one ninth of the shorter screen side, for example 120 px on a
		// 1080x1920 screen.
		int w = Math.min(screenSize.x, screenSize.y) / 9;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w);
		// Restores the margins and gravity saved after an earlier drag before the params are
		// attached.
		this.readCloseButtonPos(lp);
		closeButton.setLayoutParams(lp);
		// onTouch handles both tap-to-close and dragging for this button.
		closeButton.setOnTouchListener(this);
		buttonContainer.addView(closeButton);
		this.content.addView(buttonContainer);
	}
	
	/** 内容。 */
	private void createContent() {
		content = new FrameLayout(getContext());
		content.setVisibility(View.VISIBLE);
		content.setBackgroundColor(backgroundColor);
	}
	
	/** 载入。 */
	private void createLoading() {
		loadingContainer = new LinearLayout(getContext());
		loadingContainer.setOrientation(LinearLayout.VERTICAL);
		// Semi-transparent black, so the page behind stays visible while it loads.
		loadingContainer.setBackgroundColor(0x80000000);
		ProgressBar spin = new ProgressBar(getContext());
		spin.setIndeterminate(true);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		// Pushes the spinner down to about mid-screen: half the screen height minus half the
		// spinner's minimum height.
		lp.topMargin = (Platform.getScreenSize().y / 2) - (spin.getMinimumHeight() / 2);
		spin.setLayoutParams(lp);
		loadingContainer.addView(spin);
		this.content.addView(loadingContainer);
	}
	
	/** WebView。 */
	private void createWebView() {
		webViewContainer = new LinearLayout(getContext());
		webViewContainer.setOrientation(LinearLayout.VERTICAL);
		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the overlay that shouldOverrideUrlLoading shows before each navigation it
				// takes over.
				loadingContainer.setVisibility(View.INVISIBLE);
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The close link dismisses the dialog and reports CLOSE to Unity, then falls
				// through to return false.
				if (url.equals("pipcb:CLOSE")) {
					close();
					UnityPlayer.UnitySendMessage("ScryerEventReceiver", "webEvent", "CLOSE");
				} else if (url.startsWith("pipcb:")) {
					UnityPlayer.UnitySendMessage("ScryerEventReceiver", "webEvent", url);
					return true;
				} else {
					// Any other URL shows the loading overlay and is loaded by this WebView
					// itself; returning true stops the default handling.
					loadingContainer.setVisibility(View.VISIBLE);
					view.loadUrl(url);
					return true;
				}
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				try {
					// An earlier pending request is answered with null first, so its callback is
					// not dropped unanswered when the field is overwritten.
					if (chooseFileCallback != null) {
						chooseFileCallback.onReceiveValue(null);
					}
					chooseFileCallback = filePathCallback;
					// On API 21 and later the WebView's own chooser intent is used, narrowed to
					// images; otherwise a plain ACTION_GET_CONTENT for images is sent. Either
					// result returns through onActivityResult with CHOOSE_FILE_REQUEST_CODE.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Intent intent = fileChooserParams.createIntent();
						intent.setType("image/*");
						Platform.mainActivity.startActivityForResult(intent, CHOOSE_FILE_REQUEST_CODE);
					} else {
						Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				        i.setType("image/*");
				        Platform.mainActivity.startActivityForResult(i, CHOOSE_FILE_REQUEST_CODE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// No chooser started, so the page's request is answered as cancelled.
					filePathCallback.onReceiveValue(null);
					chooseFileCallback = null;
				}
				// Returning true tells the WebView that this request is being handled and its
				// callback will be answered.
				return true;
			}
		});
		webView.setVisibility(View.VISIBLE);
		webView.setBackgroundColor(backgroundColor);
		this.webViewContainer.addView(webView);
		this.content.addView(this.webViewContainer);
	}
	
	/** 关闭。 */
	public void close() {
		// Dismisses first, then removes this dialog's name entry from WebViewPlugin and stops the
		// activity callbacks that show() registered.
		this.dismiss();
		WebViewPlugin.removeDialog(this.name);
		ScryerApplication.instance.removeListener(this);
	}
	
	/** Load URL. */
	public void loadURL(String url) {
		// The overlay is visible from construction, so it covers the first load until
		// onPageFinished hides it; later calls here do not show it again.
		this.webView.loadUrl(url);
	}

	public void onActivityCreate() {
	}

	public void onActivityDestroy() {
	}

	public void onActivityPause() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on a pending picker request; results with other codes, or results that arrive
		// after the callback was answered, are ignored.
		if (requestCode == CHOOSE_FILE_REQUEST_CODE && this.chooseFileCallback != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// parseResult turns a cancel or missing data into null and otherwise gives the
				// selected URIs.
				this.chooseFileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			} else {
				// Before API 21 a single Uri is wrapped in a one-element array; a cancel or
				// missing data gives null.
				Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
				this.chooseFileCallback.onReceiveValue(result == null ? null : new Uri[] { result });
			}
			// Cleared so that each request is answered only once.
			this.chooseFileCallback = null;
		}
	}

	public void onActivityResume() {
	}

	public void onActivityStart() {
	}

	public void onActivityStop() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public boolean onKeyBackDown() {
		return false;
	}

	public void onNewIntent(Intent intent) {
	}

	public void onRestart() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	// 触摸状态。
	public boolean onTouch(View view, MotionEvent event) {
		// Only close-button touches are handled, and they are always consumed; touches on any
		// other view return false.
		if (view == closeButton) {
			int touchEvent = event.getAction();
			// Raw screen coordinates are used because the button moves during a drag, which would
			// shift coordinates measured relative to the view.
			int tx = (int)event.getRawX();
			int ty = (int)event.getRawY();
			switch (touchEvent) {
				case MotionEvent.ACTION_DOWN:
					this.dragStartX = tx;
					this.dragStartY = ty;
					this.dragging = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!dragging) {
						Point screenSize = Platform.getScreenSize();
						// The finger must move more than 1/50 of the shorter screen side on either
						// axis before a drag begins, for example more than 21 px on a 1080-wide
						// screen; smaller moves still count as a tap.
						int dragThreshold = Math.min(screenSize.x, screenSize.y) / 50;
						if (Math.abs(tx - this.dragStartX) > dragThreshold || Math.abs(ty - this.dragStartY) > dragThreshold) {
							dragging = true;
						}
					}
					if (this.dragging) {
						this.updateCloseButtonPos(tx, ty);
					}
					break;
				case MotionEvent.ACTION_UP:
					// dragging is cleared before the update, so updateCloseButtonPos snaps the
					// button to the nearest screen edge, and that position is saved for later
					// dialogs.
					if (this.dragging) {
						this.dragging = false;
						this.updateCloseButtonPos(tx, ty);
						this.saveCloseButtonPos();
					} else {
						// A release without a drag is a tap: the dialog closes and CLOSE goes to
						// Unity, the same as with the pipcb:CLOSE link.
						close();
						UnityPlayer.UnitySendMessage("ScryerEventReceiver", "webEvent", "CLOSE");
					}
					break;
			}
			return true;
		}
		return false;
	}

	// 全屏
	public void onWindowFocusChanged(boolean hasFocus) {
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** 读关闭按钮位置。*/
	protected void readCloseButtonPos(LinearLayout.LayoutParams lp) {
		// Uses the same preferences file and keys as saveCloseButtonPos.
		SharedPreferences sp = Platform.mainActivity.getSharedPreferences("webview_close_button_pos", Context.MODE_PRIVATE);
		lp.leftMargin = sp.getInt("left", this.defaultMargin);
		lp.rightMargin = sp.getInt("right", this.defaultMargin);
		lp.topMargin = sp.getInt("top", this.defaultMargin);
		// A saved margin larger than the current screen width or height falls back to
		// defaultMargin; for example, a left of 1500 on a 1080-wide screen becomes 0.
		if (lp.leftMargin > Platform.getScreenSize().x) {
			lp.leftMargin = this.defaultMargin;
		}
		if (lp.rightMargin > Platform.getScreenSize().x) {
			lp.rightMargin = this.defaultMargin;
		}
		if (lp.topMargin > Platform.getScreenSize().y) {
			lp.topMargin = this.defaultMargin;
		}
		lp.gravity = sp.getInt("gravity", Gravity.LEFT | Gravity.TOP);
	}
	
	/** 保存关闭按钮位置。*/
	protected void saveCloseButtonPos() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)this.closeButton.getLayoutParams();
		SharedPreferences sp = Platform.mainActivity.getSharedPreferences("webview_close_button_pos", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("left", lp.leftMargin);
		edit.putInt("top", lp.topMargin);
		edit.putInt("right", lp.rightMargin);
		edit.putInt("gravity", lp.gravity);
		// commit writes the values synchronously before returning.
		edit.commit();
	}
	
	/** 背景色。 */
	public void setBackgroundColor(int color) {
		// The value is only stored; show() applies it to the three views, so it takes effect at
		// the next show().
		this.backgroundColor = color;
	}
	
	/** 设置范围。 */
	public void setBounds(int x, int y, int width, int height) {
		Window win = this.getWindow();
		win.setLayout(width, height);
		WindowManager.LayoutParams wlp = win.getAttributes();
		// Window x and y become offsets from the left and top screen edges.
		wlp.gravity = Gravity.LEFT | Gravity.TOP;
		wlp.x = x;
		wlp.y = y;
		win.setAttributes(wlp);
	}
	
	/** 关闭按钮颜色。 */
	public void setCloseButtonColor(int color) {
		this.closeButtonColor = color;
	}
	
	/** 关闭按钮文字。 */
	public void setCloseButtonText(String text) {
		// show() reads only whether this text is empty, and hides the close button when it is.
		this.closeButtonText = text;
	}
	
	/** 关闭按钮文字颜色。 */
	public void setCloseButtonTextColor(int color) {
		this.closeButtonTextColor = color;
	}
	
	/** 加载页面字样。 */
	public void setLoadingText(String text) {
		this.loadingText = text;
	}
	
	/** 加载页面文字颜色。 */
	public void setLoadingTextColor(int color) {
		this.loadingTextColor = color;
	}
	
	/** 显示。 */
	public void show() {
		this.content.setBackgroundColor(backgroundColor);
		this.webViewContainer.setBackgroundColor(backgroundColor);
		this.webView.setBackgroundColor(backgroundColor);
		// An empty text makes the button INVISIBLE, not GONE, so its position is kept.
		if (this.closeButtonText.length() == 0) {
			this.closeButton.setVisibility(View.INVISIBLE);
		} else {
			this.closeButton.setVisibility(View.VISIBLE);
		}
		super.show();
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// Focus is allowed only after the dialog is shown with the immersive flags applied.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// Registers for activity callbacks such as onActivityResult; close() removes the
		// registration again.
		ScryerApplication.instance.addListener(this);
	}
	
	/** 更新关闭按钮位置。*/
	protected void updateCloseButtonPos(int tx, int ty) {
		// Margins are in pixels from the edges of the button container; the vertical position
		// always ends up stored as a top margin.
		int gravity = Gravity.LEFT, valign = Gravity.TOP, left = 0, right = 0, top = 0;
		
		// During a drag the button is centered under the finger: a 120 px button at touch (500,
		// 800) gets left 440 and top 740.
		if (this.dragging) {
			// Get left, top.
			gravity = Gravity.LEFT;
			valign = Gravity.TOP;
			left = tx - this.closeButton.getWidth() / 2;
			top = ty - this.closeButton.getHeight() / 2;
		} else {
			// Auto layout.
			Point screenSize = Platform.getScreenSize();
			// On release the button snaps to the nearest edge: gravity and valign pick the nearer
			// half on each axis, and horizontal and vertical are the distances to the nearer
			// sides, clamped at zero.
			if (tx < screenSize.x / 2) {
				gravity = Gravity.LEFT;
			} else {
				gravity = Gravity.RIGHT;
			}
			if (ty < screenSize.y / 2) {
				valign = Gravity.TOP;
			} else {
				valign = Gravity.BOTTOM;
			}
			int horizontal = Math.min(Math.max(0, tx), Math.max(0, screenSize.x - tx));
			int vertical = Math.min(Math.max(0, ty), Math.max(0, screenSize.y - ty));
			// When the button is nearer a side edge, it sticks to that side and keeps its height.
			// On a 1080x1920 screen with a 120 px button, a release at (900, 600) gives horizontal
			// 180 < vertical 600, so right becomes defaultMargin and top becomes 600 - 60 = 540.
			if (horizontal < vertical) {
				if (gravity == Gravity.LEFT) {
					left = this.defaultMargin;
				} else {
					right = this.defaultMargin;
				}
				if (valign == Gravity.TOP) {
					top = Math.max(vertical - this.closeButton.getHeight() / 2, this.defaultMargin);
				} else {
					// In the lower half the bottom offset is turned into a top margin: a release
					// at y 1700 gives vertical 220, so top = 1920 - 160 - 120 = 1640, which keeps
					// the button centered at 1700, and valign becomes TOP.
					top = screenSize.y - Math.max(vertical - this.closeButton.getHeight() / 2, this.defaultMargin) - this.closeButton.getHeight();
					valign = Gravity.TOP;
				}
			} else {
				// When the button is nearer the top or bottom edge, it sticks there and keeps its
				// horizontal distance as a left or right margin.
				if (gravity == Gravity.LEFT) {
					left = Math.max(horizontal - this.closeButton.getWidth() / 2, this.defaultMargin);
				} else {
					right = Math.max(horizontal - this.closeButton.getWidth() / 2, this.defaultMargin);
				}
				if (valign == Gravity.TOP) {
					top = this.defaultMargin;
				} else {
					top = screenSize.y - this.defaultMargin - this.closeButton.getHeight();
					valign = Gravity.TOP;
				}
			}
		}
		
		// Update to button container.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)this.closeButton.getLayoutParams();
		lp.gravity = valign | gravity;
		lp.leftMargin = left;
		lp.rightMargin = right;
		lp.topMargin = top;
		this.closeButton.setLayoutParams(lp);
		// Asks the container to lay out again with the new margins.
		this.buttonContainer.requestLayout();
	}
	
}
