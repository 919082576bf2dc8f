/*
 * Shows one indeterminate, cancelable loading dialog at a time for its owner. Showing again first
 * dismisses the previous dialog, and hideProgress does nothing when no dialog is shown.
 */
package com.solvobex.solvobex.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtil {

    private ProgressDialog mDialog;

    public void showProgress(Context context) {
        hideProgress();
        mDialog = new ProgressDialog(context);
        mDialog.setMessage("加载中....");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(true);
        mDialog.show();
    }

    public void hideProgress() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
