/*
 * Launch activity shown before the game. It sets fullscreen landscape, asks for external-storage
 * read permission on API 23 and later, and runs the parent's update flow. When the parent calls
 * startGameActivity, a background thread checks every 100 ms until the permission is granted, or
 * goes on at once on older APIs. It then starts the Game activity through
 * onRequestPermissionsResult with code 11111, which also reads an invite link from the launching
 * intent. Invite links carry uid and iInRoom query parameters. At launch they go to native code
 * when an account id is present and otherwise stay in Game's static fields. onNewIntent handles
 * the same link for an activity that is already running.
 */
package com.minolio.fishparty;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.minolio.fishparty.ledou.Ledou;
import com.minolio.fishparty.update.NdkUpdateActivity;

public class PerGameActivity extends NdkUpdateActivity {

	/**
	 * Set in onCreate; the polling thread calls through it, so onCreate must have run before
	 * startGameActivity.
	 */
	public static PerGameActivity mPreThis = null;
	/**
	 * Loop flag for the polling thread. startGameActivity sets it to true, and it goes back to
	 * false once the game activity has been started.
	 */
	public static boolean s_bIsCurNeedCreateGameActivity = false;

	/**
	 * On API 23 and later this returns doing nothing until the permission is granted, and the
	 * caller's loop retries. Both start paths pass code 11111 with empty arrays, so no permission
	 * result is inspected there.
	 */
	protected void StartGameActivityTruly() {
		//检测是否有对应权限
		if (Build.VERSION.SDK_INT >= 23) {

			int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

			if (readPermission == PackageManager.PERMISSION_GRANTED) {
				onRequestPermissionsResult(11111, new String[] {}, new int[] { });
				s_bIsCurNeedCreateGameActivity = false;
			}
			else 
			{
				return;
			}
		}
		
		else
		{
			onRequestPermissionsResult(11111, new String[] {}, new int[] { });
			s_bIsCurNeedCreateGameActivity = false;
		}
	}
	
	@Override
	
	
	protected void startGameActivity() {
		// Set before the thread starts, so the loop makes at least one check.
		s_bIsCurNeedCreateGameActivity = true;

		Thread newThread = new Thread(new Runnable() {
		  @Override
		  public void run() {
			while (s_bIsCurNeedCreateGameActivity)
			{
				mPreThis.StartGameActivityTruly();

				// Sleeps only when another attempt is needed. After an interrupt the restored flag
				// makes each later sleep throw at once, so checks then repeat with no delay.
				if (s_bIsCurNeedCreateGameActivity)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				}
			}
		  }
		});
		newThread.start();
	}


	
   @Override  
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       // Codes other than 23333 and 11111, including the 10000 used in onCreate, do nothing here.
       switch (requestCode)
       {
           case 23333:
			   Toast.makeText(this, "===onRequestPermissionsResult===233333===", Toast.LENGTH_LONG).show();
			   // falls through to start the game
           case 11111:
           {
			// The Game activity is started before the invite is parsed, so a bad or missing invite
			// still starts the game.
			Intent intent = new Intent(this, Game.class);
			startActivity(intent);
			//邀请
			intent = getIntent();
			String scheme = intent.getScheme();
			Uri uri = intent.getData();
			String dataString = intent.getDataString();
			System.out.println("PerGameActivity.scheme:" + scheme + "====uri:" + uri + "===dataString:" + dataString);
			// A link counts as an invite only when the scheme matches and the data holds more than
			// the bare scheme string.
			if(scheme!=null && scheme.equals("seastar-games.tank")){
				if(dataString!=null && !dataString.equals("seastar-games.tank")){
					System.out.println("PerGameActivity.====seastar-games.tank==start");
					uri.getHost();
					String inviteUser = uri.getQueryParameter("uid");
					String inviteInRoom = uri.getQueryParameter("iInRoom");
					if (inviteUser != null && inviteInRoom != null) {
						int inRoom;
						try {
							inRoom = Integer.parseInt(inviteInRoom);
						} catch (NumberFormatException e) {
							// A non-numeric room leaves the switch without storing the invite; the
							// game has already been started.
							break;
						}
						Game.s_inviteUser = inviteUser;
						Game.s_inviteUserInRoom = inRoom;
						System.out.println("PerGameActivity.====seastar-games.tank===:"+Game.s_inviteUser);
						// When the account id is present, the invite goes straight to native code
						// and the stored user is cleared. Otherwise both values stay in the Game
						// fields.
						if (Ledou.Account_Open_Id != "")//已经登录上服务器
						{
							Game.nativeSetInviterUser(Game.s_inviteUser,Game.s_inviteUserInRoom);
							Game.s_inviteUser = "";
						}
					}
				}
			}
           }
           break;
           default:
           break;
       }
   }
   
   @Override
	protected void onNewIntent(Intent intent) {
	   // Parses the same kind of link as the launch path, but passes a valid invite straight to
	   // native code with no account check and without storing it. A non-numeric room is ignored.
	   String scheme = intent.getScheme();
       Uri uri = intent.getData();
       String dataString = intent.getDataString();
       System.out.println("PerGameActivity.scheme:"+scheme+"====uri:"+uri+"===dataString:"+dataString);
       if(scheme!=null && scheme.equals("seastar-games.tank")){
    	   if(dataString!=null && !dataString.equals("seastar-games.tank")){
	    	   System.out.println("PerGameActivity.====seastar-games.tank==start");
		       uri.getHost();
		       String inviteUser = uri.getQueryParameter("uid");
		       String roomParam = uri.getQueryParameter("iInRoom");
		       if (inviteUser != null && roomParam != null) {
			       try {
				       int inRoom = Integer.parseInt(roomParam);
				       System.out.println("PerGameActivity.====seastar-games.tank===:"+inviteUser+"==="+inRoom);
				       Game.nativeSetInviterUser(inviteUser, inRoom);
			       } catch (NumberFormatException e) {
			       }
		       }
    	   }
       }
		super.onNewIntent(intent);
	}

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Set full screen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏应用程序
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		mPreThis = this;
		
		// Only asks for permission here; the polling thread started by startGameActivity waits for
		// the grant.
		if (Build.VERSION.SDK_INT >= 23) {

			int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			//有权限，直接do anything.
			if (readPermission == PackageManager.PERMISSION_GRANTED) {
			} else {    //没有权限，向用户请求权限
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10000);
			}
		}
		
		// startGameActivity overrides a parent method, so the parent class decides when the game
		// is launched.
		initNativeGameConfig();
		initCheckUpdateUI();
		checkDynamicLibsUpdate();
	};

}
