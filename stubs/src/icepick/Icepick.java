// Stand-in for the Icepick 3 runtime, written for this app; not the library's code.
package icepick;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves and restores a target's fields with its $$Icepick injector. The injector is the class
 * named after the target's class plus "$$Icepick"; when there is none, the superclasses are tried
 * in turn, up to the first android., androidx. or java. class. A target with no injector at all
 * saves and restores nothing.
 */
public final class Icepick {

    private static final String TAG = "Icepick";
    private static final String SUFFIX = "$$Icepick";

    private static final Injector.Object<Object> NO_INJECTOR = new Injector.Object<>();

    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new HashMap<>();

    private Icepick() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        injectorFor(target.getClass()).save(target, state);
    }

    /** Does nothing when the Bundle is null. */
    public static void restoreInstanceState(Object target, Bundle state) {
        if (state == null) {
            return;
        }
        injectorFor(target.getClass()).restore(target, state);
    }

    private static synchronized Injector.Object<Object> injectorFor(Class<?> targetClass) {
        Injector.Object<Object> injector = INJECTORS.get(targetClass);
        if (injector == null) {
            injector = findInjector(targetClass);
            INJECTORS.put(targetClass, injector);
        }
        return injector;
    }

    @SuppressWarnings("unchecked")
    private static Injector.Object<Object> findInjector(Class<?> targetClass) {
        for (Class<?> c = targetClass; c != null && !isFrameworkClass(c.getName());
                c = c.getSuperclass()) {
            Class<?> injectorClass;
            try {
                injectorClass = Class.forName(c.getName() + SUFFIX, true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            } catch (LinkageError e) {
                // For example an injector whose superclass injector is missing.
                Log.w(TAG, "Cannot load the injector of " + c.getName(), e);
                continue;
            }
            try {
                return (Injector.Object<Object>) injectorClass.getDeclaredConstructor()
                        .newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create " + injectorClass.getName(), e);
            }
        }
        return NO_INJECTOR;
    }

    private static boolean isFrameworkClass(String name) {
        return name.startsWith("android.") || name.startsWith("androidx.")
                || name.startsWith("java.");
    }
}
