/*
 * Acts as the entry screen: a cached token skips it and opens AppActivity at once, otherwise it
 * wires a login form with register and login buttons. Both buttons run the same checks in order:
 * agreement checkbox ticked, neither field empty, account 8–12 characters, password at least 6.
 * They then send a single openId, the MD5 hex of account and password joined together. The shared
 * isLoading flag blocks a second submission while a request is running and is cleared in each
 * callback. A successful login seeds local flags and moves on to AppActivity, and the token itself
 * is saved by Util.request from the response.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.whyy.lyxxm.R;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {

    /**
     * Shared by both buttons, so a pending register also blocks login and the reverse. It is only
     * read and written on the main thread, in click handlers and in callbacks posted to the main
     * looper.
     */
    boolean isLoading=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.login_dialog);

        // Returns the in-memory token when present, otherwise the one persisted in the "storage"
        // preferences.
        String token = Util.getToken(this);

        if (token != null) {
            this.startActivity(new Intent(LoginActivity.this, AppActivity.class));
            // Finishing and returning here skips all the view wiring below, and the login screen
            // is not left on the back stack.
            this.finish();
            return;
        }

        this.findViewById(R.id.r12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                R12Dialog r12 = new R12Dialog(LoginActivity.this);
                r12.show();
            }
        });

        EditText accountInput = this.findViewById(R.id.account);
        EditText passwordInput = this.findViewById(R.id.password);
        Button registerButton = this.findViewById(R.id.register);
        Button loginButton = this.findViewById(R.id.login);
        TextView agreement = this.findViewById(R.id.agreement);
        TextView privacy = this.findViewById(R.id.privacy);
        // This id is looked up in the library's R class, not the app's R used for the other views.
        CheckBox checkBox = this.findViewById(com.cocos.lib.R.id.checkbox);

        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.game.example/agreement.html")));
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.game.example/privacy.html")));
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns silently while any register or login request is outstanding.
                if(LoginActivity.this.isLoading)
                    return;

                if (!checkBox.isChecked()) {
                    Util.showToast(LoginActivity.this, "请先阅读隐私政策和用户协议");
                    return;
                }

                String account = accountInput.getText().toString();
                String password = passwordInput.getText().toString();

                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    Util.showToast(LoginActivity.this, "请输入账号密码");
                    return;
                }

                // Counts characters: an 8-character account passes, while 7 or 13 characters are
                // rejected.
                if (account.length() > 12 || account.length() < 8) {
                    Util.showToast(LoginActivity.this, "账号必须在8-12位之间");
                } else {

                    // TextView.length() is the length of the text, so this checks the same value
                    // as password.length().
                    if (passwordInput.length() < 6) {
                        Util.showToast(LoginActivity.this, "密码至少为6位");
                    } else {
                        String openId;
                        try {
                            // The server only ever receives this 32-character hash, never the
                            // account or password on its own.
                            openId = Util.md5(account + password);
                        } catch (NoSuchAlgorithmException error) {
                            Util.showToast(LoginActivity.this, error.getMessage());
                            return;
                        }
                        Map<String, Object> params = new HashMap<>();
                        params.put("openId", openId);
                        // Set only after every check has passed, so a failed check never leaves
                        // the form locked.
                        LoginActivity.this.isLoading=true;
                        Util.request(LoginActivity.this, "/user/register", params, new Util.RequestCallback() {
                            @Override
                            public void success(Map<String, Object> r) {
                                Util.showToast(LoginActivity.this, "注册成功");
                                LoginActivity.this.isLoading=false;
                            }

                            @Override
                            public void fail(String msg) {
                                LoginActivity.this.isLoading=false;
                            }
                        });
                    }
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(LoginActivity.this.isLoading){
                    return;
                }

                if (!checkBox.isChecked()) {
                    Util.showToast(LoginActivity.this, "请先阅读隐私政策和用户协议");
                    return;
                }


                String account = accountInput.getText().toString();
                String password = passwordInput.getText().toString();

                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    Util.showToast(LoginActivity.this, "请输入账号密码");
                    return;
                }

                if (account.length() > 12 || account.length() < 8) {
                    Util.showToast(LoginActivity.this, "账号必须在8-12位之间");
                } else {

                    if (passwordInput.length() < 6) {
                        Util.showToast(LoginActivity.this, "密码至少为6位");
                    } else {
                        String openId;
                        try {
                            openId = Util.md5(account + password);
                        } catch (NoSuchAlgorithmException error) {
                            Util.showToast(LoginActivity.this, error.getMessage());
                            return;
                        }
                        Map<String, Object> params = new HashMap<>();
                        params.put("openId", openId);
                        LoginActivity.this.isLoading=true;
                        Util.request(LoginActivity.this, "/user/login", params, new Util.RequestCallback() {
                            @Override
                            public void success(Map<String, Object> r) {
                                LoginActivity.this.isLoading=false;
                                // These flags are written on every successful login, whatever the
                                // response contains, so earlier values are always overwritten.
                                Util.storagePut(LoginActivity.this, "hasFcm", 0);
                                Util.storagePut(LoginActivity.this, "isYoung", 1); // 所有未实名的用户为未成年模式

                                LoginActivity.this.startActivity(new Intent(LoginActivity.this, AppActivity.class));
                                // Finishing keeps Back from returning to the login form.
                                LoginActivity.this.finish();
                            }

                            @Override
                            public void fail(String msg) {
                                LoginActivity.this.isLoading=false;
                            }
                        });
                    }
                }
            }
        });
    }
}
