/*
 * Robolectric tests of the check that ExampleActivity starts in onCreate. Each test builds and
 * sets up the activity, then reads the latest dialog and the log file through Host. The tests
 * cover missing manifest meta-data, a missing assistant package, an assistant signed with another
 * key, and the back key and activity destruction. Tests that need meta-data call Host.putMetaData
 * before start, because the check already runs during setup.
 */
package com.baidu.soleagencysdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {

    private ActivityController<ExampleActivity> controller;

    private ExampleActivity start() {
        // setup runs create, start and resume, so the check and its first dialog have already
        // happened when this returns.
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        return controller.get();
    }

    @After
    public void destroy() {
        // The back-key test destroys the activity itself, so a second destroy is skipped here.
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    private static void assertNotInstalledDialog() {
        assertTrue(Host.dialog().isShowing());
        // The not-installed dialog is recognised by its positive button text, 立即安装 (install now).
        assertEquals("立即安装", Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void withoutMetaDataTheAccessFailsAndNothingCompletes() {
        ExampleActivity activity = start();

        assertTrue(Host.dialog().isShowing());
        // Without BDAPPID and BDAPPKEY the check shows a dialog titled 接入失败 (access failed) and
        // never calls back.
        assertEquals("接入失败", shadowOf(Host.dialog()).getTitle().toString());
        assertEquals(0, activity.completions);
    }

    @Test
    public void withoutTheAssistantTheInstallDialogShowsAndTheCheckIsLogged() throws Exception {
        Host.putMetaData();
        ExampleActivity activity = start();

        assertNotInstalledDialog();
        assertEquals(0, activity.completions);
        // Even without the assistant, the check writes records with action ids 2001 and 2003 to
        // the log file.
        assertTrue(Host.loggedActions().contains("2001"));
        assertTrue(Host.loggedActions().contains("2003"));
    }

    @Test
    public void anAssistantWithAnotherSignatureCountsAsNotInstalled() {
        Host.putMetaData();
        PackageInfo assistant = new PackageInfo();
        assistant.packageName = "com.baidu.appsearch";
        // The package name matches but the signature differs. The test expects the not-installed
        // dialog anyway, so a matching name alone is not enough.
        assistant.signatures = new Signature[] {new Signature("0123456789abcdef")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(assistant);

        ExampleActivity activity = start();

        assertNotInstalledDialog();
        assertEquals(0, activity.completions);
    }

    @Test
    public void theBackKeyGoesHomeAndDestroyingTheActivityDismissesTheDialog() {
        Host.putMetaData();
        ExampleActivity activity = start();
        AlertDialog dialog = Host.dialog();

        // The dialog consumes the back key (dispatch returns true) and starts the home screen.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // Destroying the activity goes through onDestryActivity, and the dialog must be gone
        // afterwards.
        controller.destroy();
        assertFalse(dialog.isShowing());
    }
}
