// Stand-in for Play services' LocationRequest: what a location update request asks for.
package com.google.android.gms.location;

public final class LocationRequest {
}
