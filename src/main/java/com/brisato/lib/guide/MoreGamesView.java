/*
 * Shows a web page full screen in the host activity, with a loading label over it until the page
 * reports full progress. show() builds the layout, takes the page address from the launching
 * intent when it holds a network URL, enables JavaScript and starts loading. Only the back key and
 * the controller select button finish the activity and report the event as consumed.
 * onControllerService starts the controller's dpad mode.
 */
package com.brisato.lib.guide;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.ResourceUtils;
import com.brisato.lib.utils.BrisatoRecomdService;

/**
 * 游戏页面调用类
 **/
public final class MoreGamesView implements GuideView {
    private WebView webView;
    /**
     * Default page; show() replaces it when the intent's url extra is a network URL.
     */
    private String url = "http://push.example:8080/store/moregames/index.html";
    private TextView loadingText;
    private Activity activity;

    public MoreGamesView(Activity activity){
        this.activity = activity;
    }
    
	@Override
	public final void onRecommendService(BrisatoRecomdService brisatoRecomdService) {
		
	}

	@Override
	public final boolean onBackKey(KeyEvent event) {
		
		// Only KEYCODE_BACK finishes the activity and returns true; every other key returns false.
		boolean consumeKey = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			activity.finish();
			consumeKey = true;
		}
		
		return consumeKey;
	}

	@Override
	public final void onControllerService(ControllerService controllerService) {
		
		// A null service is ignored; otherwise its dpad service is started with mode 0.
		if( controllerService != null ){
			controllerService.getDpadService().startDpadMode(0);
		}
		
	}

	@Override
	public final void show() {
		
		if (activity != null) {
            // FrameLayout stacks its children in the order they are added, so the loading label
            // added after the WebView is drawn on top of it.
            FrameLayout fl = new FrameLayout(activity);
            fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            webView = new WebView(activity);
            FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(webParams);
            fl.addView(webView);

            loadingText = new TextView(activity);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER;
            loadingText.setLayoutParams(textParams);
            loadingText.setTextColor(Color.GRAY);
            // The label text comes from ResourceUtils with index 6.
            loadingText.setText(ResourceUtils.getString(activity, 6));
            loadingText.setTextSize(16);
            fl.addView(loadingText);
            activity.setContentView(fl);

            // A missing extra, or one that URLUtil does not class as an http or https URL, keeps
            // the default address.
            String extraUrl = activity.getIntent().getStringExtra("url");
            if (extraUrl != null && URLUtil.isNetworkUrl(extraUrl)) {
                url = extraUrl;
            }

            WebSettings webSet = webView.getSettings();
            webSet.setUseWideViewPort(true);
            // Wide viewport and JavaScript are set before loadUrl so the first load uses them.
            webSet.setJavaScriptEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public final void onProgressChanged(WebView view, int progress) {
                    // Progress runs up to 100; at 100 the label is hidden so the page shows
                    // through.
                    if( progress == 100 && loadingText != null){
                        loadingText.setVisibility(View.GONE);
                    }
                }
            });            
            webView.loadUrl(url);
        }
	}

    @Override
    public final boolean onBackPressed() {
       // Does nothing and reports the press as unhandled.
       return false;
    }

	@Override
	public final boolean onControllerKey(ControllerKeyEvent event) {
		
		boolean consumeKey = false;
		// Only the controller select button finishes the activity and is reported as consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT) {
			activity.finish();
			consumeKey = true;
		}
		
		return consumeKey;
	}
	
    /**
     * This view holds no bitmap, so there is nothing to recycle here.
     */
    @Override
    public final void onDestory() {
       
    }
}
