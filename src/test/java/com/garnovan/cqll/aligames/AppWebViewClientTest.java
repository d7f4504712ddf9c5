/*
 * Robolectric tests that call AppWebViewClient directly and read the results from shadows. They
 * check which urls it loads itself and with what Referer header, and which it hands to other apps
 * as intents and how those intents are limited. They also check how it reacts to a finished page
 * and to an SSL error.
 */
package com.garnovan.cqll.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewClientTest {
    @Test
    public void overridesUrlLoadingByItsRules() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        AppWebViewClient client = new AppWebViewClient(webView);

        // Urls under 30 characters are expected to go to the web view unchanged, so the client
        // returns false.
        assertFalse("shorter than 30", client.shouldOverrideUrlLoading(webView, "https://short.example/"));
        String page = "https://pay.example.com/order/checkout?id=1";
        // A longer https page is loaded by the client itself, which sends the page's own url as
        // its Referer.
        assertTrue(client.shouldOverrideUrlLoading(webView, page));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertEquals(page, shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(client.shouldOverrideUrlLoading(webView, page + "&again=1"));
        assertEquals("repeated prefix loaded too", page + "&again=1", shadowOf(webView).getLastLoadedUrl());

        // For this payment checkout url the Referer is a fixed page instead of the url itself.
        String weixin = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        assertTrue(client.shouldOverrideUrlLoading(webView, weixin));
        assertEquals(weixin, shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://zhongxin.junka.com/Payment/WeiXinH5Redirect.aspx",
                shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));

        // The intent url names a component and launch flags. The started intent must keep neither
        // the component nor a selector nor any URI grant bit, and it must be browsable.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://pay/#Intent;scheme=alipays;component=com.other/.Steal;launchFlags=0x43;end"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        assertNull(intent.getSelector());
        assertEquals(0, intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

        String market = "market://details?id=com.example.somegame";
        assertTrue(client.shouldOverrideUrlLoading(webView, market));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(market, intent.getDataString());

        // From here Robolectric refuses to start an intent that no installed activity handles, and
        // the client then answers false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse("no activity for it", client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=12345"));
    }

    @Test
    public void unblocksImagesWhenPageFinishesAndCancelsOnSslError() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        webView.getSettings().setBlockNetworkImage(true);
        // Images blocked during loading are expected to be unblocked once the page finishes.
        new AppWebViewClient(webView).onPageFinished(webView, "https://game.example/");
        assertFalse(webView.getSettings().getBlockNetworkImage());

        boolean[] cancelled = {false};
        // The SSL error is passed as null and must end in cancel on the handler.
        new AppWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }
}
