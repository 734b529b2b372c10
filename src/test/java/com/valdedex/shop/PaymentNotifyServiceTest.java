/*
 * Runs PaymentNotifyService against ShopStub's push server, whose address is saved in the app's
 * preferences. A payment pushed for the saved uid must be spoken, notified and sounded, while
 * other uids, other message types and text that isn't JSON change nothing. The service's socket
 * work runs off the test thread, so waitFor alternates real sleeps with advancing the main
 * looper's clock. The second test checks that connection attempts continue until a uid is saved
 * and resume after the server restarts on the same port.
 */
package com.valdedex.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.valdedex.shop.stub.ShopStub;

import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Payment announcements from the stand-in push server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PaymentNotifyServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = ctx.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    /**
     * Thread-safe, because players may be created while the test thread reads the list.
     */
    private final List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<>();
    private ShopStub stub;

    @Before
    public void setUp() throws Exception {
        stub = new ShopStub(0, 0, Paths.get("stubs", "accounts.csv"));
        stub.start();
        sp.edit().putString(Constants.KEY_WS_URL, stub.pushUrl()).commit();
        // a device's notification sound, played at the ringer's volume
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        ctx.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    @After
    public void tearDown() throws Exception {
        stub.stop();
    }

    /** Lets the main looper's clock run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, about 10 s of real time and 40 s of looper time. Each round sleeps
        // 25 ms for the socket threads and moves the main clock 100 ms so delayed posts can fire.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void announcesPaymentsToSavedDistributor() throws Exception {
        // Saved before create, so the first connection can authenticate as distributor 7.
        sp.edit().putInt(Constants.KEY_UID, 7).commit();
        ServiceController<PaymentNotifyService> service = Robolectric.buildService(PaymentNotifyService.class).create();
        assertEquals("收款提醒已开启", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never calls onInit itself, so the test makes Chinese available and reports
        // success by hand.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // One connection authenticated as 7 means the service has connected and sent its auth
        // message.
        waitFor(() -> stub.online(7) == 1);
        // A payment for uid 8 must not reach this service; the counts below, one spoken text and
        // two notifications, confirm it.
        stub.pay(8, 3);

        // 12.96 is expected spoken rounded to 13 yuan but shown exactly in the notification.
        int order = stub.pay(7, 12.96);
        // Two notifications: the foreground one plus this payment's.
        waitFor(() -> shadowOf(nm).size() == 2);
        assertEquals("店铺收款，13元", shadowOf(tts).getLastSpokenText());
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        // The payment notification uses the order id as its id and has a tag, which tells it apart
        // from the foreground one.
        Notification n = Arrays.stream(nm.getActiveNotifications())
                .filter(p -> p.getId() == order && p.getTag() != null).findFirst().get().getNotification();
        assertEquals("店铺收款 12.96 元", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("订单#" + order + " 已到账", n.extras.getString(Notification.EXTRA_TEXT));
        // The 400 ms sound may still be playing or may already have finished when this is checked.
        waitFor(() -> sounds.size() == 1 && EnumSet.of(ShadowMediaPlayer.State.STARTED,
                ShadowMediaPlayer.State.PLAYBACK_COMPLETED).contains(sounds.get(0).getState()));

        for (String other : new String[] {"{\"type\":\"notice\",\"amount\":5}", "not json"}) {
            // A message of another type and text that isn't JSON are fed to handleMessage directly
            // by reflection.
            ReflectionHelpers.callInstanceMethod(service.get(), "handleMessage", ClassParameter.from(String.class, other));
        }
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        assertEquals(2, shadowOf(nm).size());

        service.destroy();
        assertTrue(shadowOf(tts).isShutdown());
        waitFor(() -> stub.online(7) == 0);
        // Ten seconds of looper time in one-second steps, with real sleeps between, give any
        // pending reconnect the chance to fire.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // A last real wait lets a connection started on another thread reach the server before the
        // count is read.
        Thread.sleep(300);
        assertEquals("no reconnect once destroyed", 0, stub.online(7));
    }

    @Test
    public void retriesUntilUidIsSavedAndAfterDrop() throws Exception {
        Robolectric.buildService(PaymentNotifyService.class).create();
        // Six seconds pass with no uid saved; the later connection shows the service kept trying
        // meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        sp.edit().putInt(Constants.KEY_UID, 8).commit();
        waitFor(() -> stub.online(8) == 1);

        // The new server binds the old push port, so the URL saved in preferences still points at
        // it; ShopStub sets address reuse so the port can be taken again at once.
        int port = URI.create(stub.pushUrl()).getPort();
        stub.stop();
        stub = new ShopStub(0, port, Paths.get("stubs", "accounts.csv"));
        stub.start();
        // The service reconnects and authenticates again with no change to preferences.
        waitFor(() -> stub.online(8) == 1);
    }
}
