package com.obmenia.utils;

import java.lang.reflect.Field;

/**
 * Reads and writes fields by name, private ones and those of superclasses included.
 */
public class Reflection {

    /**
     * The field's value, or null when the field is missing or cannot be read.
     */
    public static Object getFieldValue(Object target, String fieldName) {
        Field field = findField(target, fieldName);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the value was set.
     */
    public static boolean setFieldValue(Object target, String fieldName, Object value) {
        Field field = findField(target, fieldName);
        if (field == null) {
            return false;
        }
        try {
            field.set(target, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Field findField(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (Exception ignored) {
                // Not declared here; try the superclass.
            }
        }
        return null;
    }
}
