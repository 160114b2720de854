package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL driver, which this host (Robolectric) lacks: it offers four
 * configs (16-bit and 32-bit colour, with and without a depth buffer) with their attributes,
 * creates contexts and window surfaces, makes them current and swaps. Nothing is drawn.
 */
public class EGLImpl implements EGL10
{
  static final int ES_BITS = 1 | 4; // EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT
  static final int SURFACE_BITS = EGL_WINDOW_BIT | EGL_PBUFFER_BIT;

  static class Config extends EGLConfig
  {
    final int[] attribs;

    Config(int p_red, int p_green, int p_blue, int p_alpha, int p_depth)
    {
      attribs = new int[] {EGL_RED_SIZE, p_red, EGL_GREEN_SIZE, p_green, EGL_BLUE_SIZE, p_blue,
        EGL_ALPHA_SIZE, p_alpha, EGL_DEPTH_SIZE, p_depth, EGL_STENCIL_SIZE, 0,
        EGL_BUFFER_SIZE, p_red + p_green + p_blue + p_alpha, EGL_RENDERABLE_TYPE, ES_BITS,
        EGL_SURFACE_TYPE, SURFACE_BITS, EGL_CONFIG_CAVEAT, EGL_NONE};
    }

    int Get(int p_attrib)
    {
      for (int t = 0; t < attribs.length; t += 2)
        if (attribs[t] == p_attrib)
          return attribs[t + 1];
      return 0;
    }

    boolean Matches(int[] p_wanted)
    {
      // Each attribute other than the two masks is matched as a minimum here, whereas EGL matches
      // some, such as EGL_CONFIG_CAVEAT, exactly.
      for (int t = 0; p_wanted != null && t + 1 < p_wanted.length && p_wanted[t] != EGL_NONE; t += 2)
      {
        int l_wanted = p_wanted[t + 1];
        int l_value = Get(p_wanted[t]);
        if (l_wanted == -1) // EGL_DONT_CARE
          continue;
        boolean l_mask = p_wanted[t] == EGL_RENDERABLE_TYPE || p_wanted[t] == EGL_SURFACE_TYPE;
        if (l_mask ? (l_value & l_wanted) != l_wanted : l_value < l_wanted)
          return false;
      }
      return true;
    }
  }

  static final Config[] CONFIGS = {
    new Config(5, 6, 5, 0, 0), new Config(5, 6, 5, 0, 16),
    new Config(8, 8, 8, 8, 0), new Config(8, 8, 8, 8, 24)};

  static class Display extends EGLDisplay {}
  static class Surface extends EGLSurface {}

  long next_context = 1;
  EGLContext current_context = EGL_NO_CONTEXT;
  EGLDisplay current_display = EGL_NO_DISPLAY;
  EGLSurface current_surface = EGL_NO_SURFACE;
  final Display display = new Display();

  public EGLImpl() {}

  public boolean eglInitialize(EGLDisplay display, int[] major_minor)
  {
    if (major_minor != null && major_minor.length >= 2)
    {
      major_minor[0] = 1;
      major_minor[1] = 4;
    }
    return true;
  }

  /**
   * Matches come back in the fixed CONFIGS order, 16-bit colour first, whereas EGL sorts them by
   * its own criteria; the display argument is ignored.
   */
  public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config)
  {
    int l_count = 0;
    for (Config l_config : CONFIGS)
    {
      if (l_config.Matches(attrib_list))
      {
        if (configs != null && l_count < config_size)
          configs[l_count] = l_config;
        l_count++;
      }
    }
    if (configs != null)
      l_count = Math.min(l_count, config_size);
    if (num_config != null && num_config.length > 0)
      num_config[0] = l_count;
    return true;
  }

  public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config)
  {
    return eglChooseConfig(display, null, configs, config_size, num_config);
  }

  public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
  {
    if (!(config instanceof Config))
      return false;
    // An attribute that the config does not list reads as 0 and returns true, whereas EGL fails
    // with EGL_BAD_ATTRIBUTE.
    value[0] = ((Config) config).Get(attribute);
    return true;
  }

  public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list)
  {
    return config instanceof Config ? new EGLContextImpl(next_context++) : EGL_NO_CONTEXT;
  }

  public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list)
  {
    return config instanceof Config ? new Surface() : EGL_NO_SURFACE;
  }

  public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list)
  {
    return eglCreateWindowSurface(display, config, null, attrib_list);
  }

  public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list)
  {
    return eglCreateWindowSurface(display, config, native_pixmap, attrib_list);
  }

  public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
  {
    current_display = display;
    current_surface = draw;
    current_context = context;
    return true;
  }

  public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }
  public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) { return true; }
  public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
  public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
  public synchronized EGLDisplay eglGetDisplay(Object native_display) { return display; }
  public synchronized EGLContext eglGetCurrentContext() { return current_context; }
  public synchronized EGLDisplay eglGetCurrentDisplay() { return current_display; }
  public synchronized EGLSurface eglGetCurrentSurface(int readdraw) { return current_surface; }
  /**
   * Always EGL_SUCCESS here, since no call records an error.
   */
  public int eglGetError() { return EGL_SUCCESS; }
  /**
   * Context and surface queries always fail here, unlike in EGL.
   */
  public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
  public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
  public String eglQueryString(EGLDisplay display, int name) { return ""; }
  public boolean eglReleaseThread() { return true; }
  public boolean eglTerminate(EGLDisplay display) { return true; }
  public boolean eglWaitGL() { return true; }
  public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
