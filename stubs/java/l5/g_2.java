// Stand-in for Kotlin's Result box: the finished value of a resumed suspend call.
package l5;

public final class g_2 {
    public final Object a;

    public g_2(Object a) {
        this.a = a;
    }
}
