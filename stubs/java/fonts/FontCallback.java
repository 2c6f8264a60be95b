// Stand-in for androidx.core's FontsContractCompat.FontRequestCallback.
package fonts;

import android.graphics.Typeface;

/**
 * This is an interface here, while androidx's callback is a class whose two methods have empty
 * bodies.
 */
public interface FontCallback {
    void onTypefaceRetrieved(Typeface typeface);

    void onTypefaceRequestFailed(int reason);
}
