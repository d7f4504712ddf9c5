package cn.uc.gamesdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/** Stand-in for the mobile game SDK's helper: tells whether this is the app's main process. */
public class SDKHelper {
    public static boolean isBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == Process.myPid()) {
                return context.getPackageName().equals(process.processName);
            }
        }
        return false;
    }
}
