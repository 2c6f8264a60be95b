// Stand-in for the injection library's Provider.
package inject;

public interface InstanceSource {
    Object get();
}
