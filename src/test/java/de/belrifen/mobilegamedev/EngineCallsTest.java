/*
 * Checks the static calls the native engine makes into the Java side, each on a freshly started
 * app. JNIHelpers handles asset caching and raw resources. MGDActivity handles URLs, alerts,
 * downloads, reachability, the soft keyboard and native threads. Calls back into the engine are
 * read from ShadowGL2JNILib's record, which setUp clears after startup so each test sees only its
 * own calls.
 */
package de.belrifen.mobilegamedev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest
{
  @Before
  public void setUp()
  {
    AppHost.Start(true);
    ShadowGL2JNILib.Clear();
  }

  @After
  public void tearDown()
  {
    AppHost.Stop();
  }

  @Test
  public void cacheAssetCopiesEvenMediaAndUncacheKeepsDatFiles() throws Exception
  {
    // CopyFileToCache with false copies nothing for this .wav and returns null; CacheAsset below
    // copies it anyway, and its bytes are then exactly "RIFF".
    assertNull(JNIHelpers.CopyFileToCache("click.wav", false));
    assertFalse(AppHost.Cached("click.wav").exists());
    MGDActivity.CacheAsset("click.wav");
    assertArrayEquals("RIFF".getBytes(), Files.readAllBytes(AppHost.Cached("click.wav").toPath()));
    MGDActivity.UncacheAsset("click.wav");
    assertFalse(AppHost.Cached("click.wav").exists());
    // UncacheAsset removes the cached media file but leaves a .dat file in place, as this empty
    // save file shows.
    assertTrue(AppHost.Cached("save.dat").createNewFile());
    MGDActivity.UncacheAsset("save.dat");
    assertTrue(AppHost.Cached("save.dat").exists());
  }

  @Test
  public void rawResourcesGiveTheirSizeAFileAndTheirBytes() throws Exception
  {
    // The layout's id serves as a resource with non-empty content, for its size, its file and its
    // bytes alike.
    int l_id = R.layout.main;
    int l_size = JNIHelpers.GetResourceFileSize(l_id);
    assertTrue(l_size > 0);
    String l_path = JNIHelpers.MakeFileFromResource(l_id, "splash.bin");
    byte[] l_bytes = JNIHelpers.LoadResourceAsBytes(l_id);
    assertEquals(l_size, l_bytes.length);
    assertArrayEquals(l_bytes, Files.readAllBytes(new File(l_path).toPath()));
    // Id 0 names no resource: the size reads 0 and no file is made.
    assertEquals(0, JNIHelpers.GetResourceFileSize(0));
    assertNull(JNIHelpers.MakeFileFromResource(0, "none.bin"));
  }

  @Test
  public void openExternalURLStartsAViewIntent()
  {
    MGDActivity.OpenExternalURL("http://localhost/news");
    // Robolectric records the started intent instead of starting another app, so its action and
    // data can be read back.
    Intent l_intent = shadowOf(MGDActivity.app_context).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, l_intent.getAction());
    assertEquals("http://localhost/news", l_intent.getDataString());
  }

  /**
   * Shows a dialog of the given type and checks that dialog_result reads -1 while no button has
   * been pressed.
   */
  static AlertDialog Alert(int p_type)
  {
    MGDActivity.ShowAlert(p_type, "Title", "Text");
    AlertDialog l_dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(l_dialog.isShowing());
    assertEquals(-1, MGDActivity.dialog_result);
    return l_dialog;
  }

  @Test
  public void alertsSetTheResultOfThePressedButton()
  {
    // Type 16 gives a single OK button and type 20 Yes and No; the positive button sets 0 and the
    // negative 1, read after Idle has run the main looper.
    AlertDialog l_ok = Alert(16);
    assertEquals("OK", l_ok.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    l_ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.Idle();
    assertEquals(0, MGDActivity.dialog_result);

    AlertDialog l_yes_no = Alert(20);
    assertEquals("Yes", l_yes_no.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals("No", l_yes_no.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    l_yes_no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppHost.Idle();
    assertEquals(1, MGDActivity.dialog_result);
  }

  @Test
  public void downloadsReportStateSizeAndBytesOrFailure() throws Exception
  {
    final byte[] l_body = "level pack 2".getBytes();
    // Port 0 lets the system pick a free port, read back below from getAddress; only /pack.bin has
    // a handler, so /missing.bin answers 404.
    HttpServer l_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    l_server.createContext("/pack.bin", p_exchange -> {
      // The length sent here is what GetDownloadExpectedSize must report.
      p_exchange.sendResponseHeaders(200, l_body.length);
      try (OutputStream l_out = p_exchange.getResponseBody())
      {
        l_out.write(l_body);
      }
    });
    l_server.start();
    try
    {
      String l_base = "http://127.0.0.1:" + l_server.getAddress().getPort();
      DownloadFile l_good = MGDActivity.StartDownload(l_base + "/pack.bin");
      DownloadFile l_bad = MGDActivity.StartDownload(l_base + "/missing.bin");
      // Both downloads run on their own; the wait ends once the good one reads 1, finished, and
      // the bad one -1, failed.
      AppHost.WaitFor(() -> MGDActivity.GetDownloadState(l_good) == 1 && MGDActivity.GetDownloadState(l_bad) == -1);
      assertEquals(l_body.length, MGDActivity.GetDownloadExpectedSize(l_good));
      assertArrayEquals(l_body, MGDActivity.GetDownloadData(l_good));
      assertNull(MGDActivity.GetDownloadData(l_bad));
      // Cancelling removes the failed download from the list, leaving only the finished one.
      MGDActivity.CancelDownload(l_bad);
      assertEquals(Arrays.asList(l_good), MGDActivity.downloads);
    }
    finally
    {
      l_server.stop(0);
    }
  }

  @Test
  public void reachableOnlyWithAConnectedNetwork()
  {
    ConnectivityManager l_manager = MGDActivity.app_context.connectivity_manager;
    // A connected Wi-Fi network makes IsReachable give 1; with no active network it gives 0.
    shadowOf(l_manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    assertEquals(1, MGDActivity.IsReachable("http://localhost/"));
    shadowOf(l_manager).setActiveNetworkInfo(null);
    assertEquals(0, MGDActivity.IsReachable("http://localhost/"));
  }

  static void Type(int p_key_code)
  {
    // Sends a key-up event through the activity, the way a key press arrives.
    MGDActivity.app_context.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, p_key_code));
  }

  @Test
  public void typedKeysEditTheTextAndEnterHidesTheKeyboard()
  {
    MGDActivity.ShowKeyboard(1);
    assertTrue(MGDActivity.mView.soft_keyboard_visible);
    MGDActivity.SetKeyboardText("Al");
    Type(KeyEvent.KEYCODE_E);
    Type(KeyEvent.KEYCODE_X);
    Type(KeyEvent.KEYCODE_DEL);
    Type(KeyEvent.KEYCODE_ENTER);
    // E and X append to "Al", DEL drops the last letter, and each edit reports the whole text;
    // ENTER, ShowKeyboard and SetKeyboardText report nothing, and ENTER hides the keyboard.
    assertEquals(Arrays.asList("KeyboardText(Ale)", "KeyboardText(Alex)", "KeyboardText(Ale)"), ShadowGL2JNILib.Calls());
    assertFalse(MGDActivity.mView.soft_keyboard_visible);
  }

  @Test
  public void launchThreadRunsThePointerOnANewThread()
  {
    // 0x1234 is 4660, the form the recorded call prints; the wait is needed because the call runs
    // on a new thread.
    MGDActivity.LaunchThread(0x1234L);
    AppHost.WaitFor(() -> AppHost.Called("RunThread(4660)"));
  }
}
