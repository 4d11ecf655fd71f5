package net.qualeren.sdk;

import java.lang.reflect.Method;

/**
 * Reflection helper for calls into addon classes.
 */
final class Reflect {

    private Reflect() {
    }

    /**
     * Finds a method declared by clazz or by one of its superclasses, whatever its visibility, and
     * makes it accessible. Parameter types must match exactly (int.class is not Integer.class).
     */
    static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
