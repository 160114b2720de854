package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the contract of the Play Store's billing service (version 3), which is not served
 * by any registry here: only the four calls that IabHelper makes, over a local binder only.
 */
public interface IInAppBillingService extends IInterface
{
  int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
  Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

  abstract class Stub extends Binder implements IInAppBillingService
  {
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IInAppBillingService asInterface(IBinder p_binder)
    {
      return (p_binder == null) ? null : (IInAppBillingService) p_binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }
  }
}
