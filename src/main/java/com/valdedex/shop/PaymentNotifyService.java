/*
 * Runs as a foreground service that keeps a WebSocket open to a payment push server and announces
 * each incoming payment. onCreate starts text-to-speech, loads the stored uid, shows the ongoing
 * notification and then calls connectWs. connectWs and reconnect call each other on a 3-second
 * main-looper delay whenever the uid is missing, connecting fails or the socket closes. After the
 * socket opens, an auth message carrying the uid is sent. Each "pay" message is spoken, shown as a
 * high-priority notification and followed by the default notification sound, and the destroyed
 * flag set in onDestroy ends the retry loop.
 */
package com.valdedex.shop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.net.URI;
import java.util.Locale;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class PaymentNotifyService extends Service {
    private static final String TAG = "PayNotify";
    private static final String WS_URL = "ws://203.0.113.10:8282";
    private static final String CHANNEL_ID = "payment_notify";
    private static final String PAY_CHANNEL_ID = "payment_alert";
    private static final int NOTIFY_ID = 1001;

    private TextToSpeech tts;
    /**
     * Set only by the asynchronous TTS init callback, so a payment that arrives before init
     * completes is logged and notified but not spoken.
     */
    private boolean ttsReady = false;
    private WebSocketClient wsClient;
    /**
     * Read from preferences in onCreate and refreshed on every reconnect; it is sent as the auth
     * uid once the socket opens.
     */
    private int uid = 0;
    /**
     * Checked only at the top of connectWs, so a delayed retry that is already pending still
     * fires, but it stops there.
     */
    private boolean destroyed = false;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service创建");
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int r = tts.setLanguage(Locale.CHINESE);
                ttsReady = (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED);
                Log.d(TAG, "TTS初始化完成: " + ttsReady);
            }
        });
        SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        uid = sp.getInt(Constants.KEY_UID, 0);
        Log.d(TAG, "当前分销商uid=" + uid);
        // startForeground has to follow soon after the service starts, so it comes before the
        // connection attempt.
        startForegroundNotify();
        connectWs();
    }

    private void startForegroundNotify() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the low-importance one backs the ongoing
        // notification and the high-importance one backs payment alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "收款通知",
                NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("收款语音播报服务");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
            NotificationChannel pay = new NotificationChannel(PAY_CHANNEL_ID, "收款提醒",
                NotificationManager.IMPORTANCE_HIGH);
            // The alert channel has no sound of its own because playRingtone plays the
            // notification tone separately for every payment.
            pay.setSound(null, null);
            pay.enableVibration(true);
            nm.createNotificationChannel(pay);
        }
        Notification n = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("店铺师傅端")
            .setContentText("收款提醒已开启")
            .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            .build();
        startForeground(NOTIFY_ID, n);
    }

    private void connectWs() {
        if (destroyed) return;
        // Without a uid there is nothing to authenticate with, so no socket is opened; reconnect
        // re-reads the uid and tries again later.
        if (uid <= 0) {
            Log.w(TAG, "未登录，3秒后重试");
            new Handler(getMainLooper()).postDelayed(() -> reconnect(), 3000);
            return;
        }
        try {
            // A stored address under KEY_WS_URL overrides WS_URL; a malformed one throws into the
            // catch below, which schedules another attempt.
            URI uri = new URI(getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE)
                .getString(Constants.KEY_WS_URL, WS_URL));
            wsClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake h) {
                    Log.d(TAG, "WebSocket已连接");
                    try {
                        JSONObject a = new JSONObject();
                        a.put("type", "auth");
                        a.put("role", "distributor");
                        a.put("uid", uid);
                        // The auth frame identifies this client by role and uid, and it is sent on
                        // every new connection, including reconnects.
                        wsClient.send(a.toString());
                    } catch (Exception e) { Log.e(TAG, "发送认证失败", e); }
                }
                @Override
                public void onMessage(String msg) {
                    Log.d(TAG, "收到: " + msg);
                    handleMessage(msg);
                }
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.w(TAG, "连接关闭: " + code + " " + reason);
                    // Every close, whether local or remote, schedules a reconnect; after onDestroy
                    // that retry reaches connectWs and returns there.
                    PaymentNotifyService.this.reconnect();
                }
                @Override
                public void onError(Exception ex) { Log.e(TAG, "WebSocket错误", ex); }
            };
            wsClient.connect();
        } catch (Exception e) {
            Log.e(TAG, "连接失败", e);
            reconnect();
        }
    }

    /**
     * The uid is re-read first so that a login made after the service started is picked up on the
     * next attempt. Each call posts one delayed connectWs, and each failed attempt posts another,
     * so attempts repeat every 3 seconds.
     */
    private void reconnect() {
        // 重新读取uid
        SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        uid = sp.getInt(Constants.KEY_UID, 0);
        new Handler(getMainLooper()).postDelayed(() -> {
            Log.d(TAG, "重连WebSocket...");
            connectWs();
        }, 3000);
    }

    private void handleMessage(String msg) {
        try {
            JSONObject data = new JSONObject(msg);
            // Messages of any other type are ignored, and non-JSON text only logs a parse error; a
            // missing amount or orderid defaults to 0.
            if ("pay".equals(data.optString("type"))) {
                double amount = data.optDouble("amount", 0);
                int orderid = data.optInt("orderid", 0);
                speakPayment(amount);
                showPaymentNotify(amount, orderid);
                playRingtone();
            }
        } catch (Exception e) {
            Log.e(TAG, "消息解析失败: " + msg, e);
        }
    }

    private void speakPayment(double amount) {
        // Rounds to whole jiao and drops fen. For example, 12.34 gives tenths 123, which is
        // announced as "12元3角". An amount of 0.05 rounds to 1, giving "0元1角", and 5.0 gives jiao
        // 0, so only "5元" is spoken.
        int tenths = (int) Math.round(amount * 10);
        int yuan = tenths / 10;
        int jiao = tenths % 10;
        StringBuilder sb = new StringBuilder("店铺收款，");
        sb.append(yuan).append("元");
        if (jiao > 0) sb.append(jiao).append("角");
        String text = sb.toString();
        Log.d(TAG, "播报: " + text);
        if (ttsReady && tts != null) {
            // QUEUE_FLUSH cuts off any announcement still playing, so when payments arrive
            // back-to-back only the latest is heard in full.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pay_" + System.currentTimeMillis());
        }
    }

    private void showPaymentNotify(double amount, int orderid) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification n = new Notification.Builder(this, PAY_CHANNEL_ID)
            .setContentTitle("店铺收款 " + amount + " 元")
            .setContentText("订单#" + orderid + " 已到账")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .build();
        // The tag is different on every call, so two payments with the same orderid (or both 0)
        // show as separate notifications instead of one replacing the other.
        nm.notify("pay_" + System.currentTimeMillis(), orderid, n);
    }

    private void playRingtone() {
        try {
            // Any failure to get or play the ringtone is only logged, so the spoken and shown
            // alerts are unaffected.
            Ringtone r = RingtoneManager.getRingtone(this,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            r.play();
        } catch (Exception e) { Log.e(TAG, "铃声播放失败", e); }
    }

    @Override
    public void onDestroy() {
        // Set before closing so that the onClose triggered by close() leads to a retry that
        // connectWs ignores.
        destroyed = true;
        if (wsClient != null) try { wsClient.close(); } catch (Exception ignored) {}
        if (tts != null) { tts.stop(); tts.shutdown(); }
        super.onDestroy();
    }
}
