/*
 * Shows a name and ID-number form over AppActivity, sends both fields to /user/submit-fcm through
 * Util.request, and on success closes itself and has the host reload its data with getInfo. Its
 * other button logs the user out instead: it clears the stored token and swaps the host activity
 * for LoginActivity. The constructor casts its context, so the dialog must be built with an
 * AppActivity.
 */
package com.cocos.game;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.whyy.lyxxm.R;

import java.util.HashMap;
import java.util.Map;

public class FcmDialog extends Dialog {
    public FcmDialog(Context context) {
        super(context);
        // The cast throws ClassCastException for any context that is not an AppActivity, and the
        // stored reference is what the click handlers use to navigate and refresh.
        this.activity = (AppActivity) context;
        // Only taps outside the dialog are ignored; setCancelable is left at its default, so the
        // Back key can still cancel it.
        this.setCanceledOnTouchOutside(false);
    }

    AppActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fcm_dialog);

        Button logout = this.findViewById(R.id.logout);
        Button submit = this.findViewById(R.id.submit);

        EditText name = this.findViewById(R.id.name);
        EditText id = this.findViewById(R.id.id);

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FcmDialog.this.dismiss();
                // Storing a null token removes the key, so LoginActivity.getToken finds nothing
                // and shows the login form instead of redirecting straight back here.
                Util.setToken(activity, null);
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameStr = name.getText().toString();
                String idStr = id.getText().toString();

                // The only check is that both fields are non-empty; the ID number's format is left
                // to the server.
                if (TextUtils.isEmpty(nameStr) || TextUtils.isEmpty(idStr)) {
                    Util.showToast(FcmDialog.this.activity, "请输入姓名和身份证号");
                } else {
                    Map<String, Object> params = new HashMap<>();
                    params.put("name", nameStr);
                    params.put("id", idStr);
                    // Util.request posts both callbacks to the main looper, so dismissing the
                    // dialog and calling into the activity here happens on the UI thread.
                    Util.request(activity, "/user/submit-fcm", params, new Util.RequestCallback() {
                        @Override
                        public void success(Map<String, Object> response) {
                            FcmDialog.this.dismiss();
                            FcmDialog.this.activity.getInfo();
                        }

                        @Override
                        public void fail(String msg) {
                            Util.showToast(
                                    activity,
                                    "请连接网络并实名认证后游玩"
                            );
                        }
                    });
                }
            }
        });
    }
}
