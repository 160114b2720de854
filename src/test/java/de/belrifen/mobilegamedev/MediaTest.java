/*
 * Tests music, sound-effect and movie playback, called through MGDActivity's statics, against
 * ShadowMediaPlayer. setUp gives every source a 1000 ms length and makes the android_asset path of
 * the intro fail, both before the app starts. Music uses two slots, sounds use a fixed array of
 * lines, and movies run in a separate MoviePlayer2 activity that StartMovie builds from the
 * started intent.
 */
package de.belrifen.mobilegamedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
  @Before
  public void setUp()
  {
    // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay, which is why idling 2
    // s later ends the movie.
    ShadowMediaPlayer.setMediaInfoProvider(p_source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // A real player cannot open the android_asset pseudo path, which only web views know.
    ShadowMediaPlayer.addException(DataSource.toDataSource("file:///android_asset/intro.mp4"), new IOException("setDataSource failed"));
    AppHost.Start(true);
  }

  @After
  public void tearDown()
  {
    AppHost.Stop();
  }

  static ShadowMediaPlayer.State State(MediaPlayer p_player)
  {
    return shadowOf(p_player).getState();
  }

  @Test
  public void musicPlaysLoopsSetsItsVolumeAndPausesWithRewind()
  {
    // A second argument of 1 gives a looping player in the first free slot; id 2, initialised
    // below with 0, does not loop.
    MGDActivity.InitMusic(1, 1, "theme.ogg");
    MGDActivity.PlayMusic(1);
    MediaPlayer l_player = MGDActivity.music.songs[0].media_player;
    assertEquals(ShadowMediaPlayer.State.STARTED, State(l_player));
    assertTrue(l_player.isLooping());
    // A volume of 75 out of 100 maps to 0.75.
    MGDActivity.SetMusicVolume(1, 75);
    assertEquals(0.75f, shadowOf(l_player).getLeftVolume(), 0.0001f);
    // Playback runs for 300 ms before the pause, so the later position of 0 shows that the pause
    // with rewind reset it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    MGDActivity.PauseMusic(1, 1);
    AppHost.Idle();
    assertEquals(ShadowMediaPlayer.State.PAUSED, State(l_player));
    assertEquals(0, l_player.getCurrentPosition());

    MGDActivity.InitMusic(2, 0, "theme.ogg");
    assertFalse(MGDActivity.music.songs[1].media_player.isLooping());
    MGDActivity.InitMusic(3, 0, "theme.ogg"); // both slots taken
    assertEquals(1, MGDActivity.music.songs[0].music_id);
    assertEquals(2, MGDActivity.music.songs[1].music_id);
    // UnInitMusic releases the player, which reaches END, and empties its slot.
    MGDActivity.UnInitMusic(1);
    assertNull(MGDActivity.music.songs[0].media_player);
    assertEquals(ShadowMediaPlayer.State.END, State(l_player));
  }

  @Test
  public void soundsTakeTheLinesInTurnAndStopByIdOrAll()
  {
    SoundManager l_sounds = MGDActivity.sounds;
    MGDActivity.SetSoundVolume(50);
    MGDActivity.PlaySound(5, 1, "click.wav", 80);
    MGDActivity.PlaySound(6, 2, "click.wav", 100);
    MGDActivity.PlaySound(5, 0, "click.wav", 100);
    MediaPlayer l_first = l_sounds.audio_line[1];
    assertEquals(ShadowMediaPlayer.State.STARTED, State(l_first));
    assertTrue(l_first.isLooping());
    assertEquals(0.4f, shadowOf(l_first).getLeftVolume(), 0.0001f);
    assertFalse(l_sounds.audio_line[2].isLooping()); // only 1 loops

    // Stopping id 5 clears both lines that played it and leaves id 6 running.
    MGDActivity.StopSound(5);
    assertNull(l_sounds.audio_line[1]);
    assertNull(l_sounds.audio_line[3]);
    assertEquals(ShadowMediaPlayer.State.STARTED, State(l_sounds.audio_line[2]));
    // Open descriptors are counted before 40 more plays. The count must rise by fewer than 60, so
    // files are not piling up one per play.
    int l_open_files = new File("/proc/self/fd").list().length;
    for (int t = 0; t < 40; t++)
      MGDActivity.PlaySound(8, 0, "click.wav", 100);
    // Robolectric keeps one file of its own open per openFd; an asset descriptor left open adds one more.
    assertTrue(new File("/proc/self/fd").list().length < l_open_files + 60);
    MGDActivity.StopSounds();
    assertNull(l_sounds.audio_line[2]);

    // At volume 0, a play creates no player at all, so every line stays null after StopSounds.
    MGDActivity.SetSoundVolume(0);
    MGDActivity.PlaySound(7, 0, "click.wav", 100);
    for (MediaPlayer l_line : l_sounds.audio_line)
      assertNull(l_line);
  }

  /**
   * PlayMovie only starts an intent. The helper builds that MoviePlayer2, creates its surface so
   * that the movie opens, and asserts that it plays.
   */
  static ActivityController<MoviePlayer2> StartMovie()
  {
    MGDActivity.PlayMovie("intro.mp4", 1);
    Intent l_intent = shadowOf(AppHost.app.get()).getNextStartedActivity();
    ActivityController<MoviePlayer2> l_movie = Robolectric.buildActivity(MoviePlayer2.class, l_intent).setup();
    MovieView l_view = l_movie.get().movie_view;
    l_view.surfaceCreated(l_view.getHolder());
    AppHost.Idle();
    assertTrue(l_view.IsPlaying());
    return l_movie;
  }

  @Test
  public void theMovieIsBoxedOnAWideScreenAndATapAKeyOrItsEndCloseIt()
  {
    // On a 960x540 screen, the movie is 540*4/3 = 720 wide, which leaves (960-720)/2 = 120 of
    // padding on each side.
    RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-mdpi");
    ActivityController<MoviePlayer2> l_movie = StartMovie();
    MovieView l_view = l_movie.get().movie_view;
    assertEquals(540 * 4 / 3, l_view.getLayoutParams().width);
    assertEquals((960 - 720) / 2, ((View) l_view.getParent()).getPaddingLeft());
    l_view.performClick();
    assertTrue(l_movie.get().isFinishing());

    l_movie = StartMovie();
    l_movie.get().onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
    assertTrue(l_movie.get().isFinishing());

    l_movie = StartMovie();
    // Two seconds passes the 1000 ms length set in setUp, so the movie's end finishes the
    // activity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(l_movie.get().isFinishing());

    MGDActivity.PlayMovie("missing.mp4", 1); // cannot be read: closes at once
    l_movie = Robolectric.buildActivity(MoviePlayer2.class, shadowOf(AppHost.app.get()).getNextStartedActivity()).setup();
    // Creating the surface is what opens the file, and that failure finishes the activity.
    l_movie.get().movie_view.surfaceCreated(l_movie.get().movie_view.getHolder());
    assertTrue(l_movie.get().isFinishing());
  }
}
