/*
 * Title-less dialog showing the r12_dialog layout; the login screen's r12 button opens it, as
 * LoginActivityTest checks.
 */
package com.cocos.game;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.whyy.lyxxm.R;

public class R12Dialog extends Dialog {
    public R12Dialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.r12_dialog);
    }
}
