/*
 * Shows one dialog that can't be dismissed without an answer and hands the choice to
 * UPAdsSdk.onAccessPrivacyInfoAnswered, then closes. Its texts are string resources looked up by
 * name.
 */
package com.up.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.up.ads.tool.Helper;

/**
 * 用户隐私授权界面：接受或拒绝，回答交给 UPAdsSdk 保存并回调。
 */
public class UPConsentActivity extends Activity implements DialogInterface.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both buttons share this activity as their listener. Turning cancelable off means back or
        // an outside tap can't close the dialog unanswered.
        new AlertDialog.Builder(this)
                .setTitle(text("up_privacy_title"))
                .setMessage(text("up_privacy_message"))
                .setPositiveButton(text("up_privacy_accept"), this)
                .setNegativeButton(text("up_privacy_decline"), this)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button counts as accepted. The application context is passed because
        // this activity finishes on the next line.
        UPAdsSdk.onAccessPrivacyInfoAnswered(getApplicationContext(), which == DialogInterface.BUTTON_POSITIVE);
        finish();
    }

    private String text(String name) {
        // A name with no resource gives id 0, and getString then throws.
        return getString(Helper.getResId(this, "string", name));
    }
}
