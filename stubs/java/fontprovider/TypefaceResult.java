// Stand-in for androidx.core's FontRequestWorker.TypefaceResult: a typeface or a failure status.
package fontprovider;

import android.graphics.Typeface;

public final class TypefaceResult {
    public final Typeface typeface;
    public final int status;

    public TypefaceResult(Typeface typeface, int status) {
        this.typeface = typeface;
        this.status = status;
    }
}
