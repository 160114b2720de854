/*
 * Tests the lifecycle of HAActivity as AppHost drives it: the view tree built at start, asset
 * copying into the cache, game-center sign-in, and pause and stop sending Sleep. It also tests
 * that resume reconnects, or shows the splash screen again if the cache was emptied, and that the
 * back key moves the task back. AppHost.Stop in tearDown ends each run.
 */
package de.belrifen.mobilegamedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.telnetro.aceofhearts.HAActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest
{
  @After
  public void tearDown()
  {
    AppHost.Stop();
  }

  @Test
  public void startShowsTheGameViewCopiesTheAssetsAndSignsIn()
  {
    HAActivity l_activity = AppHost.Start(true);
    ViewGroup l_content = l_activity.findViewById(android.R.id.content);
    // The content's first child is an AbsoluteLayout, and the game view is the first child of that
    // layout.
    AbsoluteLayout l_base = (AbsoluteLayout) l_content.getChildAt(0);
    assertSame(MGDActivity.mView, l_base.getChildAt(0));
    assertTrue(AppHost.Cached("cache_dummy_file.txt").exists());
    assertTrue(AppHost.Cached("level.txt").exists());
    assertFalse(AppHost.Cached("theme.ogg").exists()); // media stays in the assets
    AppHost.WaitFor(() -> AppHost.Called("GameCenterSignedIn(1)"));
    // The first XML injection must begin with the local player, which shows that startup also
    // synchronises online data.
    AppHost.WaitFor(() -> ShadowGL2JNILib.Calls().stream().anyMatch(
            p_call -> p_call.startsWith("GameCenterInjectXMLInfo(<onlinesync><player value=\"Local Player\"/>")));
  }

  @Test
  public void pauseAndStopSleepAndResumeReconnectsTheGameCenter()
  {
    AppHost.Start(true);
    AppHost.WaitFor(() -> MGDActivity.game_center.IsLoggedIn());
    ShadowGL2JNILib.Clear();
    // Pausing and stopping each send one Sleep() and log the game center out.
    AppHost.app.pause().stop();
    assertEquals(Arrays.asList("Sleep()", "Sleep()"), ShadowGL2JNILib.Calls());
    assertFalse(MGDActivity.game_center.IsLoggedIn());
    AppHost.app.restart().resume();
    AppHost.WaitFor(() -> AppHost.Called("GameCenterSignedIn(1)"));
    assertTrue(MGDActivity.game_center.IsLoggedIn());
    // With the cache intact, resume starts no other activity, unlike the next test.
    assertNull(shadowOf(AppHost.app.get()).getNextStartedActivity());
  }

  @Test
  public void resumeWithAnEmptiedCacheBringsTheSplashBack()
  {
    AppHost.Start(true);
    AppHost.app.pause().stop();
    // Emptying the cache while stopped makes resume start SplashActivity. Running that splash
    // copies level.txt back.
    JNIHelpers.ClearCache();
    AppHost.app.restart().resume();
    Intent l_splash = shadowOf(AppHost.app.get()).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), l_splash.getComponent().getClassName());
    AppHost.RunSplash(l_splash);
    assertTrue(AppHost.Cached("level.txt").exists());
  }

  @Test
  public void backMovesTheTaskBackInsteadOfFinishing()
  {
    HAActivity l_activity = AppHost.Start(true);
    // Back counts as handled, which is why the activity is not finishing.
    assertTrue(l_activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertFalse(l_activity.isFinishing());
  }
}
