/*
 * Static wrappers that create builders for the platform AdServices custom-audience, ad-data and
 * trusted-bidding types, send a broadcast with an options bundle, and turn on identity sharing in
 * BroadcastOptions. Each method makes a single platform call and holds no state, so callers reach
 * these newer classes through one place.
 */
package cm.drivo.pro;

import android.adservices.common.AdData;
import android.adservices.common.AdTechIdentifier;
import android.adservices.customaudience.CustomAudience;
import android.adservices.customaudience.JoinCustomAudienceRequest;
import android.adservices.customaudience.TrustedBiddingData;
import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Appels AdServices et BroadcastOptions isolés dans des méthodes statiques.
 */
public abstract class AdServicesHelper {
  public static void sendBroadcastWithOptions(Context context, Intent intent, Bundle options) {
    // Passes null as the receiver permission, so any registered receiver can get the broadcast.
    context.sendBroadcast(intent, null, options);
  }

  public static AdData.Builder newAdDataBuilder() {
    return new AdData.Builder();
  }

  public static AdData.Builder setNonRealAdMetadata(AdData.Builder builder) {
    // Sets fixed metadata that marks the ad as not real.
    return builder.setMetadata("{'isRealAd': false}");
  }

  public static AdTechIdentifier facebookAdTechId() {
    // Fixed ad-tech identifier built from a domain string.
    return AdTechIdentifier.fromString("facebook.com");
  }

  public static CustomAudience.Builder newCustomAudienceBuilder() {
    return new CustomAudience.Builder();
  }

  public static JoinCustomAudienceRequest.Builder newJoinRequestBuilder() {
    return new JoinCustomAudienceRequest.Builder();
  }

  public static TrustedBiddingData.Builder newTrustedBiddingBuilder() {
    return new TrustedBiddingData.Builder();
  }

  public static BroadcastOptions enableShareIdentity(BroadcastOptions options) {
    // Returns the options with identity sharing enabled for broadcasts sent with them.
    return options.setShareIdentityEnabled(true);
  }
}
