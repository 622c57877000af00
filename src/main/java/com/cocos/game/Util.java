/*
 * Provides static helpers shared by the screens. It offers MD5 hex hashing, a token cache backed
 * by the "storage" SharedPreferences file, typed put/get on that same file, toasts that can be
 * raised from any thread, and an HTTP request runner. request runs the call on a new thread and
 * posts results to the main looper. It sends the current token as a Bearer header, saves any
 * "token" field from a 200 response, and clears the token and returns to LoginActivity on a 401.
 */
package com.cocos.game;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class Util {
    public static String md5(String origin) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, and the 16-byte digest becomes 32 uppercase
        // hex characters.
        byte[] digest = md.digest(origin.getBytes());
        return Util.printHexBinary(digest);
    }

    public static String printHexBinary(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking yields 0–255, so every byte prints as exactly two digits, e.g. 10 gives "0A"
            // and -1 gives "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }

        return sb.toString();
    }

    /**
     * Reassigned from the "domain" system property, with a built-in default, at the start of every
     * request.
     */
    static String domain;

    public interface RequestCallback {
        void success(Map<String, Object> r);

        void fail(String msg);
    }

    /**
     * Null means the token was not loaded yet or was cleared; after a clear, getToken rereads
     * storage on each call and keeps getting null.
     */
    private static String _token;

    public static String getToken(Context context) {
        if (_token != null)
            return _token;
        _token = Util.storageGetString(context, "token");
        return _token;
    }

    public static void setToken(Context context, String token) {
        _token = token;
        Util.storagePut(context, "token", token);
    }

    /**
     * The context must be an Activity; posting through runOnUiThread lets the background request
     * thread call this.
     */
    public static void showToast(Context context, final String message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void storagePut(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk before the method returns; its
        // boolean result is not checked.
        editor.commit();
    }

    public static String storageGetString(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        // Returns null when the key is absent or was removed by a null put.
        return sharedPref.getString(key, null);
    }

    public static void storagePut(Context context, String key, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int storageGetInt(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        // Unset keys read as 0, the same as an explicit 0.
        return sharedPref.getInt(key, 0);
    }

    public static void storagePut(Context context, String key, long value) {
        SharedPreferences sharedPref = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static Long storageGetLong(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
        // getLong's primitive result is auto-boxed, so this never returns null; a missing key
        // gives 0.
        return sharedPref.getLong(key, 0);
    }

    /**
     * A null params map sends a GET and anything else a POST with a JSON body. Callbacks always
     * run on the main thread, while toasts and the 401 redirect are raised from the worker thread.
     */
    public static void request(Context context, String uri, Map<String, Object> params, RequestCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // OkHttp's execute blocks, and Android forbids network calls on the main thread, so the
        // whole exchange runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                domain = System.getProperty("domain", "https://test.game.example");
                Response response = null;

                try {
                    OkHttpClient client = new OkHttpClient();
                    Request.Builder reqBuilder = new Request.Builder()
                            .url(domain + "/app" + uri);
                    String token = getToken(context);
                    if (token != null) {
                        String auth = "Bearer " + token;
                        reqBuilder.addHeader("Authorization", auth);
                    }
                    if (params != null) {
                        // The map is serialised with fastjson's JSONObject, so values must be
                        // JSON-representable.
                        reqBuilder.post(RequestBody.create(MediaType.parse("application/json"), new JSONObject(params).toString()));
                    }

                    response = client.newCall(reqBuilder.build()).execute();
                    // The body is read before the status check, since a response body string can
                    // be consumed only once.
                    String str = response.body().string();
                    int code = response.code();
                    Log.e("__Request", String.valueOf(response.code()));
                    // Only HTTP 200 bodies are parsed; the application result lives in the body's
                    // "code" field, where 0 means success.
                    if (code == 200) {

                        final Map<String, Object> r = JSON.parseObject(str);
                        // Saving a refreshed token before posting the callback lets success
                        // handlers and later requests use it.
                        String newToken = (String) r.get("token");
                        if (newToken != null) {
                            setToken(context, newToken);
                        }
                        if ((int) r.get("code") == 0) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.success(r);
                                }
                            });
                        } else {

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.fail((String) r.get("message"));
                                }
                            });

                            // The server message is shown here as well as being passed to fail, so
                            // callers need not toast it again.
                            showToast(context, (String) r.get("message"));
                        }
                    } else if (code == 401) {
                        // Clearing the token first means the restarted LoginActivity shows the
                        // form instead of redirecting back.
                        setToken(context, null);
                        context.startActivity(new Intent(context, LoginActivity.class));
                        ((Activity) context).finish();
                    } else {
                        // Any other status, e.g. 500, produces a toast and a failure message that
                        // end in that number.
                        showToast(context, "网络错误：" + code);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.fail("网络错误：" + code);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception, including network errors, a parse failure or a missing or
                    // wrongly typed "code", reaches the callback as one generic failure message.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.fail("网络错误：请求失败");
                        }
                    });
                    Log.e("__Request", e.toString());
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the connection even when reading or parsing
                    // threw.
                    if (response != null)
                        try {
                            response.close();
                        } catch (Exception e) {
                            showToast(context, "网络错误：关闭连接失败");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.fail("网络错误：关闭连接失败");
                                }
                            });
                            e.printStackTrace();
                        }
                }
            }
        }).start();
    }
}
