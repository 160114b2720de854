/*
 * Tests MGDActivity's Facebook calls under Robolectric by checking three things: the engine
 * callbacks recorded by ShadowGL2JNILib, the state of the active Session, and what LocalGraph
 * stores. Each test starts the app and stops it afterwards. Clearing the recorded calls right
 * after start means every assertion sees only the calls that the test itself caused. The Login and
 * SendScoreAndSettle helpers prepare an open session and let an asynchronous score send finish
 * before the test reads the stored result.
 */
package de.belrifen.mobilegamedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.facebook.LocalGraph;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
  @Before
  public void setUp()
  {
    // Starting the app records calls of its own, so Clear runs after Start to give each test an
    // empty list to compare against.
    AppHost.Start(true);
    ShadowGL2JNILib.Clear();
  }

  @After
  public void tearDown()
  {
    AppHost.Stop();
  }

  /**
   * Opens a session, then drops its ChangeFBStatus(1) entry so that callers can assert on an empty
   * call list.
   */
  static void Login()
  {
    MGDActivity.FacebookLogin();
    assertTrue(Session.getActiveSession().isOpened());
    ShadowGL2JNILib.Clear();
  }

  @Test
  public void loginAndLogoutAreReportedAndALaterLoginOpensAgain()
  {
    MGDActivity.FacebookLogin();
    assertEquals(Arrays.asList("ChangeFBStatus(1)"), ShadowGL2JNILib.Calls());
    MGDActivity.FacebookLogout();
    assertEquals(Arrays.asList("ChangeFBStatus(1)", "ChangeFBStatus(0)"), ShadowGL2JNILib.Calls());
    // Logging out leaves a fresh session in CREATED rather than none at all, and the next
    // FacebookLogin opens that session again.
    assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
    MGDActivity.FacebookLogin();
    assertEquals(SessionState.OPENED, Session.getActiveSession().getState());
    // Index 2 is the third call: after the earlier 1 and 0, the second login reports status 1
    // again.
    assertEquals("ChangeFBStatus(1)", ShadowGL2JNILib.Calls().get(2));
  }

  @Test
  public void publishShowsTheDialogShareSucceedsAndCancelOnlyCloses()
  {
    Login();
    MGDActivity.FacebookPublish("I won", "Ace of Hearts", "A card game", "http://localhost/", "http://localhost/p.png");
    AlertDialog l_dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(Arrays.asList("FBPublishShowing(1)"), ShadowGL2JNILib.Calls());
    // The positive button shares the post. Only after Idle does the engine see success followed by
    // FBPublishShowing(0).
    l_dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.Idle();
    assertEquals(Arrays.asList("FBPublishShowing(1)", "FBPublishSucceeded()", "FBPublishShowing(0)"), ShadowGL2JNILib.Calls());

    ShadowGL2JNILib.Clear();
    MGDActivity.FacebookPublish("I won", "Ace of Hearts", "A card game", "http://localhost/", "http://localhost/p.png");
    // Cancelling reports only the dialog closing; FBPublishSucceeded never appears.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppHost.Idle();
    assertEquals(Arrays.asList("FBPublishShowing(1)", "FBPublishShowing(0)"), ShadowGL2JNILib.Calls());
  }

  @Test
  public void publishWithoutASessionLogsInInstead()
  {
    MGDActivity.FacebookPublish("I won", "Ace of Hearts", "A card game", "http://localhost/", "http://localhost/p.png");
    // With no open session, the publish call shows no dialog and logs in instead, which is
    // reported as ChangeFBStatus(1).
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(Arrays.asList("ChangeFBStatus(1)"), ShadowGL2JNILib.Calls());
  }

  /**
   * Reads the score of the first entry in the data array under me/scores, and throws if that array
   * is empty.
   */
  static String StoredScore() throws Exception
  {
    return LocalGraph.Get("me/scores").getJSONArray("data").getJSONObject(0).getString("score");
  }

  static void SendScoreAndSettle(String p_score) throws Exception
  {
    MGDActivity.FacebookSendScore(p_score);
    // Forty rounds of looper runs with 10 ms sleeps give the send about 400 ms to finish before
    // the store is read.
    for (int t = 0; t < 40; t++)
    {
      AppHost.Idle();
      Thread.sleep(10);
    }
  }

  @Test
  public void aScoreIsSentFirstAndThenOnlyWhenHigher() throws Exception
  {
    Login();
    SendScoreAndSettle("150");
    assertEquals("150", StoredScore());
    // Neither 120 (lower) nor a repeated 150 (equal) replaces the stored score, and the length
    // check confirms that no second entry was added.
    SendScoreAndSettle("120");
    SendScoreAndSettle("150");
    assertEquals("150", StoredScore());
    assertEquals(1, LocalGraph.Get("me/scores").getJSONArray("data").length());
    SendScoreAndSettle("200");
    assertEquals("200", StoredScore());
  }

  @Test
  public void publishRealAsksForPermissionFirstThenPosts()
  {
    Login();
    MGDActivity l_activity = MGDActivity.app_context;
    // The first call only obtains publish_actions and posts nothing. The second call posts, and
    // WaitFor polls until the success callback is recorded.
    l_activity.FacebookPublishReal("I won", "Ace of Hearts", "A card game", "http://localhost/", "http://localhost/p.png");
    assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
    assertFalse(AppHost.Called("FBPublishSucceeded()"));
    l_activity.FacebookPublishReal("I won", "Ace of Hearts", "A card game", "http://localhost/", "http://localhost/p.png");
    AppHost.WaitFor(() -> AppHost.Called("FBPublishSucceeded()"));
  }
}
