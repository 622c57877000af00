/*
 * Game screen that, when created, asks the server for /user/info, saves hasFcm and isYoung to
 * storage, and opens FcmDialog when hasFcm is 0.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

// The game's activity. The engine that draws the game is not part of this project.
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getInfo();
    }

    public void getInfo() {
        Util.request(this, "/user/info", null, new Util.RequestCallback() {
            @Override
            public void success(Map<String, Object> r) {
                // The casts need Integer values in r; hasFcm is both stored and used to decide
                // whether FcmDialog opens.
                int hasFcm = (int) r.get("hasFcm");
                Util.storagePut(AppActivity.this, "hasFcm", hasFcm);
                Util.storagePut(AppActivity.this, "isYoung", (int) r.get("isYoung"));
                if (hasFcm == 0) {
                    new FcmDialog(AppActivity.this).show();
                }
            }

            // A failed request changes no storage and opens no dialog here.
            @Override
            public void fail(String msg) {
            }
        });
    }
}
