/*
 * Collects device, app and screen parameters for a show-info request and turns them into a network
 * task with id 500. ParamsBuilder fills a fresh ShowRequestInfo from a Context and copies each
 * field into a request parameter. It also attaches the object to the task, where the response
 * handler reads it back to build each ShowInfo.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.BrisatoCheckUtil;

public final class ShowRequestInfo {
	String userId;
	String googleAdId;
	boolean googleDnt = false;
	String langId;
	String model;
	String carrier;
	String appVersionName = "";
	String androidVersionName = "";
	String packageName = "";
	int sdkVersion = 0;
	String imgType = "png";
	String platform = "android";
	String channel;
	float dimenDpi = 1.0F;
	/**
	 * buildRequest overwrites maxWidth and maxHeight with the display size. It never changes width
	 * and height below, so they are sent as 320 and 480.
	 */
	int maxWidth = 1920;
	int maxHeight = 1080;
	int androidVersion = 0;
	int height = 480;
	int width = 320;
	int age;
	int male;
	boolean dimenStrict = false;

	/**
	 * As an inner class, an instance needs an enclosing ShowRequestInfo, but it fills its own new
	 * one rather than the enclosing object.
	 */
	public final class ParamsBuilder {
		public ParamsBuilder(Context context) {
			this.context = context;
			info = new ShowRequestInfo();
		}
		private ShowRequestInfo info;
		private Context context;
		
		/**
		 * Returns null without a context. Otherwise it returns a task whose attach is the filled
		 * info and whose token joins getshow: with the context's toString.
		 */
		public final NetworkTask buildRequest() {
			if(context == null) {return null;}
			NetworkTask task = new NetworkTask(500);
			
			info.age = -1;
			info.androidVersion = BTUtil.getAndroidVersion();
			info.androidVersionName = BrisatoCheckUtil.getAndroidVersionName();
			info.appVersionName = BrisatoCheckUtil.getAppVersionName(context);
			info.carrier = "unknown";
			info.platform = "android";
			info.userId = DeviceId.getDeviceId(context);
			info.male = 1;
			info.channel = BrisatoConfig.getInstance().CHANNEL_CODE;
			info.packageName = context.getPackageName();
			info.sdkVersion = 270;
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager)
					context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			// From Android 4.2 on, getRealMetrics gives the full display size including system
			// decorations; older versions fall back to getMetrics, which leaves those out.
			if(info.androidVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				wm.getDefaultDisplay().getRealMetrics(metrics);
			} else {
				wm.getDefaultDisplay().getMetrics(metrics);
			}

			info.dimenDpi = metrics.density;
			info.maxWidth = metrics.widthPixels;
			info.maxHeight = metrics.heightPixels;
			info.langId = BrisatoCheckUtil.getCurrentLang(context);
			info.googleAdId = "unknown";
			info.model = Build.MODEL;
			task.attach = info;
			task.token = "getshow:" + context.toString();
			// Numbers and booleans are appended to an empty string so that they are sent as text.
			task.addPara("age", info.age + "");
			task.addPara("andver", info.androidVersion + "");
			task.addPara("andvername", info.androidVersionName);
			task.addPara("appver", info.appVersionName);
			task.addPara("carrier", info.carrier);
			task.addPara("carrierCode", 0 + "");
			task.addPara("channel", info.channel);
			task.addPara("platform", info.platform);
			task.addPara("userId", info.userId);
			task.addPara("male", info.male + "");
			task.addPara("channel", info.channel);
			task.addPara("pkg", info.packageName);
			task.addPara("sdkver", info.sdkVersion + "");
			task.addPara("dimenDpi", info.dimenDpi + "");
			task.addPara("dimenstrict", info.dimenStrict + "");
			task.addPara("maxw", info.maxWidth + "");
			task.addPara("maxh", info.maxHeight + "");
			task.addPara("langId", info.langId);
			task.addPara("googleAdId", info.googleAdId);
			task.addPara("googleDnt", info.googleDnt + "");
			task.addPara("img", info.imgType);
			task.addPara("width", info.width + "");
			task.addPara("height", info.height + "");
			task.addPara("keywords", null);
			task.addPara("model", info.model);
			task.addPara("platform", info.platform);
			task.addPara("session", null);
			task.addPara("userId", info.userId);
			return task;
		}
	}
}
