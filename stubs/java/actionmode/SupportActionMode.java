// Stand-in for AppCompat's ActionMode: the mode handed to the callbacks.
package actionmode;

public class SupportActionMode {
}
