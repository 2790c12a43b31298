// Stand-in for the store's in-app billing service interface (billing API version 3), written as the Java
// that AIDL generates, with only the calls the app's BillingClient makes. Stub.asInterface hands back the
// service object itself (in-process binders only; there is no Proxy for a remote binder).
package com.android.vending.billing;

public interface IInAppBillingService extends android.os.IInterface
{
    public static abstract class Stub extends android.os.Binder implements com.android.vending.billing.IInAppBillingService
    {
        private static final java.lang.String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.android.vending.billing.IInAppBillingService asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.android.vending.billing.IInAppBillingService))) {
                return ((com.android.vending.billing.IInAppBillingService) iin);
            }
            return null;
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }
    }

    public int isBillingSupported(int apiVersion, java.lang.String packageName, java.lang.String type) throws android.os.RemoteException;

    public android.os.Bundle getSkuDetails(int apiVersion, java.lang.String packageName, java.lang.String type, android.os.Bundle skusBundle) throws android.os.RemoteException;

    public android.os.Bundle getBuyIntent(int apiVersion, java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException;

    public android.os.Bundle getPurchases(int apiVersion, java.lang.String packageName, java.lang.String type, java.lang.String continuationToken) throws android.os.RemoteException;

    public int consumePurchase(int apiVersion, java.lang.String packageName, java.lang.String purchaseToken) throws android.os.RemoteException;
}
