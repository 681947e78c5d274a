/*
 * Checks the app-wide broadcast receiver that forwards messages to the Python callback. Each case
 * sends the app's error action to this package only, with or without an error_message extra, and
 * idles the main looper so the receiver runs. It then checks either the list recorded by the
 * callback or the log lines under the JavaErrorReceiver tag.
 */
package org.example.payment;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.example.TestSupport.messagesToPython;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JavaErrorReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void broadcast(String message) {
        Intent intent = new Intent("com.welmerix.com.bot.JAVA_ERROR");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        if (message != null) intent.putExtra("error_message", message);
        context.sendBroadcast(intent);
        // The receiver runs on the main looper, so its effects are only visible after idling.
        ShadowLooper.idleMainLooper();
    }

    private static boolean logged(String text) {
        // ShadowLog keeps all log calls. A substring match is enough.
        return ShadowLog.getLogsForTag("JavaErrorReceiver").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void theAppsBroadcastReachesThePythonCallback() {
        List<String> messages = messagesToPython();
        broadcast("截图保存成功");
        assertEquals(List.of("截图保存成功"), messages);
    }

    @Test
    public void withoutACallbackOrAMessageItIsOnlyLogged() {
        List<String> messages = messagesToPython();
        broadcast(null);
        // With no extra, nothing reaches the callback and only the log line appears.
        assertTrue(messages.isEmpty());
        assertTrue(logged("未提供错误信息"));

        // A null callback makes the receiver log the message plus a note that the callback is
        // missing, instead of delivering it.
        JavaErrorReceiver.setErrorCallback(null);
        broadcast("开始分享到微信");
        assertTrue(logged("Java Error: 开始分享到微信"));
        assertTrue(logged("Python 回调未初始化"));
    }
}
