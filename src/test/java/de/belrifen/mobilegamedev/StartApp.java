package de.belrifen.mobilegamedev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher activity under Robolectric and prints what the engine
 * stand-in received. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  @Test
  public void run()
  {
    AppHost.Start(true);
    AppHost.WaitFor(() -> AppHost.Called("GameCenterSignedIn(1)") && ShadowGL2JNILib.Calls().size() > 1);
    System.out.println("Game view: " + MGDActivity.mView + " in " + MGDActivity.mView.getParent());
    System.out.println("Engine calls:");
    for (String l_call : ShadowGL2JNILib.Calls())
      System.out.println("  " + l_call);
    AppHost.Stop();
  }
}
