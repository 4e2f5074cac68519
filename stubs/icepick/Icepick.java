// Stand-in for Icepick (icepick), the saved-instance-state library: runs the generated
// <ClassName>$$Icepick class of the target's class, or of its nearest superclass that has one.
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches per class its generated $$Icepick injector, else the nearest superclass's, else a no-op,
 * and delegates save and restore to it.
 */
public class Icepick {

    private static final Injector.Object<Object> NONE = new Injector.Object<Object>();
    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS =
            new HashMap<Class<?>, Injector.Object<Object>>();

    public static <T> void saveInstanceState(T target, Bundle state) {
        injector(target.getClass()).save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        injector(target.getClass()).restore(target, state);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<Object> injector(Class<?> cls) {
        if (cls == null)
            return NONE;
        Injector.Object<Object> injector = INJECTORS.get(cls);
        if (injector != null)
            return injector;
        try {
            Class<?> generated = Class.forName(cls.getName() + "$$Icepick", true, cls.getClassLoader());
            injector = (Injector.Object<Object>) generated.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            injector = injector(cls.getSuperclass());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create " + cls.getName() + "$$Icepick", e);
        }
        INJECTORS.put(cls, injector);
        return injector;
    }
}
