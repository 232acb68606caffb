/*
 * Callback pair passed to RailUtil.showAlertOkCallback: one method for the OK button and one for
 * cancel.
 */
package com.melsafen.tntrail;

import android.content.DialogInterface;

public interface AlertOkResponseListner {
    public void onOkclick(DialogInterface dialog, int which);

    public void cancelClick(DialogInterface dialog, int which);
}
