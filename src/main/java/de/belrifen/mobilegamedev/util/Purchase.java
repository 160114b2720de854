package de.belrifen.mobilegamedev.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: its original JSON and the signature over that JSON.
 */
public class Purchase
{
  String sku;
  String original_json;
  String signature;

  public Purchase(String p_json, String p_signature) throws JSONException
  {
    sku = new JSONObject(p_json).getString("productId");
    original_json = p_json;
    signature = p_signature;
  }

  public String getSku()
  {
    return sku;
  }

  public String getOriginalJson()
  {
    return original_json;
  }

  public String getSignature()
  {
    return signature;
  }
}
