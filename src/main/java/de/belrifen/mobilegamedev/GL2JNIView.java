/*
 * A GLSurfaceView that drives a native renderer and forwards input to it. init configures EGL,
 * installs ContextFactory and Renderer, and switches to render-on-request; a Timer then calls
 * requestRender at a fixed rate, and each frame runs GL2JNILib.Render on the GL thread. Touch,
 * key, gamepad and joystick events are translated into small integer codes and queued through
 * GL2JNILib. PatchOpenGL may double the drawing buffer for narrow views and stores the matching
 * factor in touch_scale_x and touch_scale_y, which onTouchEvent applies to every coordinate.
 */
package de.belrifen.mobilegamedev;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView
{

  /**
   * Factor applied to raw touch coordinates so they match the drawing buffer: 1 normally, and 2
   * while PatchOpenGL has doubled the buffer.
   */
  static float touch_scale_x = 1.0f;
  static float touch_scale_y = 1.0f;


  /**
   * True only between a successful eglCreateContext in ContextFactory and the matching
   * destroyContext.
   */
  public static boolean context_created = false;
  /**
   * Set once init has installed the renderer; the render timer only requests frames after that.
   */
  public static boolean renderer_has_been_set = false;
  public static volatile float[] accelerometer = new float[3];
  public static boolean got_events_for_frame = false;
  /**
   * The widest view, in pixels, that still gets a doubled buffer; the default of 0 means no view
   * is doubled.
   */
  public static int HIGH_QUALITY_GL = 0;

  SensorEventListener listener;
  SensorManager sensor_manager;
  Timer render_timer;

  boolean use_timer = true;
  boolean use_accelerometer = false;

  OrientationEventListener orientationListener;

  public boolean soft_keyboard_visible = false;



  public GL2JNIView(Context context)
  {
    super(context);
    context_created = false;
    init(16, 0);
    setFocusable(true);
    setFocusableInTouchMode(true);
    if (use_accelerometer)
    {
      sensor_manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      listener = new SensorEventListener()
      {
        public volatile float direction = 0.0f;
        public volatile float inclination;
        public volatile float kFilteringFactor = 0.05f;

        public float aboveOrBelow = 0.0f;

        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }


        public void onSensorChanged(SensorEvent evt)
        {
          final float[] vals = evt.values;
          if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
          {
            accelerometer[0] = vals[0];
            accelerometer[1] = vals[1];
            accelerometer[2] = vals[2];
          }
          //fetch orientation values
          if (evt.sensor.getType() == Sensor.TYPE_ORIENTATION)
          {
            direction = (vals[0] * kFilteringFactor) + (direction * (1.0f - kFilteringFactor));
            inclination = (vals[2] * kFilteringFactor) + (inclination * (1.0f - kFilteringFactor));
            if (aboveOrBelow > 0.0f)
            {
              inclination *= -1.0f;
            }
            if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
              aboveOrBelow = (vals[2] * kFilteringFactor) + (aboveOrBelow * (1.0f - kFilteringFactor));
            }

          }
        }
      };
      sensor_manager.registerListener(
              listener,
              sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
              SensorManager.SENSOR_DELAY_GAME
      );
    }
    if (use_timer)
    {
      SetDesiredFrameRate(60);
    }
  }

  /**
   * For a view no wider than HIGH_QUALITY_GL, this renders into a buffer twice the view's size and
   * doubles touch coordinates to match; l_scale is always 2 because the target is width*2. For
   * example, with the limit at 640, a 480x800 view gives w 960.5 and h 1600.5, which are cast to a
   * 960x1600 buffer, and a touch at (100,200) is reported as (200,400). Adding 0.5 before the int
   * cast rounds the size instead of truncating it.
   */
  public static void PatchOpenGL(SurfaceHolder p_holder, int p_width, int p_height)
  {
    if (p_holder != null && p_width > 0 && p_height > 0 && p_width <= HIGH_QUALITY_GL)
    {
      int l_target_size = p_width*2;
      float l_scale = (float)l_target_size/p_width;
      float w = p_width;
      float h = p_height;
      w*= l_scale;
      h*=l_scale;
      touch_scale_x = l_scale;
      touch_scale_y = l_scale;
      w+=0.5f;
      h+=0.5f;
      p_holder.setFixedSize((int) (w), (int) (h));
    }
    else if (p_holder != null && p_width > HIGH_QUALITY_GL)
    {
      // A view that turns wider than the limit drops an earlier doubled buffer and touch scale.
      touch_scale_x = 1.0f;
      touch_scale_y = 1.0f;
      // setSizeFromLayout makes the buffer follow the view's size again.
      p_holder.setSizeFromLayout();
    }
  }


  /**
   * Runs on every layout size change, so the buffer choice is recomputed whenever the view is
   * resized.
   */
  @Override
  protected void onSizeChanged (int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w,h,oldw,oldh);
    PatchOpenGL(getHolder(), w, h);
  }

  /**
   * Replaces any running timer with one whose own thread calls requestRender every
   * 1000/p_frame_rate milliseconds, using integer division. So 60 gives 16 ms, about 62.5 frames
   * per second. A rate of 0 throws ArithmeticException, and rates above 1000 give a period of 0,
   * which Timer rejects with IllegalArgumentException.
   */
  public void SetDesiredFrameRate(final int p_frame_rate)
  {
    if (use_timer)
    {
      if (render_timer != null)
      {
        render_timer.cancel();
        render_timer = null;
      }
      render_timer = new Timer();
      render_timer.scheduleAtFixedRate(
              new TimerTask()
              {
                public void run()
                {
                  if (renderer_has_been_set)
                  {
                    requestRender();
                  }
                }
              },
              2,
              1000 / p_frame_rate
      );
    }
  }

  /**
   * Translates a key press or release into two native events. The first is a special-key command:
   * 4 up, 5 down, 6 left, 7 right, 3 for action buttons, back and start, 2 select, and 1 for menu
   * and search. The second is a joystick button event with a display name. Names are only built
   * for presses, so releases send null. An unmapped key gets command 0 and a hex name; for
   * example, keycode 29 gives "Key 1Dh".
   */
  public void SetKeyPadButton(int p_device_id, int p_btn, boolean p_down)
  {
    String l_key_string = null;
    int l_cmd = 0;
    switch (p_btn)
    {
      case KeyEvent.KEYCODE_DPAD_UP:
        l_cmd = 4;
        if (p_down)
          l_key_string = "Up";
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        l_cmd = 5;
        if (p_down)
          l_key_string = "Down";
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        l_cmd = 6;
        if (p_down)
          l_key_string = "Left";
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        l_cmd = 7;
        if (p_down)
          l_key_string = "Right";
        break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button 2";
        break;
      // R2 has no break and falls into the Start case, so it reports the same command and the name
      // "Start".
      case KeyEvent.KEYCODE_BUTTON_R2:
        l_cmd = 3;
      case KeyEvent.KEYCODE_BUTTON_START:
      case KeyEvent.KEYCODE_BUTTON_10:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Start";
        break;
      case KeyEvent.KEYCODE_BUTTON_L2:
      case KeyEvent.KEYCODE_BUTTON_SELECT:
      case KeyEvent.KEYCODE_BUTTON_9:
        l_cmd = 2;
        if (p_down)
          l_key_string = "Select";
        break;
      case KeyEvent.KEYCODE_BUTTON_A:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button A";
        break;
      case KeyEvent.KEYCODE_BUTTON_B:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button B";
        break;
      case KeyEvent.KEYCODE_BUTTON_C:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button C";
        break;
      case KeyEvent.KEYCODE_BUTTON_X:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button X";
        break;
      case KeyEvent.KEYCODE_BUTTON_Y:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button Y";
        break;
      case KeyEvent.KEYCODE_BUTTON_Z:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button Z";
        break;
      case KeyEvent.KEYCODE_BUTTON_L1:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button 5";
        break;
      case KeyEvent.KEYCODE_BUTTON_R1:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button 8";
        break;
      case KeyEvent.KEYCODE_BUTTON_5:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button 6";
        break;
      case KeyEvent.KEYCODE_BUTTON_6:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button 9";
        break;
      case KeyEvent.KEYCODE_BUTTON_7:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button 7";
        break;
      case KeyEvent.KEYCODE_BUTTON_8:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button 10";
        break;
      case KeyEvent.KEYCODE_BACK:
        l_cmd = 3;
        if (p_down)
          l_key_string = "Button 4";
        break;
      case KeyEvent.KEYCODE_MENU:
        l_cmd = 1;
        if (p_down)
          l_key_string = "Menu";
        break;
      case KeyEvent.KEYCODE_SEARCH:
        l_cmd = 1;
        if (p_down)
          l_key_string = "Search";
        break;
      default:
        if (p_down)
          l_key_string = String.format("Key %02Xh", p_btn);
    }
    // Releasing any mapped key sends command 0 rather than a per-key release code; unmapped keys
    // send no special-key event at all.
    if (l_cmd != 0)
    {
      if (p_down)
        GL2JNILib.QueueSpecialKeyInput(l_cmd);
      else
        GL2JNILib.QueueSpecialKeyInput(0);
    }

    // While the soft keyboard is shown, only the special-key command goes through and the joystick
    // button event is dropped.
    if (!soft_keyboard_visible)
    {
      GL2JNILib.QueueJoystickInput(
              p_btn,
              0,
              1,
              p_device_id,
              p_down ? 1 : 0,
              l_key_string
      );
    }
  }

  /**
   * Every press is forwarded to native code before the view decides whether to consume it.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    int l_device_id = event.getDeviceId();
    SetKeyPadButton(l_device_id, keyCode, true);
    int l_source = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
      l_source = event.getSource();

    // Events with a device id of zero or below always go on to the default handling.
    if (l_device_id <= 0)
      return super.onKeyDown(keyCode, event);
    // Keys from gamepads, joysticks and d-pads are consumed here
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
            ? (l_source & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD)) == 0
            : keyCode != KeyEvent.KEYCODE_BACK)
      return super.onKeyDown(keyCode, event);
    // On versions before Gingerbread there is no event source to check, so every key except BACK
    // from a device with a positive id is consumed here.
    return true;
  }


  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Releases always go on to the default handling as well, whether or not the press was
    // consumed.
    SetKeyPadButton(event.getDeviceId(), keyCode, false);
    return super.onKeyUp(keyCode, event);
  }

  @SuppressLint("NewApi")
  @Override
  public boolean onGenericMotionEvent(MotionEvent event)
  {
    int l_cmd = 0;
    int l_source = event.getSource();
    int l_action = event.getAction();
    final int l_device = event.getDeviceId();
    float x = event.getX();
    float y = event.getY();
    // The stick position is reduced to -1, 0 or 1 per axis with a 0.5 dead zone; for example, x =
    // 0.8 gives tx = 1, and x = -0.3 gives 0.
    float threshold = 0.5f;
    int tx = x > threshold  ? 1 : x < -threshold ? -1 : 0;
    int ty =  y > threshold  ? 1 : y < -threshold ? -1 : 0;
    // The hat axes are only read when the stick is centered, and only a hat direction sets a d-pad
    // command. Left and right take precedence over up and down; for example, hat x = -1 gives
    // command 6.
    if (tx == 0 && ty == 0)
    {
      x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
      y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
      tx = x > threshold  ? 1 : x < -threshold ? -1 : 0;
      ty =  y > threshold  ? 1 : y < -threshold ? -1 : 0;

      if (tx < 0)
        l_cmd = 6;
      else if (tx > 0)
        l_cmd = 7;
      else if (ty < 0)
        l_cmd = 4;
      else if (ty > 0)
        l_cmd = 5;
    }
    // This is sent for every generic motion event, so a stick deflection or a centered hat queues
    // command 0.
    GL2JNILib.QueueSpecialKeyInput(l_cmd);
    boolean retval;
    // For joystick sources, each move first queues a reset event with value -1, then one event for
    // each non-zero axis, with the direction in the button or axis slot; the event is always
    // consumed. Because tx and ty may come from the hat, hat presses also produce these axis
    // events.
    if ((l_source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
    {
      switch (l_action)
      {
        case MotionEvent.ACTION_MOVE:
          GL2JNILib.QueueJoystickInput(
                  0,
                  0,
                  2,
                  l_device,
                  -1,
                  null);
          if (tx != 0)
            GL2JNILib.QueueJoystickInput(
                    tx,
                    0,
                    2,
                    l_device,
                    1,
                    "X-Axis");
          if (ty != 0)
            GL2JNILib.QueueJoystickInput(
                    0,
                    ty,
                    2,
                    l_device,
                    1,
                    "Y-Axis");
          break;
      }
      retval = true;
    }
    else
    {
      if ((l_source & InputDevice.SOURCE_CLASS_POINTER) != 0)
      {
        switch (l_action)
        {
          default:
            break;
        }
      }
      retval = super.onGenericMotionEvent(event); // handle unknown input event
    }
    return retval;
  }


  /**
   * Translates the action to 4 for down, 1 for up, 2 for cancel or outside, 5 for move and 0 for
   * anything else, then sends the code minus 1; a code of 0 queues nothing.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    int l_action_info = event.getAction();
    int l_action = l_action_info & MotionEvent.ACTION_MASK;
    int l_pointer_id = -1;
    switch (l_action)
    {
      case MotionEvent.ACTION_POINTER_DOWN:
        // A secondary pointer going down or up carries its index in the upper action bits and
        // falls through to the primary case. Only that pointer is reported, while every other
        // action reports all pointers.
        l_pointer_id = l_action_info >> MotionEvent.ACTION_POINTER_ID_SHIFT;
      case MotionEvent.ACTION_DOWN:
        l_action = 4;
        break;
      case MotionEvent.ACTION_POINTER_UP:
        l_pointer_id = l_action_info >> MotionEvent.ACTION_POINTER_ID_SHIFT;
      case MotionEvent.ACTION_UP:
        l_action = 1;
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:
        l_action = 2;
        break;
      case MotionEvent.ACTION_MOVE:
        l_action = 5;
        break;
      default:
        l_action = 0;
    }
    float l_event_time = event.getEventTime();
    int l_cnt = event.getPointerCount();
    for (int t = 0; t < l_cnt; t++)
    {
      int l_event_ptr_id = event.getPointerId(t);
      if (l_action != 0)
      {
        // l_pointer_id is an index and is compared with the loop index. The id sent to native code
        // is the pointer id plus 1, so ids start at 1.
        if (l_pointer_id < 0 || l_pointer_id == t)
        {
          // Coordinates are scaled by the PatchOpenGL factor and then truncated to ints.
          float x = touch_scale_x * event.getX(t);
          float y = touch_scale_y * event.getY(t);
          GL2JNILib.QueueInput(
                  l_action - 1,
                  (int) (x),
                  (int) (y),
                  l_event_ptr_id + 1,
                  l_event_time
          );
        }
      }
    }
    super.onTouchEvent(event);
    // Returning true keeps the view receiving the rest of the gesture.
    return true;
  }

  /**
   * GLSurfaceView requires the client version, context factory and config chooser to be set before
   * setRenderer, and setRenderMode to be called only after it; this method keeps that order.
   */
  @SuppressLint("NewApi")
  private void init(int depth, int stencil)
  {
    EGL10 egl = (EGL10) EGLContext.getEGL();
    EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    int[] version = {1, 0};
    egl.eglInitialize(display, version);
    setEGLContextClientVersion(1);
    OGLConfigChooser configChooser =
            new OGLConfigChooser(OGLConfigChooser.ConfigType.BEST);

    configChooser.findConfig(egl, display, 1);

    setEGLContextFactory(new ContextFactory());
    setEGLConfigChooser(configChooser);
    getHolder().setFormat(configChooser.getPixelFormat());

    setRenderer(new Renderer());
    renderer_has_been_set = true;
    if (use_timer)
    {
      // In this mode, frames are drawn only when the timer's requestRender calls ask for them.
      setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
      SetDesiredFrameRate(60);
    }
  }

  /**
   * Creates a context with client version attribute 1 and records in context_created whether one
   * is live.
   */
  private static class ContextFactory implements EGLContextFactory
  {
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
    {
      int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
      int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE};

      EGLContext context = egl.eglCreateContext(
              display,
              eglConfig,
              EGL10.EGL_NO_CONTEXT,
              attrib_list
      );

      if (context != EGL10.EGL_NO_CONTEXT)
        context_created = true;

      return context;
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
      egl.eglDestroyContext(display, context);
      context_created = false;
    }
  }

  private static class Renderer implements GLSurfaceView.Renderer
  {

    /**
     * Runs on the GL thread for each requested frame. After native rendering it resets
     * MGDActivity.dialog_result to -1 and clears got_events_for_frame for the next frame.
     */
    public void onDrawFrame(GL10 gl)
    {
      GL2JNILib.Render();
      MGDActivity.dialog_result = -1;

      got_events_for_frame = false;
    }

    /**
     * Passes the buffer size, which is the doubled size when PatchOpenGL fixed it, together with
     * MGDActivity.display_size.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
      GL2JNILib.SurfaceChange(width, height, MGDActivity.display_size);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    }
  }
}
