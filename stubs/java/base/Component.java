// Stand-in for the injection library's component a named binding belongs to.
package base;

public class Component {
}
