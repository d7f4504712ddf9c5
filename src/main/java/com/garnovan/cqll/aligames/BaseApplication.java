/*
 * Sets up process-wide services when the application starts. Only when SDKHelper.isBackground
 * returns true does it initialise xUtils and a WebView resource cache. MainActivity later routes
 * the game page's requests through that cache.
 */
package com.garnovan.cqll.aligames;

import android.app.Application;

import cn.uc.gamesdk.SDKHelper;

import java.io.File;

import org.xutils.x;

import ren.yale.android.cachewebviewlib.ResourceInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        // super.onCreate runs on both branches. Everything else is skipped when the check returns
        // false.
        if (SDKHelper.isBackground(this)) {
            super.onCreate();
            x.Ext.init(this);
            x.Ext.setDebug(false);
            initWebViewCache();
        } else {
            super.onCreate();
        }
    }

    private void initWebViewCache() {
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        builder.setDebug(false);
        CacheExtensionConfig extension = new CacheExtensionConfig();
        extension.addExtension("json");
        extension.addExtension("mp3");
        extension.addExtension("zzp");
        extension.addExtension("bin");
        builder.setCacheExtensionConfig(extension);
        // 300 * 1024 * 1024 = 314,572,800 bytes, which still fits in an int. Cached files go to a
        // CacheWebViewCache folder under the app cache directory.
        builder.setCachePath(new File(getCacheDir(), "CacheWebViewCache"))
                .setCacheSize(300 * 1024 * 1024)
                .setConnectTimeoutSecond(30)
                .setReadTimeoutSecond(30);
        // The filter answers true for every URL it is asked about.
        builder.setResourceInterceptor(new ResourceInterceptor() {
            @Override
            public boolean interceptor(String url) {
                return true;
            }
        });
        WebViewCacheInterceptorInst.getInstance().init(builder);

    }

}
