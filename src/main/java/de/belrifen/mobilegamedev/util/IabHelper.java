/*
 * Work flows through the bound IInAppBillingService. startSetup's connection callback sets
 * setup_done. queryInventoryAsync reads owned purchases and prices on a new thread and posts the
 * answer through main_handler. launchPurchaseFlow opens the store's screen and leaves the
 * operation open until handleActivityResult gets the matching request code. StartOperation and
 * EndOperation share async_operation across those threads, and Verify checks each purchase before
 * the caller sees it.
 */
package de.belrifen.mobilegamedev.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's billing service (version 3, in-app items). Setup binds the service;
 * queries run on a thread of their own and answer on the main thread; a purchase starts the
 * store's buy screen and ends in handleActivityResult. Every purchase is verified (SHA1withRSA)
 * against the app's public key. Only one operation runs at a time: starting another one meanwhile
 * throws IllegalStateException. Before a successful setup, listeners get a failure.
 */
public class IabHelper
{
  /**
   * 0 and 3 are store codes; the negative ones are made only here, so callers can tell a local
   * failure, such as a RemoteException or a failed signature check, from an answer of the store.
   */
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  public static final int IABHELPER_BAD_RESPONSE = -1002;
  public static final int IABHELPER_VERIFICATION_FAILED = -1003;
  public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
  public static final int IABHELPER_USER_CANCELLED = -1005;
  public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

  static final String ITEM_TYPE_INAPP = "inapp";
  static final String RESPONSE_CODE = "RESPONSE_CODE";
  static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

  public interface OnIabSetupFinishedListener
  {
    public void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener
  {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener
  {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  Context context;
  String public_key;
  boolean debug_logging = false;
  boolean setup_done = false;
  IInAppBillingService service = null;
  ServiceConnection service_connection = null;
  String async_operation = null; // the operation in progress, null when idle
  int purchase_request_code;
  /**
   * Set only while a launched purchase screen awaits its result; handleActivityResult answers only
   * when this is non-null and purchase_request_code matches.
   */
  OnIabPurchaseFinishedListener purchase_listener = null;
  Handler main_handler = new Handler(Looper.getMainLooper());

  public IabHelper(Context p_context, String p_base64_public_key)
  {
    // Keeping only the application context means bindService, unbindService and getPackageName all
    // go through one context, whatever was passed in.
    context = p_context.getApplicationContext();
    public_key = p_base64_public_key;
  }

  public void enableDebugLogging(boolean p_enable)
  {
    debug_logging = p_enable;
  }

  void Debug(String p_msg)
  {
    if (debug_logging)
      Log.d("IabHelper", p_msg);
  }

  public void startSetup(final OnIabSetupFinishedListener p_listener)
  {
    // A successful bind finishes later, in onServiceConnected after isBillingSupported answers, so
    // startSetup returns before setup is known.
    service_connection = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName p_name, IBinder p_binder)
      {
        service = IInAppBillingService.Stub.asInterface(p_binder);
        // Stays 3 if asInterface gave no service, so setup then fails without calling it.
        int l_response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        try
        {
          if (service != null)
            l_response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
        }
        catch (RemoteException e)
        {
          l_response = IABHELPER_REMOTE_EXCEPTION;
        }
        // Only response 0 opens the helper; a RemoteException gives -1001, and the listener gets
        // the same code that setup_done was set from.
        setup_done = (l_response == BILLING_RESPONSE_RESULT_OK);
        Debug("Setup finished: " + l_response);
        p_listener.onIabSetupFinished(new IabResult(l_response, setup_done ? "Setup successful." : "Billing v3 is not available."));
      }

      @Override
      public void onServiceDisconnected(ComponentName p_name)
      {
        // After a disconnect, queries and purchases fail at once with "Billing is not set up."
        // until setup runs again.
        service = null;
        setup_done = false;
      }
    };

    Intent l_intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    l_intent.setPackage("com.android.vending");
    // A refused bind brings no callback, so the listener is called here synchronously, and the
    // connection is dropped so dispose does not unbind it.
    if (!context.bindService(l_intent, service_connection, Context.BIND_AUTO_CREATE))
    {
      service_connection = null;
      p_listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }
  }

  /**
   * Dropping the purchase listener makes a later handleActivityResult for that purchase return
   * false.
   */
  public void dispose()
  {
    if (service_connection != null)
      context.unbindService(service_connection);
    service_connection = null;
    service = null;
    setup_done = false;
    purchase_listener = null;
  }

