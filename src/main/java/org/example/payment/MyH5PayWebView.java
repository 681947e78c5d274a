package org.example.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class MyH5PayWebView {

    private static final String TAG = "MyH5PayWebView";

    /**
     * Owns nothing itself; it is used to build views, find the content view and send broadcasts.
     */
    private Activity activity;
    private FrameLayout container;
    private Button closeButton;
    private WebView webView;
    /**
     * Written on the main thread by initWebView and read there by the URL callback. Null turns off
     * the success check.
     */
    private String successUrl;


    public MyH5PayWebView(Activity activity) {
        this.activity = activity;
    }
    private void sendErrorToPython(String errorMessage) {
        // 通过 Broadcast 发送错误信息给 Python
        try {
            Intent intent = new Intent("com.welmerix.com.bot.JAVA_ERROR");
            // setPackage keeps the broadcast inside this app. The error_message key is the one
            // JavaErrorReceiver reads.
            intent.setPackage(activity.getPackageName());
            intent.putExtra("error_message", errorMessage);
            activity.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "sendErrorToPython 出错: ", e);
        }
    }
    /**
     * 初始化():
     * 这里只做创建容器、按钮、WebView，但 *不* 立刻显示。
     * 并且在这里就可以直接加载 mwebUrl。
     *
     * @param mwebUrl H5 支付地址（mweb_url）
     * @param successUrl 用于判断回跳时，H5 支付结束后的 redirect_url
     */
    public void initWebView(final String mwebUrl, final String successUrl) {
        // Posting to the main looper both satisfies the UI-thread rule for views and queues this
        // behind earlier posts. A showWebView call made right after still runs second.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 保存 successUrl
                    MyH5PayWebView.this.successUrl = successUrl;

                    Log.i(TAG, "开始初始化 MyH5PayWebView...");
                    // ================ 1. 创建一个容器 FrameLayout（居中显示） =================
                    container = new FrameLayout(activity);
                    // 预设大小 300dp x 400dp
                    FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                            dp2px(300),
                            dp2px(400)
                    );
                    // The frame is centered in the content view once showWebView adds it. The size
                    // comes from dp2px, so at density 2.625 it is 788 x 1050 px.
                    containerParams.gravity = Gravity.CENTER;
                    container.setLayoutParams(containerParams);

                    // ================ 2. 垂直 LinearLayout(用于排列“关闭按钮” + WebView) ================
                    LinearLayout linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    linearLayout.setLayoutParams(linearLayoutParams);
                    // The vertical layout fills the fixed-size frame, so the button and WebView
                    // share its 400 dp of height.
                    container.addView(linearLayout);

                    // ================ 3. 创建一个关闭按钮 ================
                    closeButton = new Button(activity);
                    closeButton.setText("关闭");
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(TAG, "点击关闭按钮");
                            closeWebView();
                        }
                    });

                    LinearLayout.LayoutParams closeButtonParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    linearLayout.addView(closeButton, closeButtonParams);

                    // ================ 4. 创建 WebView =================
                    webView = new WebView(activity);
                    LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0, // 高度由 weight 决定
                            1.0f
                    );
                    // Height 0 with weight 1 lets the WebView take all height left under the close
                    // button.
                    webView.setLayoutParams(webViewParams);

                    // 配置 WebView 基本设置
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setDomStorageEnabled(true);

                    // 设置 WebViewClient，用于处理回跳
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                // 添加日志
                                Log.i(TAG, "[shouldOverrideUrlLoading] -> " + url);
                                // Every navigated address is broadcast, not only failures.
                                sendErrorToPython("当前url: " + url);

                                // 1) 判断是否是支付完成后的回跳地址
                                if (MyH5PayWebView.this.successUrl != null
                                        && url.startsWith(MyH5PayWebView.this.successUrl)) {
                                    // 支付完成，自动关闭WebView
                                    Log.i(TAG, "检测到 successUrl, 准备关闭 WebView");
                                    closeWebView();
                                    return true;
                                }

                                // 2) 判断是否是微信协议（weixin://），可拉起微信App
                                if (url.startsWith("weixin://")) {
                                    Log.i(TAG, "尝试拉起微信 App");
                                    sendErrorToPython("尝试拉起微信 App ");

                                    try {
                                        // 用 ACTION_VIEW 打开微信协议
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        // If no installed app handles the scheme, startActivity
                                        // throws. The address is still consumed by the return true
                                        // below, so the WebView never tries to load it.
                                        activity.startActivity(intent);

                                        // 拉起微信后，可关闭自身（避免回到WebView）
                                        closeWebView();
                                        // Sent only when startActivity returned without throwing.
                                        sendErrorToPython("已拉起微信支付");
                                    } catch (Exception e) {
                                        Log.e(TAG, "拉起微信失败: " + e);
                                        sendErrorToPython("错误：拉起微信失败: " + e.toString());
                                    }
                                    return true;
                                }

                                // 3) 其他地址交给 WebView 自行加载
                                return false;
                            } catch (Exception e) {
                                Log.e(TAG, "shouldOverrideUrlLoading发生异常: ", e);
                                sendErrorToPython("错误：shouldOverrideUrlLoading发生异常: " + e.toString());
                                // On any unexpected exception the WebView loads the address
                                // itself.
                                return false;
                            }
                        }
                    });

                    linearLayout.addView(webView);

                    // ================ 5. 直接加载 H5 地址（mweb_url） =================
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", "https://orderbot.example");
                    // The extra Referer header applies to this first request only, not to later
                    // navigations.
                    webView.loadUrl(mwebUrl, extraHeaders);

                    Log.i(TAG, "MyH5PayWebView 初始化完毕(尚未显示).");
                    sendErrorToPython("MyH5PayWebView 初始化完毕(尚未显示). ");
                } catch (Exception e) {
                    Log.e(TAG, "initWebView 出错: ", e);
                    sendErrorToPython("错误：initWebView 出错: " + e.toString());
                }
            }
        });
    }

    /**
     * 显示已初始化好的 WebView
     * 在此阶段才真正把容器 add 到 Activity 的 界面上，
     * 避免打乱其他页面布局。
     */
    public void showWebView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If initWebView has not run yet, or closeWebView has since cleared the
                    // container, only a log entry is written and nothing is shown.
                    if (container == null) {
                        Log.e(TAG, "showWebView: container为空，请先调用 initWebView()");
                        return;
                    }

                    ViewGroup contentView = activity
                            .getWindow()
                            .getDecorView()
                            .findViewById(android.R.id.content);

                    // 把 container 加到 Activity 界面
                    contentView.addView(container);
                    Log.i(TAG, "已将 WebView 容器显示到界面");
                } catch (Exception e) {
                    Log.e(TAG, "showWebView 出错: ", e);
                    sendErrorToPython("错误：showWebView 出错: " + e.toString());
                }
            }
        });
    }

    /**
     * 关闭并移除 WebView
     */
    public void closeWebView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null container makes repeated closes no-ops, with no broadcast sent.
                    if (container != null) {
                        ViewGroup contentView = activity
                                .getWindow()
                                .getDecorView()
                                .findViewById(android.R.id.content);

                        contentView.removeView(container);
                        // Once these are cleared and the WebView destroyed, showWebView only logs an
                        // error, and initWebView must run again before anything can be shown.
                        container = null;
                        if (webView != null) {
                            webView.destroy();
                        }
                        webView = null;
                        closeButton = null;
                        Log.i(TAG, "已移除 WebView");
                        sendErrorToPython("已移除 WebView ");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "closeWebView 出错: ", e);
                    sendErrorToPython("错误：closeWebView 出错: " + e.toString());
                }
            }
        });
    }

    // dp -> px，出错时按原值返回
    private int dp2px(float dp) {
        try {
            float density = activity.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel: 300 dp at density 2.625 is
            // 787.5 + 0.5 = 788.
            return (int) (dp * density + 0.5f);
        } catch (Exception e) {
            Log.e(TAG, "dp2px 出错: ", e);
        }
        // Reached only when reading the density throws. The dp value is then returned unscaled, so
        // 300 dp becomes 300 px.
        return (int) dp;
    }


}
