/*
 * Checks the splash screen's paths against the update server that the PgyUpdateManager stub reads:
 * a temporary folder holds update.properties and the package, and pgyer.server points at it by
 * file URI. Each test launches, answers the storage permission and waits for the loading text. It
 * then follows one outcome: the move to MainActivity, the update dialog with its cancel,
 * failed-download and install results, or the denied-permission toast and settings dialog.
 */
package com.dalvarel.seller;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private Activity splash;

    @After
    public void clearServer() {
        // The property is process-wide; left set, it would hand the next test's launch a server
        // that test did not lay out.
        System.clearProperty("pgyer.server");
    }

    /** Lays out the server (none for null), starts the app; returns the message. */
    private String start(Integer versionCode) throws Exception {
        // With null the property stays unset, so the stub's check fails and the failed-check text
        // shows.
        if (versionCode != null) {
            Files.write(server.getRoot().toPath().resolve("update.properties"),
                    ("versionCode=" + versionCode + "\ndownloadURL=seller.apk\n").getBytes());
            System.setProperty("pgyer.server", server.getRoot().toURI().toString());
        }
        splash = Launch.launch();
        Launch.answerPermission(splash, true);
        TextView loadingText = splash.findViewById(R.id.loading_text);
        Launch.runUntil(() -> loadingText.length() > 0);
        return loadingText.getText().toString();
    }

    @Test
    public void aFailedCheckOrNoUpdateMovesOnToMainActivity() throws Exception {
        assertEquals("\u7248\u672c\u68c0\u67e5\u5931\u8d25", start(null));
        assertTrue(getApplication() instanceof MyApplication);
        // The message appears while the splash is still open; next then waits for it to finish.
        assertFalse(splash.isFinishing());
        assertTrue(Launch.next(splash) instanceof MainActivity);
        // Intents left from the first launch are dropped, so next reads the second splash's
        // intent.
        shadowOf(splash).clearNextStartedActivities();
        // A server value of 109 gives no update while 110 gives one; under the stub's greater-than
        // test, the installed versionCode is therefore 109.
        assertEquals("\u5f53\u524d\u7248\u672c\u5df2\u662f\u6700\u65b0\u7248\u672c", start(109));
        assertTrue(Launch.next(splash) instanceof MainActivity);
        // The second splash started exactly one activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private Dialog updateDialog() throws Exception {
        assertEquals("\u6709\u6700\u65b0\u7248\u672c.\u51c6\u5907\u66f4\u65b0...", start(110));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void cancelOrAFailedDownloadMovesOnToMainActivity() throws Exception {
        Dialog dialog = updateDialog();
        // Back leaves the dialog up; only its buttons close it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Launch.next(splash) instanceof MainActivity);

        // No seller.apk is in the folder this time, so the download fails, shows its toast and
        // still moves on.
        updateDialog().findViewById(R.id.update).performClick();
        assertTrue(Launch.next(splash) instanceof MainActivity);
        assertEquals("\u4e0b\u8f7d\u5931\u8d25", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDownloadsThePackageAndStartsTheInstaller() throws Exception {
        // 100,000 zero bytes; only the downloaded copy's content is compared.
        byte[] apk = new byte[100_000];
        Files.write(server.getRoot().toPath().resolve("seller.apk"), apk);
        Dialog dialog = updateDialog();
        View update = dialog.findViewById(R.id.update);
        NumberProgressBar progress = dialog.findViewById(R.id.number_progress_bar);
        // Cleared so the next started activity can only be the installer.
        shadowOf(getApplication()).clearNextStartedActivities();
        update.performClick();
        // Pressing update hides the button and shows the progress bar while the download runs.
        assertEquals(View.GONE, update.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());

        Launch.runUntil(() -> shadowOf(getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
        // The stub ends every download with progress 100 before reporting success.
        assertEquals(100, progress.getProgress());
        // The update button is shown again once the installer starts.
        assertEquals(View.VISIBLE, update.getVisibility());
    }

    @Test
    public void aDeniedPermissionIsExplainedAndOpensTheSettings() throws Exception {
        splash = Launch.launch();
        // The request is made at launch, before any answer.
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, first.requestedPermissions);
        assertEquals(1, first.requestCode);
        Launch.answerPermission(splash, false);
        // The same request object means the denial brings no second request.
        assertSame(first, shadowOf(splash).getLastRequestedPermission());
        assertEquals(View.GONE, splash.findViewById(R.id.loading).getVisibility());
        assertEquals("\u9700\u8981\u6587\u4ef6\u8bfb\u5199\u6743\u9650\uff0c\u8bf7\u524d\u5f80\u8bbe\u7f6e\u9875\u9762\u8fdb\u884c\u8bbe\u7f6e",
                ShadowToast.getTextOfLatestToast());
        shadowOf(splash).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the settings intent gets started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opens for this app's own package.
        assertEquals("package:com.dalvarel.seller", settings.getDataString());
    }
}
