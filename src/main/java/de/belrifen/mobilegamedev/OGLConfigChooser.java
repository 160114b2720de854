package de.belrifen.mobilegamedev;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the EGL config for GL2JNIView. findConfig asks EGL for the configs that render the given
 * GLES version and keeps the best one; GLSurfaceView then gets it through chooseConfig.
 */
public class OGLConfigChooser implements GLSurfaceView.EGLConfigChooser
{
  /**
   * BEST takes the config with the most colour bits, and of those the deepest depth buffer.
   */
  public enum ConfigType
  {
    BEST
  }

  ConfigType config_type;
  int gles_version = 1;
  EGLConfig chosen_config = null;
  int pixel_format = PixelFormat.RGB_565;

  public OGLConfigChooser(ConfigType p_config_type)
  {
    config_type = p_config_type;
  }

  static int GetAttrib(EGL10 p_egl, EGLDisplay p_display, EGLConfig p_config, int p_attrib)
  {
    int[] l_value = {0};
    return p_egl.eglGetConfigAttrib(p_display, p_config, p_attrib, l_value) ? l_value[0] : 0;
  }

  public EGLConfig findConfig(EGL10 p_egl, EGLDisplay p_display, int p_gles_version)
  {
    gles_version = p_gles_version;
    // EGL_OPENGL_ES2_BIT is 4, EGL_OPENGL_ES_BIT is 1; EGL10 has no names for them.
    int[] l_attribs = {EGL10.EGL_RENDERABLE_TYPE, (p_gles_version >= 2) ? 4 : 1, EGL10.EGL_NONE};
    int[] l_count = {0};
    chosen_config = null;
    if (!p_egl.eglChooseConfig(p_display, l_attribs, null, 0, l_count) || l_count[0] <= 0)
      return null;
    EGLConfig[] l_configs = new EGLConfig[l_count[0]];
    p_egl.eglChooseConfig(p_display, l_attribs, l_configs, l_configs.length, l_count);

    int l_best_colour = -1;
    int l_best_depth = -1;
    for (int t = 0; t < l_count[0]; t++)
    {
      int l_colour = GetAttrib(p_egl, p_display, l_configs[t], EGL10.EGL_RED_SIZE)
              + GetAttrib(p_egl, p_display, l_configs[t], EGL10.EGL_GREEN_SIZE)
              + GetAttrib(p_egl, p_display, l_configs[t], EGL10.EGL_BLUE_SIZE)
              + GetAttrib(p_egl, p_display, l_configs[t], EGL10.EGL_ALPHA_SIZE);
      int l_depth = GetAttrib(p_egl, p_display, l_configs[t], EGL10.EGL_DEPTH_SIZE);
      if (l_colour > l_best_colour || (l_colour == l_best_colour && l_depth > l_best_depth))
      {
        l_best_colour = l_colour;
        l_best_depth = l_depth;
        chosen_config = l_configs[t];
      }
    }

    // 8 bits of red means a 32-bit surface, with or without alpha; anything less is 565.
    if (GetAttrib(p_egl, p_display, chosen_config, EGL10.EGL_RED_SIZE) >= 8)
      pixel_format = GetAttrib(p_egl, p_display, chosen_config, EGL10.EGL_ALPHA_SIZE) > 0 ? PixelFormat.RGBA_8888 : PixelFormat.RGBX_8888;
    else
      pixel_format = PixelFormat.RGB_565;
    return chosen_config;
  }

  public int getPixelFormat()
  {
    return pixel_format;
  }

  @Override
  public EGLConfig chooseConfig(EGL10 p_egl, EGLDisplay p_display)
  {
    if (chosen_config == null)
      findConfig(p_egl, p_display, gles_version);
    return chosen_config;
  }
}
