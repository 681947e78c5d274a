package org.example;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.example.payment.JavaErrorReceiver;

/** What the tests share: finding a view by its text, a page's navigation, and Python's callback. */
public final class TestSupport {

    private TestSupport() {}

    /** The view under root whose whole text is text. */
    public static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) return view;
        }
        throw new AssertionError("nothing shows " + text);
    }

    /** A navigation to url, as the browser engine hands it to a WebViewClient. */
    public static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** Sets the Python side's callback; the list gets every message that reaches it. */
    public static List<String> messagesToPython() {
        List<String> messages = new ArrayList<>();
        JavaErrorReceiver.setErrorCallback(messages::add);
        return messages;
    }
}
