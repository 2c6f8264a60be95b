// Stand-in for the Facebook SDK's Play Billing 2-4 wrapper: no billing service here, so no purchase is ever found.
package com.facebook.appevents.iap;

import android.util.Log;

import java.util.List;

public final class InAppPurchaseBillingClientWrapperV2V4 {
  // Purchase look-up for the given product ids: it finds none (unpaid), adds nothing, then runs the callback.
  public static void c(InAppPurchaseBillingClientWrapperV2V4 wrapper, Runnable callback,
      InAppPurchaseUtils.IAPProductType type, List<?> productIds) {
    Log.i("FacebookSdk", "no purchase " + type + " " + productIds);
    callback.run();
  }
}
