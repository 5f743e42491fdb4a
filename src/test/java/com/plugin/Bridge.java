/*
 * Test harness shared by the plugin tests. start builds a MainActivity and opens the bridge; exec
 * and poll then talk to Cordova by handing prompt strings straight to the web view's
 * WebChromeClient; dialog, text and press inspect and click the latest SweetAlertDialog. All state
 * lives in static fields that start overwrites, so start must run before any other helper in each
 * test. exitStatus lets a test observe System.exit without ending the JVM.
 */
package com.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import cn.pedant.SweetAlert.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command. It starts MainActivity under Robolectric and does the page's part, which cordova.js
 * does in a web view: one cordova.exec sent through Cordova's prompt bridge (gap_init:, gap:, gap_poll:).
 * mvn -q test -Dtest=Bridge -Dservice=SweetAlertPlugin -Daction=confirm -Dargs='["T","M","custom"]' -Dpress=confirm
 * The tests call its helpers; mvn test alone does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Bridge {
    /**
     * Set by start and read by every other helper, so a new start replaces them for everything
     * after it.
     */
    static MainActivity activity;
    static WebView view;
    static String secret;

    static void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.findViewById(100);
        // The reply to gap_init is the bridge secret; exec and poll put it into every later
        // prompt.
        secret = prompt("", "gap_init:0");
    }

    static String prompt(String message, String defaultValue) {
        // The receiver does nothing; the answer is read back from the result object instead.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), message, defaultValue, result);
        // Runs work the plugin posted to the main thread, such as showing a dialog or sending a
        // result, before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result.getStringResult();
    }

    /** cordova.exec(service, action, args): returns the encoded replies that the call gave at once. */
    static String exec(String service, String action, String args) {
        // The prompt message carries the JSON arguments and the default value names the call: for
        // service X and action a it is gap:[secret,"X","a","X1"], so every call to one service
        // shares the callback id X1.
        return prompt(args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + service + "1\"]");
    }

    /** The replies sent since the last call. */
    static String poll() {
        return prompt("", "gap_poll:" + secret);
    }

    static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text that the latest dialog shows in its view with that id, or null where that view is hidden. */
    static String text(int id) {
        TextView shown = dialog().findViewById(id);
        // A hidden view gives null, so tests can tell a missing button from an empty label.
        return shown.getVisibility() == View.VISIBLE ? shown.getText().toString() : null;
    }

    static void press(String button) {
        // Any name other than cancel presses the confirm button.
        dialog().findViewById(button.equals("cancel") ? R.id.cancel_button : R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs code with System.exit trapped: returns the status it asked to exit with, or null. */
    static Integer exitStatus(Runnable code) {
        // One-element array so the anonymous manager can store the status.
        Integer[] status = {null};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, including putting the previous manager back in the finally
            // block.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int asked) {
                // Throwing stops the exit; the catch below absorbs it, along with any other
                // SecurityException the code throws.
                status[0] = asked;
                throw new SecurityException("exit " + asked);
            }
        });
        try {
            code.run();
        } catch (SecurityException e) {
            // the exit asked for
        } finally {
            // Restored even when the code throws, so the trap never outlives the call.
            System.setSecurityManager(before);
        }
        return status[0];
    }

    @Test
    public void run() {
        start();
        String[] reply = {null};
        // Wrapped so that an action which exits at once is reported instead of ending the run.
        Integer status = exitStatus(() -> reply[0] = exec(System.getProperty("service"),
                System.getProperty("action"), System.getProperty("args", "[]")));
        System.out.println("reply: " + reply[0]);
        SweetAlertDialog shown = dialog();
        if (shown != null && shown.isShowing()) {
            System.out.println("dialog: title=" + text(R.id.title_text) + " text=" + text(R.id.content_text)
                    + " cancel=" + text(R.id.cancel_button) + " confirm=" + text(R.id.confirm_button));
            String button = System.getProperty("press");
            if (button != null) {
                // A press can also exit, so it is trapped too; the poll then gathers the replies
                // sent after the button was pressed.
                status = exitStatus(() -> press(button));
                System.out.println("pressed " + button + ", reply: " + poll() + ", dialog shown: " + shown.isShowing());
            }
        }
        if (status != null) {
            System.out.println("exit status: " + status);
        }
    }
}
