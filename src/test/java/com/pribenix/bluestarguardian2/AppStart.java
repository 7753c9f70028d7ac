package com.pribenix.bluestarguardian2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The app's start, with Robolectric as the Android host: resolves the launcher activity from the
 * manifest the way a home screen does, starts it, prints what its first screen shows and writes
 * that screen to target/start/first-screen.png. -Dconsent=stored starts as a user who already
 * agreed to the privacy policy. Not part of the test run; the README shows how to start it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    if ("stored".equals(System.getProperty("consent"))) {
      PrivacyConsent.setAccepted(context, true);
    }
    Intent launcher = new Intent(Intent.ACTION_MAIN)
      .addCategory(Intent.CATEGORY_LAUNCHER)
      .setPackage(context.getPackageName());
    ResolveInfo resolved = context.getPackageManager().resolveActivity(launcher, 0);
    launcher.setClassName(context, resolved.activityInfo.name);
    Activity activity = Robolectric.buildActivity(
      Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
    System.out.println("Started " + resolved.activityInfo.name);

    Dialog dialog = ShadowDialog.getLatestDialog();
    View screen;
    if (dialog instanceof AlertDialog && dialog.isShowing()) {
      AlertDialog alert = (AlertDialog) dialog;
      TextView title = alert.findViewById(androidx.appcompat.R.id.alertTitle);
      System.out.println("Dialog: " + title.getText());
      System.out.println("Buttons: " + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText()
        + " / " + alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
      screen = alert.getWindow().getDecorView();
    } else {
      screen = activity.getWindow().getDecorView();
      for (TextView text : GameHost.views(screen, TextView.class, new ArrayList<>())) {
        System.out.println((text instanceof Button ? "Button: " : "Text: ") + text.getText());
      }
    }
    File png = new File("target/start/first-screen.png");
    png.getParentFile().mkdirs();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen written to " + png.getPath());
  }
}
