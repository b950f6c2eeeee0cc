package cn.elteren.wangfruit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host here: MainActivity as Android starts it, in Robolectric. It prints
 * the page that the app loaded (README: how to run it). The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  static final int PORT = Integer.getInteger("https.proxyPort");

  /** MainActivity set up as Android does, once it has loaded its first page. */
  static MainActivity open() throws InterruptedException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle(500, () -> web(activity).getUrl() != null);
    return activity;
  }

  static WebView web(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Runs the main looper, while the store probes run on their worker, until done or rounds end. */
  static void settle(int rounds, BooleanSupplier done) throws InterruptedException {
    for (int round = 0; round < rounds && !done.getAsBoolean(); round++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test public void run() throws InterruptedException {
    MainActivity activity = open();
    System.out.println("MainActivity loaded " + web(activity).getUrl());
    if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
  }
}
