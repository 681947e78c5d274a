/*
 * Receives the app-local broadcasts sent by InviteWebView and MyH5PayWebView, logs their
 * error_message text, and passes it to the one callback registered from Python.
 */
package org.example.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class JavaErrorReceiver extends BroadcastReceiver {
    private static final String TAG = "JavaErrorReceiver";

    // 回调接口，用于将错误信息传递给 Python
    public interface JavaErrorCallback {
        void onJavaError(String errorMessage);
    }

    // Python 回调注册
    private static JavaErrorCallback errorCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any non-null action passes; the action value itself is not compared.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // 读取错误信息
        String errorMessage = intent.getStringExtra("error_message");
        if (errorMessage != null) {
            // 打印日志
            Log.e(TAG, "Java Error: " + errorMessage);

            // 调用 Python 侧回调
            if (errorCallback != null) {
                // The callback runs on the thread that delivers onReceive, which for a regular
                // receiver is the main thread.
                errorCallback.onJavaError(errorMessage);
            } else {
                Log.e(TAG, "JavaErrorReceiver: Python 回调未初始化");
            }
        } else {
            Log.e(TAG, "Java Error: 未提供错误信息");
        }
    }

    // 注册 Python 回调
    public static void setErrorCallback(JavaErrorCallback callback) {
        // Stored statically, so one callback serves every receiver instance. A later call replaces
        // it, and null turns forwarding back into logging only.
        errorCallback = callback;
        Log.i(TAG, "JavaErrorReceiver: Python 回调已注册");
    }
}
