// Stand-in for the Play Integrity component: holds the provider of the integrity manager.
package p;

public final class b_2 {
    public Object j;
}
