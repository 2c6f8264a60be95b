// Stand-in for the Capacitor runtime: a loaded plugin instance and its callable methods.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PluginHandle {
    private final Plugin instance;
    private final String id;
    private final Map<String, Method> methods = new HashMap<>();

    public PluginHandle(Bridge bridge, Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        CapacitorPlugin ann = pluginClass.getAnnotation(CapacitorPlugin.class);
        // A class without @CapacitorPlugin falls back to its simple name here, whereas Capacitor's
        // own handle rejects a class that carries neither @CapacitorPlugin nor the older
        // @NativePlugin.
        id = ann != null && !ann.name().isEmpty() ? ann.name() : pluginClass.getSimpleName();
        for (Method m : pluginClass.getMethods()) {
            if (m.isAnnotationPresent(PluginMethod.class)) methods.put(m.getName(), m);
        }
        instance = pluginClass.getDeclaredConstructor().newInstance();
        instance.bridge = bridge;
        instance.handle = this;
    }

    public String getId() {
        return id;
    }

    public boolean hasMethod(String methodName) {
        return methods.containsKey(methodName);
    }

    public void load() {
        instance.load();
    }

    public void invoke(String methodName, PluginCall call) throws ReflectiveOperationException {
        Method m = methods.get(methodName);
        if (m == null) throw new NoSuchMethodException(id + "." + methodName);
        m.invoke(instance, call);
    }

    // The plugin's @PermissionCallback method of that name, private ones included.
    void invokePermissionCallback(String name, PluginCall call) throws ReflectiveOperationException {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(PermissionCallback.class)) {
                    m.setAccessible(true);
                    m.invoke(instance, call);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(id + "." + name);
    }
}