  /**
   * Synchronized because EndOperation runs on the query thread while StartOperation runs on the
   * caller's; for example, launchPurchaseFlow during a running query throws.
   */
  synchronized void StartOperation(String p_operation)
  {
    if (async_operation != null)
      throw new IllegalStateException("Can't start " + p_operation + " because " + async_operation + " is in progress.");
    async_operation = p_operation;
    Debug("Starting " + p_operation);
  }

  synchronized void EndOperation()
  {
    async_operation = null;
  }

  /**
   * A null bundle or a missing code reads as 0; any Number is narrowed with intValue, e.g. a Long
   * 7 gives 7, and any other type, such as the String "0", gives -1002.
   */
  static int GetResponseCode(Bundle p_bundle)
  {
    Object l_code = (p_bundle == null) ? null : p_bundle.get(RESPONSE_CODE);
    if (l_code == null)
      return BILLING_RESPONSE_RESULT_OK; // the store leaves it out when all went well
    if (l_code instanceof Number)
      return ((Number) l_code).intValue();
    return IABHELPER_BAD_RESPONSE;
  }

  /**
   * True only when p_signature is the SHA1withRSA signature of p_data by the key given in base 64.
   */
  static boolean Verify(String p_base64_public_key, String p_data, String p_signature)
  {
    // Bad base 64, a key that is not X.509 RSA, a null argument or any other exception makes the
    // result false instead of propagating.
    try
    {
      PublicKey l_key = KeyFactory.getInstance("RSA").generatePublic(
              new X509EncodedKeySpec(Base64.decode(p_base64_public_key, Base64.DEFAULT)));
      Signature l_check = Signature.getInstance("SHA1withRSA");
      l_check.initVerify(l_key);
      // Checked over the exact UTF-8 bytes, so the data must be passed as the store sent it;
      // re-serialised JSON would not verify.
      l_check.update(p_data.getBytes("UTF-8"));
      return l_check.verify(Base64.decode(p_signature, Base64.DEFAULT));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public void queryInventoryAsync(final boolean p_query_details, final List<String> p_skus, final QueryInventoryFinishedListener p_listener)
  {
    // Checked before StartOperation, so a call before setup answers synchronously without taking
    // the operation slot; launchPurchaseFlow does the same.
    if (!setup_done)
    {
      p_listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
      return;
    }
    StartOperation("queryInventory");
    // Copied on the caller's thread, so later changes to p_skus do not reach the query;
    // putStringArrayList also needs an ArrayList.
    final ArrayList<String> l_skus = new ArrayList<String>(p_skus);
    new Thread(new Runnable()
    {
      public void run()
      {
        Inventory l_inventory = new Inventory();
        IabResult l_result;
        try
        {
          l_result = QueryInventory(p_query_details, l_skus, l_inventory);
        }
        catch (RemoteException e)
        {
          l_result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }
        catch (JSONException e)
        {
          l_result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        // Freed before the listener is posted, so the listener may start another operation at
        // once.
        EndOperation();
        final IabResult l_final_result = l_result;
        // On failure the listener gets null, even if some purchases were already added.
        final Inventory l_final_inventory = l_result.isSuccess() ? l_inventory : null;
        main_handler.post(new Runnable()
        {
          public void run()
          {
            p_listener.onQueryInventoryFinished(l_final_result, l_final_inventory);
          }
        });
      }
    }).start();
  }

  IabResult QueryInventory(boolean p_query_details, ArrayList<String> p_skus, Inventory p_inventory) throws RemoteException, JSONException
  {
    // Owned purchases are always read; prices only when asked for with at least one SKU, so
    // p_query_details with an empty list succeeds with no details.
    String l_package = context.getPackageName();
    Bundle l_owned = service.getPurchases(3, l_package, ITEM_TYPE_INAPP, null);
    int l_response = GetResponseCode(l_owned);
    if (l_response != BILLING_RESPONSE_RESULT_OK)
      return new IabResult(l_response, "Error refreshing inventory (querying owned items).");
    // Paired by index: the signature at t belongs to the data at t; if either list is absent, no
    // purchases are added.
    ArrayList<String> l_data = l_owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    ArrayList<String> l_signatures = l_owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
    for (int t = 0; l_data != null && l_signatures != null && t < l_data.size(); t++)
    {
      // A purchase that the app's key doesn't verify is left out.
      if (Verify(public_key, l_data.get(t), l_signatures.get(t)))
      {
        Purchase l_purchase = new Purchase(l_data.get(t), l_signatures.get(t));
        // Keyed by SKU, so a later purchase of the same SKU replaces an earlier one; JSON without
        // productId throws JSONException, failing the whole query with -1002.
        p_inventory.purchases.put(l_purchase.getSku(), l_purchase);
      }
      else
        Debug("Purchase signature verification failed: " + l_data.get(t));
    }

    if (p_query_details && !p_skus.isEmpty())
    {
      Bundle l_query = new Bundle();
      l_query.putStringArrayList("ITEM_ID_LIST", p_skus);
      Bundle l_details = service.getSkuDetails(3, l_package, ITEM_TYPE_INAPP, l_query);
      l_response = GetResponseCode(l_details);
      if (l_response != BILLING_RESPONSE_RESULT_OK)
        return new IabResult(l_response, "Error refreshing inventory (querying prices of items).");
      ArrayList<String> l_list = l_details.getStringArrayList("DETAILS_LIST");
      // A SKU the store does not list gets no entry, so getSkuDetails gives null for it.
      for (int t = 0; l_list != null && t < l_list.size(); t++)
      {
        SkuDetails l_sku = new SkuDetails(l_list.get(t));
        p_inventory.sku_details.put(l_sku.getSku(), l_sku);
      }
    }
    return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
  }

  public void launchPurchaseFlow(Activity p_activity, String p_sku, int p_request_code, OnIabPurchaseFinishedListener p_listener, String p_extra_data)
  {
    if (!setup_done)
    {
      p_listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
      return;
    }
    // Throws IllegalStateException while any operation is open, including an earlier purchase
    // whose screen has not reported back.
    StartOperation("launchPurchaseFlow");
    IabResult l_result;
    try
    {
      Bundle l_buy = service.getBuyIntent(3, context.getPackageName(), p_sku, ITEM_TYPE_INAPP, p_extra_data);
      int l_response = GetResponseCode(l_buy);
      if (l_response == BILLING_RESPONSE_RESULT_OK)
      {
        PendingIntent l_pending = l_buy.getParcelable("BUY_INTENT");
        // Saved before the screen starts, so the result can be matched when it arrives.
        purchase_request_code = p_request_code;
        purchase_listener = p_listener;
        p_activity.startIntentSenderForResult(l_pending.getIntentSender(), p_request_code, new Intent(), 0, 0, 0);
        return; // handleActivityResult ends it
      }
      l_result = new IabResult(l_response, "Unable to buy item");
    }
    catch (IntentSender.SendIntentException e)
    {
      l_result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
    }
    catch (RemoteException e)
    {
      l_result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
    }
    // Failures release the listener and the slot before reporting, so the listener may retry at
    // once.
    purchase_listener = null;
    EndOperation();
    p_listener.onIabPurchaseFinished(l_result, null);
  }

  /**
   * Ends the purchase flow that waits for p_request_code; false for any other result.
   */
  public boolean handleActivityResult(int p_request_code, int p_result_code, Intent p_data)
  {
    if (p_request_code != purchase_request_code || purchase_listener == null)
      return false;
    // Released before any check, so every outcome below ends the flow and the listener may start a
    // new operation.
    OnIabPurchaseFinishedListener l_listener = purchase_listener;
    purchase_listener = null;
    EndOperation();

    IabResult l_result;
    Purchase l_purchase = null;
    int l_response = (p_data == null) ? IABHELPER_BAD_RESPONSE : GetResponseCode(p_data.getExtras());
    // Checked in order: a cancel (-1005, even with null data), any other result code but RESULT_OK
    // (-1006), a store code other than 0 (null data reads -1002 here), missing data or signature
    // (-1002), a failed signature (-1003), unparseable JSON (-1002).
    if (p_result_code == Activity.RESULT_CANCELED)
      l_result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
    else if (p_result_code != Activity.RESULT_OK)
      l_result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
    else if (l_response != BILLING_RESPONSE_RESULT_OK)
      l_result = new IabResult(l_response, "Problem purchasing item.");
    else
    {
      String l_data = p_data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
      String l_signature = p_data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
      if (l_data == null || l_signature == null)
        l_result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
      else if (!Verify(public_key, l_data, l_signature))
        l_result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
      else
      {
        try
        {
          l_purchase = new Purchase(l_data, l_signature);
          l_result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        }
        catch (JSONException e)
        {
          l_result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
        }
      }
    }
    Debug("Purchase finished: " + l_result);
    l_listener.onIabPurchaseFinished(l_result, l_purchase);
    return true;
  }
}
