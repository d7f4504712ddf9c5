package ren.yale.android.cachewebviewlib;

/** Stand-in for CacheWebView's filter: whether a url may go through the cache. */
public interface ResourceInterceptor {
    boolean interceptor(String url);
}
