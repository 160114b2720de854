package de.belrifen.mobilegamedev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.facebook.Session;
import com.telnetro.aceofhearts.HAActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part of a run under Robolectric: binds the billing stand-in as an installed store
 * would be, starts the launcher activity, runs the splash that it asks for and resumes it.
 */
public class AppHost
{
  public static BillingStandIn store;
  public static ActivityController<HAActivity> app;

  /** The process's statics start afresh, as in a new process. */
  static void Reset()
  {
    SplashActivity.is_initialized = false;
    SplashActivity.sounds = null;
    MGDActivity.mView = null;
    MGDActivity.game_center = null;
    MGDActivity.iab_handle = null;
    MGDActivity.is_cache_cleared = false;
    MGDActivity.downloads.clear();
    MGDActivity.iab_item_ids.clear();
    MGDActivity.iab_item_infos.clear();
    MGDActivity.iab_item_purchases.clear();
    GL2JNIView.touch_scale_x = GL2JNIView.touch_scale_y = 1.0f;
    Session.setActiveSession(null);
    ShadowGL2JNILib.Clear();
  }

  public static Intent BillingIntent()
  {
    return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
  }

  public static HAActivity Start(boolean p_with_store)
  {
    Reset();
    Application l_application = RuntimeEnvironment.getApplication();
    store = new BillingStandIn(l_application);
    if (p_with_store)
      shadowOf(l_application).setComponentNameAndServiceForBindServiceForIntent(BillingIntent(),
              new ComponentName("com.android.vending", "BillingService"), store);
    app = Robolectric.buildActivity(HAActivity.class).setup();
    // The splash covers the activity, so Android pauses and stops it, then brings it back.
    Intent l_splash = shadowOf(app.get()).getNextStartedActivity();
    app.pause().stop();
    RunSplash(l_splash);
    app.restart().resume();
    Idle();
    return app.get();
  }

  public static void RunSplash(Intent p_intent)
  {
    final ActivityController<SplashActivity> l_splash = Robolectric.buildActivity(SplashActivity.class, p_intent).setup();
    WaitFor(() -> l_splash.get().isFinishing());
    l_splash.pause().stop().destroy();
  }

  public static void Stop()
  {
    if (MGDActivity.mView != null && MGDActivity.mView.render_timer != null)
      MGDActivity.mView.render_timer.cancel();
  }

  /** A file in the app's cache folder. */
  public static File Cached(String p_name)
  {
    return new File(MGDActivity.app_context.getCacheDir(), p_name);
  }

  public static void Idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until p_condition holds, for ten seconds at most. */
  public static void WaitFor(BooleanSupplier p_condition)
  {
    long l_end = System.currentTimeMillis() + 10000;
    while (true)
    {
      Idle();
      if (p_condition.getAsBoolean())
        return;
      if (System.currentTimeMillis() > l_end)
        throw new AssertionError("condition not met in time");
      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  public static boolean Called(String p_call)
  {
    return ShadowGL2JNILib.Calls().contains(p_call);
  }
}
