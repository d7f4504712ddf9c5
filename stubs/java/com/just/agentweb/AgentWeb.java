package com.just.agentweb;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Stand-in for AgentWeb, not served here: go() puts a WebView with the given client into the parent and loads the
 * url; a main-frame load error shows the error layout in the parent. Indicator, security type, other page ways,
 * unknown-url interception and the error page's click id have no effect here.
 */
public class AgentWeb {
    private final AgentBuilder builder;
    private final WebView webView;

    private AgentWeb(AgentBuilder builder) {
        this.builder = builder;
        webView = new WebView(builder.activity);
        builder.parent.addView(webView, builder.index, builder.layoutParams);
        if (builder.webViewClient != null) {
            builder.webViewClient.agentWeb = this;
            webView.setWebViewClient(builder.webViewClient);
        }
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    void showErrorPage() {
        builder.parent.addView(LayoutInflater.from(builder.activity).inflate(builder.errorLayout, builder.parent, false));
    }

    /**
     * The library returns separate holder, creator and life-cycle objects from these getters; this
     * stub returns the AgentWeb itself for all three.
     */
    public AgentWeb getJsInterfaceHolder() {
        return this;
    }

    public AgentWeb addJavaObject(String name, Object object) {
        webView.addJavascriptInterface(object, name);
        return this;
    }

    public AgentWeb getWebCreator() {
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    public AgentWeb getWebLifeCycle() {
        return this;
    }

    public void onDestroy() {
        webView.destroy();
    }

    public enum SecurityType {
        STRICT_CHECK
    }

    public static class AgentBuilder {
        private final Activity activity;
        private ViewGroup parent;
        private int index;
        private ViewGroup.LayoutParams layoutParams;
        private WebViewClient webViewClient;
        private int errorLayout;

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.index = index;
            this.layoutParams = layoutParams;
            return this;
        }

        public AgentBuilder useDefaultIndicator(int color, int height) {
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public AgentBuilder setSecurityType(SecurityType securityType) {
            return this;
        }

        public AgentBuilder setMainFrameErrorView(int errorLayout, int clickId) {
            this.errorLayout = errorLayout;
            return this;
        }

        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public AgentBuilder interceptUnkownUrl() {
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(this);
        }
    }

    public static class PreAgentWeb {
        private final AgentBuilder builder;

        PreAgentWeb(AgentBuilder builder) {
            this.builder = builder;
        }

        public PreAgentWeb ready() {
            return this;
        }

        public AgentWeb go(String url) {
            AgentWeb agentWeb = new AgentWeb(builder);
            agentWeb.webView.loadUrl(url);
            return agentWeb;
        }
    }
}
