package de.belrifen.mobilegamedev.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item as the store lists it, read from the JSON of its getSkuDetails answer.
 */
public class SkuDetails
{
  String sku;
  String price;

  public SkuDetails(String p_json) throws JSONException
  {
    JSONObject l_object = new JSONObject(p_json);
    sku = l_object.getString("productId");
    price = l_object.optString("price", null);
  }

  public String getSku()
  {
    return sku;
  }

  public String getPrice()
  {
    return price;
  }
}
