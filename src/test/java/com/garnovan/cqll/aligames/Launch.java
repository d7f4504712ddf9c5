/*
 * Launches MainActivity once under Robolectric against a LoginServer serving an empty temporary
 * folder and prints the loading screen state. It then runs the main looper until the login reply
 * creates agentWeb, and prints the new state, the sid and the url the web view loaded.
 */
package com.garnovan.cqll.aligames;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import gameserver.LoginServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app on its host here, Robolectric, against the login server stand-in: mvn -B test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        LoginServer server = new LoginServer(Files.createTempDirectory("www").toFile());
        System.setProperty("loginUrl", server.loginUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("launched", activity);
        // Up to 500 rounds of 20 ms, about 10 seconds, each idling the main looper so
        // worker-thread replies get delivered.
        for (int i = 0; i < 500 && activity.agentWeb == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        show("logged in as " + AccountInfo.instance().getSid(), activity);
        System.out.println("web view loads: " + shadowOf(activity.agentWeb.getWebCreator().getWebView()).getLastLoadedUrl());
        server.stop();
    }

    /**
     * Prints the latest dialog's message and whether the background image and the game container
     * are shown.
     */
    private static void show(String step, MainActivity activity) {
        System.out.println(step + ": dialog \"" + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()
                + "\", background shown " + activity.findViewById(R.id.rl_bg_image).isShown()
                + ", game container shown " + activity.findViewById(R.id.container).isShown());
    }
}
