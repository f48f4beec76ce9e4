package com.dalranix.core.utils;

import android.content.ContentValues;
import android.os.Parcel;

import com.dalranix.core.db.Dto;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Copies a Dto's public instance fields (its id among them) to and from a raw row, ContentValues
 * and a Parcel. Fields hold String or boxed numbers; the column of a field is its name.
 */
public class DtoUtil {

    /** Public instance fields, sorted by name so the parcel order is fixed. */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<Field>();
        for (Field field : clazz.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                result.add(field);
            }
        }
        Collections.sort(result, new Comparator<Field>() {
            @Override
            public int compare(Field lhs, Field rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        return result;
    }

    public static <T extends Dto> T newInstance(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object parse(Class<?> type, String text) {
        if (text == null) {
            return null;
        } else if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        } else if (type == Double.class || type == double.class) {
            return Double.valueOf(text);
        }
        return text;
    }

    /** A new T whose fields are the row's columns of the same names. */
    public static <T extends Dto> T readFromData(Map<String, String> data, Class<T> clazz) {
        T dto = newInstance(clazz);
        try {
            for (Field field : fields(clazz)) {
                if (data.containsKey(field.getName())) {
                    field.set(dto, parse(field.getType(), data.get(field.getName())));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return dto;
    }

    /** The non-null fields; a null id is left out so the table assigns one. */
    public static ContentValues convertToContentValues(Dto dto) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(dto.getClass())) {
                Object value = field.get(dto);
                if (value != null) {
                    values.put(field.getName(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    public static <T extends Dto> T readFromParcel(Parcel parcel, Class<T> clazz) {
        T dto = newInstance(clazz);
        try {
            for (Field field : fields(clazz)) {
                field.set(dto, parcel.readValue(clazz.getClassLoader()));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return dto;
    }

    public static void writeToParcel(Parcel parcel, Dto dto) {
        try {
            for (Field field : fields(dto.getClass())) {
                parcel.writeValue(field.get(dto));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
