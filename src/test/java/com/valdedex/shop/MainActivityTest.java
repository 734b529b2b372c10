/*
 * Exercises MainActivity without any server. Each test seeds the consent flag and a session by
 * writing preferences directly before building the activity. It then acts on the WebViewClient and
 * WebChromeClient the activity installed, or pushes history entries itself. Results are read from
 * view visibility, the shadow WebView's last URL and history, toasts, dialogs, and the intents or
 * results passed through the activity's shadow. agreePrivacy and ENTRY are shared with LoginTest.
 */
package com.valdedex.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.valdedex.shop.base.BaseApplication;
import com.valdedex.shop.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The screen jobs. Robolectric's WebView loads nothing: the tests play the engine through the clients MainActivity set. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Entry page expected for a saved session; package-private so LoginTest can compare against
     * the same prefix.
     */
    static final String ENTRY =
            "https://shop.example/app/index.php?i=1&c=entry&do=index&m=water_repair_plugin_distributor&_t=";
    private static final String ORDERS = "https://shop.example/app/index.php?i=1&c=entry&do=orders";
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The consent flag lives in its own preference file, not Constants.SP_NAME; commit makes it
     * visible before the activity is created.
     */
    static void agreePrivacy(Context ctx) {
        ctx.getSharedPreferences("qns_privacy", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", true).commit();
    }

    private void saveSession() {
        // The sid s1 comes back as the PHPSESSID=s1 cookie checked after resume.
        ctx.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).edit().putString(Constants.KEY_SID, "s1").commit();
    }

    private ActivityController<MainActivity> startWithSession() {
        agreePrivacy(ctx);
        saveSession();
        // setup runs create, start, postCreate, resume and visible, so the WebView already has its
        // clients and first URL when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    @Test
    public void startShowsLoginScreenAndPrivacyDialog() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Starting the activity is expected to leave the application context available through
        // BaseApplication.
        assertSame(ctx, BaseApplication.getContext());
        assertTrue(shown(a, R.id.login_layout));
        assertFalse(shown(a, R.id.webview));
        assertEquals("登 录", ((Button) a.findViewById(R.id.login_btn)).getText().toString());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The dialog's body is a WebView showing the privacy page.
        assertEquals("https://shop.example/api_worker/privacy.php",
                shadowOf((WebView) shadowOf(d).getView()).getLastLoadedUrl());
    }

    @Test
    public void privacyAgreeIsRememberedAndEntersSavedSession() {
        // With a session already saved, agreeing leads straight into the shop instead of the login
        // form.
        saveSession();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertTrue(shown(a, R.id.webview));
        assertTrue(shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl().startsWith(ENTRY));
        // A second start opens no new dialog: the latest dialog is still the first one, so the
        // consent was stored.
        Robolectric.setupActivity(MainActivity.class);
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void privacyRefuseClosesApp() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("您已拒绝隐私政策，无法使用本应用", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // Refusing stores no consent, so the dialog is shown again on the next start.
        assertFalse(ctx.getSharedPreferences("qns_privacy", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false));
    }

    @Test
    public void backendLinksOpenInWebViewAndBackReturnsToLogin() {
        // Consent without a session keeps the login form, whose links open backend pages in the
        // same WebView.
        agreePrivacy(ctx);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        WebView wv = a.findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(wv);
        // Each row holds a view id as text and the URL its click must load.
        String[][] links = {{"" + R.id.privacy_policy_link, "https://shop.example/api_worker/privacy.php#one"},
                {"" + R.id.user_agreement_link, "https://shop.example/api_worker/privacy.php#two"},
                {"" + R.id.register_link, "https://shop.example/api_worker/register.php"}};
        for (String[] link : links) {
            a.findViewById(Integer.parseInt(link[0])).performClick();
            assertEquals(link[1], sw.getLastLoadedUrl());
            // The shadow WebView records no history by itself, so each opened page is pushed to
            // give the back steps something to go back through.
            sw.pushEntryToHistory(link[1]);
        }
        assertTrue(shown(a, R.id.webview));
        assertFalse(shown(a, R.id.login_layout));
        // A finished backend page, even one with a=oauth, must not send the user back to login.
        sw.getWebViewClient().onPageFinished(wv, "https://shop.example/api_worker/register.php?a=oauth");
        assertTrue("backend pages are not sent to login", shown(a, R.id.webview));

        // Three entries were pushed. Two backs reach the first link's page, read through getTitle.
        // The third, with nothing left, returns to the login form and loads about:blank.
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(links[0][1], wv.getTitle());
        assertTrue(shown(a, R.id.webview));
        a.onBackPressed();
        assertTrue(shown(a, R.id.login_layout));
        assertFalse(shown(a, R.id.webview));
        assertEquals("about:blank", sw.getLastLoadedUrl());
    }

    @Test
    public void telAndMailtoGoOutOtherLinksStay() {
        MainActivity a = startWithSession().get();
        WebView wv = a.findViewById(R.id.webview);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // true means the activity handled the URL itself; tel: opens the dialer with the number
        // unchanged.
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:4008001234"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:service@shop.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        // false lets the WebView load shop links itself, and no activity is started for them.
        assertFalse(client.shouldOverrideUrlLoading(wv, ORDERS));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void wxPatchInjectedOnShopPagesOnly() {
        MainActivity a = startWithSession().get();
        WebView wv = a.findViewById(R.id.webview);
        // Pages off the shop host get no script.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://pay.other.example/cashier");
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, ORDERS);
        // Only a fragment of the injected script is checked: it must assign wx.chooseImage.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("wx.chooseImage=function"));
    }

    @Test
    public void authorisationPageReturnsToLogin() {
        MainActivity a = startWithSession().get();
        WebView wv = a.findViewById(R.id.webview);
        // Reaching the oauth2 authorize page is treated as an expired session: login form plus
        // toast.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://open.weixin.qq.com/connect/oauth2/authorize?appid=x");
        assertTrue(shown(a, R.id.login_layout));
        assertFalse(shown(a, R.id.webview));
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserHandsPickedImagesToPage() {
        MainActivity a = startWithSession().get();
        WebView wv = a.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // Each callback call is recorded, so the test sees both what the page received and how
        // many times.
        ValueCallback<Uri[]> page = got::add;
        Uri one = Uri.parse("content://media/external/images/media/1");
        Uri two = Uri.parse("content://media/external/images/media/2");

        // The params are null, so the activity must build its own picker. Returning true commits
        // it to answering the callback.
        assertTrue(chrome.onShowFileChooser(wv, page, null));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The chooser wraps the actual picker intent in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A single pick arrives as the result's data URI.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[] {one}, got.get(0));

        chrome.onShowFileChooser(wv, page, null);
        // Several picks arrive as ClipData with no data URI, and all of them must reach the page
        // in order.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] {one, two}, got.get(1));

        chrome.onShowFileChooser(wv, page, null);
        // A cancel must still call back, with null; WebView opens no further chooser while a
        // callback stays unanswered.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertNull(got.get(2));
    }

    @Test
    public void backGoesBackInShopPagesThenLeaves() {
        MainActivity a = startWithSession().get();
        WebView wv = a.findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(wv);
        // History gets the entry page, then ORDERS, leaving exactly one step to go back.
        sw.pushEntryToHistory(sw.getLastLoadedUrl());
        wv.loadUrl(ORDERS);
        sw.pushEntryToHistory(ORDERS);
        a.onBackPressed();
        // The first back goes back inside the WebView instead of leaving.
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // With no step left, back finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void resumeResetsCookieAndReloadsBlankOrDeadPage() {
        ActivityController<MainActivity> c = startWithSession();
        WebView wv = c.get().findViewById(R.id.webview);
        ShadowWebView sw = shadowOf(wv);
        WebViewClient client = sw.getWebViewClient();
        // The entry page is reported finished; ORDERS then becomes the current page.
        client.onPageFinished(wv, sw.getLastLoadedUrl());
        wv.loadUrl(ORDERS);
        // Cookies are cleared so the check after resume shows that resume sets PHPSESSID again
        // from the saved sid.
        CookieManager.getInstance().removeAllCookies(null);
        c.pause().resume();
        assertEquals("PHPSESSID=s1", CookieManager.getInstance().getCookie("https://shop.example/"));
        assertEquals("a page with a title stays", ORDERS, sw.getLastLoadedUrl());

        ReflectionHelpers.setField(sw, "originalUrl", null); // the engine shows a blank page: no title
        c.pause().resume();
        assertTrue(sw.getLastLoadedUrl().startsWith(ENTRY));

        wv.loadUrl(ORDERS);
        // Returning true tells WebView the app dealt with the dead renderer; false would let the
        // app's process be killed.
        assertTrue(client.onRenderProcessGone(wv, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        // Lets work the handler posted run before the WebView is checked.
        idle();
        assertTrue("the dead WebView is destroyed", sw.wasDestroyCalled());
        WebView fresh = c.get().findViewById(R.id.webview);
        // The view under the same id is now a new WebView that starts again at the entry page.
        assertNotSame(wv, fresh);
        assertTrue(shadowOf(fresh).getLastLoadedUrl().startsWith(ENTRY));
    }

    @Test
    public void wxEntryActivityClosesAtOnce() {
        // create alone is enough: the activity finishes during onCreate.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
    }
}
