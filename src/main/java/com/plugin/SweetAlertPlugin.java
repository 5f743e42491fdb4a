/*
 * Shows SweetAlertDialog popups for Cordova JavaScript calls: a progress spinner, a plain message,
 * a one-button alert and two two-button confirm dialogs. execute dispatches on the action name,
 * but only while the activity is not finishing. Each helper rejects an empty argument array, then
 * posts its dialog work to the UI thread, where dialogs must be built and shown. Each dialog kind
 * has its own field, so a later call can dismiss, replace or update it. The button dialogs keep
 * the callback open and answer on a press with 1 for cancel or 2 for confirm, unless the type is
 * not "custom", in which case confirm exits the process.
 */
package com.plugin;

import android.graphics.Color;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SweetAlertPlugin extends CordovaPlugin {
    /**
     * One field per dialog kind, read and written only inside runnables on the UI thread, so no
     * locking is used. alert is overwritten without being dismissed. confirm, confirmTemp and
     * alertTemp are dismissed before being replaced. loading is reused while it is set.
     */
    private SweetAlertDialog alert,confirm,loading,alertTemp,confirmTemp;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // While the activity is finishing, nothing is shown and true is returned without any
        // result, so the JavaScript callback never fires.
        if (!cordova.getActivity().isFinishing()) {
            if (action.equals("loading")) {
                Loading(args, callbackContext);
            }else if(action.equals("alert")){
                Alert(args, callbackContext);
            }else if(action.equals("alerttemp")){
                AlertTemp(args, callbackContext);
                // Returning here skips the immediate success below, so the callback stays open
                // until a button press sends its result; confirm and confirmtemp do the same.
                return true;
            }else if(action.equals("confirm")){
                Confirm(args, callbackContext);
                return true;
            }else if(action.equals("confirmtemp")){
                ConfirmTemp(args, callbackContext);
                return true;
            }else {
                // Returning false makes Cordova report an invalid action to JavaScript.
                return false;
            }
            // loading and alert are acknowledged here at once, before their posted runnables run.
            // With empty args, the helper has already called error(0) before this success is sent.
            callbackContext.success();
        }
        return true;
    }

    /**
     * Expects args [title, message, type]. Entries 1 and 2 are read inside the runnable, so fewer
     * than three entries throw JSONException there. The exception is caught and printed, and
     * neither a dialog nor a result appears.
     */
    private void Confirm(final JSONArray args, final CallbackContext callbackContext) throws JSONException{
        // Only an empty array is rejected up front; error(0) sends the number 0 as the failure
        // payload.
        if(args.length() == 0){
            LOG.d("AlertPlugin,Loading", "Alert缺少参数！");
            callbackContext.error(0);
        } else{
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Dismisses a confirm that is still showing, so a repeated call replaces
                        // it instead of stacking dialogs.
                        if(confirm!=null){
                            confirm.dismiss();
                            confirm = null;
                        }
                        final String title = args.getString(0);
                        final String msg = args.getString(1);
                        final String type = args.getString(2);
                        confirm= new SweetAlertDialog(cordova.getActivity());
                        confirm.setTitleText(title);
                        confirm.setContentText(msg);
                        confirm.setCancelText("取消");
                        confirm.setConfirmText("确定");
                        confirm.setCancelClickListener( new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                // Cancel reports 1 only in custom mode; otherwise it just closes
                                // the dialog and the callback is never answered.
                                if(type.equals("custom")){
                                    // The PluginResult does not set keepCallback, so this single
                                    // reply completes the JavaScript call.
                                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
                                }
                            }
                        });
                        confirm.setConfirmClickListener( new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                if(type.equals("custom")){
                                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 2));
                                }else {
                                    // Any type other than "custom" turns confirm into an exit of
                                    // the whole process with status 1.
                                    System.exit(1);
                                }
                            }
                        });
                        confirm.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // Dialogs must be created on the UI thread, and Cordova does not call execute on that
            // thread.
            this.cordova.getActivity().runOnUiThread(runnable);
        }

    }

    /**
     * Follows the same flow as Confirm but uses its own field, so it can be open alongside a
     * Confirm dialog without closing it. Cancel still reports 1 and confirm reports 2; only the
     * button labels differ.
     */
    private void ConfirmTemp(final JSONArray args, final CallbackContext callbackContext) throws JSONException{
        if(args.length() == 0){
            LOG.d("AlertPlugin,Loading", "Alert缺少参数！");
            callbackContext.error(0);
        } else{
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if(confirmTemp!=null){
                            confirmTemp.dismiss();
                            confirmTemp = null;
                        }
                        final String title = args.getString(0);
                        final String msg = args.getString(1);
                        final String type = args.getString(2);
                        confirmTemp= new SweetAlertDialog(cordova.getActivity());
                        confirmTemp.setTitleText(title);
                        confirmTemp.setContentText(msg);
                        confirmTemp.setCancelText("继续开锁");
                        confirmTemp.setConfirmText("更新权限");
                        confirmTemp.setCancelClickListener( new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                if(type.equals("custom")){
                                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
                                }
                            }
                        });
                        confirmTemp.setConfirmClickListener( new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                if(type.equals("custom")){
                                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 2));
                                }else {
                                    System.exit(1);
                                }
                            }
                        });
                        confirmTemp.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            this.cordova.getActivity().runOnUiThread(runnable);
        }

    }

    /**
     * The one-button form of Confirm. It reads title, message and type the same way, and its only
     * button reports 2 in custom mode or exits the process otherwise.
     */
    private void AlertTemp(final JSONArray args, final CallbackContext callbackContext) throws JSONException{
        if(args.length() == 0){
            LOG.d("AlertPlugin,Loading", "Alert缺少参数！");
            callbackContext.error(0);
        } else{
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Replaces any alertTemp still open, as Confirm does with its own field.
                        if(alertTemp!=null){
                            alertTemp.dismiss();
                            alertTemp = null;
                        }
                        final String title = args.getString(0);
                        final String msg = args.getString(1);
                        final String type = args.getString(2);
                        alertTemp= new SweetAlertDialog(cordova.getActivity());
                        alertTemp.setTitleText(title);
                        alertTemp.setContentText(msg);
                        alertTemp.setConfirmText("确定");
                        alertTemp.setConfirmClickListener( new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                if(type.equals("custom")){
                                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 2));
                                }else {
                                    System.exit(1);
                                }
                            }
                        });
                        alertTemp.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            this.cordova.getActivity().runOnUiThread(runnable);
        }

    }

    /**
     * Expects args [ctrl, title, message]. Only ctrl "open" does anything; other values are
     * ignored. No listener reports back, because execute has already sent success.
     */
    private void Alert(final JSONArray args, final CallbackContext callbackContext) throws JSONException{
        if(args.length() == 0){
            LOG.d("AlertPlugin,Loading", "Alert缺少参数！");
            callbackContext.error(0);
        } else{
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        String ctrl = args.getString(0);
                        if(ctrl.equals("open")){
                            String title = args.getString(1);
                            String msg = args.getString(2);
                            // The earlier alert reference is overwritten without dismiss, so an
                            // older alert stays up until the user closes it.
                            alert = new SweetAlertDialog(cordova.getActivity());
                            alert.setTitleText(title);
                            alert.setContentText(msg);
                            // A tap outside closes this dialog, so it needs no close call from
                            // JavaScript.
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            this.cordova.getActivity().runOnUiThread(runnable);
        }

    }

    /**
     * Drives a single progress dialog through args[0]. "open" uses args[1] as the text and
     * optional args[2] for closing on an outside tap. "close" dismisses it. "ok" sets args[1] as
     * the new title and turns the dialog into a success dialog. Apart from the error for empty
     * args, nothing is sent from here.
     */
    private void Loading(final JSONArray args, final CallbackContext callbackContext) throws JSONException{
        if(args.length() == 0){
            LOG.d("AlertPlugin,Loading", "Loading缺少参数！");
            callbackContext.error(0);
        } else{
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        String ctrl = args.getString(0);
                        if(ctrl.equals("open")){
                            String msg = args.getString(1);
                            // optBoolean falls back to true when args[2] is missing or not a
                            // boolean.
                            boolean istouch = args.optBoolean(2, true);
                            // An existing spinner is left as it is, and a second open does not
                            // retitle it. If the user closed it by tapping outside, the field is
                            // still set, so open does nothing until a close call clears it.
                            if(loading == null){
                                loading= new SweetAlertDialog(cordova.getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                                loading.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                                loading.setTitleText(msg);
                                loading.setCancelable(false);
                                // Order matters: on an Android Dialog,
                                // setCanceledOnTouchOutside(true) also makes the dialog cancelable
                                // again, so with istouch true the back key closes it too, despite
                                // the line above.
                                loading.setCanceledOnTouchOutside(istouch);
                                loading.show();
                            }
                        }else if(ctrl.equals("close")){
                            if(loading!=null){
                                loading.dismiss();
                                loading = null;
                            }
                        }else if(ctrl.equals("ok")){
                            // A short array is only logged. The getString(1) right after it still
                            // throws, the catch below swallows the exception, and the dialog is
                            // left unchanged.
                            if(args.length() < 2){
                                LOG.d("AlertPlugin,Loading", "Loading缺少参数！");
                            }
                            String title = args.getString(1);
                            if(loading != null){
                                // changeAlertType restyles the existing dialog in place, so the
                                // spinner becomes a success dialog without being recreated. The
                                // field stays set, so a later close still dismisses it.
                                loading.setTitleText(title).setConfirmClickListener(null)
                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            this.cordova.getActivity().runOnUiThread(runnable);
        }
    }

}
