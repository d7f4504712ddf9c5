package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

/**
 * Stand-in for CacheWebView, which no registry here serves: a cacheable url is fetched once, kept in
 * the cache folder while the folder stays within its size, and answered from there; anything else answers null so
 * that the WebView loads it itself. setDebug has no effect.
 */
public class WebViewCacheInterceptor {
    private final Builder builder;

    WebViewCacheInterceptor(Builder builder) {
        this.builder = builder;
    }

    public WebResourceResponse interceptRequest(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!url.startsWith("http") || !builder.extensions.canCache(extension)
                || !builder.resourceInterceptor.interceptor(url)) {
            return null;
        }
        try {
            File file = new File(builder.cachePath, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
            if (!file.exists() && !download(url, file)) {
                return null;
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return new WebResourceResponse(mimeType == null ? "application/octet-stream" : mimeType, "UTF-8",
                    new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    private boolean download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(builder.connectTimeoutSecond * 1000);
        connection.setReadTimeout(builder.readTimeoutSecond * 1000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            builder.cachePath.mkdirs();
            File part = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                in.transferTo(out);
            }
            long used = 0;
            for (File cached : builder.cachePath.listFiles()) {
                used += cached.length();
            }
            if (used > builder.cacheSize) {
                part.delete();
                return false;
            }
            return part.renameTo(file);
        } finally {
            connection.disconnect();
        }
    }

    public static class Builder {
        private File cachePath;
        private long cacheSize;
        private int connectTimeoutSecond;
        private int readTimeoutSecond;
        private CacheExtensionConfig extensions;
        private ResourceInterceptor resourceInterceptor;

        /**
         * The context is ignored here, so cachePath stays null until setCachePath is called; the
         * library's builder keeps the context and derives a default cache folder from it.
         */
        public Builder(Context context) {
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig extensions) {
            this.extensions = extensions;
            return this;
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(int connectTimeoutSecond) {
            this.connectTimeoutSecond = connectTimeoutSecond;
            return this;
        }

        public Builder setReadTimeoutSecond(int readTimeoutSecond) {
            this.readTimeoutSecond = readTimeoutSecond;
            return this;
        }

        public Builder setResourceInterceptor(ResourceInterceptor resourceInterceptor) {
            this.resourceInterceptor = resourceInterceptor;
            return this;
        }

        public WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
