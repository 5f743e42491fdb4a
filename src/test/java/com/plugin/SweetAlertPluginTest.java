/*
 * Drives SweetAlertPlugin through Bridge and checks both its encoded replies and the
 * SweetAlertDialog it leaves on screen. loading and alert answer OK at once. alerttemp, confirm
 * and confirmtemp answer nothing right away and report the pressed button later, which the tests
 * read with poll after press. A third argument of custom selects that reply path; with any other
 * value, confirm makes the process exit, which exitStatus traps. Each test starts from a fresh
 * activity.
 */
package com.plugin;

import static com.plugin.Bridge.dialog;
import static com.plugin.Bridge.exec;
import static com.plugin.Bridge.exitStatus;
import static com.plugin.Bridge.poll;
import static com.plugin.Bridge.press;
import static com.plugin.Bridge.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import cn.pedant.SweetAlert.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SweetAlertPluginTest {
    /**
     * Length 25 is 3 + 1 + 17 + 1 + 3 for "S01 SweetAlertPlugin1 sOK".
     */
    static final String OK = "25 S01 SweetAlertPlugin1 sOK";
    /**
     * Numeric payloads: n1 after cancel and n2 after confirm, each 24 characters after the prefix.
     */
    static final String CANCELLED = "24 S01 SweetAlertPlugin1 n1";
    static final String CONFIRMED = "24 S01 SweetAlertPlugin1 n2";

    @Before
    public void start() {
        Bridge.start();
    }

    static String sweetAlert(String action, String args) {
        return exec("SweetAlertPlugin", action, args);
    }

    @Test
    public void loadingOpensOneProgressDialogThatSucceedsAndCloses() {
        assertEquals(OK, sweetAlert("loading", "[\"open\",\"Wait\"]"));
        // The latest shown dialog is kept so the later steps can check that the same object is
        // reused.
        SweetAlertDialog loading = dialog();
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, loading.getAlerType());
        assertEquals("Wait", text(R.id.title_text));
        assertEquals(Color.parseColor("#A5DC86"), loading.getProgressHelper().getBarColor());
        assertEquals(OK, sweetAlert("loading", "[\"open\",\"Again\"]"));
        // A second open while one is showing adds no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(OK, sweetAlert("loading", "[\"ok\",\"Done\"]"));
        // ok turns the existing progress dialog into a success dialog in place.
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, loading.getAlerType());
        assertEquals("Done", text(R.id.title_text));
        assertEquals(OK, sweetAlert("loading", "[\"close\"]"));
        assertFalse(loading.isShowing());
    }

    @Test
    public void alertShowsTitleAndTextAndClosesOnTouchOutside() {
        assertEquals(OK, sweetAlert("alert", "[\"open\",\"Title\",\"Text\"]"));
        assertEquals("Title", text(R.id.title_text));
        assertEquals("Text", text(R.id.content_text));
        assertTrue(shadowOf(dialog()).isCancelableOnTouchOutside());
    }

    @Test
    public void alerttempAnswersTwoOnPressForCustomElseExits() {
        // The empty string means no reply was queued at once; the answer comes only from the poll
        // after the press.
        assertEquals("", sweetAlert("alerttemp", "[\"T\",\"M\",\"custom\"]"));
        // alerttemp shows no cancel button, so text gives null.
        assertNull(text(R.id.cancel_button));
        assertEquals("确定", text(R.id.confirm_button));
        press("confirm");
        assertEquals(CONFIRMED, poll());
        assertFalse(dialog().isShowing());
        sweetAlert("alerttemp", "[\"T\",\"M\",\"other\"]");
        // Without custom, confirm asks to exit with status 1.
        assertEquals(Integer.valueOf(1), exitStatus(() -> press("confirm")));
    }

    @Test
    public void confirmAndConfirmtempAnswerOneOrTwoForCustomElseConfirmExits() {
        checkConfirm("confirm", "取消", "确定");
        checkConfirm("confirmtemp", "继续开锁", "更新权限");
    }

    static void checkConfirm(String action, String cancelLabel, String confirmLabel) {
        assertEquals("", sweetAlert(action, "[\"T\",\"M\",\"custom\"]"));
        assertEquals(cancelLabel, text(R.id.cancel_button));
        assertEquals(confirmLabel, text(R.id.confirm_button));
        press("cancel");
        assertEquals(CANCELLED, poll());
        // A new call precedes every press, so each poll sees exactly one answer.
        sweetAlert(action, "[\"T\",\"M\",\"custom\"]");
        press("confirm");
        assertEquals(CONFIRMED, poll());
        sweetAlert(action, "[\"T\",\"M\",\"other\"]");
        // Without custom, cancel neither exits nor queues an answer.
        assertNull(exitStatus(() -> press("cancel")));
        assertEquals("", poll());
        sweetAlert(action, "[\"T\",\"M\",\"other\"]");
        assertEquals(Integer.valueOf(1), exitStatus(() -> press("confirm")));
    }

    @Test
    public void emptyArgumentsAnswerErrorZero() {
        for (String action : new String[] {"loading", "alert", "alerttemp", "confirm", "confirmtemp"}) {
            // Empty arguments fail with status 9, Cordova's ERROR, and payload 0; the action is
            // passed as the assertion message so that a failure names it.
            assertEquals(action, "24 F09 SweetAlertPlugin1 n0", sweetAlert(action, "[]"));
        }
    }

    @Test
    public void unknownActionIsInvalid() {
        // Status 7 is Cordova's INVALID_ACTION, sent back with a string payload.
        assertEquals("37 F07 SweetAlertPlugin1 sInvalid action", sweetAlert("other", "[\"open\"]"));
    }

    @Test
    public void nothingHappensWhileTheActivityIsFinishing() {
        Bridge.activity.finish();
        // While the activity is finishing, the plugin queues no reply and shows no dialog.
        assertEquals("", sweetAlert("alert", "[\"open\",\"Title\",\"Text\"]"));
        assertNull(dialog());
    }
}
