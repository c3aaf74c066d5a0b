/*
 * Calls the static Ledou entry points with a running Game and checks what reaches the SDK, the
 * listeners and the engine. The GPApi from GPApiFactory has result codes (initCode, payCode,
 * uploadCode, exitCode) that tests set before a call. tearDown resets them together with the APPID
 * setting and PerGameActivity.mPreThis. Results are read from log lines under two tags, from
 * toasts, and from "tanktank.Game." system properties that record engine calls with their
 * arguments. setUp clears those properties before a new Game is built, so each test sees only its
 * own calls.
 */
package com.minolio.fishparty.ledou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.flamingo.sdk.access.GPApi;
import com.flamingo.sdk.access.GPApiFactory;
import com.ixlavik.lingdo.channel.IDreamskyApplication;
import com.ixlavik.lingdo.channel.XXHelperSDK;
import com.ixlavik.lingdo.lib.config.ConfigManager;
import com.minolio.fishparty.Game;
import com.minolio.fishparty.PerGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The sign-in/billing jobs, run from Ledou's entry points on a running Game. */
@RunWith(RobolectricTestRunner.class)
public class LedouTest {
    private static final String SDK = "XXHelperSDK";
    private static final String LEDOU = "LineFollower";
    /**
     * Charge requests are '&'-separated key=value pairs. This one has an integer price and a
     * description, so it reaches buy.
     */
    private static final String CHARGE = "productId=p1&price=6&productName=Gem&productDesc=60 gems";

    private final GPApi gp = GPApiFactory.getGPApi();
    private ActivityController<Game> controller;
    private Game game;

    @Before
    public void setUp() {
        clearNatives();
        // The switch-account flag is static, so it is reset here; otherwise a value from an
        // earlier test would change logout and login results.
        Game.s_bSwitchAccountIgnoreLogout = false;
        controller = Robolectric.buildActivity(Game.class).setup();
        game = controller.get();
    }

    @After
    public void tearDown() {
        gp.reset();
        ConfigManager.getInstance().setValue("XXHelper_APPID", "YOUR_APP_ID");
        PerGameActivity.mPreThis = null;
    }

