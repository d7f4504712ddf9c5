package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the mobile game SDK, a sign-in and billing service not served here: each login gets a new session
 * id, and pay answers unpaid unless a test calls setCreatesOrders. Events reach the receivers posted to the main thread.
 */
public class UCGameSdk {
    private static final UCGameSdk SDK = new UCGameSdk();
    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean initialised;
    private boolean createsOrders;
    private int orders;

    public static UCGameSdk defaultSdk() {
        return SDK;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        Object game = params == null ? null : params.get("gameParams");
        initialised = game instanceof ParamInfo && ((ParamInfo) game).getGameId() > 0;
        if (initialised && ((ParamInfo) game).getOrientation() == UCOrientation.PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        raise(initialised ? 1 : 2, initialised ? null : "no game id");
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        if (!initialised) {
            throw new AliNotInitException();
        }
        // The SDK's login shows its own sign-in screen; this stub raises success at once with a
        // random UUID as the sid and ignores params.
        raise(4, UUID.randomUUID().toString());
    }

    public void pay(Activity activity, SDKParams params) {
        OrderInfo order = new OrderInfo(String.valueOf(params.get("amount")), "order-" + ++orders, "stand-in");
        // Unlike the SDK, which opens its payment screen, this ignores the activity and answers at
        // once.
        raise(createsOrders ? 7 : 8, order);
    }

    /** Only a test's own call lets the billing stand-in create the order instead of answering unpaid. */
    public void setCreatesOrders(boolean createsOrders) {
        this.createsOrders = createsOrders;
    }

    public void exit(Activity activity, SDKParams params) {
        new AlertDialog.Builder(activity).setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> raise(15, "exit"))
                .setNegativeButton("取消", (dialog, which) -> raise(16, "exit canceled"))
                .show();
    }

    /** Public so that a test may stand in for the SDK's own menu, which raises 5, 13 and 14. */
    public void raise(final int event, final Object data) {
        mainHandler.post(() -> {
            for (SDKEventReceiver receiver : receivers) {
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe != null && subscribe.event() == event) {
                        method.setAccessible(true);
                        try {
                            method.invoke(receiver, method.getParameterCount() == 1 ? new Object[]{data} : new Object[0]);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        });
    }
}
