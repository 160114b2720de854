/*
 * Tests the game-center calls on MGDActivity, namely sign-in, achievements, leaderboard scores and
 * the views they open, by reading the XML that the engine receives. setUp waits for the startup
 * sign-in and the first XML delivery before clearing, so later assertions see only calls that the
 * test caused. LastXML returns the payload of the latest injection, and returns null if there is
 * none.
 */
package de.belrifen.mobilegamedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest
{
  @Before
  public void setUp()
  {
    AppHost.Start(true);
    // Both waits are needed: if the startup XML arrived late, it could land after Clear and be
    // mistaken for a result of the test.
    AppHost.WaitFor(() -> AppHost.Called("GameCenterSignedIn(1)"));
    AppHost.WaitFor(() -> LastXML() != null);
    ShadowGL2JNILib.Clear();
  }

  @After
  public void tearDown()
  {
    AppHost.Stop();
  }

  /** The XML that the engine got last, after the main looper ran. */
  static String LastXML()
  {
    AppHost.Idle();
    String l_xml = null;
    // The loop keeps overwriting, so the last injection wins. The substring strips the call prefix
    // and the closing parenthesis.
    for (String l_call : ShadowGL2JNILib.Calls())
      if (l_call.startsWith("GameCenterInjectXMLInfo("))
        l_xml = l_call.substring("GameCenterInjectXMLInfo(".length(), l_call.length() - 1);
    return l_xml;
  }

  @Test
  public void loginTogglesBetweenSignedInAndOut()
  {
    // When already signed in, the call signs out and reports 0. A second call signs back in, so
    // the call toggles.
    MGDActivity.StartGameCenterLogin();
    AppHost.Idle();
    assertTrue(AppHost.Called("GameCenterSignedIn(0)"));
    assertFalse(MGDActivity.game_center.IsLoggedIn());
    ShadowGL2JNILib.Clear();
    MGDActivity.StartGameCenterLogin();
    AppHost.WaitFor(() -> AppHost.Called("GameCenterSignedIn(1)"));
  }

  @Test
  public void unlockedAchievementsAreSentAsXMLAndShortIdsIgnored()
  {
    MGDActivity.SubmitAchievement("ach_first_win");
    // The one-character id is dropped, while ids taken from the XML passed to SendOnlineScoreInfo
    // keep their order.
    MGDActivity.SubmitAchievement("x");
    MGDActivity.SendOnlineScoreInfo("<list><achievement value=\"ach_from_xml\"/><achievement value=\"ach_second\"/></list>");
    MGDActivity.RequestAchievements();
    String l_xml = LastXML();
    assertTrue(l_xml, l_xml.startsWith("<onlinesync><player value=\"Local Player\"/>"));
    assertTrue(l_xml, l_xml.contains("<achievement value=\"ach_first_win\"/>"));
    assertTrue(l_xml, l_xml.contains("<achievement value=\"ach_from_xml\"/><achievement value=\"ach_second\"/>"));
    assertFalse(l_xml, l_xml.contains("value=\"x\""));
  }

  @Test
  public void submittedScoresComeBackRankedAndAnEmptyBoardSaysSo()
  {
    MGDActivity.SubmitScore("lb_main", 1200);
    MGDActivity.SubmitScore("lb_main", 900); // lower, the best stays
    MGDActivity.RequestOnlineScores("lb_main", 1, 1);
    // Only the best score of 1200 comes back, at rank 1 and flagged own_score, and an empty
    // online_entry closes the page.
    assertEquals("<onlinesync><player value=\"Local Player\"/><online_entry value=\"lb_main\"><rank value=\"1\"/>"
            + "<score value=\"1200\"/><name value=\"Local Player\"/><own_score/></online_entry>"
            + "<online_entry value=\"lb_main\"/></onlinesync>", LastXML());
    MGDActivity.RequestOnlineScores("lb_main", 30, 1); // pages on from the loaded buffer: nothing after rank 1
    assertTrue(LastXML(), LastXML().contains("<online_entry value=\"lb_main\"><rank value=\"1\"/><score value=\"1\"/><name value=\"No entry\"/>"));
    // A board with no scores yields a placeholder "No entry" at rank 1 with score 1, marked
    // no_scores_yet.
    MGDActivity.RequestOnlineScores("lb_no_scores", 0, 2);
    assertTrue(LastXML(), LastXML().contains("<online_entry value=\"lb_no_scores\"><rank value=\"1\"/><score value=\"1\"/>"
            + "<name value=\"No entry\"/><no_scores_yet/></online_entry>"));
  }

  @Test
  public void theGameCenterShowsTheLeaderboardOrTheAchievements()
  {
    // Type 0 opens the named leaderboard. Type 1 ignores the empty id and opens achievements. Each
    // getNextStartedActivity call takes one started intent.
    MGDActivity.StartTheGameCenter("lb_main", 0);
    Intent l_board = shadowOf(AppHost.app.get()).getNextStartedActivity();
    assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", l_board.getAction());
    assertEquals("lb_main", l_board.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    MGDActivity.StartTheGameCenter("", 1);
    assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(AppHost.app.get()).getNextStartedActivity().getAction());
  }
}
