// Stand-in for the AppCompat activity that Capacitor's BridgeActivity extends.
package androidx.appcompat.app;

public class AppCompatActivity extends androidx.fragment.app.FragmentActivity {
}