    private static String nat(String method) {
        // null means the engine method was not called; "" means it was called with no arguments.
        return System.getProperty("tanktank.Game." + method);
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    private static String lastLog(String tag) {
        List<String> l = logs(tag);
        // null when nothing has been logged under the tag.
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** The order id the plug-in logged (its only debug-level line) before calling buy. */
    private static String orderId() {
        // Logs must be reset before the charge call; otherwise an order id from an earlier call
        // would be found first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SDK)) {
            if (item.type == Log.DEBUG) {
                return item.msg;
            }
        }
        return null;
    }

    /** Forgets the engine stand-in's recorded native calls. */
    private static void clearNatives() {
        for (String k : System.getProperties().stringPropertyNames()) {
            if (k.startsWith("tanktank.")) {
                System.clearProperty(k);
            }
        }
    }

    private static void clearRecords() {
        // Clears both the recorded engine calls and the log lines, so the next call in the same
        // test is judged on its own.
        clearNatives();
        ShadowLog.reset();
    }

    @Test
    public void init_reportsSuccessToTheListenerAndForwardsOnCreate() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IDreamskyApplication);
        assertTrue(logs(SDK).contains("IDreamskyApplication onCreate"));
        List<String> sdk = logs(SDK);
        int appId = sdk.indexOf("APP_ID:YOUR_APP_ID");
        int result = sdk.indexOf("GPSDKInitResult mInitErrCode: 0");
        // The APP_ID line has to come before the init result 0, and the plug-in's onCreate after
        // both.
        assertTrue(appId >= 0 && result > appId && sdk.indexOf("onCreate") > result);
        // InitListener.onSuccess's own log line (onError logs a different one).
        assertEquals("\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\u0279\ufffd", lastLog(LEDOU));
    }

    @Test
    public void init_withEmptyAppIdReportsAnError_andFailedInitRefusesLogin() {
        ShadowLog.reset();
        // With an empty APPID the SDK logs its parameter error and never reports a successful
        // init.
        ConfigManager.getInstance().setValue("XXHelper_APPID", "");
        Ledou.InitLedou(null);
        assertTrue(logs(SDK).contains("渠道参数不能为空"));
        assertFalse(logs(SDK).contains("GPSDKInitResult mInitErrCode: 0"));
        assertEquals("\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd", lastLog(LEDOU));

        ConfigManager.getInstance().setValue("XXHelper_APPID", "YOUR_APP_ID");
        // A non-zero initCode makes the plug-in log the same failure line as the empty APPID.
        gp.initCode = 1;
        Ledou.InitLedou(null);
        assertEquals("\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd", lastLog(LEDOU));
        // Signed in on the SDK, but the plug-in is not initialised: login fails without asking it.
        gp.signIn("u1", "t1");
        Ledou.LoginLedou();
        assertEquals("login fail!", ShadowToast.getTextOfLatestToast());
        // A failed login sets the engine's login interrupt to 0 and never calls the login
        // callback.
        assertEquals("0", nat("nativeSetWeiBoLoginInterrupt"));
        assertNull(nat("nativeLoginWeiBoSdkCallback"));
    }

    @Test
    public void login_notSignedInFails() {
        Ledou.LoginLedou();
        assertEquals("login fail!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", nat("nativeSetWeiBoLoginInterrupt"));
        assertNull(nat("nativeLoginWeiBoSdkCallback"));
    }

    @Test
    public void login_signedInHandsOpenIdGameIdAndSessionToTheEngine() {
        Game.s_bSwitchAccountIgnoreLogout = true;
        gp.signIn("u1", "t1");
        Ledou.LoginLedou();
        // The callback gets the SNS_LEDOU ordinal, then 1, then a query with the signed-in user as
        // open id, the APPID as game id and the token as session id.
        assertEquals(Game.SnsType.SNS_LEDOU.ordinal() + ",1,ld_open_id=u1&ld_game_id=YOUR_APP_ID&ld_session_id=t1",
                nat("nativeLoginWeiBoSdkCallback"));
        assertEquals("1", game.getSharedPreferences("tank_login_info", Context.MODE_PRIVATE)
                .getString("third_part_login", null));
        // A successful login stores third_part_login as "1" and clears the switch-account flag.
        assertFalse(Game.s_bSwitchAccountIgnoreLogout);
        assertNull(nat("nativeSetWeiBoLoginInterrupt"));
    }

    @Test
    public void logout_kicksOutUnlessSwitchingAccount() {
        Ledou.LougoutLedou();
        assertEquals("0", nat("nativeSetWeiBoLoginInterrupt"));
        // A plain logout also tells the engine to log out or exit with 1. When the account is
        // being switched, only the interrupt is sent.
        assertEquals("1", nat("nativeLogoutOrExitGame"));

        clearRecords();
        Game.s_bSwitchAccountIgnoreLogout = true;
        Ledou.LougoutLedou();
        assertEquals("0", nat("nativeSetWeiBoLoginInterrupt"));
        assertNull(nat("nativeLogoutOrExitGame"));
    }

    @Test
    public void charge_unpaidCancelsAndClosesTheRechargePage() {
        ShadowLog.reset();
        Ledou.ShowChargePage(CHARGE, "ext");
        String orderId = orderId();
        // Each charge creates a 36-character order id.
        assertEquals(36, orderId.length());
        // The SDK line joins order id, price, name and description with '?'.
        assertTrue(logs(SDK).contains("orderId/price/product_name/productDes:" + orderId + "?6?Gem?60 gems"));
        assertTrue(logs(SDK).contains("用户取消"));
        assertEquals("onCancel", lastLog(LEDOU));
        // With no payCode set the payment is cancelled: the recharge page is closed and
        // g_isStartThirdRecharge is cleared.
        assertEquals("", nat("nativeCloseSDKRechargePage"));
        assertFalse(Game.g_isStartThirdRecharge);
    }

    @Test
    public void charge_eachPayCodeReachesItsOutcome() {
        // Codes 0, 3 and 7 end in success; the others listed end in a failure line beginning with
        // "{code:". In both cases the page closes.
        int[] success = {0, 3, 7};
        int[] failure = {-2, 1, 2, 5, 8, 1000, 42};
        for (int code : success) {
            clearRecords();
            gp.payCode = code;
            Ledou.ShowChargePage(CHARGE, "ext");
            assertEquals("code " + code, "{sdkOrderID:" + orderId() + " extrasParams:ext}", lastLog(LEDOU));
            assertEquals("", nat("nativeCloseSDKRechargePage"));
            assertFalse(Game.g_isStartThirdRecharge);
        }
        for (int code : failure) {
            clearRecords();
            gp.payCode = code;
            Ledou.ShowChargePage(CHARGE, "ext");
            assertTrue("code " + code, lastLog(LEDOU).startsWith("{code:"));
            assertEquals("", nat("nativeCloseSDKRechargePage"));
            assertFalse(Game.g_isStartThirdRecharge);
        }

        // -1 (no login) cancels and also reports logout through the login callback.
        clearRecords();
        // LoginLedou runs first without a sign-in, so code -1 can also reach the logout callback
        // that the login registers.
        Ledou.LoginLedou();
        gp.payCode = -1;
        Ledou.ShowChargePage(CHARGE, "ext");
        assertEquals("onCancel", lastLog(LEDOU));
        assertEquals("1", nat("nativeLogoutOrExitGame"));
        assertFalse(Game.g_isStartThirdRecharge);

        // 6 (still polling) reports nothing and leaves the page open.
        clearRecords();
        gp.payCode = 6;
        Ledou.ShowChargePage(CHARGE, "ext");
        // Code 6 produces no listener line, no page close, and leaves the recharge flag set.
        assertTrue(logs(LEDOU).isEmpty());
        assertNull(nat("nativeCloseSDKRechargePage"));
        assertTrue(Game.g_isStartThirdRecharge);
    }

    @Test
    public void charge_priceRules() {
        // A non-integer price reaches no buy; the listener hears a pay error and the page closes.
        ShadowLog.reset();
        Ledou.ShowChargePage("productId=p1&price=6.5&productName=Gem", "ext");
        // With no productDesc in the request, the logged description is "Acme".
        assertTrue(logs(SDK).get(logs(SDK).size() - 1).endsWith("?6.5?Gem?Acme"));
        assertTrue(lastLog(LEDOU).startsWith("{code:"));
        assertEquals("", nat("nativeCloseSDKRechargePage"));
        assertFalse(Game.g_isStartThirdRecharge);

        // A missing price, or an item without a value, never reaches the plug-in.
        for (String bad : new String[] {"productId=p1&productName=Gem", "a="}) {
            clearRecords();
            Ledou.ShowChargePage(bad, "ext");
            assertFalse(logs(SDK).contains("恭喜你->我们到达Pay"));
            // These requests stop before payment, so the recharge page is never closed and the
            // flag stays true.
            assertTrue(Game.g_isStartThirdRecharge);
        }

        // A negative price is charged as 0.
        clearRecords();
        Ledou.ShowChargePage("productId=p1&price=-5&productName=Gem", "ext");
        assertTrue(logs(SDK).contains("用户取消"));
        // A price of -5 is logged and charged as 0.
        assertTrue(logs(SDK).contains("orderId/price/product_name/productDes:" + orderId() + "?0?Gem?Acme"));
    }

    @Test
    public void roleData_onlyType3UploadsTheEngineRole() {
        ShadowLog.reset();
        // The engine stand-in's guild name is empty, so the tanke_string_wu text is looked up.
        Ledou.AddUpGameData(3);
        assertEquals("", nat("getUserGuildName"));
        assertTrue(logs(SDK).contains("上报的信息为:12;10001;Player1;1;1"));
        // The upload result comes back through the main looper, so it is idled before the last
        // line is read. The default uploadCode fails and 0 succeeds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("上报数据回调:失败", lastLog(SDK));

        gp.uploadCode = 0;
        Ledou.AddUpGameData(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("上报数据回调:成功", lastLog(SDK));

        clearRecords();
        Ledou.AddUpGameData(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Any type other than 3 only sets the extra bundle and uploads nothing.
        assertEquals("[setExtraBundle]", logs(SDK).toString());
    }

    @Test
    public void exit_defaultShowsTheGamesOwnDialog() {
        PerGameActivity pre = Robolectric.buildActivity(PerGameActivity.class).get();
        // The launcher activity is built but not created. exitGame must finish it and ask the
        // engine for its own exit dialog, leaving Game running.
        PerGameActivity.mPreThis = pre;
        Ledou.exitGame();
        assertTrue(pre.isFinishing());
        assertEquals("", nat("nativeShowModeGarageExitdlg"));
        assertFalse(game.isFinishing());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void exit_directCode1GoesHomeEndsRecordingAndFinishes_otherCodesNothing() {
        // Exit code 3 does nothing. Code 1 sets the bundle without an upload, goes home, ends
        // recording and finishes Game.
        gp.exitCode = 3;
        Ledou.exitGame();
        assertNull(nat("nativeShowModeGarageExitdlg"));
        assertFalse(game.isFinishing());

        gp.exitCode = 1;
        ShadowLog.reset();
        Ledou.exitGame();
        assertTrue(logs(SDK).contains("setExtraBundle"));
        assertFalse(logs(SDK).toString().contains("上报的信息为"));
        assertHome();
        assertEquals("", nat("EndRecordVedio"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void focusExit_destroysReleasesAndFinishes() {
        ShadowLog.reset();
        // FocusExit does not depend on exitCode: it destroys the plug-in, goes home, ends
        // recording and finishes Game.
        Ledou.FocusExit();
        assertTrue(logs(SDK).contains("onDestroy"));
        assertHome();
        assertEquals("", nat("EndRecordVedio"));
        assertTrue(game.isFinishing());
    }

    private void assertHome() {
        // Reads the next intent started from Game, which has to be a new-task launch of the home
        // screen.
        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void lifecycle_reachesThePlugin() {
        ShadowLog.reset();
        // Each lifecycle step is forwarded to the plug-in in the order it happens.
        // onActivityResult is called directly between the two runs.
        controller.pause().stop().restart().resume().newIntent(new Intent());
        Ledou.onActivityResult(1, 2, null);
        controller.pause().stop().destroy();
        assertEquals("[onPause, onStop, onRestart, onStart, onResume, onNewIntent, onActivityResult, onPause, onStop, onDestroy]",
                logs(SDK).toString());
    }

    @Test
    public void queries_andNumberRules() {
        assertFalse(Ledou.IsCanSwitchAccount());
        assertFalse(Ledou.IsCanLogoutAccount());
        assertEquals("YOUR_CHANNEL_ID", Ledou.GetChannelId());
        ShadowLog.reset();
        Ledou.ChangeAccountLedou();
        Ledou.EnterPlatformLedou();
        assertTrue(logs(LEDOU).isEmpty());

        assertTrue(Ledou.isInteger("42"));
        // Ledou.isInteger accepts digits only: a sign, a decimal point or an empty string fails.
        assertFalse(Ledou.isInteger("-42") || Ledou.isInteger("4.2") || Ledou.isInteger(""));
        // isDecimal needs a dot, with digits optional on both sides, so even "." alone passes.
        // Empty and null fail.
        assertTrue(Ledou.isDecimal("1.5") && Ledou.isDecimal(".5") && Ledou.isDecimal("5.") && Ledou.isDecimal("."));
        assertFalse(Ledou.isDecimal("") || Ledou.isDecimal(null));
        // XXHelperSDK.isInteger accepts a leading + or -, unlike Ledou.isInteger.
        assertTrue(XXHelperSDK.isInteger("5") && XXHelperSDK.isInteger("+5") && XXHelperSDK.isInteger("-5"));
        assertFalse(XXHelperSDK.isInteger("5.0"));
    }
}
