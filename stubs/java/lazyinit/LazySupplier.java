// Stand-in for the injection library's provider interfaces: a value got or obtained on demand.
package lazyinit;

public interface LazySupplier {
    Object get();

    Object obtain();
}
