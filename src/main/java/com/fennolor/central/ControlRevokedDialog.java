package com.fennolor.central;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.fennolor.central.mobile.DeviceMainActivity;

/**
 * Tells the user that another app took control of the speaker. Closing the message returns to the
 * phone's devices page, which is told of the revoke (extra STATE=CONTROL_REVOKED) and offers the
 * retry button. The pages call it from their device callback, which may run on another thread, so
 * the message is shown on the page's UI thread.
 */
public class ControlRevokedDialog {

    public static void show(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    create(activity).show();
                }
            }
        });
    }

    private static AlertDialog create(final Activity activity) {
        SCDevice device = AppServices.instance().deviceServices().getConnectedDevice();
        String deviceName = (device == null) ? "" : device.displayName();
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = activity.getString(R.string.device);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.msg_control_permission_revoke)
                        .replace("{DEVICE_NAME}", deviceName))
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent(activity, DeviceMainActivity.class);
                intent.putExtra("STATE", "CONTROL_REVOKED");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                activity.startActivity(intent);
            }
        });
        return dialog;
    }
}
