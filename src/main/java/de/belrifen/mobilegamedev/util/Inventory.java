package de.belrifen.mobilegamedev.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the store's details of the asked items and the verified purchases owned.
 */
public class Inventory
{
  Map<String, SkuDetails> sku_details = new HashMap<String, SkuDetails>();
  Map<String, Purchase> purchases = new HashMap<String, Purchase>();

  public SkuDetails getSkuDetails(String p_sku)
  {
    return sku_details.get(p_sku);
  }

  public Purchase getPurchase(String p_sku)
  {
    return purchases.get(p_sku);
  }
}
