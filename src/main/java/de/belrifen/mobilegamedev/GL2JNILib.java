/*
 * Declares the static native entry points through which input, purchase, social and game-service
 * results, surface changes and frame rendering pass from Java into the gl2jni library.
 */
package de.belrifen.mobilegamedev;

/* Wrapper for the native code JNI library functions */
public class GL2JNILib
{

  public static native void GameCenterSignedIn(int logged_in);
  public static native void GameCenterInjectXMLInfo(String xml_info);

  public static native void QueueInput(int action, int x, int y, int pointer_id, float event_time);
  public static native void QueueJoystickInput(int button, int axis, int action, int device_id, int value, String event_name);
  public static native void QueueSpecialKeyInput(int cmd);
  public static native void KeyboardText(String text);
  public static native void InAppPurchaseResult(String transaction_guid, int product_index, String market_product_id, String signature);

  public static native void FBPublishShowing(int code);
  public static native void FBPublishSucceeded();
  public static native void ChangeFBStatus(int new_status);

  public static native void Render();
  public static native void SurfaceChange(int w, int h, float display_size);
  public static native void Sleep();

  public static native void RunThread(long thread_ptr);

  /**
   * The library is loaded when the class is first initialized, so it is in place before any native
   * method can run; a failed load throws UnsatisfiedLinkError.
   */
  static
  {
    System.loadLibrary("gl2jni");
  }
}
