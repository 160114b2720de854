/*
 * Starts the app under Robolectric with or without a billing service and drives MGDActivity's
 * billing calls. Each purchase screen is answered by calling onActivityResult directly. The test
 * then reads what reached the engine from ShadowGL2JNILib's record. Key pairs made per test sign a
 * purchase so that it does or does not verify against the helper's key.
 */
package de.belrifen.mobilegamedev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.telnetro.aceofhearts.HAActivity;

import de.belrifen.mobilegamedev.util.IabHelper;
import de.belrifen.mobilegamedev.util.IabResult;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
  /**
   * Its productId, coins_100, is what Purchase takes as the SKU; this exact string is signed and
   * sent, since the helper verifies the bytes as given.
   */
  static final String PURCHASE = "{\"orderId\":\"order-1\",\"productId\":\"coins_100\",\"purchaseState\":0}";

  /**
   * Cancels the render timer started with the app, so it stops firing after the test.
   */
  @After
  public void tearDown()
  {
    AppHost.Stop();
  }

  static String LatestAlert()
  {
    AlertDialog l_dialog = ShadowAlertDialog.getLatestAlertDialog();
    return (l_dialog == null) ? null : shadowOf(l_dialog).getMessage().toString();
  }

  /** PURCHASE's signature by p_keys, in base 64 as the store gives it. */
  static String Sign(KeyPair p_keys) throws Exception
  {
    Signature l_signer = Signature.getInstance("SHA1withRSA");
    l_signer.initSign(p_keys.getPrivate());
    l_signer.update(PURCHASE.getBytes("UTF-8"));
    return Base64.getEncoder().encodeToString(l_signer.sign());
  }

  /** The store's answer to a purchase, signed with p_keys. */
  static Intent StoreAnswer(KeyPair p_keys) throws Exception
  {
    // Extras under the names handleActivityResult reads; response code 0 lets it go on to the
    // signature check.
    return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE)
            .putExtra("INAPP_DATA_SIGNATURE", Sign(p_keys));
  }

  static KeyPair NewKeys() throws Exception
  {
    KeyPairGenerator l_generator = KeyPairGenerator.getInstance("RSA");
    // Each call gives a new, unrelated pair, so a signature from one pair fails against another's
    // public key.
    l_generator.initialize(1024);
    return l_generator.generateKeyPair();
  }

  /** Gives the app a billing helper set up with p_keys' public key as its own. */
  static void UseAppKey(HAActivity p_activity, KeyPair p_keys)
  {
    final IabResult[] l_setup = {null};
    IabHelper l_helper = new IabHelper(p_activity, Base64.getEncoder().encodeToString(p_keys.getPublic().getEncoded()));
    l_helper.startSetup(p_result -> l_setup[0] = p_result);
    // Setup answers from the service connection callback, so the main looper must be run until the
    // result arrives.
    AppHost.WaitFor(() -> l_setup[0] != null);
    assertTrue(l_setup[0].isSuccess());
    // Replaces the app's own helper, so later purchases and queries verify against p_keys.
    MGDActivity.iab_handle = l_helper;
  }

  @Test
  public void withoutTheStoreSetupFailsWithAnAlert()
  {
    AppHost.Start(false);
    // With no service registered for the billing intent, setup reports a failure, which the app
    // shows as this alert.
    assertTrue(LatestAlert(), LatestAlert().startsWith("Problem setting up in-app billing: "));
  }

  @Test
  public void pricesComeFromTheStoreAndAMissingItemKeepsItsPlace()
  {
    AppHost.Start(true);
    assertNull(LatestAlert()); // setup succeeded
    AppHost.store.AddProduct("coins_100", "100 coins", "0,99 EUR");
    MGDActivity.AddIABItemID("not_sold");
    MGDActivity.AddIABItemID("coins_100");
    MGDActivity.FetchIABItemInfos();
    AppHost.WaitFor(() -> MGDActivity.DidFetchIABItemInfos() == 2);
    // Prices follow the order of the added IDs: "not_sold" at 0 has none, coins_100 at 1 has the
    // store's price, and index 2, past the two IDs, gives null.
    assertNull(MGDActivity.GetIABItemPriceByIndex(0));
    assertEquals("0,99 EUR", MGDActivity.GetIABItemPriceByIndex(1));
    assertNull(MGDActivity.GetIABItemPriceByIndex(2));
  }

  @Test
  public void aCancelledPurchaseIsReportedAsFailed()
  {
    HAActivity l_activity = AppHost.Start(true);
    AppHost.store.AddProduct("coins_100", "100 coins", "0,99 EUR");
    MGDActivity.PurchaseIABItem("coins_100");
    assertNotNull(shadowOf(l_activity).getLastIntentSenderRequest()); // the store's purchase screen
    ((MGDActivity) l_activity).onActivityResult(MGDActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
    assertEquals("Purchase canceled.", LatestAlert());
    // A cancel reaches the engine as a failed purchase: no SKU, -1, and no data or signature.
    assertTrue(AppHost.Called("InAppPurchaseResult(null, -1, null, null)"));
  }

  @Test
  public void anItemTheStoreDoesNotSellFailsAtOnce()
  {
    AppHost.Start(true);
    // The store gives no buy intent for an unknown SKU, so the purchase fails at once with no
    // screen and no alert.
    MGDActivity.PurchaseIABItem("not_sold");
    assertTrue(AppHost.Called("InAppPurchaseResult(null, -1, null, null)"));
    assertNull(LatestAlert());
  }

  @Test
  public void aPurchaseSignedByAnotherKeyFailsVerification() throws Exception
  {
    HAActivity l_activity = AppHost.Start(true);
    AppHost.store.AddProduct("coins_100", "100 coins", "0,99 EUR");
    MGDActivity.PurchaseIABItem("coins_100");
    ((MGDActivity) l_activity).onActivityResult(MGDActivity.RC_REQUEST, Activity.RESULT_OK, StoreAnswer(NewKeys()));
    assertTrue(AppHost.Called("InAppPurchaseResult(null, -1, null, null)"));
  }

  @Test
  public void aPurchaseSignedWithTheAppsKeyVerifies() throws Exception
  {
    HAActivity l_activity = AppHost.Start(true);
    AppHost.store.AddProduct("coins_100", "100 coins", "0,99 EUR");
    KeyPair l_keys = NewKeys();
    UseAppKey(l_activity, l_keys);

    MGDActivity.PurchaseIABItem("coins_100");
    Intent l_answer = StoreAnswer(l_keys);
    ((MGDActivity) l_activity).onActivityResult(MGDActivity.RC_REQUEST, Activity.RESULT_OK, l_answer);
    // On success the engine gets the SKU, 1, and the purchase JSON and signature exactly as the
    // store sent them.
    assertTrue(AppHost.Called("InAppPurchaseResult(coins_100, 1, " + PURCHASE + ", " + l_answer.getStringExtra("INAPP_DATA_SIGNATURE") + ")"));
  }

  @Test
  public void anItemAlreadyBoughtIsRestoredFromTheFetchedPurchase() throws Exception
  {
    HAActivity l_activity = AppHost.Start(true);
    AppHost.store.AddProduct("coins_100", "100 coins", "0,99 EUR");
    KeyPair l_keys = NewKeys();
    String l_signature = Sign(l_keys);
    // Recorded before the fetch and signed with the key UseAppKey then installs, so the fetched
    // purchase verifies.
    AppHost.store.RecordPurchase(PURCHASE, l_signature);
    UseAppKey(l_activity, l_keys);
    MGDActivity.AddIABItemID("coins_100");
    MGDActivity.FetchIABItemInfos();
    AppHost.WaitFor(() -> MGDActivity.DidFetchIABItemInfos() == 1);

    // With the item owned, no purchase screen opens; the stored purchase goes to the engine and an
    // alert is shown.
    MGDActivity.PurchaseIABItem("coins_100");
    assertNull(shadowOf(l_activity).getLastIntentSenderRequest()); // no purchase screen
    assertEquals("Already bought.", LatestAlert());
    assertTrue(AppHost.Called("InAppPurchaseResult(coins_100, 1, " + PURCHASE + ", " + l_signature + ")"));
  }
}
