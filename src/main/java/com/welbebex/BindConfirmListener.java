/*
 * Confirm-button handler for the bind dialog. It hands its own fields to a BindTask on a new
 * thread and dismisses the dialog at once, without waiting for the task.
 */
package com.welbebex;

import android.app.AlertDialog;
import android.view.View;

class BindConfirmListener implements View.OnClickListener {
    
    final UserCenterFragment fragment;
    final String deviceId;
    final String rndPass;
    final AlertDialog dialog;
    
    BindConfirmListener(UserCenterFragment fragment, String deviceId, String rndPass, AlertDialog dialog) {
        this.fragment = fragment;
        this.deviceId = deviceId;
        this.rndPass = rndPass;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View view) {
        new Thread(new BindTask(this)).start();
        dialog.dismiss();
    }

}
