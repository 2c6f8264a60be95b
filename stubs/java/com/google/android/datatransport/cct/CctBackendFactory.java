// Stand-in for datatransport's CCT backend factory, found by name through the "backend:" service metadata.
package com.google.android.datatransport.cct;

public class CctBackendFactory {
}
