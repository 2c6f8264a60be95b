// Stand-in for the Facebook SDK's in-app purchase helpers: the Play product types.
package com.facebook.appevents.iap;

public final class InAppPurchaseUtils {
  private InAppPurchaseUtils() {}

  public enum IAPProductType {}
}
