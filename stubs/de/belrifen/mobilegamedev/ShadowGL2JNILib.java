package de.belrifen.mobilegamedev;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native engine, libgl2jni, which is not part of this project: a
 * Robolectric shadow of GL2JNILib that skips the library load and records every call with its
 * arguments, in order, as "Name(arg, arg)". It does nothing else. The GL thread calls it too, so
 * the record is synchronized.
 */
@Implements(GL2JNILib.class)
public class ShadowGL2JNILib
{
  static final List<String> calls = new ArrayList<String>();

  static void Record(String p_name, Object... p_args)
  {
    StringBuilder l_call = new StringBuilder(p_name).append('(');
    for (int t = 0; t < p_args.length; t++)
      l_call.append(t > 0 ? ", " : "").append(p_args[t]);
    synchronized (calls)
    {
      calls.add(l_call.append(')').toString());
    }
  }

  /** A copy of the calls recorded so far. */
  public static List<String> Calls()
  {
    synchronized (calls)
    {
      return new ArrayList<String>(calls);
    }
  }

  public static void Clear()
  {
    synchronized (calls)
    {
      calls.clear();
    }
  }

  @Implementation protected static void __staticInitializer__() {}

  @Implementation protected static void GameCenterSignedIn(int logged_in) { Record("GameCenterSignedIn", logged_in); }
  @Implementation protected static void GameCenterInjectXMLInfo(String xml_info) { Record("GameCenterInjectXMLInfo", xml_info); }
  @Implementation protected static void QueueInput(int action, int x, int y, int pointer_id, float event_time) { Record("QueueInput", action, x, y, pointer_id, event_time); }
  @Implementation protected static void QueueJoystickInput(int button, int axis, int action, int device_id, int value, String event_name) { Record("QueueJoystickInput", button, axis, action, device_id, value, event_name); }
  @Implementation protected static void QueueSpecialKeyInput(int cmd) { Record("QueueSpecialKeyInput", cmd); }
  @Implementation protected static void KeyboardText(String text) { Record("KeyboardText", text); }
  @Implementation protected static void InAppPurchaseResult(String transaction_guid, int product_index, String market_product_id, String signature) { Record("InAppPurchaseResult", transaction_guid, product_index, market_product_id, signature); }
  @Implementation protected static void FBPublishShowing(int code) { Record("FBPublishShowing", code); }
  @Implementation protected static void FBPublishSucceeded() { Record("FBPublishSucceeded"); }
  @Implementation protected static void ChangeFBStatus(int new_status) { Record("ChangeFBStatus", new_status); }
  @Implementation protected static void Render() { Record("Render"); }
  @Implementation protected static void SurfaceChange(int w, int h, float display_size) { Record("SurfaceChange", w, h, display_size); }
  @Implementation protected static void Sleep() { Record("Sleep"); }
  @Implementation protected static void RunThread(long thread_ptr) { Record("RunThread", thread_ptr); }
}
