/*
 * Drives the launcher consent activity under Robolectric against logger_config.json in the app's
 * files directory. Each test writes that file or leaves it absent, launches through the manifest's
 * launch intent, then clicks in the consent dialog or its link pages. It checks whether the
 * activity finishes, whether PythonActivity is the next start, and what the file holds afterwards.
 * Consent lives in the same JSON as other keys, and agreeing must keep those keys.
 */
package org.example.Privacy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.example.TestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the path is fixed in setup, and the file is created by writeConfig or by the activity.
     * rejectingFinishesAndSavesNothing depends on the file not existing when the test starts.
     */
    private File config;

    @Before
    public void unpackPythonApp() {
        // Only the parent directory is created, so a test that never calls writeConfig starts with
        // no config file.
        config = new File(context.getFilesDir(), "app/logger_config.json");
        config.getParentFile().mkdirs();
    }

    private PrivacyActivity launch() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails at once if the manifest's launcher stops being PrivacyActivity, before any dialog
        // check could mislead.
        assertEquals(PrivacyActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(PrivacyActivity.class, launch).setup().get();
    }

    private void writeConfig(String text) throws Exception {
        // Files.write with no options truncates, so each call replaces the whole file.
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static AlertDialog shownDialog() {
        // getLatestDialog is the most recently created dialog, so after a link is clicked this
        // returns the link page, not the consent dialog. The cast fails if that dialog is not an
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static void assertStartsPython(PrivacyActivity activity) {
        assertTrue(activity.isFinishing());
        // getNextStartedActivity returns null when nothing was started, and the chained call then
        // throws instead of failing an assertion.
        assertEquals(PythonActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreeingSavesConsentAndLaterLaunchesGoStraightToPython() throws Exception {
        writeConfig("{\"log_level\": \"INFO\"}");
        PrivacyActivity activity = launch();
        AlertDialog dialog = shownDialog();
        assertEquals("用户协议与隐私政策", shadowOf(dialog).getTitle());

        find(dialog.getWindow().getDecorView(), "同意").performClick();
        assertStartsPython(activity);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        assertEquals("INFO", saved.getString("log_level"));
        assertTrue(saved.getBoolean("UserAgreement_confirmed"));
        assertEquals("Android", saved.getString("UserAgreement_on_os"));

        ShadowDialog.reset();
        assertStartsPython(launch());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rejectingFinishesAndSavesNothing() {
        PrivacyActivity activity = launch();
        find(shownDialog().getWindow().getDecorView(), "拒绝").performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The directory exists from setup, so this only shows that the activity wrote no file.
        assertFalse(config.exists());
    }

    @Test
    public void consentFromAnotherOsOrBrokenJsonShowsTheDialog() throws Exception {
        // Two cases: consent recorded for a different OS value, and text that is not valid JSON.
        // Both must be treated as no consent.
        for (String text : new String[] {
                "{\"UserAgreement_confirmed\": true, \"UserAgreement_on_os\": \"iOS\"}", "{broken"}) {
            writeConfig(text);
            // The reset is needed on each pass so that shownDialog sees this launch's dialog and
            // not the previous pass's one.
            ShadowDialog.reset();
            PrivacyActivity activity = launch();
            assertEquals("用户协议与隐私政策", shadowOf(shownDialog()).getTitle());
            // The activity stays open, waiting for a choice, instead of finishing or starting
            // Python.
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void eachLinkOpensItsTextAndCloseReturnsToConsent() {
        launch();
        AlertDialog consent = shownDialog();
        // find needs the whole text to match, so this is the single TextView that carries both
        // links as spans.
        TextView links = (TextView) find(consent.getWindow().getDecorView(), "点击查看《用户协议》和《隐私政策》");
        Spanned text = (Spanned) links.getText();
        // spans[i] is paired with expected[i]. The first assertion in the loop checks that each
        // span covers the bracketed title in that row, so a change in span order fails there.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Each row holds the text the span covers, the title of the page it opens, and a phrase
        // that must appear in that page.
        String[][] expected = {{"《用户协议》", "用户协议", "欢迎您使用AI点餐员APP！"}, {"《隐私政策》", "隐私政策", "AI点餐员APP隐私政策"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            spans[i].onClick(links);
            AlertDialog page = shownDialog();
            assertEquals(expected[i][1], shadowOf(page).getTitle());
            ArrayList<View> shown = new ArrayList<>();
            page.getWindow().getDecorView().findViewsWithText(shown, expected[i][2], View.FIND_VIEWS_WITH_TEXT);
            assertFalse(shown.isEmpty());
            // The positive button closes the page. Idling the main looper runs the queued
            // dismissal before isShowing is read.
            page.getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(page.isShowing());
            // The consent dialog stays showing underneath, so both links can be opened one after
            // the other from the same dialog.
            assertTrue(consent.isShowing());
        }
    }
}
