// Stand-in for the injection library's Provider of store parts.
package provider;

public interface ValueSource {
    Object get();
}
