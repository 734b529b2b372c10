/*
 * Drives MainActivity's login form against a ShopStub started fresh for each test. The stub's
 * login URL and the privacy consent are stored before the activity is created, so the form is
 * usable at once. Each case fills the form through login, which clicks the button and waits for
 * the request to be handled. It then checks the toast, what was saved in preferences, the cookie,
 * which view shows and whether a service was started.
 */
package com.valdedex.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valdedex.shop.stub.ShopStub;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login against the stand-in shop server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The app's own preference file, read back to check what a login stored; Robolectric gives
     * each test a fresh application, so nothing carries over between tests.
     */
    private final SharedPreferences sp =
            RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
    private ShopStub stub;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        stub = new ShopStub(0, 0, Paths.get("stubs", "accounts.csv"));
        stub.start();
        // Stored before the activity starts, so whenever the activity reads the login URL it finds
        // this server's address.
        sp.edit().putString(Constants.KEY_LOGIN_URL, stub.loginUrl()).commit();
        // Without the consent flag the privacy dialog that MainActivityTest expects at first start
        // would cover the form.
        MainActivityTest.agreePrivacy(RuntimeEnvironment.getApplication());
        a = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        stub.stop();
    }

    /** Fills the form, taps 登 录 and waits until the answer has been handled. */
    private Button login(boolean agree, String mobile, String password) throws InterruptedException {
        ((CheckBox) a.findViewById(R.id.agree_checkbox)).setChecked(agree);
        ((EditText) a.findViewById(R.id.mobile_input)).setText(mobile);
        ((EditText) a.findViewById(R.id.password_input)).setText(password);
        // The loop below treats a disabled button as a request in flight.
        Button button = a.findViewById(R.id.login_btn);
        button.performClick();
        // Waits at most 400 × 25 ms, about 10 s. Each round idles the main looper so an answer
        // posted from the network thread is handled. If the button is still enabled after the
        // click, the loop never runs.
        for (int i = 0; i < 400 && !button.isEnabled(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return button;
    }

    @Test
    public void rightPasswordSavesSessionAndEntersApp() throws Exception {
        login(true, "13800000001", "123456");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        String sid = sp.getString(Constants.KEY_SID, "");
        // ShopStub makes the sid from a UUID without its dashes: 36 characters minus 4 gives 32.
        assertEquals(32, sid.length());
        // openid, uid 7, mobile and city 310 come from the accounts.csv row for 13800000001; the
        // city id arrives nested under worker in the login answer.
        assertEquals("o_stub_distributor_7", sp.getString(Constants.KEY_OPENID, ""));
        assertEquals(7, sp.getInt(Constants.KEY_UID, 0));
        assertEquals("13800000001", sp.getString(Constants.KEY_MOBILE, ""));
        assertEquals(310, sp.getInt(Constants.KEY_CITYID, 0));
        // The session must also be set as the PHPSESSID cookie for the shop host, so pages in the
        // WebView carry it.
        assertEquals("PHPSESSID=" + sid, CookieManager.getInstance().getCookie("https://shop.example/"));
        assertEquals(View.GONE, a.findViewById(R.id.login_layout).getVisibility());
        WebView wv = a.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, wv.getVisibility());
        // Compared by prefix, since whatever follows _t= is not fixed here.
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith(MainActivityTest.ENTRY));
        // A successful login also starts the payment announcement service.
        assertEquals(PaymentNotifyService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());

        // A second activity reads the session the first one saved and skips the login screen.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        assertEquals("a saved session enters at start", View.VISIBLE, next.findViewById(R.id.webview).getVisibility());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndKeepsFormUsable() throws Exception {
        // ShopStub answers a wrong password with code 3 and its msg, which the toast shows
        // unchanged.
        Button button = login(true, "13800000001", "654321");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // After a failed request the button is enabled again with its original label, so the user
        // can retry.
        assertTrue(button.isEnabled());
        assertEquals("登 录", button.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_layout).getVisibility());
        assertFalse(sp.contains(Constants.KEY_SID));
    }

    @Test
    public void invalidInputShowsItsToastAndSendsNothing() throws Exception {
        // Each row holds the agreement flag (empty means unchecked), mobile, password and the
        // expected toast. A mobile of one space must count as empty, and the 10-digit 1380000000
        // must fail the format check.
        String[][] cases = {{"", "13800000001", "123456", "请先阅读并勾选同意《用户协议》和《隐私政策》"},
                {"y", " ", "123456", "请输入手机号"},
                {"y", "1380000000", "123456", "手机号格式不正确"},
                {"y", "13800000001", "", "请输入密码"}};
        for (String[] c : cases) {
            Button button = login(!c[0].isEmpty(), c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // An unchanged label and no stored sid are taken as signs that no request went out.
            assertEquals("登 录", button.getText().toString());
        }
        assertFalse(sp.contains(Constants.KEY_SID));
    }

    @Test
    public void unreadableAnswerAndNetworkFailureShowTheirToasts() throws Exception {
        // No handler exists for this path, so HttpServer answers with a 404 page instead of JSON,
        // and the app reports a failed parse.
        sp.edit().putString(Constants.KEY_LOGIN_URL, stub.loginUrl().replace("login.php", "missing.php")).commit();
        login(true, "13800000001", "123456");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败："));

        // With the server stopped the connection is refused, which takes the network-error path
        // and must leave the form usable.
        stub.stop();
        Button button = login(true, "13800000001", "123456");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络错误"));
        assertTrue(button.isEnabled());
        assertFalse(sp.contains(Constants.KEY_SID));
    }
}
