/*
 * Starts ShopStub on ports the system picks and saves its two URLs into the app's preferences
 * before any activity exists, so the first screen reads them. It then builds the launcher
 * activity, runs pending main-thread work and draws the window into a bitmap. If a dialog is
 * showing, it is drawn on top over a darkened backdrop before the PNG is written.
 */
package com.valdedex.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valdedex.shop.stub.ShopStub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): Robolectric, its host here, opens the manifest's launcher activity after
 * BaseApplication, with the stand-in shop server from stubs/ running and the app's two server settings pointed at
 * it, and saves what the first screen shows as target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Port 0 on both servers lets the system choose free ports; the real ones are read back
        // through loginUrl and pushUrl after start.
        ShopStub stub = new ShopStub(0, 0, Paths.get("stubs", "accounts.csv"));
        stub.start();
        // commit writes synchronously, so both URLs are stored before the activity is created
        // below.
        ctx.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constants.KEY_LOGIN_URL, stub.loginUrl())
                .putString(Constants.KEY_WS_URL, stub.pushUrl()).commit();
        // The activity is found through the package's launch intent rather than named, so the shot
        // follows whichever activity the manifest marks as launcher.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted during setup, such as a dialog, so it is on screen before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; createBitmap throws if either size is zero.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Alpha 0x80 is about half-opaque black, dimming the screen behind the dialog.
            canvas.drawARGB(0x80, 0, 0, 0);
            // Centres the dialog: a 1080×1920 screen and an 800×600 dialog move the canvas by
            // (140, 660).
            canvas.translate((shot.getWidth() - top.getWidth()) / 2f, (shot.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File png = new File("target", "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("first screen: " + png.getAbsolutePath());
        stub.stop();
    }
}
