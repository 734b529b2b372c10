/*
 * Shared constants: the server base address and the shop entry page built from it, the
 * preference-file name and the keys stored in it, the distributor login endpoint, and a
 * WeChat-style user-agent string. PaymentNotifyService reads the uid and push-address keys from
 * the preference file named here.
 */
package com.valdedex.shop;

/**
 * APP常量配置
 */
public class Constants {

    /** 域名 */
    public static final String BASE_URL = "https://app-shop.example";
    /** 小程序入口地址 */
    public static final String SHOP_ENTRY_URL =
            BASE_URL + "/app/index.php?i=1&c=entry&do=index&m=water_repair_plugin_distributor";

    // ── SharedPreferences Keys ──────────
    public static final String SP_NAME  = "valdedex_shop_sp";
    /**
     * Stored as an int; PaymentNotifyService treats a missing entry, or a value of 0 or below, as
     * not logged in.
     */
    public static final String KEY_UID     = "uid";
    public static final String KEY_SID     = "sid";
    public static final String KEY_MOBILE  = "mobile";
    public static final String KEY_CITYID  = "cityid";
    public static final String KEY_OPENID  = "openid";
    public static final String KEY_UNIONID = "unionid";
    /** 登录接口、收款推送服务地址（未设置时用代码中的线上地址） */
    public static final String KEY_LOGIN_URL = "login_url";
    /**
     * Read as a string by PaymentNotifyService; when it is absent, the service falls back to its
     * own built-in WebSocket address.
     */
    public static final String KEY_WS_URL    = "ws_url";

    // ── API ────────────────────────────────────────────────
    /** 分销商登录 */
    public static final String API_LOGIN_URL =
            BASE_URL + "/api_worker/login.php";
    public static final String API_KEY = "YOUR_API_KEY";

    // ── 微信UA ─────────────────────────────────────────────
    public static final String WECHAT_UA =
            "Mozilla/5.0 (Linux; Android 12; SM-G998B Build/SP1A.210812.016; wv) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/107.0.5304.141 " +
            "Mobile Safari/537.36 MicroMessenger/8.0.30.2310(0x28001E3B) " +
            "Process/appbrand0 WeChat/arm64 Weixin NetType/WIFI Language/zh_CN " +
            "ABI/arm64";
}
