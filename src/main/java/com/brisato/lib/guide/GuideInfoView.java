/*
 * Shows a language-specific guide image centered on a translucent full-screen backdrop. The host
 * activity closes on a back press, back key, controller key or a tap on the image. show() loads
 * the bitmap through loadBitmap and decodeStream. The back and controller handlers share the
 * finished flag, so between them finish() is called at most once. onDestory detaches the bitmap
 * from the view before recycling it.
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
import android.widget.RelativeLayout;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.IOException;
import java.io.InputStream;

/**
 * 指引界面调用类
 **/
public final class GuideInfoView implements GuideView {
    /**
     * Host activity that provides the assets and the content view, and is finished to dismiss the
     * guide.
     */
    Activity activity;
    
    private ImageView guideView = null;
    /**
     * Set by the first back or controller handler, so the others do not call finish() again.
     */
    private boolean finished = false;
    private Bitmap guideBitmap = null;

    public GuideInfoView(Activity activity){
        this.activity = activity;
    }

    /**
     * Returns null instead of throwing when decoding fails.
     */
    private static Bitmap decodeStream(InputStream is){
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Appends _zh.png when the language type is 1 and _en.png otherwise, so brisato_guide becomes
     * brisato_guide_zh.png or brisato_guide_en.png. Returns null if opening or decoding fails.
     */
    private static Bitmap loadBitmap(Context context, String fileName) {
        Bitmap bitmap = null;

        InputStream is = null;
        try {
            int langType = BTUtil.getCurrentLangType(context, true);
            if( langType == 1 ){
                fileName += "_zh.png";
            }else{
                fileName += "_en.png";
            }
            is = context.getAssets().open(fileName);
            bitmap = decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the asset stream on both success and failure.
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
        rl.setBackgroundColor(Color.parseColor("#AF000000"));

        guideView = new ImageView(activity);
        RelativeLayout.LayoutParams params  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        guideView.setLayoutParams(params);
        // FIT_XY stretches the bitmap to the view bounds without keeping its aspect ratio.
        guideView.setScaleType(ImageView.ScaleType.FIT_XY);

        guideBitmap = loadBitmap(activity, "brisato_guide");
        // Without a bitmap the activity is finished and no content view is set.
        if( guideBitmap == null ){
            Log.e("GuideInfoView", "guide bitmap is null finish now");
            activity.finish();
        }else{
            guideView.setImageBitmap(guideBitmap);
            // A tap on the image finishes the host activity.
            guideView.setOnClickListener(new View.OnClickListener(){
                @Override
                public final void onClick(View v) {
                    activity.finish();
                }
            });
            rl.addView(guideView);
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
    public final void onDestory() {
       
        if( guideBitmap != null ){
            
            // The view drops its reference first so that it does not try to draw the recycled
            // bitmap.
            if( guideView != null ){
                guideView.setImageBitmap(null);
            }

            guideBitmap.recycle();
            // Nulling the field makes a repeated call a no-op.
            guideBitmap = null;
        }
    }
}
