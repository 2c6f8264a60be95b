// Stand-in for AndroidX Lifecycle's ViewModelProvider: the activity's view model of a class, created on first use.
package androidx.lifecycle;

import androidx.fragment.app.FragmentActivity;

public class ViewModelProvider {
    private final FragmentActivity owner;

    public ViewModelProvider(FragmentActivity owner) {
        this.owner = owner;
    }

    public <T> T get(Class<T> cls) {
        return cls.cast(owner.getViewModelStore().computeIfAbsent(cls, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + c, e);
            }
        }));
    }
}
