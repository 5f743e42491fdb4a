/*
 * Gives the Cordova JavaScript side three actions: report the device manufacturer and app version,
 * open the Android package installer on a given file URI, and end the process after writing a flag
 * to shared preferences. execute dispatches on the action string. getAppInfo answers through its
 * own success or error call. The other actions rely on execute to report success right away, so
 * the install screen opens and the process exits without any later reply.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppInfoPlugin extends CordovaPlugin {
    
    public AppInfoPlugin(){
        
    }
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
        // getAppInfo sends its own result, so it stays outside the branch that calls success
        // below.
        if (action.equals("getAppInfo")) {
            getAppInfo(callbackContext);
        }else {
            if(action.equals("updateApp")){
                // The first argument is the file location, later parsed as a URI; a missing
                // argument throws JSONException out of execute.
                String fpath = args.getString(0);
                updateApp(fpath, callbackContext);
            }else if(action.equals("closeApp")){
                closeApp();
            }
            // Unknown actions also reach this line, so they too report success, and execute always
            // returns true. For updateApp this runs before the posted install intent starts. For
            // closeApp it is never reached, because the process has already exited.
            callbackContext.success();
        }
        return true;
    }
    
    private void getAppInfo(CallbackContext callbackContext){
        Activity cordovaAct = cordova.getActivity();
        PackageManager manager = cordovaAct.getPackageManager();
        try {
            // Flags 0 asks only for the basic PackageInfo, which already holds versionName.
            PackageInfo info = manager.getPackageInfo(cordovaAct.getPackageName(), 0);
            String version = info.versionName;
            String manufacturer = android.os.Build.MANUFACTURER;
            // The result is one comma-joined string, for example manufacturer "M" and version
            // "1.2" give "M,1.2", so the caller must split on the comma.
            callbackContext.success(manufacturer+","+version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            callbackContext.error("error");
        }
    }
    
    //获取mac地址
    public String getMacAddress(){
        WifiManager wifi = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
        // Records whether Wi-Fi was off, so the radio is switched on only while the connection
        // info is read and is then put back as it was.
        boolean disabled = wifi != null && !wifi.isWifiEnabled();
        if (disabled)
            wifi.setWifiEnabled(true);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (disabled)
            wifi.setWifiEnabled(false);
        // Returns null when the Wi-Fi service or its connection info is unavailable.
        return (info == null ? null : info.getMacAddress());
    }
    
    //安装APK
    private void updateApp(final String fileName, CallbackContext callbackContext) throws JSONException{
        final Activity cordovaAct = cordova.getActivity();
        Runnable runnable =new Runnable() {
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                // The APK MIME type makes the system route this view intent to the package
                // installer.
                intent.setDataAndType(Uri.parse(fileName), "application/vnd.android.package-archive");
                cordovaAct.startActivity(intent);
            }
        };
        // The intent is posted to the UI thread, so updateApp returns, and execute reports
        // success, before the installer opens.
        cordovaAct.runOnUiThread(runnable);
    }
    
    //关闭APP
    private void closeApp() {
        // Sets closeApp to "2" before exiting. commit writes synchronously, so the value is stored
        // before System.exit ends the process.
        SharedPreferences sp = cordova.getActivity().getSharedPreferences("MQTTWYLDServices", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("closeApp", "2");
        edit.commit();
        System.exit(1);
    }
}
