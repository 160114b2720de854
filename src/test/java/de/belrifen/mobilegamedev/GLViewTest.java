/*
 * Tests how GL2JNIView and HAActivity pass touch, key, gamepad and joystick input to the engine,
 * and how they choose an EGL config, size the surface buffer and drive the render timer. Results
 * are read from the call strings that ShadowGL2JNILib records. The Motion helper builds
 * multi-pointer MotionEvents, and a proxy SurfaceHolder captures the sizes that PatchOpenGL
 * requests. PatchOpenGL also sets the static touch scales, so tests that depend on those scales
 * reset them first.
 */
package de.belrifen.mobilegamedev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.telnetro.aceofhearts.HAActivity;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLViewTest
{
  /**
   * The activity returned by AppHost.Start and its game view, both set afresh in setUp for each
   * test.
   */
  HAActivity activity;
  GL2JNIView view;

  @Before
  public void setUp()
  {
    activity = AppHost.Start(true);
    view = MGDActivity.mView;
    ShadowGL2JNILib.Clear();
  }

  @After
  public void tearDown()
  {
    AppHost.Stop();
  }

  /**
   * Each pointer array holds {x, y}, optionally followed by a hat-x axis value, and its index
   * becomes the pointer id. Down time is 100, event time 200 and device id 7; these values
   * reappear in the expected engine calls.
   */
  static MotionEvent Motion(int p_action, int p_source, float[]... p_pointers)
  {
    MotionEvent.PointerProperties[] l_properties = new MotionEvent.PointerProperties[p_pointers.length];
    MotionEvent.PointerCoords[] l_coords = new MotionEvent.PointerCoords[p_pointers.length];
    for (int t = 0; t < p_pointers.length; t++)
    {
      l_properties[t] = new MotionEvent.PointerProperties();
      l_properties[t].id = t;
      l_coords[t] = new MotionEvent.PointerCoords();
      l_coords[t].x = p_pointers[t][0];
      l_coords[t].y = p_pointers[t][1];
      if (p_pointers[t].length > 2)
        l_coords[t].setAxisValue(MotionEvent.AXIS_HAT_X, p_pointers[t][2]);
    }
    return MotionEvent.obtain(100, 200, p_action, p_pointers.length, l_properties, l_coords, 0, 0, 1, 1, 7, 0, p_source, 0);
  }

  @Test
  public void touchesReachTheEngineScaledWithPointerIdPlusOne()
  {
    float l_scale = GL2JNIView.touch_scale_x;
    assertEquals(2.0f, l_scale, 0); // the default screen is narrower than HIGH_QUALITY_GL
    view.onTouchEvent(Motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, new float[] {10, 20}));
    // The pointer index 1 is packed into the index bits of the action, marking this event as the
    // second finger going down.
    int l_second_down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    view.onTouchEvent(Motion(l_second_down, InputDevice.SOURCE_TOUCHSCREEN, new float[] {10, 20}, new float[] {30, 40}));
    view.onTouchEvent(Motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, new float[] {11, 21}, new float[] {31, 41}));
    // With scale 2, the first finger (10,20) becomes 20,40 and the second (30,40) becomes 60,80.
    // Pointer ids 0 and 1 arrive as 1 and 2, and the last field is the event time of 200. The move
    // to (11,21) gives 22,42. Both kinds of down event arrive as 3, and the move arrives as 4.
    assertEquals(Arrays.asList("QueueInput(3, 20, 40, 1, 200.0)", "QueueInput(3, 60, 80, 2, 200.0)",
            "QueueInput(4, 22, 42, 1, 200.0)", "QueueInput(4, 62, 82, 2, 200.0)"), ShadowGL2JNILib.Calls());
  }

  @Test
  public void keysAndGamepadButtonsReachTheEngineAsMapped()
  {
    // This constructor sets device id 5 and the gamepad source. Device 5 reappears in the joystick
    // call, whereas the keyboard keys built below report -1 there.
    KeyEvent l_a = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD);
    assertTrue(activity.dispatchKeyEvent(l_a));
    activity.dispatchKeyEvent(KeyEvent.changeAction(l_a, KeyEvent.ACTION_UP));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    // Every key event yields a QueueSpecialKeyInput followed by a QueueJoystickInput that carries
    // the Android key code (96, 62 or 21). Releasing A sends 0 as the special key, 0 as the state
    // and null as the name.
    assertEquals(Arrays.asList("QueueSpecialKeyInput(3)", "QueueJoystickInput(96, 0, 1, 5, 1, Button A)",
            "QueueSpecialKeyInput(0)", "QueueJoystickInput(96, 0, 1, 5, 0, null)",
            "QueueJoystickInput(62, 0, 1, -1, 1, Key 3Eh)",
            "QueueSpecialKeyInput(6)", "QueueJoystickInput(21, 0, 1, -1, 1, Left)"), ShadowGL2JNILib.Calls());
  }

  @Test
  public void stickAndHatMotionReachTheEngine()
  {
    // A stick deflection of 0.8 arrives as 1 on X-Axis, and a hat value of -1 arrives as -1. Each
    // is preceded by an entry with value 0, state -1 and no name.
    assertTrue(view.onGenericMotionEvent(Motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, new float[] {0.8f, 0})));
    view.onGenericMotionEvent(Motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, new float[] {0, 0, -1}));
    assertEquals(Arrays.asList("QueueSpecialKeyInput(0)", "QueueJoystickInput(0, 0, 2, 7, -1, null)",
            "QueueJoystickInput(1, 0, 2, 7, 1, X-Axis)",
            "QueueSpecialKeyInput(6)", "QueueJoystickInput(0, 0, 2, 7, -1, null)",
            "QueueJoystickInput(-1, 0, 2, 7, 1, X-Axis)"), ShadowGL2JNILib.Calls());
  }

  @Test
  public void bestConfigIsThirtyTwoBitWithDepthAndSetsThePixelFormat()
  {
    EGL10 l_egl = (EGL10) EGLContext.getEGL();
    EGLDisplay l_display = l_egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    // The BEST chooser must pick 8 bits of red and 24 bits of depth, and must request RGBA_8888 on
    // the view's own holder as well as report it.
    OGLConfigChooser l_chooser = new OGLConfigChooser(OGLConfigChooser.ConfigType.BEST);
    EGLConfig l_config = l_chooser.findConfig(l_egl, l_display, 1);
    int[] l_value = new int[1];
    l_egl.eglGetConfigAttrib(l_display, l_config, EGL10.EGL_RED_SIZE, l_value);
    assertEquals(8, l_value[0]);
    l_egl.eglGetConfigAttrib(l_display, l_config, EGL10.EGL_DEPTH_SIZE, l_value);
    assertEquals(24, l_value[0]);
    assertEquals(PixelFormat.RGBA_8888, l_chooser.getPixelFormat());
    assertEquals(PixelFormat.RGBA_8888, shadowOf(view).getFakeSurfaceHolder().getRequestedFormat());
  }

  @Test
  public void narrowViewsGetADoubledBufferAndWideOnesKeepTheirSize()
  {
    final int[] l_size = {0, 0};
    // This proxy holder records the arguments of setFixedSize, and marks setSizeFromLayout as
    // -1,-1. Every method returns null, which suffices because only void methods are reached.
    SurfaceHolder l_holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
            (p_proxy, p_method, p_args) -> {
              if (p_method.getName().equals("setFixedSize"))
              {
                l_size[0] = (Integer) p_args[0];
                l_size[1] = (Integer) p_args[1];
              }
              if (p_method.getName().equals("setSizeFromLayout"))
                l_size[0] = l_size[1] = -1; // the buffer follows the view
              return null;
            });
    // The touch scales are static and shared across tests, so they are reset here so that
    // PatchOpenGL can be seen setting them.
    GL2JNIView.touch_scale_x = GL2JNIView.touch_scale_y = 1.0f;
    GL2JNIView.PatchOpenGL(l_holder, 800, 480);
    assertArrayEquals(new int[] {-1, -1}, l_size);
    assertEquals(1.0f, GL2JNIView.touch_scale_x, 0);
    // A 640x400 view gets a doubled fixed buffer of 1280x800 and scale 2. An 800x480 view keeps
    // the layout size and scale 1, even after having been narrow.
    GL2JNIView.PatchOpenGL(l_holder, 640, 400);
    assertArrayEquals(new int[] {1280, 800}, l_size);
    assertEquals(2.0f, GL2JNIView.touch_scale_y, 0);
    GL2JNIView.PatchOpenGL(l_holder, 800, 480); // turned wider again
    assertArrayEquals(new int[] {-1, -1}, l_size);
    assertEquals(1.0f, GL2JNIView.touch_scale_x, 0);
  }

  static int Renders()
  {
    return Collections.frequency(ShadowGL2JNILib.Calls(), "Render()");
  }

  @Test
  public void theSurfaceReachesTheEngineAndTheTimerRendersAtTheAskedRate() throws Exception
  {
    SurfaceHolder l_holder = view.getHolder();
    view.surfaceCreated(l_holder);
    view.surfaceChanged(l_holder, PixelFormat.RGBA_8888, 640, 940);
    // The first recorded call must be SurfaceChange, carrying the size passed to surfaceChanged
    // plus the display size, and it must arrive before the frames.
    AppHost.WaitFor(() -> Renders() > 2);
    List<String> l_calls = ShadowGL2JNILib.Calls();
    assertEquals("SurfaceChange(640, 940, " + MGDActivity.display_size + ")", l_calls.get(0));

    Timer l_old_timer = view.render_timer;
    // Changing the frame rate replaces the Timer rather than rescheduling the old one. The 100 ms
    // sleep lets the new timer start before counting begins. At 5 fps a second should give about 5
    // frames, and the range 2 to 7 allows for scheduling jitter.
    MGDActivity.SetDesiredFramerate(5);
    assertNotSame(l_old_timer, view.render_timer);
    Thread.sleep(100);
    int l_before = Renders();
    Thread.sleep(1000);
    int l_frames = Renders() - l_before;
    assertTrue("frames in a second at 5 fps: " + l_frames, l_frames >= 2 && l_frames <= 7);
  }
}
