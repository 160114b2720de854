/*
 * Plays one sound asset through a MediaPlayer. Init loads and prepares the asset, Play, Pause and
 * SetVolume drive it, and Free releases it. A Java-side is_playing flag, kept apart from the
 * player's own state, decides whether Play starts a looping sound again.
 */
package de.belrifen.mobilegamedev;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps one MediaPlayer for a sound asset. IsValid() is true once a player is prepared; one that
 * fails to load is released.
 */
class  AmbientLoopingSound
{
  public int music_id;
  MediaPlayer media_player;
  boolean looping;
  float volume;
  boolean is_playing;

  public AmbientLoopingSound(boolean p_looping)
  {
    looping = p_looping;
    media_player = null;
    volume = 1.0f;
    is_playing = false;
  }

  /**
   * Frees any earlier player first. Every load failure, including a missing asset, ends with
   * media_player null, and no exception reaches the caller.
   */
  public void Init(int p_id, Context p_context, String p_file_name, int p_loop)
  {
    Free();
    music_id = p_id;
    try
    {
      AssetFileDescriptor afd = p_context.getAssets().openFd(p_file_name);
      media_player = new MediaPlayer();
      try
      {
        media_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        media_player.prepare();
      }
      catch (IllegalArgumentException e)
      {
        media_player.release();
        media_player = null;
      }
      catch (IllegalStateException e)
      {
        media_player.release();
        media_player = null;
      }
      catch (IOException e)
      {
        media_player.release();
        media_player = null;
      }
      // The player holds its own copy of the descriptor.
      afd.close();
    }
    catch (IOException e)
    {
    }
    if (media_player != null)
    {
      // The looping flag is only updated when loading succeeded; a failed Init keeps the earlier
      // value.
      looping = p_loop != 0;
      media_player.setLooping(looping);
    }
    is_playing = false;
  }

  public boolean IsValid()
  {
    return media_player != null;
  }

  public void Free()
  {
    if (IsValid())
    {
      media_player.stop();
      media_player.release();
    }
    media_player = null;
    music_id = 0;
  }

  public void Play()
  {
    if (IsValid())
    {
      // A looping sound already flagged as playing is left alone. A non-looping one gets start on
      // every Play, with the stored volume applied again first.
      if (!is_playing || !looping)
      {
        is_playing = true;
        SetVolume(volume);
        media_player.start();
      }
    }
  }

  public void Pause(boolean p_rewind)
  {
    if (IsValid() && is_playing)
    {
      is_playing = false;
      media_player.pause();
      if (p_rewind)
        media_player.seekTo(0);
    }
  }

  /**
   * Asks the player itself, so a sound that ended on its own reads false while is_playing can
   * still be true.
   */
  public boolean IsPlaying()
  {
    if (media_player != null && media_player.isPlaying())
      return true;
    return false;
  }

  /**
   * The volume is kept even without a player, so a later Play applies it.
   */
  public void SetVolume(float p_volume)
  {
    volume = p_volume;
    if (IsValid())
    {
      media_player.setVolume(p_volume, p_volume);
    }
  }
}
