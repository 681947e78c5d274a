/*
 * Shows a centered overlay on the Kivy activity with a close button, a WebView loading the given
 * page, and a row holding a save-screenshot button and a share button. All state is kept in static
 * fields, so there is one overlay at a time, and each showWebView call tears down the previous
 * overlay before building a new one. A screenshot draws the WebView child into a JPEG stored in
 * shared Pictures storage. Below Android 10 it first goes through a runtime permission request.
 * Sharing sends the page address as plain text to a single app package. Progress and failures go
 * out as app-local broadcasts with an error_message extra, which JavaErrorReceiver reads.
 */
package org.example.payment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.kivy.android.PythonActivity;

public class InviteWebView {

    private static final String TAG = "InviteWebView";

    /**
     * Re-read on every showWebView call and never cleared afterwards. removeWebView, the save
     * path, showToast and sendErrorToPython all depend on a show having set it.
     */
    private static Activity mActivity;
    /**
     * Set when an overlay is built and nulled on removal. removeWebView and saveScreenshot test it
     * to learn whether an overlay is currently attached.
     */
    private static LinearLayout mContainerLayout;
    private static Button mCloseButton;
    /**
     * Read by the share button for the current page address. Destroyed and nulled in
     * removeWebView.
     */
    private static WebView mWebView;

