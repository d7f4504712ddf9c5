package org.xutils;

import android.app.Application;

/** Stand-in for xUtils, which no registry here serves: its entry point, with the members that the app calls. */
public final class x {
    private static Application app;
    private static final HttpManager HTTP = new HttpManager();

    public static HttpManager http() {
        if (app == null) {
            throw new IllegalStateException("x.Ext.init(Application) was not called");
        }
        return HTTP;
    }

    public static class Ext {
        /** No effect in the stand-in: it writes no log of its own. */
        public static void setDebug(boolean debug) {
        }

        public static void init(Application application) {
            app = application;
        }
    }
}
