package org.welsalor.atools.streamlink.demo.ui.view;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches members that their classes do not make public.
 */
public final class ReflectUtil {

    private ReflectUtil() {
        // Don't instantiate.
    }

    /**
     * Calls the (private) method <code>name</code> declared by <code>type</code> and returns its
     * result.
     */
    public static Object refrectMethod(Class<?> type, String name, Object target, Class<?>[] parameterTypes,
            Object[] args) {
        try {
            Method method = type.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the (protected) field <code>name</code> declared by <code>type</code>.
     */
    public static Object refrectField(Class<?> type, String name, Object target) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the class named <code>className</code>, or null when it is absent.
     */
    public static Class<?> refrectClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Makes an instance of <code>type</code> with the constructor that takes <code>args</code>.
     */
    public static Object refrectInstance(Class<?> type, Object[] args) {
        try {
            Class<?>[] parameterTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                parameterTypes[i] = args[i].getClass();
            }
            return type.getDeclaredConstructor(parameterTypes).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
