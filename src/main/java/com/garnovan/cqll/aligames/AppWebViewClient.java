/*
 * Routes links clicked inside a WebView: web URLs are reloaded in the same view with a Referer
 * header, and other schemes are handed to another app through an Intent. The first 30 characters
 * of each distinct URL are kept in urlMap under a counter key that persists across calls. When a
 * page finishes, image loading is switched back on for the view given at construction, and any SSL
 * error cancels the load.
 */
package com.garnovan.cqll.aligames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class AppWebViewClient extends WebViewClient {
    private int index = 0;
    private WebView mWebView;
    /**
     * Maps counter strings to URL prefixes; a prefix already present is not added again, so it
     * keeps its first key.
     */
    private Map<String, String> urlMap = new HashMap<>();

    public AppWebViewClient() {
    }

    /**
     * Only this constructor stores a view, which onPageFinished needs to re-enable images; with
     * the no-argument constructor that step is skipped.
     */
    public AppWebViewClient(WebView webView) {
        this.mWebView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // A null or empty URL skips all handling and returns true, so the WebView loads nothing
        // for it.
        if (!TextUtils.isEmpty(url)) {
            System.out.println("ws===try url " + url);
            try {
                // Each new 30-character URL prefix is recorded once
                String urls = url.substring(0, 30);
                System.out.println("ws===try urls " + urls);
                if (!this.urlMap.containsValue(urls)) {
                    this.index++;
                    this.urlMap.put(String.valueOf(this.index), urls);
                }
                System.out.println("ws===" + urls);
                Intent intent;
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    Map<String, String> map = new HashMap<>();
                    String referer;
                    // Payment pages on this host get a fixed Referer header rather than one taken
                    // from urlMap.
                    if (url.startsWith("https://wx.tenpay.com")) {
                        referer = this.urlMap.get(String.valueOf(this.urlMap.size() - 2));
                        referer = "https://zhongxin.junka.com/Payment/WeiXinH5Redirect.aspx";
                        map.put("Referer", referer);
                        System.out.println("ws=== weixin pay");
                        System.out.println("ws=== weixin url ===" + url);
                        System.out.println("ws=== weixin pay url extraHeaders ===" + map.toString());
                        webView.loadUrl(url, map);
                    } else {
                        System.out.println("ws==not   weixin pay" + url);
                        // Other web URLs use the prefix stored under key "0" as their Referer,
                        // falling back to the URL itself when that key holds nothing.
                        referer = this.urlMap.get("0");
                        if (TextUtils.isEmpty(referer)) {
                            referer = url;
                        }
                        map.put("Referer", referer);
                        webView.loadUrl(url, map);
                    }
                } else {
                    System.out.println("ws===not startsWith");
                    // intent: URIs are parsed into an Intent limited to browsable targets, with
                    // component and selector cleared and URI-grant flags removed, so the page
                    // cannot pick a specific activity or pass URI access.
                    if (url.substring(0, 6).equals("intent")) {
                        intent = Intent.getIntent(url);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags()
                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    } else {
                        System.out.println("ws===intent.setData");
                        // Any other scheme is opened with a plain view intent on the raw URI.
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                    }
                    // If no app can handle the intent, startActivity throws and the catch returns
                    // false.
                    webView.getContext().startActivity(intent);
                    System.out.println("ws===startActivity");
                }
            } catch (Exception e) {
                return false;
            }
        }
        // Returning true tells the WebView the URL was handled here, either reloaded with headers
        // or passed to another app.
        return true;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        if (this.mWebView != null) {
            // Clears any network-image block on the stored view once a page finishes loading.
            this.mWebView.getSettings().setBlockNetworkImage(false);
        }
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override
    public void onReceivedLoginRequest(WebView webView, String realm, String account, String args) {
        super.onReceivedLoginRequest(webView, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // Cancelling aborts the load on any certificate error instead of proceeding.
        sslErrorHandler.cancel();
    }
}
