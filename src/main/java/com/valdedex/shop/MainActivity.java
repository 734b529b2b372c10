/*
 * Hosts a shop web app in a WebView behind a native login form, with the session carried as a
 * PHPSESSID cookie. onCreate configures the WebView and the login, register and agreement
 * controls, then checks a stored privacy-consent flag before restoring a saved session id. Login
 * runs on a worker thread through requestLogin, and handleLoginResult on the main thread saves the
 * returned fields and calls enterApp, which sets the cookie and loads the entry page. The flags
 * isBackendPage and isRelogging are shared by the page callbacks, showBackendPage, silentRelogin
 * and back handling, and they decide whether an authorization page sends the user back to the
 * login form. After each shop page finishes loading, an injected script routes wx image picking
 * through a hidden file input, which reaches the native chooser answered in onActivityResult.
 */
package com.valdedex.shop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 入口流程：
 * 1. 检查隐私协议 -> 弹窗同意
 * 2. 检查SP登录态 -> 有则直接进入主页，无则显示登录页
 * 3. 登录 -> api_worker/login.php -> 获取 sid/openid/uid/cityid
 * 4. 注入 PHPSESSID cookie -> 跳转 index.php
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Key in the SP_PRIVACY preferences, set to true only by the consent dialog's agree button; a
     * missing key reads as false, so the dialog shows again.
     */
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    /**
     * Page loaded inside the consent dialog's own WebView.
     */
    private static final String PRIVACY_URL = "https://shop.example/api_worker/privacy.php";
    private static final String SP_PRIVACY = "qns_privacy";

    /**
     * Shows both shop pages and backend PHP pages. It is set to null in onDestroy, which is why
     * callbacks check it for null.
     */
    private WebView webView;
    private LinearLayout loginLayout;
    private EditText mobileInput;
    private EditText passwordInput;
    private Button loginBtn;
    private CheckBox agreeCheckbox;
    /**
     * Pending callback from onShowFileChooser. It must be answered once, with URIs or null, and
     * then cleared, either by a newer chooser request or by onActivityResult.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Bound to the main looper so the login thread can hand its result back to code that touches
     * views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last URL reported by onPageFinished. A non-empty value means at least one page has finished,
     * which the blank-page check in onResume requires.
     */
    private String loadedUrl = ""; // 当前加载的URL

    /**
     * Request code that lets onActivityResult pick out chooser results from other activity
     * results.
     */
    private static final int FILE_CHOOSER_REQUEST = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        loginLayout = findViewById(R.id.login_layout);
        mobileInput = findViewById(R.id.mobile_input);
        passwordInput = findViewById(R.id.password_input);
        loginBtn = findViewById(R.id.login_btn);
        agreeCheckbox = findViewById(R.id.agree_checkbox);

        // ========== WebView 配置 ==========
        WebSettings settings = webView.getSettings();
        // Shop pages need JavaScript, and evaluateJavascript in onPageFinished relies on it for
        // the injected patch.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 模拟微信环境
        settings.setUserAgentString(Constants.WECHAT_UA);

        // Cookie管理
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies must be accepted, or the PHPSESSID set through CookieManager would not be sent
        // with requests.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL gets the WebView's default handling.
                if (url == null) return false;
                // tel and mailto links go to the dialer or mail app. Returning true stops the
                // WebView from trying to load a scheme it cannot render.
                if (url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    return true;
                }
                if (url.startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    return true;
                }
                // 其余全部让WebView处理
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Updated for every finished page, including about:blank loaded by onBackPressed.
                loadedUrl = url;

                // 非后台页面遇到授权页时回登录页
                if (!isBackendPage && !isRelogging) {
                    // Runs only while neither isBackendPage nor isRelogging is set. The substrings
                    // are matched anywhere in the URL, so a shop URL with c=auth in its query
                    // counts too. silentRelogin sets isRelogging, so later page finishes do not
                    // repeat the toast until enterApp clears the flag.
                    if (url.contains("open.weixin.qq.com") || url.contains("c=auth") || url.contains("a=oauth")) {
                        Log.w(TAG, "检测到授权页，自动回登录页: " + url);
                        silentRelogin();
                    }
                }

                // 注入微信JSSDK patch（仅限本站页面）
                if (!isShopPage(url)) return;
                // 页面加载后注入 wx.chooseImage/uploadImage，让小程序内部代码正常工作
                String wxPatch = "(function(){"
                    // 只做一次（防重复注入）
                    + "if(window.__qns_wx_patched)return;window.__qns_wx_patched=true;"
                    // 创建隐藏file input
                    + "var input=document.createElement('input');input.type='file';input.accept='image/*';"
                    + "input.multiple=true;input.style.display='none';document.body.appendChild(input);"
                    // 覆盖wx.chooseImage → 原生文件选择 → XHR上传到attachment → 返回filename作localId
                    + "window.wx=window.wx||{};"
                    // 从sysinfo获取attachment目录路径
                    + "var attachurl=(window.sysinfo&&window.sysinfo.attachurl)||'/attachment/';"
                    + "wx.chooseImage=function(params){"
                    + "  input.value='';"
                    + "input.onchange=function(e){"
                    + "    var files=e.target.files;if(!files||!files.length)return;"
                    + "    var ids=[],done=0;"
                    + "    for(var i=0;i<files.length;i++){(function(file){"
                    + "      var fd=new FormData();fd.append('file',file);"
                    + "      var xhr=new XMLHttpRequest();"
                    + "      xhr.open('POST','/app/index.php?i=1&c=utility&a=file&do=upload&type=image');"
                    + "      xhr.onloadend=function(){try{var r=JSON.parse(xhr.responseText);if(r.filename)ids.push(r.filename);}catch(err){}"
                    + "        done++;if(done==files.length&&params.success)params.success({localIds:ids});};"
                    + "      xhr.send(fd);"
                    + "    })(files[i]);}"
                    + "  };input.click();"
                    + "};"
                    // 覆盖wx.uploadImage → 直接把localId作为serverId返回
                    + "wx.uploadImage=function(params){if(params.success)params.success({serverId:params.localId});};"
                    // 拦截XMLHttpRequest：当请求url包含op=picture时，从body提取media_ids，直接伪造picture响应
                    + "var origOpen=XMLHttpRequest.prototype.open,origSend=XMLHttpRequest.prototype.send;"
                    + "XMLHttpRequest.prototype.open=function(m,u){this.__qns_url=u;return origOpen.apply(this,arguments);};"
                    + "XMLHttpRequest.prototype.send=function(body){"
                    + "  if(this.__qns_url&&this.__qns_url.indexOf('op=picture')>-1){"
                    + "    var mid='';if(body){var m=String(body).match(/media_ids=([^&]+)/);if(m)mid=decodeURIComponent(m[1]);}"
                    + "    if(!mid){var m2=this.__qns_url.match(/media_ids=([^&]+)/);if(m2)mid=decodeURIComponent(m2[1]);}"
                    + "    if(mid){mid=mid.replace(/,$/,'');var self=this;"
                    + "      setTimeout(function(){var resp=JSON.stringify({errcode:0,message:{errcode:0,url:attachurl+mid,value:mid}});"
                    + "        try{Object.defineProperty(self,'responseText',{value:resp,writable:true});Object.defineProperty(self,'status',{value:200,writable:true});Object.defineProperty(self,'readyState',{value:4,writable:true});}catch(e){}"
                    + "        if(self.onreadystatechange)self.onreadystatechange();if(self.onload)self.onload();},30);"
                    + "return;}"
                    + "  }return origSend.apply(this,arguments);};"
                    // 补全常用wx方法(防undefined崩溃)
                    + "['ready','config','error','checkJsApi','onMenuShareTimeline','onMenuShareAppMessage',"
                    + "'updateAppMessageShareData','updateTimelineShareData','previewImage','getLocalImgData',"
                    + "'openLocation','getLocation','hideOptionMenu','showOptionMenu','closeWindow','hideMenuItems','showMenuItems',"
                    + "'scanQRCode','chooseWXPay','hideAllNonBaseMenuItem','showAllNonBaseMenuItem',"
                    + "'miniProgram','onMenuShareQQ','onMenuShareWeibo'].forEach(function(m){"
                    + "if(!wx[m])wx[m]=function(){};"
                    + "});"
                    + "})()";
                // Runs only on https shop.example pages, and a window flag stops a second
                // injection into the same document. chooseImage clicks the hidden input, POSTs
                // each file to the upload action and, once every request has ended, passes the
                // returned filenames as localIds; failed or unparsable uploads are left out.
                // uploadImage echoes localId as serverId. An XHR whose URL contains op=picture is
                // not sent. It gets a built success response after 30 ms, with url set to
                // attachurl plus media_ids (taken from the body or the URL, minus a trailing
                // comma). Missing wx methods become no-ops.
                view.evaluateJavascript(wxPatch, null);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // didCrash only tells a crash apart from the system reclaiming the process.
                // Returning true tells the WebView the app handled it. recreate destroys this
                // WebView and runs onCreate again, which restores the saved sid.
                Log.w(TAG, "WebView渲染进程被回收，自动重新加载: " + detail.didCrash());
                recreate();
                return true;
            }
        });

        // WebChromeClient（处理file chooser）
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // The WebView expects every callback to be answered, so any unanswered earlier
                // request gets null, which counts as a cancel, before the new one takes its place.
                // The injected script's hidden input also lands here.
                if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Lets onActivityResult receive several URIs through ClipData. fileChooserParams
                // is ignored, so the chooser always asks for images.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 支持多选批量
                startActivityForResult(Intent.createChooser(intent, "选择图片"), FILE_CHOOSER_REQUEST);
                // Returning true means this activity now owns mFilePathCallback.
                return true;
            }
        });

        // 登录按钮
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查是否同意隐私协议和用户协议
                if (agreeCheckbox == null || !agreeCheckbox.isChecked()) {
                    // The checkbox is checked before any field is read, so nothing is validated
                    // until the user has agreed.
                    Toast.makeText(MainActivity.this, "请先阅读并勾选同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show();
                    return;
                }
                String mobile = mobileInput.getText().toString().trim();
                if (TextUtils.isEmpty(mobile)) {
                    Toast.makeText(MainActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the length of the trimmed input is checked.
                if (mobile.length() != 11) {
                    Toast.makeText(MainActivity.this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The password is trimmed too, so leading or trailing spaces never reach the
                // server.
                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(MainActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabling the button blocks duplicate submissions while the request runs.
                // handleLoginResult enables it again on every path.
                loginBtn.setEnabled(false);
                loginBtn.setText("登录中...");
                doLogin(mobile, password);
            }
        });

        // 注册链接（跳转后台注册页）
        TextView registerLink = findViewById(R.id.register_link);
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through showBackendPage, which sets isBackendPage, so authorization
                // redirects on these pages are not treated as an expired session.
                showBackendPage("https://shop.example/api_worker/register.php");
            }
        });

        // 用户协议链接 → privacy.php#two
        TextView userAgreementLink = findViewById(R.id.user_agreement_link);
        userAgreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment selects the section of the privacy page; this also counts as a
                // backend page.
                showBackendPage("https://shop.example/api_worker/privacy.php#two");
            }
        });

        // 隐私政策链接 → privacy.php#one
        TextView privacyPolicyLink = findViewById(R.id.privacy_policy_link);
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the user agreement link, but for the other section of the privacy page.
                showBackendPage("https://shop.example/api_worker/privacy.php#one");
            }
        });

        // ========== 隐私协议检查 ==========
        SharedPreferences privacySP = getSharedPreferences(SP_PRIVACY, MODE_PRIVATE);
        // Defaults to false, so a first launch shows the dialog. Returning early skips the session
        // restore, which the dialog's agree handler performs instead.
        boolean agreed = privacySP.getBoolean(KEY_PRIVACY_AGREED, false);
        if (!agreed) {
            showPrivacyDialog();
            return;
        }

        // 已同意，检查登录态
        SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
        // Defaults to 0 when no city id was saved.
        int cityId = sp.getInt(Constants.KEY_CITYID, 0);
        String sid = sp.getString(Constants.KEY_SID, "");
        // With no saved sid nothing more happens, and the login form stays as the layout defines
        // it.
        if (!TextUtils.isEmpty(sid)) {
            Log.d(TAG, "已有登录态，直接进入");
            enterApp(sid, cityId);
        }
    }

    /**
     * 隐私协议弹窗
     */
    private void showPrivacyDialog() {
        // 直接用WebView加载隐私协议页
        WebView privacyWv = new WebView(this);
        // A separate WebView with its own settings. No cache is used, so the agreement text is
        // fetched fresh each time.
        WebSettings s = privacyWv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        privacyWv.setBackgroundColor(0xFFF5F6FA);
        privacyWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any http or https link tapped in the agreement opens in an outside app instead
                // of inside the dialog.
                if (url != null && url.startsWith("http")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });
        privacyWv.loadUrl(PRIVACY_URL);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("隐私政策与用户协议");
        builder.setView(privacyWv);
        // Not cancelable, so only the two buttons close it and the consent decision cannot be
        // skipped.
        builder.setCancelable(false);
        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is saved asynchronously, then the same session restore as in onCreate
                // runs.
                getSharedPreferences(SP_PRIVACY, MODE_PRIVATE).edit()
                        .putBoolean(KEY_PRIVACY_AGREED, true).apply();
                dialog.dismiss();
                // 同意后检查登录态
                SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
                int cid = sp.getInt(Constants.KEY_CITYID, 0);
                String sessId = sp.getString(Constants.KEY_SID, "");
                if (!TextUtils.isEmpty(sessId)) {
                    Log.d(TAG, "已有登录态，直接进入");
                    enterApp(sessId, cid);
                }
            }
        });
        builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(MainActivity.this, "您已拒绝隐私政策，无法使用本应用", Toast.LENGTH_LONG).show();
                // Closes the activity without storing anything, so the dialog appears again on the
                // next launch.
                finish();
            }
        });
        builder.show();
    }

    /**
     * 登录请求（在子线程中执行）
     */
    private void doLogin(final String mobile, final String password) {
        // Network calls cannot run on the main thread. Each tap starts a new thread, and the
        // result, including error JSON, is always posted back so the button gets reset.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = requestLogin(mobile, password);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleLoginResult(mobile, result);
                    }
                });
            }
        }).start();
    }

    /**
     * 调用线上登录接口
     */
    private String requestLogin(String mobile, String password) {
        // Always returns a string: the server body (the error stream for status 400 and up), or
        // built JSON with code -1 when anything throws.
        HttpURLConnection conn = null;
        try {
            // 接口调用密钥
            String loginCheckKey = "YOUR_LOGIN_KEY";
            // A login URL stored under KEY_LOGIN_URL takes priority over the default endpoint. The
            // key is URL-encoded into the query string.
            String urlStr = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE)
                    .getString(Constants.KEY_LOGIN_URL, "https://shop.example/api_worker/login.php") + "?key=" + URLEncoder.encode(loginCheckKey, "UTF-8");
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Connect and read each time out after 15 seconds; a timeout ends up in the catch as a
            // network error.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // POST 参数
            String params = "mobile=" + URLEncoder.encode(mobile, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char. That does not matter here because
            // URLEncoder output is plain ASCII.
            dos.writeBytes(params);
            dos.flush();
            dos.close();

            // Status 400 and up uses the error stream, so a JSON msg sent with an error status can
            // still be shown. If that stream is null, reading throws and the catch handles it.
            int responseCode = conn.getResponseCode();
            InputStream is;
            if (responseCode >= 400) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks and the lines are joined with no separator, which
                // JSON parsing does not mind.
                sb.append(line);
            }
            reader.close();
            return sb.toString();

        } catch (Exception e) {
            Log.e(TAG, "登录请求失败", e);
            // The exception message is embedded as-is. If the result does not parse,
            // handleLoginResult's catch shows the raw text instead.
            return "{\"code\":-1,\"msg\":\"网络错误: " + e.getMessage() + "\"}";
        } finally {
            // Disconnects on every path, including after an exception.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 处理登录结果
     */
    private void handleLoginResult(String mobile, String response) {
        // Resetting the button first leaves it usable whatever happens below.
        loginBtn.setEnabled(true);
        loginBtn.setText("登 录");

        try {
            JSONObject json = new JSONObject(response);
            // A missing code reads as -1, so a body without one takes the failure branch.
            int code = json.optInt("code", -1);

            if (code == 0) {
                // 登录成功
                String sid = json.optString("sid", "");
                String openid = json.optString("openid", "");
                int uid = json.optInt("uid", 0);
                int cityid = 0;
                // cityid is nested under worker; if worker is absent, 0 is stored.
                JSONObject worker = json.optJSONObject("worker");
                if (worker != null) {
                    cityid = worker.optInt("cityid", 0);
                }

                // A success code without a sid is treated as a failure, and nothing is saved.
                if (TextUtils.isEmpty(sid)) {
                    Toast.makeText(this, "登录失败：未返回sid", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 保存到 SharedPreferences
                SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
                // apply writes asynchronously. enterApp gets sid and cityid directly, so it does
                // not wait for the write.
                sp.edit()
                        .putString(Constants.KEY_SID, sid)
                        .putString(Constants.KEY_OPENID, openid)
                        .putInt(Constants.KEY_UID, uid)
                        .putString(Constants.KEY_MOBILE, mobile)
                        .putInt(Constants.KEY_CITYID, cityid)
                        .apply();

                Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();

                // 进入APP
                enterApp(sid, cityid);

            } else {
                // Shows the server's msg, or a default text when there is none.
                String msg = json.optString("msg", "登录失败");
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // A body that is not JSON, such as an HTML error page, ends up here and is shown in
            // full in the toast.
            Log.e(TAG, "解析登录结果失败: " + response, e);
            Toast.makeText(this, "登录失败：" + response, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 进入主APP
     */
    private void enterApp(String sid, int cityid) {
        // Clearing both flags turns the authorization-page check in onPageFinished back on for
        // shop pages.
        isBackendPage = false;  // 进入小程序页面
        isRelogging = false;
        // 设置 PHPSESSID cookie
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieDomain = "https://shop.example/";
        // Only the PHPSESSID value is set for the shop origin. flush writes the cookie to storage
        // so it survives the process ending.
        cookieManager.setCookie(cookieDomain, "PHPSESSID=" + sid);
        cookieManager.flush();
        Log.d(TAG, "注入PHPSESSID, cityid=" + cityid);

        // 隐藏登录页，显示WebView
        loginLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        // 启动后台服务检测支付通知
        startService(new Intent(this, PaymentNotifyService.class));

        // 加载入口页面，添加时间戳避免缓存
        webView.clearHistory();
        // The _t timestamp makes every entry URL different, so a cached entry page is not reused.
        String entryUrl = "https://shop.example/app/index.php?i=1&c=entry&do=index&m=water_repair_plugin_distributor&_t=" + System.currentTimeMillis();
        webView.loadUrl(entryUrl);
    }

    /**
     * 重新进入小程序（重新加载entry入口，不重新登录）
     */
    private void reloadEntry() {
        // Uses the saved sid, not the current cookie. With no sid nothing happens and the current
        // page stays, and no flag or view changes.
        SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
        String sid = sp.getString(Constants.KEY_SID, "");
        if (!TextUtils.isEmpty(sid)) {
            // 重新注入cookie
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie("https://shop.example/", "PHPSESSID=" + sid);
            cookieManager.flush();
            // 重新加载入口页
            String entryUrl = "https://shop.example/app/index.php?i=1&c=entry&do=index&m=water_repair_plugin_distributor&_t=" + System.currentTimeMillis();
            webView.loadUrl(entryUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到前台时重新注入cookie并检查WebView状态
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
            String sid = sp.getString(Constants.KEY_SID, "");
            if (!TextUtils.isEmpty(sid)) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie("https://shop.example/", "PHPSESSID=" + sid);
                cookieManager.flush();
                Log.d(TAG, "onResume重新注入PHPSESSID");
            }
        }

        // 白屏检测：WebView已加载过页面但标题为空，可能渲染进程挂了
        if (webView != null && webView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(loadedUrl)) {
            // Only a null title counts as a blank page, and only after a page has finished; an
            // empty title does not trigger a reload.
            String currentTitle = webView.getTitle();
            if (currentTitle == null) {
                Log.w(TAG, "onResume检测到白屏，重新加载");
                reloadEntry();
            }
        }
    }

    // 后台页面标志（PHP后台页面，不受微信授权逻辑影响）
    private boolean isBackendPage = false;

    /**
     * Requires the https scheme and a host equal to shop.example, ignoring case. A subdomain or an
     * http URL returns false, and so does null.
     */
    private static boolean isShopPage(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && "shop.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * 显示后台PHP页面（注册页、协议、隐私政策）
     */
    private void showBackendPage(String url) {
        // 标记：进入后台页面（所有PHP页面不受微信登录逻辑影响）
        isBackendPage = true;
        // Loads the URL directly without setting any cookie, and hides the login form so the page
        // is visible.
        loginLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    // 重新登录标志
    private boolean isRelogging = false;

    /**
     * 静默重新登录（登录态过期时，不清空数据，直接回到登录页重试）
     */
    private void silentRelogin() {
        // Setting isRelogging stops onPageFinished from calling this again. Saved preferences are
        // kept, so a relaunch restores the saved sid and loads the entry page again.
        Log.w(TAG, "登录态失效，回到登录页重新登录");
        isRelogging = true;
        // 不清cookie，不清SP，让用户重新输密码
        loginLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        webView.clearHistory();
        Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
    }

    // ========== onActivityResult ==========
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel, or no data, answers the callback with null. ClipData is checked first because
        // multi-select returns the URIs there, and a single pick arrives through getData.
        if (requestCode == FILE_CHOOSER_REQUEST) {
            if (mFilePathCallback != null) {
                Uri[] result = null;
                if (resultCode == RESULT_OK && data != null) {
                    // 支持单选和多选
                    if (data.getClipData() != null) {
                        // 多选
                        int count = data.getClipData().getItemCount();
                        result = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            result[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    } else if (data.getData() != null) {
                        // 单选
                        result = new Uri[]{data.getData()};
                    }
                }
                // The callback is always answered and then cleared, even with null, so the WebView
                // can open the chooser again.
                mFilePathCallback.onReceiveValue(result);
                mFilePathCallback = null;
            }
            return;
        }
        // Any other request code goes to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ========== 返回键处理 ==========
    @Override
    public void onBackPressed() {
        // On backend pages, back steps through WebView history. At the first page it clears the
        // flag, blanks the WebView and shows the login form again instead of leaving the activity.
        if (isBackendPage) {
            // 后台页面：逐级返回
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // 已到底，回登录页
                    isBackendPage = false;
                    webView.stopLoading();
                    webView.loadUrl("about:blank");
                    webView.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        // 小程序页面正常返回
        if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            // On shop pages, back goes through the WebView history first.
            webView.goBack();
        } else {
            // With no history, or with the WebView hidden, default handling closes the activity.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // destroy releases the WebView, and setting the field to null makes the null checks in
            // other callbacks skip it.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
