package com.cyratra.android.utils;

class TBLInstanceOfUtils {

    private TBLInstanceOfUtils() {
    }

    /**
     * True when the object's class, one of its superclasses or one of the interfaces they
     * implement has one of the given names. Names are compared, so the named classes need not be
     * on the classpath.
     */
    static boolean instanceOf(Object obj, String... classNames) {
        // obj must not be null. Walks from its class up to Object; isNamed checks each level's
        // interfaces.
        for (Class<?> type = obj.getClass(); type != null; type = type.getSuperclass()) {
            if (isNamed(type, classNames)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNamed(Class<?> type, String[] classNames) {
        for (String className : classNames) {
            if (type.getName().equals(className)) {
                return true;
            }
        }
        // Recursing into each interface also reaches the interfaces it extends. Names must be
        // binary names as Class.getName gives them, e.g. "a.B$C" for a nested class.
        for (Class<?> implemented : type.getInterfaces()) {
            if (isNamed(implemented, classNames)) {
                return true;
            }
        }
        return false;
    }
}
