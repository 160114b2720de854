package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL context (see EGLImpl): a handle with no GL behind it, since
 * nothing is drawn on this host. EGL10.EGL_NO_CONTEXT is the one with handle 0.
 */
public class EGLContextImpl extends EGLContext
{
  long mEGLContext;

  public EGLContextImpl(long ctx)
  {
    mEGLContext = ctx;
  }

  @Override
  public GL getGL()
  {
    return null;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
  }

  @Override
  public int hashCode()
  {
    return (int) mEGLContext;
  }
}
