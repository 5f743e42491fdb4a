/*
 * Drives AppInfoPlugin through the same prompt bridge a page would use, and checks its encoded
 * replies and side effects. Each test gets a fresh MainActivity from Bridge.start, sends one
 * action with Bridge.exec and compares the Cordova message string it returns. That string holds
 * the length of the rest, then S or F, a keep-callback flag, the status ordinal, the callback id
 * and the typed payload. Side effects are read from Robolectric shadows: the started intent, the
 * shared preferences, a trapped System.exit and a Wi-Fi shadow that records its calls.
 */
package com.plugin;

import static com.plugin.Bridge.exec;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class AppInfoPluginTest {
    /**
     * The length 22 counts "S01 AppInfoPlugin1 sOK" as 3 + 1 + 14 + 1 + 3; S01 is success, no
     * keep-callback and status 1 (OK), and the s prefix marks a string payload.
     */
    static final String OK = "22 S01 AppInfoPlugin1 sOK";

    @Before
    public void start() {
        Bridge.start();
    }

    @Test
    public void getAppInfoAnswersManufacturerAndVersionName() {
        // Only the tail is compared because the length prefix changes with the length of
        // Build.MANUFACTURER.
        assertThat(exec("AppInfoPlugin", "getAppInfo", "[]"), endsWith(" S01 AppInfoPlugin1 s" + Build.MANUFACTURER + ",1.0.0"));
    }

    @Test
    public void updateAppStartsThePackageInstallerOrAnswersJsonError() {
        assertEquals(OK, exec("AppInfoPlugin", "updateApp", "[\"/sdcard/app.apk\"]"));
        Intent install = shadowOf(Bridge.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("/sdcard/app.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Masked so that other flags set on the intent don't fail the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a path argument the plugin answers a failure with status 8, Cordova's JSON
        // exception.
        assertEquals("30 F08 AppInfoPlugin1 sJSON error", exec("AppInfoPlugin", "updateApp", "[]"));
    }

    @Test
    public void closeAppMarksThePreferencesAndExitsWithOne() {
        // closeApp calls System.exit(1); exitStatus traps it so the test JVM keeps running.
        assertEquals(Integer.valueOf(1), Bridge.exitStatus(() -> exec("AppInfoPlugin", "closeApp", "[]")));
        assertEquals("2", Bridge.activity.getSharedPreferences("MQTTWYLDServices", Context.MODE_PRIVATE).getString("closeApp", null));
    }

    @Test
    public void anyOtherActionAnswersOk() {
        assertEquals(OK, exec("AppInfoPlugin", "other", "[]"));
    }

    /** Records each setWifiEnabled call. */
    @Implements(WifiManager.class)
    public static class RecordingWifiManager extends ShadowWifiManager {
        /**
         * Static, so it keeps entries across calls and tests and must be cleared before each
         * check.
         */
        static final List<Boolean> SET = new ArrayList<>();

        @Implementation
        @Override
        protected boolean setWifiEnabled(boolean enabled) {
            SET.add(enabled);
            return super.setWifiEnabled(enabled);
        }
    }

    @Test
    @Config(shadows = RecordingWifiManager.class)
    public void getMacAddressReadsWifiAndTurnsDisabledWifiOnAndOff() {
        WifiManager wifi = (WifiManager) Bridge.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf(wifi).setConnectionInfo(info);
        // Wi-Fi starts off so the plugin has to turn it on to read the address; this call is
        // itself recorded, hence the clear below.
        wifi.setWifiEnabled(false);
        RecordingWifiManager.SET.clear();
        // Taken from Cordova's plugin manager, the same instance that exec reaches, because
        // getMacAddress is called directly rather than as an action.
        AppInfoPlugin plugin = (AppInfoPlugin) ((SystemWebView) Bridge.view).getCordovaWebView()
                .getPluginManager().getPlugin("AppInfoPlugin");
        assertEquals("0a:1b:2c:3d:4e:5f", plugin.getMacAddress());
        // Exactly one enable and then one disable, which leaves Wi-Fi as it was found.
        assertEquals(Arrays.asList(true, false), RecordingWifiManager.SET);
        assertFalse(wifi.isWifiEnabled());
    }
}