    /**
     * 显示 WebView。
     * @param url H5 页面地址
     */
    public static void showWebView(final String url) {
        // Taken fresh on each call instead of cached, so the current value of
        // PythonActivity.mActivity is the one used. With no activity there is nothing to attach
        // to, so the call does nothing.
        mActivity = PythonActivity.mActivity;
        if (mActivity == null) {
            return;
        }

        // Views may only be built and attached on the UI thread, so the work is posted there.
        // runOnUiThread runs its task at once when already on that thread. So the nested
        // removeWebView finishes before the new fields are assigned, instead of running later and
        // nulling them.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 先移除旧的 WebView，防止多次叠加
                removeWebView();

                // ======== 1. 创建容器并设置到屏幕中央 ========
                // LinearLayout.VERTICAL -> 纵向排列
                mContainerLayout = new LinearLayout(mActivity);
                mContainerLayout.setOrientation(LinearLayout.VERTICAL);

                // 调整大小及对齐方式，让容器居中显示
                float scale = mActivity.getResources().getDisplayMetrics().density;
                // 宽 350dp，高 650dp 对应 px = dp * density
                int width = (int) (350 * scale);
                // Size in pixels is dp times density, truncated by the cast. For example, density
                // 2.75 gives 350 * 2.75 = 962.5 -> 962 and 650 * 2.75 = 1787.5 -> 1787.
                int height = (int) (650 * scale);

                FrameLayout.LayoutParams containerParams =
                        new FrameLayout.LayoutParams(width, height);
                // 使容器在父布局（DecorView）中居中
                containerParams.gravity = Gravity.CENTER;
                // Gravity.CENTER in these params centers the container inside the content view it
                // is added to at the end.
                mContainerLayout.setLayoutParams(containerParams);

                // ======== 2. 在容器中添加关闭按钮 ========
                mCloseButton = new Button(mActivity);
                mCloseButton.setText("X");
                mCloseButton.setTextSize(20);
                mCloseButton.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                mCloseButton.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                mCloseButton.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));

                FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) mCloseButton.getLayoutParams();
                // These margins are raw pixels (20 px), not dp, so unlike the container size they
                // do not scale with density.
                closeParams.topMargin = 20;
                closeParams.rightMargin = 20;
                closeParams.gravity = Gravity.TOP | Gravity.END;
                mCloseButton.setLayoutParams(closeParams);

                mCloseButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeWebView();
                    }
                });
                // The close button is child 0, then come the WebView (1) and the button row (2).
                // saveScreenshot depends on this exact order.
                mContainerLayout.addView(mCloseButton);

                // ======== 3. 在容器中添加 WebView ========
                mWebView = new WebView(mActivity);
                // Script and DOM storage are enabled for the page. The bridge below exposes
                // WebAppInterface's annotated methods to page script under the name
                // AndroidInterface.
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.addJavascriptInterface(new WebAppInterface(), "AndroidInterface");
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (url.startsWith("share://weixin")) {
                            shareToWeChat(view.getUrl());
                            return true;  // 拦截跳转
                        }
                        // For any other address the default result is false, so the WebView loads
                        // it itself.
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                });
                mWebView.loadUrl(url);

                // 让 WebView 伸展占满剩余空间：高度设置为 0 & weight = 1
                LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f
                );
                // Height 0 with weight 1 gives the WebView whatever height is left after the close
                // button and the button row take their wrapped heights.
                mContainerLayout.addView(mWebView, webViewParams);

                // ------ 4. 增加横排: [保存截图, 分享到微信] ------
                // 4.1  创建一个水平布局
                LinearLayout buttonLayout = new LinearLayout(mActivity);
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));

                // 4.2  创建“保存截图”按钮
                Button saveButton = new Button(mActivity);
                saveButton.setText("保存截图");
                saveButton.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                ));
                saveButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Only exceptions raised while asking for permission or posting the
                            // save land here. The save itself runs later on the UI thread and
                            // reports its own errors.
                            requestStoragePermissionAndSaveScreenshot();
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendErrorToPython("保存截图失败: " + e.toString());
                        }
                    }
                });

                // 4.3  创建“分享到微信”按钮
                Button shareButton = new Button(mActivity);
                shareButton.setText("分享到微信");
                shareButton.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                ));

                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // 获取当前 WebView 的地址
                            String currentUrl = "";
                            if (mWebView != null) {
                                // getUrl returns null until a load has committed, so the address
                                // originally passed to showWebView is used as a fallback.
                                currentUrl = mWebView.getUrl();
                                if (currentUrl == null || currentUrl.isEmpty()) {
                                    // WebView 未加载完成或加载失败时，使用原始链接
                                    currentUrl = url;
                                }
                            }
                            // If mWebView is already null, currentUrl stays "" and the shared text
                            // ends right after the prefix.
                            shareToWeChat(currentUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendErrorToPython("分享到微信失败: " + e.toString());
                        }
                    }
                });

                // 在水平布局中添加两个按钮
                buttonLayout.addView(saveButton);
                buttonLayout.addView(shareButton);

                // 将这一行按钮添加到主容器下方
                mContainerLayout.addView(buttonLayout);

                // ======== 5. 将容器添加到界面 ========
                ViewGroup contentView = mActivity.getWindow().getDecorView()
                        .findViewById(android.R.id.content);
                // The container is added last to the content view, so it is drawn above the
                // existing content; until this line nothing appears.
                contentView.addView(mContainerLayout);
            }
        });
    }
    /**
     * Request code 1 must equal the code checked in onRequestPermissionsResult. Below Android 10,
     * without the permission nothing is saved here; saving waits for that callback. From Android
     * 10 on, MediaStore takes the app's own image without it.
     */
    private static void requestStoragePermissionAndSaveScreenshot() {
        // 检查是否已经有写权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 如果没有权限，则请求权限
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            // 如果已经有权限，直接保存截图
            saveScreenshot();
        }
    }
    /**
     * Handles only request code 1, which requestStoragePermissionAndSaveScreenshot uses; results
     * for any other code are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) { // 1 对应权限请求代码
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，可以保存截图
                saveScreenshot();
            } else {
                // 权限被拒绝
                Log.e(TAG, "存储权限未被授予！");
                sendErrorToPython("保存截图失败: 存储权限未被授予！");
            }
        }
    }
    // ========== 截图方法，出错时记录错误 ==========
    private static void saveScreenshot() {
        // Views must be drawn on the UI thread, and the script bridge calls in from another
        // thread, so the capture is always posted.
        mActivity.runOnUiThread(() -> {
            try {
                // With no overlay shown the call returns without reporting anything.
                if (mContainerLayout == null) return;

                List<Bitmap> bitmaps = new ArrayList<>(); // 存放所有部分的 Bitmap
                int totalHeight = 0;

                // 遍历容器子视图（跳过关闭按钮和底部按钮行）
                for (int i = 1; i < mContainerLayout.getChildCount() - 1; i++) {
                    // The loop starts at 1 and stops before the last child. With three children it
                    // visits only index 1, so the image is just the WebView's visible area,
                    // without the close button or the button row.
                    View child = mContainerLayout.getChildAt(i);
                    // If the WebView has not been laid out yet, its width or height is 0,
                    // createBitmap throws, and the catch below reports the failure.
                    Bitmap bitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    child.draw(canvas);
                    bitmaps.add(bitmap);
                    totalHeight += bitmap.getHeight();
                }

                // This only happens when the container has fewer than three children.
                if (bitmaps.size() == 0) {
                    sendErrorToPython("截图失败：未找到有效内容");
                    return;
                }

                // 创建高清截图（合并所有部分）
                Bitmap finalBitmap = Bitmap.createBitmap(bitmaps.get(0).getWidth(), totalHeight, Bitmap.Config.ARGB_8888);
                Canvas finalCanvas = new Canvas(finalBitmap);
                int currentHeight = 0;
                for (Bitmap bitmap : bitmaps) {
                    finalCanvas.drawBitmap(bitmap, 0, currentHeight, null);
                    currentHeight += bitmap.getHeight();
                    // Each part is recycled once it has been copied, so its pixel memory is freed
                    // before the JPEG is encoded.
                    bitmap.recycle(); // 释放内存
                }

                // 保存截图到 MediaStore
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "invite_screenshot.jpg");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                // Places the file under Pictures in shared storage. RELATIVE_PATH is a MediaStore
                // column from API 29 on; below that, MediaStore puts images in Pictures itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                }

                // Inserting the row creates the media entry and returns the Uri that the stream
                // below writes into.
                Uri uri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = mActivity.getContentResolver().openOutputStream(uri)) {
                    // Quality 100 keeps the least JPEG loss at the cost of file size.
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    // 保存成功
                    sendErrorToPython("截图保存成功");
                    showToast("截图成功", "已保存至相册！");
                }

                // 清理内存
                finalBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
                sendErrorToPython("截图保存失败: " + e.toString());
                // The toast here is shown for any exception in the capture or save, not only for a
                // permission problem.
                showToast("截图保存失败", "请检查权限设置！");
            }
        });
    }

    private static void showToast(String title, String message) {
        // Joins title and message, for example "截图成功: 已保存至相册！". Every caller runs on the UI
        // thread.
        Toast.makeText(mActivity, title + ": " + message, Toast.LENGTH_LONG).show();
    }

    // ========== 分享到微信，出错时记录错误 ==========
    private static void shareToWeChat(String inviteUrl) {
        try {
            sendErrorToPython("开始分享到微信");
            Intent wechatIntent = new Intent(Intent.ACTION_SEND);
            // The intent is pinned to one package just below, so no chooser is shown. If that app
            // is missing, startActivity throws, and the catch reports the failure.
            wechatIntent.setType("text/plain");
            // A null inviteUrl is joined as the text "null".
            wechatIntent.putExtra(Intent.EXTRA_TEXT, "快来体验这个 App: " + inviteUrl);
            wechatIntent.setPackage("com.tencent.mm");
            mActivity.startActivity(wechatIntent);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorToPython("分享到微信失败: " + e.toString());
        }
    }

    /**
     * 移除已添加到界面的 WebView 容器
     */
    public static void removeWebView() {
        // Does nothing when no overlay is shown, so repeated close clicks or a first showWebView
        // call are harmless.
        if (mActivity == null || mContainerLayout == null) return;
        mActivity.runOnUiThread(() -> {
            ViewGroup contentView = mActivity.getWindow().getDecorView()
                    .findViewById(android.R.id.content);
            // The container is detached from the view tree before the WebView inside it is
            // destroyed.
            contentView.removeView(mContainerLayout);

            mContainerLayout = null;
            mCloseButton = null;
            if (mWebView != null) {
                mWebView.destroy();
                mWebView = null;
            }
        });
    }

    private static void sendErrorToPython(String errorMessage) {
        // 通过 Broadcast 发送错误信息给 Python
        try {
            Intent intent = new Intent("com.welmerix.com.bot.JAVA_ERROR");
            // setPackage limits delivery to this app's own receivers. The extra key matches the
            // one JavaErrorReceiver reads.
            intent.setPackage(mActivity.getPackageName());
            intent.putExtra("error_message", errorMessage);
            mActivity.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "sendErrorToPython 出错: ", e);
        }
    }
    public static class WebAppInterface {
        /**
         * 供 H5 页面调用保存截图的接口
         */
        @JavascriptInterface
        public void saveScreenshot() {
            // 回调外部类的 saveScreenshot() 方法
            InviteWebView.saveScreenshot();
        }
    }

}
