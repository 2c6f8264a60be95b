// Stand-in for a Play services API's client options.
package lazyinit;

public class ClientOptions {
}
