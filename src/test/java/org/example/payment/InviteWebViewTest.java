/*
 * Tests the static InviteWebView overlay over a PythonActivity. Each test records Python-bound
 * messages, builds the activity, and reads the overlay as the only child of android.R.id.content:
 * child 0 is the close button and child 1 the WebView. The tests cover replacing and closing the
 * overlay, the share intent and its failure report, saving the drawn page through MediaStore on
 * new and old API levels, and the permission path. Messages arrive through the main looper, so
 * they are read only through delivered().
 */
package org.example.payment;

import android.Manifest;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.example.TestSupport.find;
import static org.example.TestSupport.messagesToPython;
import static org.example.TestSupport.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteWebViewTest {

    /**
     * Only compared with the loaded URL and embedded in the share text. Any URL would do.
     */
    private static final String URL = "https://invite.example/page?code=42";

    private List<String> messages;
    private PythonActivity activity;
    private ViewGroup content;

    @Before
    public void startPython() {
        messages = messagesToPython();
        // setup() runs onCreate, which stores this instance in PythonActivity.mActivity.
        activity = Robolectric.buildActivity(PythonActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    @After
    public void closeOverlay() {
        // Runs after every test. Build.VERSION.SDK_INT is a static field that belowAndroid10
        // changes and that outlives the test, so it is set back to the emulated API level here.
        InviteWebView.removeWebView();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
    }

    /** Android 9, where saving still needs the storage permission. */
    private static void belowAndroid10() {
        // VERSION_CODES.P is API 28, the last level before Android 10.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    }

    private LinearLayout showInvite(String url) {
        InviteWebView.showWebView(url);
        // Exactly one child is required, so showing a second page must replace the overlay rather
        // than stack a new one on top.
        assertEquals(1, content.getChildCount());
        return (LinearLayout) content.getChildAt(0);
    }

    private static WebView webViewOf(LinearLayout overlay) {
        return (WebView) overlay.getChildAt(1);
    }

    private List<String> delivered() {
        // Idling runs the queued tasks that hand messages to the callback. The list is incomplete
        // until then.
        ShadowLooper.idleMainLooper();
        return messages;
    }

    @Test
    public void showsThePageWithItsButtonsAndReplacesOrClosesIt() {
        LinearLayout first = showInvite(URL);
        assertEquals("X", ((Button) first.getChildAt(0)).getText().toString());
        assertEquals(URL, shadowOf(webViewOf(first)).getLastLoadedUrl());
        assertTrue(shadowOf(webViewOf(first)).getJavascriptInterface("AndroidInterface")
                instanceof InviteWebView.WebAppInterface);
        // find throws AssertionError when no view shows exactly this text, so these two calls are
        // presence checks for the buttons.
        find(first, "保存截图");
        find(first, "分享到微信");

        LinearLayout second = showInvite("https://invite.example/other");
        // Compared by reference: the second show builds a new overlay instead of reusing the
        // first.
        assertTrue(second != first);
        assertEquals("https://invite.example/other", shadowOf(webViewOf(second)).getLastLoadedUrl());

        // Clicking the close button removes the overlay entirely.
        second.getChildAt(0).performClick();
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void sharesThePageToWeChatFromTheButtonOrAShareLink() {
        LinearLayout overlay = showInvite(URL);
        find(overlay, "分享到微信").performClick();
        // The button starts an ACTION_SEND text intent addressed to a single package, with the
        // page URL after a fixed prefix.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("com.tencent.mm", share.getPackage());
        assertEquals("快来体验这个 App: " + URL, share.getStringExtra(Intent.EXTRA_TEXT));
        // Exactly one message: starting the share reports once and nothing more.
        assertEquals(List.of("开始分享到微信"), delivered());

        WebView webView = webViewOf(overlay);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("share://weixin?from=page")));
        assertEquals("快来体验这个 App: " + URL,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharingWithoutWeChatReportsTheFailure() {
        // With checkActivities(true), startActivity throws ActivityNotFoundException when no
        // installed activity resolves the intent, which is what happens when the target package is
        // absent.
        shadowOf(activity.getApplication()).checkActivities(true);
        find(showInvite(URL), "分享到微信").performClick();
        // Two messages: the start report and then the failure report.
        assertEquals(2, delivered().size());
        // The message itself is passed as the assertion's failure text, so a mismatch shows what
        // was actually sent.
        assertTrue(messages.get(1), messages.get(1).startsWith("分享到微信失败: android.content.ActivityNotFoundException"));
    }

    @Test
    public void savesTheDrawnPageAsAJpegInPictures() {
        // Android 15 here: from Android 10 on, no storage permission is asked or granted.
        LinearLayout overlay = showInvite(URL);
        // The size that the browser engine would give the WebView.
        WebView webView = webViewOf(overlay);
        // With mLeft and mTop at 0, these fields give the WebView a 300 by 500 size without a
        // layout pass, so it has pixels to draw.
        ReflectionHelpers.setField(webView, "mRight", 300);
        ReflectionHelpers.setField(webView, "mBottom", 500);
        // The shadow resolver records every insert and serves the stream registered for a URI to
        // whoever opens that URI.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The first row inserted.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg);

        find(overlay, "保存截图").performClick();
        // Exactly one success message means the permission-free path saved on the first click.
        assertEquals(List.of("截图保存成功"), delivered());
        // The first insert's values name the file, its type and the Pictures folder.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("invite_screenshot.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        byte[] bytes = jpeg.toByteArray();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved bytes are JPEG-encoded and not
        // empty.
        assertTrue(bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);
        assertEquals("截图成功: 已保存至相册！", ShadowToast.getTextOfLatestToast());

        // Below Android 10 MediaStore has no relative path column; the file goes to Pictures.
        belowAndroid10();
        // Granting the permission up front lets the API 28 click save straight away instead of
        // asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The second insert gets row id 2. The same stream is reused, so only the insert values
        // are checked afterwards.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), jpeg);
        find(overlay, "保存截图").performClick();
        // Messages accumulate across both clicks.
        assertEquals(List.of("截图保存成功", "截图保存成功"), delivered());
        assertFalse(resolver.getInsertStatements().get(1).getContentValues().containsKey(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void aScreenshotThatCannotBeTakenSavesNothingAndIsReported() {
        // On API 28 without the permission granted, the click asks for the permission instead of
        // saving.
        belowAndroid10();
        LinearLayout overlay = showInvite(URL);
        find(overlay, "保存截图").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is the value that has to be passed back below for the result to be
        // matched.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Delivers the denial the way the system would, by calling the static result handler
        // directly.
        InviteWebView.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("保存截图失败: 存储权限未被授予！"), delivered());

        // From the page, before the engine has given the WebView a size.
        ((InviteWebView.WebAppInterface) shadowOf(webViewOf(overlay)).getJavascriptInterface("AndroidInterface"))
                .saveScreenshot();
        // The page's AndroidInterface path still fails while the WebView has zero size, and it
        // reports a prefix followed by the error text.
        assertEquals(2, delivered().size());
        assertTrue(messages.get(1), messages.get(1).startsWith("截图保存失败: "));
        assertEquals("截图保存失败: 请检查权限设置！", ShadowToast.getTextOfLatestToast());
        // Neither failure inserted a MediaStore row.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
