package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, a host that is not here: a product catalogue that
 * a run or a test fills with AddProduct. It answers unpaid: nothing is owned until a test's own
 * RecordPurchase call says so. getBuyIntent gives a PendingIntent for a purchase screen of that
 * item, ITEM_UNAVAILABLE (4) for an id it doesn't sell, or ITEM_ALREADY_OWNED (7) for an item that
 * a recorded purchase holds; it never charges anything.
 */
public class BillingStandIn extends IInAppBillingService.Stub
{
  public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

  final Context context;
  final Map<String, String> catalogue = new LinkedHashMap<String, String>();
  final ArrayList<String> purchase_data = new ArrayList<String>();
  final ArrayList<String> purchase_signatures = new ArrayList<String>();
  final Set<String> owned_skus = new HashSet<String>();

  public BillingStandIn(Context p_context)
  {
    context = p_context;
  }

  public synchronized void AddProduct(String p_sku, String p_title, String p_price)
  {
    try
    {
      catalogue.put(p_sku, new JSONObject().put("productId", p_sku).put("type", "inapp")
              .put("title", p_title).put("price", p_price).toString());
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  public synchronized void RecordPurchase(String p_data, String p_signature)
  {
    try
    {
      owned_skus.add(new JSONObject(p_data).getString("productId"));
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException(e);
    }
    purchase_data.add(p_data);
    purchase_signatures.add(p_signature);
  }

  static Bundle Response(int p_code)
  {
    Bundle l_bundle = new Bundle();
    l_bundle.putInt("RESPONSE_CODE", p_code);
    return l_bundle;
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type)
  {
    return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
  }

  @Override
  public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
  {
    ArrayList<String> l_details = new ArrayList<String>();
    for (String l_sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
      if (catalogue.containsKey(l_sku))
        l_details.add(catalogue.get(l_sku));
    Bundle l_bundle = Response(0);
    l_bundle.putStringArrayList("DETAILS_LIST", l_details);
    return l_bundle;
  }

  @Override
  public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
  {
    if (!catalogue.containsKey(sku))
      return Response(4);
    if (owned_skus.contains(sku))
      return Response(7);
    // The identifier keeps each item's screen apart: Android hands back an existing PendingIntent
    // for an equal intent, extras and all.
    Intent l_screen = new Intent(ACTION_PURCHASE).setIdentifier(sku).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
    Bundle l_bundle = Response(0);
    l_bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, l_screen, PendingIntent.FLAG_IMMUTABLE));
    return l_bundle;
  }

  @Override
  public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
  {
    Bundle l_bundle = Response(0);
    l_bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchase_data));
    l_bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(purchase_signatures));
    return l_bundle;
  }
}
