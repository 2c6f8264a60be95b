/*
 * Defers one of six static calls until some thread runs it: the constructor stores four untyped
 * arguments and a mode, and run casts them to the parameter types of the chosen target. Callers
 * must pass arguments whose runtime types match the mode, because a mismatch surfaces as a
 * ClassCastException only when run executes, not at construction.
 */
package cm.drivo.pro;

import android.location.LocationListener;
import android.location.LocationManager;

import com.facebook.appevents.iap.InAppPurchaseBillingClientWrapperV2V4;
import com.facebook.appevents.iap.InAppPurchaseBillingClientWrapperV5V7;
import com.facebook.appevents.iap.InAppPurchaseUtils;
import com.facebook.appevents.suggestedevents.ViewOnClickListener;
import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.plugin.SystemBars;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class DispatchRunnable implements Runnable {
    public final int mode; // 0..5 -> méthode appelée (voir run())
    public final Object third;
    public final Object second;
    public final Object fourth;
    public final Object first;

    public DispatchRunnable(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // Mode 0 needs an AtomicBoolean first and a PluginCall fourth, as do modes 3 and 4 for
        // their fourth argument; any mode outside 0 to 4 runs the default branch.
        switch (mode) {
            case 0:
                LiveRidePlugin.onLocationListenerTimeout((AtomicBoolean) first,
                        (LocationManager) second, (LocationListener) third, (PluginCall) fourth);
                return;
            case 1:
                InAppPurchaseBillingClientWrapperV2V4.c((InAppPurchaseBillingClientWrapperV2V4) first,
                        (Runnable) second, (InAppPurchaseUtils.IAPProductType) third, (List) fourth);
                return;
            case 2:
                InAppPurchaseBillingClientWrapperV5V7.b((InAppPurchaseBillingClientWrapperV5V7) first,
                        (Runnable) second, (InAppPurchaseUtils.IAPProductType) third, (List) fourth);
                return;
            case 3:
                Bridge.a((Bridge) first, (PluginHandle) second, (String) third, (PluginCall) fourth);
                return;
            case 4:
                SystemBars.e((SystemBars) first, (String) second, (String) third, (PluginCall) fourth);
                return;
            default:
                // Here third, not first, holds the listener instance, unlike modes 1 to 4, where
                // first is an instance of the class being called.
                ViewOnClickListener.a((JSONObject) first, (String) second, (ViewOnClickListener) third,
                        (String) fourth);
        }
    }
}
