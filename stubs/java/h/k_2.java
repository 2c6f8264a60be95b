// Stand-in for the AppCompat activity that Capacitor's BridgeActivity extends.
package h;

public class k_2 extends androidx.fragment.app.FragmentActivity {
}
