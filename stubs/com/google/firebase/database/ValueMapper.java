// Stand-in for Firebase Realtime Database: converts between caller values and the stored JSON tree.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tree holds only String, Long, Double, Boolean and TreeMap (never empty). Objects are mapped
 * through their public non-static fields; fields marked @Exclude and null values are left out.
 */
final class ValueMapper {

    private ValueMapper() {
    }

    /** Converts a caller value into a fresh tree value; null means "nothing stored". */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // An enum is stored by its toString() here, so an enum that overrides toString is stored
        // under that text, while the Firebase SDK stores the constant's name().
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        // Collections are rejected in this stub, unlike the Firebase SDK, which stores a List as a
        // node whose keys are the indexes; arrays are rejected by both.
        if (value instanceof Collection || value.getClass().isArray()) {
            throw new DatabaseException("Lists and arrays are not supported: " + value.getClass().getName());
        }
        TreeMap<String, Object> result = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Map keys must be strings: " + entry.getKey());
                }
                putIfPresent(result, (String) entry.getKey(), toTree(entry.getValue()));
            }
        } else {
            // Only public fields are read, inherited ones included; unlike the Firebase SDK,
            // getters are never called, so a value exposed only through a getter is not stored.
            for (Field field : value.getClass().getFields()) {
                if (isMapped(field)) {
                    try {
                        putIfPresent(result, field.getName(), toTree(field.get(value)));
                    } catch (IllegalAccessException e) {
                        throw new DatabaseException("Cannot read field " + field.getName(), e);
                    }
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** Converts a tree value into an instance of the given class. */
    @SuppressWarnings("unchecked")
    static <T> T toObject(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class || (Map.class.isAssignableFrom(type) && value instanceof Map
                && type.isAssignableFrom(LinkedHashMap.class))) {
            return (T) copyOut(value);
        }
        if (type == String.class) {
            if (value instanceof String) {
                return (T) value;
            }
            throw mismatch(value, type);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return (T) value;
            }
            throw mismatch(value, type);
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            if (value instanceof Number) {
                return (T) toNumber((Number) value, type);
            }
            throw mismatch(value, type);
        }
        if (type.isEnum()) {
            if (value instanceof String) {
                return (T) Enum.valueOf(type.asSubclass(Enum.class), (String) value);
            }
            throw mismatch(value, type);
        }
        if (!(value instanceof Map)) {
            throw mismatch(value, type);
        }
        Map<String, Object> map = (Map<String, Object>) value;
        T result = newInstance(type);
        // Only public non-final fields are filled; setters are never called here, unlike the
        // Firebase SDK, so a class that exposes its data through setters or private fields comes
        // back with those fields at their defaults.
        for (Field field : type.getFields()) {
            if (isMapped(field) && !Modifier.isFinal(field.getModifiers()) && map.containsKey(field.getName())) {
                try {
                    field.set(result, toObject(map.get(field.getName()), field.getType()));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Cannot set field " + field.getName(), e);
                }
            }
        }
        return result;
    }

    /** Deep copy of a tree value for handing out; maps keep their iteration order. */
    static Object copyOut(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), copyOut(entry.getValue()));
        }
        return copy;
    }

    /** Deep copy of a tree value for keeping inside the tree or a snapshot. */
    static Object copyTree(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), copyTree(entry.getValue()));
        }
        return copy;
    }

    /** Orders values as queries do: null, false, true, numbers, strings, then maps. */
    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) {
                return Long.compare((Long) a, (Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }

    private static boolean isMapped(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                && !field.isSynthetic() && !field.isAnnotationPresent(Exclude.class);
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static Object toNumber(Number number, Class<?> type) {
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        if (type == short.class || type == Short.class) {
            return number.shortValue();
        }
        if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        }
        if (type == Number.class) {
            return number;
        }
        throw mismatch(number, type);
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " needs a no-argument constructor", e);
        }
    }

    private static DatabaseException mismatch(Object value, Class<?> type) {
        return new DatabaseException("Cannot convert a value of type " + value.getClass().getName()
                + " to " + type.getName());
    }
}
