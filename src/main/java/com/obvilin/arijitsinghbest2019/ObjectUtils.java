package com.obvilin.arijitsinghbest2019;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    // true when both are null or a.equals(b)
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
