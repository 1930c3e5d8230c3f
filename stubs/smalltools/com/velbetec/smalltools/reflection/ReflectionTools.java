/*
 * Replacement of the maker's smalltools library, which is not served: only the members acilia
 * calls, written from those calls.
 */
package com.velbetec.smalltools.reflection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReflectionTools {

    /**
     * The declared fields of the class and of all its superclasses.
     */
    public static List<Field> allFields(Class<?> clazz) {
        var fields = new ArrayList<Field>();
        for (var current = clazz; current != null; current = current.getSuperclass()) {
            fields.addAll(Arrays.asList(current.getDeclaredFields()));
        }
        return fields;
    }

    /**
     * A new instance through the no-argument constructor.
     */
    public static <T> T instantiate(Class<T> clazz) {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + clazz.getName(), e);
        }
    }

}
