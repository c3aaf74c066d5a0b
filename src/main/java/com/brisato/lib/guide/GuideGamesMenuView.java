/*
 * Shows one pushed image centred over a dimmed full-screen backdrop in the host activity, and
 * finishes the activity once the user chooses. show reads the path, id and source from the
 * activity's intent. Every way out goes through close, which reports the choice and then finishes
 * the activity. report runs at most once. As a result, onDestory's report(false) after an earlier
 * close does nothing, and a destroy without a close counts as a dismissal.
 */
package com.brisato.lib.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;
import com.brisato.lib.utils.ShowManager;

/**
 * 推荐图片界面：显示 push_path 的图片。A、START、点击图片打开；B、SELECT、返回或点击图片以外关闭。
 * The sender is told once: ShowManager for source 2 (show), the push service for source 1.
 **/
public final class GuideGamesMenuView implements GuideView {
    private Activity activity;
    private BrisatoRecomdService recomdService;
    private ImageView imageView = null;
    private Bitmap bitmap = null;
    private String pushPath;
    /**
     * This is 0 when the intent has no push_id; it is handed to the push service as the data id.
     */
    private int pushId;
    /**
     * Values 1 and 2 choose who report tells; 0 or any other value reports to no one.
     */
    private int source;
    private boolean reported = false;

    public GuideGamesMenuView(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRecommendService(BrisatoRecomdService brisatoRecomdService) {
        recomdService = brisatoRecomdService;
    }

    @Override
    public final void onControllerService(ControllerService controllerService) {

    }

    @Override
    public final void show() {
        Intent intent = activity.getIntent();
        pushPath = intent.getStringExtra("push_path");
        pushId = intent.getIntExtra("push_id", 0);
        source = intent.getIntExtra("source", 0);

        if (pushPath != null) {
            // decodeFile returns null for a missing or unreadable file, which leads into the
            // branch below.
            bitmap = BitmapFactory.decodeFile(pushPath);
        }
        // This is also reached when push_path is absent: the activity finishes as a dismissal and
        // nothing is shown.
        if (bitmap == null) {
            Log.e("GuideGamesMenuView", "image is null finish now: " + pushPath);
            close(false);
            return;
        }
        RelativeLayout rl = new RelativeLayout(activity);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Alpha AF over black dims whatever lies behind the centred image.
        rl.setBackgroundColor(Color.parseColor("#AF000000"));

        imageView = new ImageView(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setLayoutParams(params);
        imageView.setImageBitmap(bitmap);
        // Only a tap on the image opens it; the backdrop gets no click listener here.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                close(true);
            }
        });
        rl.addView(imageView);
        activity.setContentView(rl);
    }

    @Override
    public final boolean onControllerKey(ControllerKeyEvent event) {
        // A and START open, B and SELECT dismiss; true marks the key as handled, and any other key
        // returns false.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_BUTTON_START:
            close(true);
            return true;
        case KeyEvent.KEYCODE_BUTTON_B:
        case KeyEvent.KEYCODE_BUTTON_SELECT:
            close(false);
            return true;
        default:
            return false;
        }
    }

    @Override
    public final boolean onBackKey(KeyEvent event) {
        // These are the Android keys: centre and enter open, back dismisses.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            close(true);
            return true;
        case KeyEvent.KEYCODE_BACK:
            close(false);
            return true;
        default:
            return false;
        }
    }

    @Override
    public final boolean onBackPressed() {
        close(false);
        return true;
    }

    @Override
    public final void onDestory() {
        // This counts as a dismissal only if no close has reported first. The bitmap is detached
        // from the view before recycle, so the view never draws a recycled bitmap.
        report(false);
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void close(boolean open) {
        report(open);
        activity.finish();
    }

    private void report(boolean open) {
        if (reported) {
            return;
        }
        reported = true;
        // Source 2 goes to the ShowManager instance if one exists, and source 1 goes to the
        // service set by onRecommendService. If that service is still null, the report is dropped
        // but still marked as done.
        if (source == 2) {
            ShowManager show = ShowManager.getInstance();
            if (show != null) {
                show.onShowActivityClosed(open, pushPath);
            }
        } else if (source == 1 && recomdService != null) {
            recomdService.handlePushData(pushId, open);
        }
    }
}
