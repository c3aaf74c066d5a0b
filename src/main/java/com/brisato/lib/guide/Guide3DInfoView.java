/*
 * Shows a language-specific guide image as a full-screen overlay. The image is drawn twice side by
 * side, so each half of a split 3D display gets a copy. The host activity closes on the first back
 * press, back key, controller key or tap. show() loads the bitmap through loadBitmap and builds
 * the view tree, and the dismiss handlers share the finished flag so that finish() runs once.
 * onDestory detaches the bitmap from both views before recycling it.
 */
package com.brisato.lib.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.IOException;
import java.io.InputStream;

/**
 * 3D模式指引界面调用类
 **/
public final class Guide3DInfoView implements View.OnClickListener, GuideView{

    /**
     * Host activity; it supplies the assets, receives the content view and is finished to dismiss
     * the guide.
     */
    private Activity activity;
    /**
     * Set by the first dismiss handler, so later key, controller or click events do not call
     * finish() again.
     */
    private boolean finished = false;
    private ImageView leftView = null;
    private ImageView rightView = null;
    /**
     * Single bitmap shared by both image views; it is owned here and recycled in onDestory.
     */
    private Bitmap guideBitmap = null;

    public Guide3DInfoView(Activity activity){
        this.activity = activity;
    }

    /**
     * Returns the decoded bitmap, or null when the asset is missing or cannot be decoded, since
     * every exception is caught and only printed.
     */
    private static Bitmap loadBitmap(Context context, String fileName) {
        Bitmap bitmap = null;

        InputStream is = null;
        try {
            int langType = BTUtil.getCurrentLangType(context, true);
            // A language type of 1 picks the _zh asset and any other value picks the _en one, so
            // brisato_guide becomes brisato_guide_zh.png or brisato_guide_en.png.
            if( langType == 1 ){
                fileName += "_zh.png";
            }else{
                fileName += "_en.png";
            }
            is = context.getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the asset stream whether decoding succeeded or threw.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    @Override
    public final void onRecommendService(BrisatoRecomdService brisatoRecomdService) {
        
    }

    @Override
    public final boolean onBackKey(KeyEvent event) {
        // Skips a null activity and any repeated dismissal; the key is reported as not consumed
        // either way.
        if( activity != null && !finished ){
            finished = true;
            activity.finish();
        }
        return false;
    }

    @Override
    public final void onControllerService(ControllerService controllerService) {
        
    }

    @Override
    public final void show() {

        RelativeLayout rl = new RelativeLayout(activity);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // An #AARRGGBB colour, giving a translucent black backdrop behind the images.
        rl.setBackgroundColor(Color.parseColor("#AF000000"));

        LinearLayout ll = new LinearLayout(activity);
        RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centers the wrap-content row of images inside the full-screen backdrop.
        llParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ll.setLayoutParams(llParams);

        guideBitmap = loadBitmap(activity, "brisato_guide");
        // With no bitmap there is nothing to show, so the activity is finished without setting a
        // content view.
        if( guideBitmap == null ){
            Log.e("Guide3DInfoView", "guide bitmap is null finish now");
            activity.finish();
        }else{

            leftView = new ImageView(activity);
            // Zero width with weight 1 on both views lets the weights give each image an equal
            // share of the row.
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            leftParams.weight = 1;
            leftView.setImageBitmap(guideBitmap);
            leftView.setLayoutParams(leftParams);
            // Inner padding of 3 px here and on the right view leaves a 6 px gap between the two
            // copies.
            leftView.setPadding(0, 0, 3, 0);
            // Both halves use this object as their click listener, so tapping either copy
            // dismisses the guide.
            leftView.setOnClickListener(this);
            ll.addView(leftView);

            rightView = new ImageView(activity);
            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            rightParams.weight = 1;
            rightView.setImageBitmap(guideBitmap);
            rightView.setLayoutParams(rightParams);
            rightView.setPadding(3, 0, 0, 0);
            rightView.setOnClickListener(this);
            ll.addView(rightView);

            rl.addView(ll);
            // Replaces the activity's whole content with the overlay.
            activity.setContentView(rl);
        }
    }

	@Override
	public final boolean onBackPressed() {
        if( activity != null && !finished ){
            finished = true;
            activity.finish();
        }
		return false;
	}

	@Override
	public final boolean onControllerKey(ControllerKeyEvent event) {
        if( activity != null && !finished ){
            finished = true;
            activity.finish();
        }
		return false;
	}

    @Override
    public final void onClick(View v) {
        if( activity != null && !finished ){
            finished = true;
            activity.finish();
        }

    }

    @Override
    public final void onDestory() {

        if( guideBitmap != null ){
            // Both views are cleared before recycle() so that neither keeps drawing a recycled
            // bitmap.
            if( leftView != null ){
                leftView.setImageBitmap(null);
            }
            if( rightView != null ){
                rightView.setImageBitmap(null);
            }
            guideBitmap.recycle();
            // Clearing the field makes a second call skip the whole block.
            guideBitmap = null;
        }
    }
}
