package org.example.payment;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.example.TestSupport.messagesToPython;
import static org.example.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyH5PayWebViewTest {

    private static final String MWEB_URL = "https://pay.example/mweb?prepay_id=wx1";
    private static final String SUCCESS_URL = "https://orderbot.example/paid";

    private List<String> messages;
    private PythonActivity activity;
    private ViewGroup content;

    @Before
    public void startPython() {
        messages = messagesToPython();
        activity = Robolectric.buildActivity(PythonActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    /** Opens a payment page as the Python side does and returns its WebView. */
    private WebView openPayment() {
        // The same call order the Python side uses: construct, initWebView, showWebView, then
        // idle.
        MyH5PayWebView payment = new MyH5PayWebView(activity);
        payment.initWebView(MWEB_URL, SUCCESS_URL);
        payment.showWebView();
        ShadowLooper.idleMainLooper();
        return shownWebView();
    }

    private WebView shownWebView() {
        assertEquals(1, content.getChildCount());
        // A wrapper at content child 0 holds a column whose child 1 is the WebView.
        ViewGroup column = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return (WebView) column.getChildAt(1);
    }

    private boolean navigate(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The request proxy returns the URL for any method, so getUrl() yields it.
        boolean handled = client.shouldOverrideUrlLoading(webView, request(url));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    @Test
    public void loadsThePageWithARefererAndClosesIt() {
        MyH5PayWebView payment = new MyH5PayWebView(activity);
        payment.initWebView(MWEB_URL, SUCCESS_URL);
        // initWebView alone adds nothing to the screen.
        ShadowLooper.idleMainLooper();
        assertEquals(0, content.getChildCount());
        payment.showWebView();
        ShadowLooper.idleMainLooper();
        WebView webView = shownWebView();
        assertEquals(MWEB_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Map.of("Referer", "https://orderbot.example"), shadowOf(webView).getLastAdditionalHttpHeaders());

        payment.closeWebView();
        ShadowLooper.idleMainLooper();
        assertEquals(0, content.getChildCount());
        // openPayment is not used here, so these two messages, in this order, are everything sent.
        assertEquals(List.of("MyH5PayWebView 初始化完毕(尚未显示). ", "已移除 WebView "), messages);
    }

    @Test
    public void navigationsCloseOnSuccessOpenWeChatOrStayInThePage() {
        WebView webView = openPayment();
        // false lets the WebView load the URL itself, and the page stays on screen.
        assertFalse(navigate(webView, "https://pay.example/confirm"));
        assertEquals(1, content.getChildCount());

        // The success URL with "?order=9" appended still counts as success and closes the page.
        assertTrue(navigate(webView, SUCCESS_URL + "?order=9"));
        assertEquals(0, content.getChildCount());

        webView = openPayment();
        assertTrue(navigate(webView, "weixin://wap/pay?prepayid=wx1"));
        Intent weChat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weChat.getAction());
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=wx1"), weChat.getData());
        assertEquals(0, content.getChildCount());
        assertTrue(messages.contains("已拉起微信支付"));

        // From here on, startActivity throws ActivityNotFoundException when no installed activity
        // resolves the intent.
        shadowOf(activity.getApplication()).checkActivities(true);
        webView = openPayment();
        assertTrue(navigate(webView, "weixin://wap/pay?prepayid=wx2"));
        // On that failure the page stays open, and the last message reports the error.
        assertEquals(1, content.getChildCount());
        assertTrue(messages.get(messages.size() - 1).startsWith("错误：拉起微信失败: "));
    }
}
