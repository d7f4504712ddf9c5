/*
 * End-to-end Robolectric tests of the game shell. MainActivity is launched against a LoginServer
 * serving a temporary folder, and tests drive SDK events, HTTP replies and web view callbacks,
 * then read dialogs, views, started intents and the account sid. Events and replies are posted to
 * the main looper, so tests run it with idle or poll it with await before checking.
 */
package com.garnovan.cqll.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.uc.gamesdk.UCGameSdk;

import com.garnovan.cqll.aligames.utils.Logger;

import gameserver.LoginServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** What the app does, from BaseApplication and MainActivity as Robolectric starts them, on the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    /**
     * The login server serves files from this folder, and tests write extra replies such as
     * refused.json and level.json into it.
     */
    @Rule
    public TemporaryFolder www = new TemporaryFolder();
    private LoginServer server;
    /**
     * Every controller launched here is destroyed in close, so no activity or SDK receiver
     * outlives its test.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void startLoginServer() throws IOException {
        server = new LoginServer(www.getRoot());
        // MainActivity takes its login endpoint from this property, as the refused-login test
        // shows by pointing it at another file.
        System.setProperty("loginUrl", server.loginUrl());
    }

    @After
    public void close() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.destroy();
        }
        server.stop();
        System.clearProperty("loginUrl");
    }

    private MainActivity launch() {
        launched.add(Robolectric.buildActivity(MainActivity.class).setup());
        return launched.get(launched.size() - 1).get();
    }

    private static void idle() {
        // Runs every task already posted to the main looper, which is where UCGameSdk events and
        // HttpManager replies arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, waiting for replies from worker threads. */
    private static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 20 ms until the deadline: 10000 ms allows about 500 rounds, each of which
        // idles the looper before testing. A false result means the time ran out.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private MainActivity startGame() throws InterruptedException {
        MainActivity activity = launch();
        // agentWeb turns non-null once the login reply, answered from a worker thread, has loaded
        // the home page, hence await rather than a single idle.
        assertTrue("home page never loaded", await(() -> activity.agentWeb != null, 10000));
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        return activity.agentWeb.getWebCreator().getWebView();
    }

    private static String sid() {
        // UCGameSdk hands out a new random sid at each login, so a changed value means a new login
        // happened.
        return AccountInfo.instance().getSid();
    }

    @Test
    public void launchShowsLoadingScreen() {
        server.stop(); // no login answer may change the screen while it is read
        MainActivity activity = launch();
        // The first dialog shown is the loading dialog. It must not be cancellable while the
        // background image shows and the game container stays hidden.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertEquals("正在加载中，请稍候...", shadowOf((AlertDialog) loading).getMessage());
        assertTrue(loading.isShowing());
        assertFalse(shadowOf(loading).isCancelable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bg_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void launchBroughtToFrontFinishesAndStartsNothing() {
        // An activity brought to the front is expected to finish during create. The unspecified
        // orientation shows that UCGameSdk.initSdk never ran, since a successful portrait init
        // would set PORTRAIT.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).create();
        MainActivity activity = controller.get();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.destroy();
    }

    @Test
    public void networkCheckAsksForSettingsOrInitialisesSdk() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes launch show the settings dialog instead of
        // initialising the SDK, as the unchanged orientation confirms.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络未连接,请设置网络", shadowOf(dialog).getMessage());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, offline.getRequestedOrientation());
        assertEquals("设置", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(offline).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());

        offline.checkNetworkAndInit();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Turns System.exit into a SecurityException that carries the status. checkPermission
        // allows everything else, including removing this manager afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exit runs on a posted task, so idle throws, and the message proves the status
            // was 0.
            assertEquals("exit 0", assertThrows(SecurityException.class, GameShellTest::idle).getMessage());
        } finally {
            System.setSecurityManager(null);
        }

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the settings result reruns the check; UCGameSdk's init with a
        // game id and portrait orientation then sets PORTRAIT.
        shadowOf(offline).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("back from settings", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, offline.getRequestedOrientation());
    }

    @Test
    public void sdkInitFailureAndLoginFailureAndLogoutLogInAgain() {
        launch();
        idle();
        String sid = sid();
        // Every event but 14 is expected to start a new login. For example, after 2 the new login
        // brings a new random sid, so equals gives false, matching event == 14; after 14 the sid
        // stays.
        for (int event : new int[]{2, 5, 14, 13}) {
            UCGameSdk.defaultSdk().raise(event, "failed");
            idle();
            assertEquals("event " + event, event == 14, sid.equals(sid()));
            sid = sid();
        }
    }

    @Test
    public void loginPostsSidAndLoadsHomePage() throws Exception {
        MainActivity activity = startGame();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
        // The home page is the server's index.html over https with the sid as a query parameter,
        // and the page gets the JsBridge as androidObject.
        assertEquals("https://" + server.address() + "/index.html?sid=" + sid(), shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(shadowOf(webView(activity)).getJavascriptInterface("androidObject") instanceof MainActivity.JsBridge);
    }

    private static boolean retryShown() {
        return "进入游戏失败,请重试".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void loginRefusedOrServerAbsentLeavesLoadingScreen() throws Exception {
        // A reply with code 1 counts as refused: its url is not loaded and agentWeb stays null.
        Files.writeString(www.newFile("refused.json").toPath(), "{\"code\":1,\"url\":\"//elsewhere\"}");
        System.setProperty("loginUrl", "http://" + server.address() + "/refused.json");
        MainActivity refused = launch();
        assertTrue(await(GameShellTest::retryShown, 5000));
        assertNull(refused.agentWeb);

        // With the server stopped the post fails, which also ends in the retry prompt; its
        // positive button logs in again and brings a new sid.
        server.stop();
        MainActivity absent = launch();
        assertTrue(await(GameShellTest::retryShown, 5000));
        assertEquals(View.GONE, absent.findViewById(R.id.container).getVisibility());
        String sid = sid();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotEquals("retry logs in again", sid, sid());
    }

    @Test
    public void gamePageHidesLoadingAndServesCacheSetUpAtAppStart() throws Exception {
        MainActivity activity = startGame();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing the page hides the background image and dismisses the loading dialog.
        client.onPageFinished(webView, webView.getUrl());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_bg_image).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        File json = www.newFile("level.json");
        String url = "http://" + server.address() + "/level.json";
        // The file holds 1 and then 2, yet both requests answer 1, because the first reply is
        // cached as one file under CacheWebViewCache. A .php url gets null, so the web view loads
        // it itself.
        for (String level : new String[]{"1", "2"}) {
            Files.writeString(json.toPath(), level);
            assertEquals("1", new String(client.shouldInterceptRequest(webView, url).getData().readAllBytes()));
        }
        assertEquals(1, new File(activity.getCacheDir(), "CacheWebViewCache").list().length);
        assertNull(client.shouldInterceptRequest(webView, url.replace(".json", ".php")));

        ViewGroup container = activity.findViewById(R.id.container);
        // A connect error shows the error layout, which AgentWeb adds as the container's last
        // child.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", url);
        TextView errorPage = (TextView) container.getChildAt(container.getChildCount() - 1);
        assertTrue(errorPage.getText().toString().contains("页面加载失败"));
    }

    @Test
    public void pagePaysThroughSdkUnpaidUnlessTestCreatesOrder() throws Exception {
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(webView(startGame()))
                .getJavascriptInterface("androidObject");
        String[] keys = {"amount", "cpOrderId", "accountId", "signType", "callbackInfo", "notifyUrl", "sign"};
        JSONObject order = new JSONObject();
        for (String key : keys) {
            // Each field's value is its key plus 1, for example amount1, so the log can be matched
            // field by field.
            order.put(key, key + "1");
        }
        // Logger writes only while debug is on. Both switches live in process-wide state, so
        // finally turns them off again for later tests.
        Logger.setDebug(true);
        bridge.ucJiuyouPay(order.toString());
        // Malformed JSON must pay nothing: splitting on two sdkParams markers gives three parts,
        // one marker per valid call.
        bridge.ucJiuyouPay("{not json");
        UCGameSdk.defaultSdk().setCreatesOrders(true);
        try {
            bridge.ucJiuyouPay(order.toString());
            idle();
        } finally {
            UCGameSdk.defaultSdk().setCreatesOrders(false);
            Logger.setDebug(false);
        }
        String log = ShadowLog.getLogsForTag("UCgame").toString();
        for (String key : keys) {
            assertTrue(key, log.contains(key + "=" + key + "1"));
        }
        // The first valid call gets UCGameSdk's unpaid answer (event 8), and the one with orders
        // created gets event 7; each message ends with the amount.
        assertTrue(log.contains("支付界面关闭amount1,") && log.contains("订单已生成，获取支付结果请留意服务端回调amount1,"));
        assertEquals("malformed json pays nothing", 3, log.split("sdkParams:").length);
    }

    private static void answerExitDialog(MainActivity activity, int button) {
        // The back key is consumed and opens UCGameSdk's exit dialog. The click raises 15 or 16 on
        // the main looper, and idle delivers it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void backKeyAsksSdkToExit() {
        MainActivity activity = launch();
        // Cancel keeps the activity. Exit finishes it, starts the home screen and kills the
        // process, which Robolectric records instead of dying.
        answerExitDialog(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse("cancel keeps the game", activity.isFinishing());
        answerExitDialog(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void closeDestroysWebViewAndUnregistersReceiver() throws Exception {
        WebView webView = webView(startGame());
        // Removing the controller from the list keeps close from destroying it a second time.
        launched.remove(0).destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        String sid = sid();
        // Event 13 otherwise leads to a new login, as the event test shows, so the unchanged sid
        // proves the receiver was unregistered on destroy.
        UCGameSdk.defaultSdk().raise(13, null);
        idle();
        assertEquals("no receiver logs in again", sid, sid());
    }
}
