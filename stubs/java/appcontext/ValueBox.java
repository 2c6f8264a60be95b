// Stand-in for the injection library's instance factory: a box around one value.
package appcontext;

public final class ValueBox {
    public final Object value;

    public ValueBox(Object value) {
        this.value = value;
    }
}
