/*
 * Hosts the game in a WebView once the platform SDK has initialised and logged the user in.
 * onCreate shows a blocking progress dialog and registers eventReceiver, then checkNetworkAndInit
 * starts SDK initialisation once a network is available. The receiver's handlers chain init
 * success into login, and login success into fetchHomeUrl. fetchHomeUrl trades the session id for
 * the game URL and calls setupWebView. The page calls back into JsBridge to start payments, and
 * the back key hands exit to the SDK, whose exit event ends the process. Init, login and URL-fetch
 * failures loop back to retry the step rather than ending the activity.
 */
package com.garnovan.cqll.aligames;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.garnovan.cqll.aligames.utils.Logger;
import com.garnovan.cqll.aligames.utils.NetworkUtils;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends Activity {
    //正式游戏分配的gameID
    public static final int GAME_ID = 753274;
    private final static String TAG = "UCgame";

    private String homeUrl = "";//分配的进入游戏首页地址
    /**
     * Read from the loginUrl system property when one is set, else the default shown; fetchHomeUrl
     * posts the session id here.
     */
    private String loginUrl = System.getProperty("loginUrl", "https://game.example/Sdk/CQLL/Uczbcq/login");

    /**
     * Created once in onCreate and shown until the first page finishes loading in webViewClient.
     */
    private ProgressDialog loadingDialog;

    private ImageView bgImageView;

    public AgentWeb agentWeb;

    public AgentWeb.PreAgentWeb preAgentWeb;

    private RelativeLayout container;

    /**
     * Set only in handleLaunch when this instance was brought to front. In that case the lifecycle
     * methods only log, and onDestroy keeps eventReceiver.
     */
    public boolean repeatActivity = false;

    /**
     * Main-looper handler used by the init-success handler to run login. It is only created on the
     * non-repeat path of handleLaunch.
     */
    private Handler mainHandler;

    /**
     * Background image layout, hidden as soon as a page finishes loading.
     */
    private RelativeLayout bgImageLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger.setDebug(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //初始化加载圈
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("正在加载中，请稍候...");
            loadingDialog.setIndeterminate(false);
            loadingDialog.setCancelable(false);
        }
        // Shown before any SDK work and kept until onPageFinished dismisses it.
        // setCancelable(false) stops the back key from closing it.
        loadingDialog.show();
        bgImageLayout = findViewById(R.id.rl_bg_image);
        container = findViewById(R.id.container);
        //注册SDK事件接收器
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
        // The receiver is registered before this call so that events raised by initSdk reach it.
        handleLaunch();
    }

    /**
     * 被带到前台的重复启动直接关闭，否则检查网络并初始化
     */
    private void handleLaunch() {
        // A set FLAG_ACTIVITY_BROUGHT_TO_FRONT bit makes this instance finish at once. It never
        // starts the SDK, the WebView or mainHandler.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Logger.log(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
            repeatActivity = true;
            finish();
        } else {
            checkNetworkAndInit();
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * SDK初始化成功后登录
     */
    private void loginAfterInit() {
        login();
    }

    /**
     * Exposed to page JavaScript under the name androidObject by setupWebView.
     */
    public class JsBridge {
        // 与js交互时用到的方法，在新线程中执行
        @JavascriptInterface
        public void ucJiuyouPay(String json) {
            Logger.log(TAG, "json:===" + json);
            try {
                // Malformed JSON throws here, and the outer catch drops the request without
                // calling pay. optString returns an empty string for a missing key, so all seven
                // map entries are always present. For example, {"amount":"6"} gives amount 6 and
                // six empty strings.
                JSONObject jsonObject = new JSONObject(json);
                String amount = jsonObject.optString("amount");
                String accountId = jsonObject.optString("accountId");
                String cpOrderId = jsonObject.optString("cpOrderId");
                String notifyUrl = jsonObject.optString("notifyUrl");
                String signType = jsonObject.optString("signType");
                String callbackInfo = jsonObject.optString("callbackInfo");
                String sign = jsonObject.optString("sign");
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("amount", amount);
                paramMap.put("cpOrderId", cpOrderId);
                paramMap.put("accountId", accountId);
                paramMap.put("signType", signType);
                paramMap.put("callbackInfo", callbackInfo);
                paramMap.put("notifyUrl", notifyUrl);
                paramMap.put("sign", sign);
                SDKParams sdkParams = new SDKParams();
                // The String map is copied into a Map<String, Object>, the element type handed to
                // SDKParams.putAll here.
                Map<String, Object> map = new HashMap<String, Object>();
                map.putAll(paramMap);
                sdkParams.putAll(map);
                sdkParams.put("sign", sign);
                Logger.log(TAG, "sdkParams:" + sdkParams.toString());
                try {
                    // Exceptions thrown by pay are printed and logged here, and nothing is
                    // reported back to the page.
                    UCGameSdk.defaultSdk().pay(MainActivity.this, sdkParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log(TAG, "charge failed - Exception: ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            // login runs through mainHandler, so it executes on the main looper.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loginAfterInit();
                }
            });
        }

        @Subscribe(event = 2)
        private void onInitFailed(String data) {
            Logger.log(TAG, "init failed");
            // Restarts from the network check, so each init failure calls initSdk again while the
            // network is up.
            checkNetworkAndInit();

        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            Logger.log(TAG, "login succ");
            // The sid is stored via AccountInfo and also posted to the login server.
            AccountInfo.instance().setSid(sid);
            fetchHomeUrl(sid);
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String desc) {
            Logger.log(TAG, "desc==" + desc);
            //继续登录
            login();
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo paymentInfo) {

            // Detail is logged only for a non-null OrderInfo, as amount,orderId,payWay.
            if (paymentInfo != null) {
                String info = paymentInfo.getOrderAmount() + ","
                        + paymentInfo.getOrderId() + ","
                        + paymentInfo.getPayWay();
                Logger.log(TAG, "订单已生成，获取支付结果请留意服务端回调" + info);
            }

            Logger.log(TAG, "pay create succ");
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo paymentInfo) {

            if (paymentInfo != null) {
                String info = paymentInfo.getOrderAmount() + ","
                        + paymentInfo.getOrderId() + ","
                        + paymentInfo.getPayWay();
                Logger.log(TAG, "支付界面关闭" + info);
            }

            Logger.log(TAG, "pay exit");
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            Logger.log(TAG, "logout succ");
            //切换完成后，马上登陆，保证账号登陆状态一致
            login();
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Logger.log(TAG, "logout failed");
        }

        @Subscribe(event = 15)
        private void onExit(String desc) {
            Logger.log(TAG, desc);
            // The order is finish, then a home-screen intent, then killProcess. killProcess ends
            // this process, so it has to come last.
            finish();

            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            Process.killProcess(Process.myPid());

        }

        @Subscribe(event = 16)
        private void onExitCanceled(String desc) {
            Logger.log(TAG, "desc==" + desc);

        }
    };

    /**
     * Passes null as the extra login parameters. AliLackActivityException and AliNotInitException
     * are printed and swallowed, so nothing retries unless an SDK event does.
     */
    public void login() {
        try {
            UCGameSdk.defaultSdk().login(this, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    private void fetchHomeUrl(final String sid) {


        // Posts sid as a form body parameter to loginUrl; xUtils hands the response text to
        // onSuccess.
        RequestParams params = new RequestParams(loginUrl);
        //添加到请求Body体
        params.addBodyParameter("sid", sid);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    Logger.log(TAG, "jsonObject===" + jsonObject.toString());
                    // code must be a JSON integer. A string or missing code throws and goes to
                    // showLoginRetry, as does a missing url.
                    int code = (int) jsonObject.get("code");
                    if (code == 0) {
                        String url = jsonObject.getString("url");
                        homeUrl = "https:" + url;
                        Logger.log(TAG, "mHomeUrl===" +homeUrl );
                        //加载webview
                        setupWebView();
                    } else {
                        showLoginRetry();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showLoginRetry();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Logger.log(TAG, "postTologinServer:===" + ex.toString());
                // Network or HTTP errors also end in the retry dialog. onCancelled and onFinished
                // do nothing.
                showLoginRetry();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * 登录服务器拒绝或无法连接时，提示用户重新登录
     */
    private void showLoginRetry() {
        // The dialog is not cancelable, so the retry button is the only way out. It restarts at
        // login, whose success runs fetchHomeUrl again.
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage("进入游戏失败,请重试");
        ab.setCancelable(false);
        ab.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                login();
            }
        });
        ab.show();
    }

    /**
     * 检查网络是否可用，如果不可用，提示用户进行设置
     * 并调用初始化接口
     */
    public void checkNetworkAndInit() {
        // With no network, the settings button opens system settings with request code 0, which
        // onActivityResult matches to check again. The exit button calls System.exit(0).
        if (!NetworkUtils.isNetworkAvailable(this)) {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage("网络未连接,请设置网络");
            ab.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
            ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            ab.show();
        } else {
            initSdk();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //从网络设置返回后重新检查
        if (requestCode == 0) {
            checkNetworkAndInit();
        }
    }

    private void initSdk() {

        // The game id and portrait orientation go to the SDK under gameParams. An
        // AliLackActivityException is only printed.
        ParamInfo gameParamInfo = new ParamInfo();
        gameParamInfo.setGameId(GAME_ID);
        gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);

        try {
            UCGameSdk.defaultSdk().initSdk(this, sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    private void setupWebView() {
        // The container is made visible only here, once homeUrl has been set.
        container.setVisibility(View.VISIBLE);

        // Assets data for the cache interceptor is loaded before the first request, which
        // webViewClient routes through WebViewCacheInterceptorInst.
        WebViewCacheInterceptorInst.getInstance().initAssetsData();
        // The chain attaches the WebView to container at index -1 with full-size layout params and
        // uses webViewClient. It shows agentweb_error_page on main-frame errors, asks before
        // opening other pages, and starts loading homeUrl.
        agentWeb = AgentWeb.with(this).setAgentWebParent(container, -1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)).useDefaultIndicator(-1, 3).setWebViewClient(webViewClient).setSecurityType(AgentWeb.SecurityType.STRICT_CHECK).setMainFrameErrorView(R.layout.agentweb_error_page, -1).setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK).interceptUnkownUrl().createAgentWeb().ready().go(homeUrl);

        // Registers JsBridge under androidObject, the name page scripts use to reach ucJiuyouPay.
        agentWeb.getJsInterfaceHolder().addJavaObject("androidObject", new JsBridge());
        agentWeb.getWebCreator().getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings webSetting = agentWeb.getWebCreator().getWebView().getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSetting.setMediaPlaybackRequiresUserGesture(false);
        }
        //允许javascript执行
        webSetting.setJavaScriptEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        //游戏页面js功能
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(true);
        webSetting.setTextSize(WebSettings.TextSize.NORMAL);
        webSetting.setDisplayZoomControls(false);//隐藏缩放按钮
        webSetting.setBuiltInZoomControls(true);//开启缩放功能
        webSetting.setSupportMultipleWindows(true);
        //缓存相关
        webSetting.setAppCacheEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);

    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every finished page load. The first call hides the background and dismisses
            // the dialog; later calls find the dialog already dismissed.
            bgImageLayout.setVisibility(View.INVISIBLE);
            if (MainActivity.this != null && !MainActivity.this.isFinishing()) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }

        @Nullable
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // On API 21 and above, both overloads hand requests to the cache interceptor
            // configured in BaseApplication. Below 21, both fall back to the default handling.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? WebViewCacheInterceptorInst.getInstance().interceptRequest(request) : super.shouldInterceptRequest(view, request);

        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? WebViewCacheInterceptorInst.getInstance().interceptRequest(url) : super.shouldInterceptRequest(view, url);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed (returns true) and does not finish the activity. exitSdk
        // passes the decision to the SDK, whose event 15 handler ends the process.
        boolean isExit=false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isExit = true;
            exitSdk();
        } else {
            isExit = super.onKeyDown(keyCode, event);
        }
        return isExit;
    }

    /**
     * The positive button finishes the activity; the negative button and any other button do
     * nothing.
     */
    DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Passes null as the exit parameters. Any exception is printed and the activity stays open.
     */
    public void exitSdk() {
        try {
            UCGameSdk.defaultSdk().exit(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The repeat-instance checks in this and the other lifecycle callbacks only add log lines.
        if (repeatActivity) {
            Logger.log(TAG, "onStart is repeat activity!");
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        if (repeatActivity) {
            Logger.log(TAG, "onRestart is repeat activity!");
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (repeatActivity) {
            Logger.log(TAG, "onStop is repeat activity!");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (repeatActivity) {
            Logger.log(TAG, "onNewIntent is repeat activity!");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (repeatActivity) {
            Logger.log(TAG, "is repeat activity!");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (repeatActivity) {
            Logger.log(TAG, "AppActivity:onPause is repeat activity!");
        }

    }

    @Override
    protected void onDestroy() {
        // agentWeb is null when setupWebView never ran, e.g. on a repeat instance or before login
        // finished. The WebView is destroyed before super.onDestroy.
        if (agentWeb !=null) {
            agentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
        if (repeatActivity) {
            Logger.log(TAG, "onDestroy is repeat activity!");
        } else {
            Logger.log(TAG, "----------onDestroy---------");
            // Only the non-repeat instance drops its receiver reference after unregistering it.
            eventReceiver = null;
        }
    }
}
