// Stand-in for Play Core's task executors.
package r3;

public final class j_2 {
    public static final a3.a_2 a = new a3.a_2();
}
