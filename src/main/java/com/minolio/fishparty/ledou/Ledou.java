/*
 * Connects the game activity to the IdsLingdo SDK and turns SDK events into calls on the native
 * side of Game. InitLedou registers the init, login and exit listeners before it calls initialize
 * and onCreate. Because of that order, every later SDK event lands in these static handlers. The
 * lifecycle methods pass each Activity callback through with Game.mThis as the context. Login,
 * logout, charge and exit results go back through Game's native methods. The shared state lives in
 * Game's static fields g_isStartThirdRecharge, s_bSwitchAccountIgnoreLogout and mThis.
 */
package com.minolio.fishparty.ledou;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ixlavik.lingdo.api.IdsLingdo;
import com.ixlavik.lingdo.common.bean.UserInfo;
import com.minolio.fishparty.Game;
import com.minolio.fishparty.PerGameActivity;
import com.wellemex.ledou.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Ledou {
	private static final String TAG = "LineFollower";
    public static String Account_Open_Id = "";
    public static String Last_Time_Account_Open_Id = "";
    public static boolean Is_Need_Login_Imm = false;

    //初始化监听
	private static IdsLingdo.InitListener initListener = new IdsLingdo.InitListener(){

		@Override
		public void onError(String message) {
			
			Log.e(TAG, "\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd");
		}

		@Override
		public void onSuccess() {
			
			Log.e(TAG, "\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\u0279\ufffd");
		}
		
	};
	
	
	//游戏参数
	public static String s_strLoginParam = "";
	//离开游戏确认对话框监听
	private static IdsLingdo.OnGameExitCallBack exitNotify = new IdsLingdo.OnGameExitCallBack() {
		
		// The SDK gives no exit prompt of its own here, so the game's native exit dialog is shown
		// in its place.
		@Override
		public void onNoConfirmDialogExit() {
			Game.nativeShowModeGarageExitdlg();
		}
		
		@Override
		public void onGameExit() {
			// Reports role data with dataType 7 before the SDK releases its resources, then stops
			// the recording and finishes the activity. FocusExit runs the same steps and also
			// calls onDestroy.
			AddUpGameData(7);
			IdsLingdo.releaseSdkResource(Game.mThis);
			Game.EndRecordVedio();
			Game.mThis.finish();
		}
	};
	
	//登陆监听
	private static IdsLingdo.LoginListener loginListener = new IdsLingdo.LoginListener() {
		@Override
		public void onSuccess(UserInfo userInfo) {
			// Builds a query string such as "ld_open_id=a1&ld_game_id=5&ld_session_id=s9" and
			// passes it to native code with status 1, which marks a successful login.
			String strParam = "";
			strParam += "ld_open_id="+userInfo.openId;
			strParam += "&ld_game_id="+userInfo.gameId;
			strParam += "&ld_session_id="+userInfo.sessionId;
			Game.nativeLoginWeiBoSdkCallback(Game.SnsType.SNS_LEDOU.ordinal(),1,strParam);//登录成功
			Game.saveAndroidLoginInfoInSharedPreference("third_part_login".getBytes(), "1".getBytes());
			
			Log.i(TAG, "onUserLoggedIn ===loginState ==strParam="+strParam);
			// Clears the switch-account flag, so any later onLogout counts as a real logout again.
			Game.s_bSwitchAccountIgnoreLogout = false;
			IdsLingdo.showFloatView(Game.mThis);
		}
		
		@Override
		public void onLogout() {
			// Each non-success outcome (logout, failure, cancel) clears the native login-interrupt
			// state.
			Game.nativeSetWeiBoLoginInterrupt(0);
			// During an account switch the SDK's logout is ignored, so the player is not kicked
			// out.
			if (Game.s_bSwitchAccountIgnoreLogout == false)
				Game.nativeLogoutOrExitGame(1);//踢出游戏
		}

		@Override
		public void onFailed(int code, String message) {
			Game.nativeSetWeiBoLoginInterrupt(0);
			Toast.makeText( Game.mThis, "login fail!", Toast.LENGTH_LONG ).show();
		}

		@Override
		public void onCancel() {
			Game.nativeSetWeiBoLoginInterrupt(0);
		}
	};
	
	private static void showToastView(String text){  
    }  

    private void wjdc(){
	}
    
    /**************************************************************************
     *  初始化灵豆SDK
     * ************************************************************************
     * ************************************************************************/
    public static void InitLedou(Bundle savedInstanceState)
    {
    	//灵豆初始化代码
    	IdsLingdo.setInitListener(initListener);
    	// The listeners are set before initialize, so they are already in place when the SDK
    	// reports its first result.
    	IdsLingdo.setLoginListener(loginListener);
    	IdsLingdo.setExitNotify(exitNotify);
    	IdsLingdo.Settings settings = new IdsLingdo.Settings("YOUR_APP_ID","YOUR_APP_KEY");
    	IdsLingdo.initialize(Game.mThis, settings);
    	IdsLingdo.onCreate(Game.mThis, savedInstanceState);   
    }
    
	public static void getOpen(){
    }

	public static void onStart()
	{
		IdsLingdo.onStart(Game.mThis);
	}
	
	
	public static void onPause() {
		IdsLingdo.onPause(Game.mThis);
		// The float view calls are wrapped so that an exception there cannot stop the lifecycle
		// forwarding.
		try {
			IdsLingdo.dismissFloatView(Game.mThis);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}

	public static void onResume() {
		
		IdsLingdo.onResume(Game.mThis);
		try {
			IdsLingdo.showFloatView(Game.mThis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	  
	public static void onStop() {
		IdsLingdo.onStop(Game.mThis);
			   
	}

	public static void onDestroy()
	{
		IdsLingdo.onDestroy(Game.mThis);
	}

	public static void onRestart()
	{
		IdsLingdo.onRestart(Game.mThis);
	}

	public static void onNewIntent(Intent intent)
	{
		IdsLingdo.onNewIntent(intent);
	}

	public static void onSaveInstanceState(Bundle outState)
	{
		IdsLingdo.onSaveInstanceState(Game.mThis, outState);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		IdsLingdo.onActivityResult(Game.mThis, requestCode, resultCode, data);
	}
	
	
    /**
     * Shows or hides the SDK floating view on request, and swallows any exception the same way
     * onPause and onResume do.
     */
    public static void ShowFloatView(Boolean bShow){
    	try {
			if (bShow)
				IdsLingdo.showFloatView(Game.mThis);
			else
				IdsLingdo.dismissFloatView(Game.mThis);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	 public static void LoginLedou(){

    	Log.i(TAG, "===start loginledou===");
    	
    	//调用灵豆SDK登陆接口
    	IdsLingdo.login(Game.mThis);
   }
   
	  public static void LougoutLedou(){
		  //调用灵豆SDK登出接口
		  IdsLingdo.logout(Game.mThis);
		}
	  public static void ChangeAccountLedou(){
		  //调用灵豆SDK账号切换接口（注意：与登陆接口的区别）
		  	IdsLingdo.changeAccount(Game.mThis);
		}
	  
	public static boolean IsCanSwitchAccount()
	{
		// 1001: SDK function id for account switching
		return IdsLingdo.isFuncSupport(1001);
	}
	
	public static boolean IsCanLogoutAccount()
	{
		// 1000: SDK function id for logout
		return IdsLingdo.isFuncSupport(1000);
	}

	  public static void ShowChargePage(String strchargeParams, String strUserInfo) {
			
			 // Each charge callback reads this flag, so the native recharge page is closed once
			 // and the flag is then cleared.
			 Game.g_isStartThirdRecharge = true;

		        try{
			        HashMap<String, String> tradeInfo = new HashMap<String, String>();
			        // Splits a string like "productId=p1&price=6&amount=60" into key/value pairs.
			        // An item without '=' makes tmp[1] throw, and a missing price makes parseFloat
			        // throw. The catch below takes both, so no charge is sent.
			        for (String strItem : strchargeParams.split("&")) {
			            String[] tmp = strItem.split("=");
			            tradeInfo.put(tmp[0], tmp[1]);
			        }
			        String productId = (String)tradeInfo.get("productId");
			        float price = Float.parseFloat((String)tradeInfo.get("price"));
			        String productDesc = (String)tradeInfo.get("productDesc");
			        String payRate = (String)tradeInfo.get("payRate");
			        String serverId = (String)tradeInfo.get("serverId");
			        String monetaryUnit = (String)tradeInfo.get("monetaryUnit");
			        String productName = (String)tradeInfo.get("productName");
			        productId = (String)tradeInfo.get("productId");
			        String quantifier = (String)tradeInfo.get("quantifier");
			        String amount = (String)tradeInfo.get("amount");
			     

					Map<Object,Object> orderMap = new HashMap<Object,Object>(0);
					// The float is turned back into text, so a price of 6 is sent as "6.0".
					orderMap.put("wapMoney",price+"");
					orderMap.put("notifyurl", "");
					orderMap.put("amount", amount);
					orderMap.put("extral_info", strUserInfo);
					orderMap.put("productName", productName);
					orderMap.put("serverId", serverId);
					orderMap.put("rate", payRate);
					orderMap.put("product_des", productDesc);//商品描述
					orderMap.put("product_id",productId);//商品Id
					orderMap.put("quantifier",quantifier);
					orderMap.put("monetaryunit", monetaryUnit);
					
					IdsLingdo.charge(Game.mThis, orderMap, new IdsLingdo.ChargeListener() {
						@Override
						public void onCancel() {
							Log.i(TAG, "onCancel");
							// Closes the native recharge page only while the charge started here
							// is still pending. onFailed and onSuccess do the same.
							if(Game.g_isStartThirdRecharge == true)
							{
								Game.nativeCloseSDKRechargePage();
								Game.g_isStartThirdRecharge = false;
							}
						};
						@Override
						public void onFailed(int code, String message) {
							String codeStr = "code:" + code;
							String messageStr = "message:" + message;
							String rs = "{" + codeStr + " " + messageStr + "}";
							Log.i(TAG, rs);
							if(Game.g_isStartThirdRecharge == true)
							{
								Game.nativeCloseSDKRechargePage();
								Game.g_isStartThirdRecharge = false;
							}
						};
						@Override
						public void onSuccess(String sdkOrderID, String extrasParams) {
							String sdkOrderIDStr = "sdkOrderID:" + sdkOrderID;
							String extrasParamsStr = "extrasParams:" + extrasParams;
							String rs = "{" + sdkOrderIDStr + " " + extrasParamsStr + "}";
							Log.i(TAG, rs);
							if(Game.g_isStartThirdRecharge == true)
							{
								Game.nativeCloseSDKRechargePage();
								Game.g_isStartThirdRecharge = false;
							}
						};
					});
		 }
		        catch (Exception e) {
					e.printStackTrace();
				}
		}
	 
		public static String GetChannelId(){
			return IdsLingdo.getChannelId();
		}

		public static String GetUserId(){
			return "";
		}
   
		/**
		 * Fills a Bundle of role and server fields and hands it to the SDK. dataType marks the
		 * moment of the report, and both exit paths use 7.
		 */
		public static void AddUpGameData(int dataType){
			//增加灵豆统计代码

			//roleName  角色名
			//roleLevel 角色等级
			//roleId 角色id
			//serverId  服务器id
			//serverName  服务器名
			//balance 游戏币余额
			//vipLevel 用户充值等级
			//partyName 帮会名称
			//roleCTime 角色注册时间
			//roleLevelMTime 当前时间，单位：秒
			//zoneId 分区id
			//zoneName 分区名称
			//dataType 调用此接口填角色数据的时机类型
			
			Bundle bundle = new Bundle();
			bundle.putString("roleName",Game.getUserName());
			bundle.putString("roleLevel", Game.getUserLevel());
			bundle.putString("roleId", Game.getUserId_2());
			bundle.putString("serverId", "1");
			bundle.putString("serverName", Game.GetDbIdentity());
			bundle.putString("balance", Game.getUserCash());
			bundle.putString("vipLevel", Game.getUserVip());
			String guildName = Game.getUserGuildName();
			// A player with no guild is reported with a localized string resource in place of the
			// empty name.
			if(guildName.isEmpty() || guildName == ""){
				guildName = Game.mThis.getString(R.string.tanke_string_wu);
			}
			bundle.putString("partyName", guildName);
			String roleCTime = Game.getRegisterTime();
			// Long.parseLong throws NumberFormatException if the register time is not numeric, and
			// nothing here catches it.
			bundle.putLong("roleCTime", Long.parseLong(roleCTime));
			// Converts milliseconds to whole seconds, so 12345678 ms becomes 12345.
			bundle.putLong("roleLevelMTime", System.currentTimeMillis() / 1000L);
			bundle.putString("zoneId", "1");
			bundle.putString("zoneName", "");
			bundle.putString("open_id", Account_Open_Id);
			bundle.putInt("dataType", dataType);
			IdsLingdo.setExtraBundle(bundle);
		}
		
  	  public static void EnterPlatformLedou() {

  		//灵豆SDK进入用户中心接口
  			try {
            	// Opens the SDK user center. The callback only logs, and any exception from the
            	// call is caught and printed.
            	IdsLingdo.showDashboard(Game.mThis,new IdsLingdo.OnCallBack() {
  				
  				@Override
  				public void onComplete() {
  					Log.e(TAG, "enterPlatform");
  				}
  			});
  		} catch (Exception e) {
			e.printStackTrace();
		}
    	  }
  	  
  	/**
  	 * Forced exit: it runs the same steps as onGameExit but also calls the SDK's onDestroy before
  	 * releasing resources.
  	 */
  	public static void FocusExit(){
  		AddUpGameData(7);
  		IdsLingdo.onDestroy(Game.mThis);
  		IdsLingdo.releaseSdkResource(Game.mThis);
		Game.EndRecordVedio();
		Game.mThis.finish();
  	}

  	public static void exitGame() {
  		// The pre-game activity may already be gone, so it is finished only when it is still
  		// referenced.
  		if (PerGameActivity.mPreThis != null) {
  			PerGameActivity.mPreThis.finish();
  		}
  		IdsLingdo.exit(Game.mThis);
	}

  	/**
	 * @param str
	 * @return 是否是整数
	 */
	public static boolean isInteger(String str) {
		if (null == str) {
			return false;
		}
		// Matches one or more ASCII digits only, so "12" is true while "", "-1" and "1.5" are
		// false.
		Pattern pattern = Pattern.compile("[0-9]+");
		return pattern.matcher(str).matches();
	}

	/**
	 * @param str
	 * @return 是否是小数
	 */
	public static boolean isDecimal(String str) {
		if (null == str || "".equals(str)) {
			return false;
		}
		// Digits, an optional dot, then digits, so "12", "12.", ".5" and even "." match. The empty
		// string would match too, which is why it is rejected above.
		Pattern pattern = Pattern.compile("[0-9]*(\\.?)[0-9]*");
		return pattern.matcher(str).matches();
	}
}
