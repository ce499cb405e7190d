/*
 * Drives the app under Robolectric as a phone and the Dart side would. It starts the launcher
 * activity, answers the storage permission request, and pumps the main looper while worker threads
 * post back. It then follows the activity each screen starts and sends method calls over the app's
 * channel. run chains these steps in the app's order and prints each screen, and the tests call
 * the same static helpers in the same order: launch, answerPermission, then runUntil or next.
 */
package com.dalvarel.seller;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.dalvarel.method.SellerMethodChannel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, run by the README's start command; the tests use its helpers.
 * It plays the system's and the Dart side's part and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Activity splash = launch();
        answerPermission(splash, true);
        TextView loadingText = splash.findViewById(R.id.loading_text);
        runUntil(() -> loadingText.length() > 0);
        System.out.println("Launch screen: " + loadingText.getText());
        // The splash either finishes on its way to the next screen or shows the update dialog; for
        // a dialog, run prints its text and stops.
        runUntil(() -> splash.isFinishing() || ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("Update dialog: " + ((TextView) dialog.findViewById(R.id.update_text)).getText());
            return;
        }
        Activity main = next(splash);
        System.out.println("Next screen: " + main.getClass().getName());
        // Giving -Dimage and optionally -DmaxSize, which is 100 by default, also sends that file
        // through compressImage.
        if (System.getProperty("image") != null) {
            System.out.println("compressImage: " + call(main, "compressImage", System.getProperty("image"), Integer.getInteger("maxSize", 100)));
        }
    }

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static Activity start(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume, so the activity returned is
        // already showing.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    static void answerPermission(Activity activity, boolean granted) {
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        // The grant goes into the shadow application first, so a later permission check sees it;
        // request code 1 and this single permission match what the splash asks for.
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ((SplashActivity) activity).onResume(); // after the system's dialog
    }

    /** Runs the main looper, with worker threads posting to it, until done holds (10 s at most). */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 10 ms of real time so worker threads can post, then runs 50 ms of
        // main-looper time; after 1000 rounds it returns quietly even if done still fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static Activity next(Activity activity) throws Exception {
        runUntil(activity::isFinishing);
        // getNextStartedActivity takes the intent off the queue; if none was started it is null,
        // and start throws a NullPointerException.
        return start(shadowOf(activity).getNextStartedActivity());
    }

    /** Plays the Dart side: sends a call over the app's channel and returns the reply. */
    static String call(Activity main, String method, String path, int maxSize) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("path", path);
        arguments.put("maxSize", maxSize);
        // A one-slot array lets the anonymous Result store the reply, since captured locals must
        // stay final.
        String[] reply = new String[1];
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply[0] = "success " + value;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + " " + errorDetails;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        };
        ((PluginRegistry) main).registrarFor(SellerMethodChannel.METHOD_CHANNEL_NAME).messenger()
                .send(SellerMethodChannel.METHOD_CHANNEL_NAME, new MethodCall(method, arguments), result);
        // The reply may come later through the main looper; if none comes in 10 s, call returns
        // null.
        runUntil(() -> reply[0] != null);
        return reply[0];
    }
}
