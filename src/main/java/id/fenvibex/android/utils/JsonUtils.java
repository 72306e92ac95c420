/*
 * Fills plain beans from org.json objects. parse creates the bean with its no-argument constructor
 * and walks the fields of the class and its superclasses. For each key that is present and not
 * null, it converts the JSON value to the field's type and stores it through a public setter or
 * directly into the field. Reflection and JSON errors become IllegalArgumentException.
 * toJsonString copies a Bundle into a JSONObject.
 */
package id.fenvibex.android.utils;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps JSON objects onto plain beans: each key fills the setter or field of the same name.
 */
public class JsonUtils {

    public static <T> List<T> parse(JSONArray array, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(parse(array.optJSONObject(i), clazz));
        }
        return list;
    }

    public static <T> T parse(JSONObject object, Class<T> clazz) {
        try {
            T item = clazz.getDeclaredConstructor().newInstance();
            // Superclass fields are filled too, so values for inherited fields are also taken from
            // the JSON.
            for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Static fields are never set; a key that is absent or JSON null leaves the
                    // field at its constructed default.
                    if (Modifier.isStatic(field.getModifiers()) || !object.has(field.getName()) || object.isNull(field.getName())) {
                        continue;
                    }
                    Object value = convert(object.get(field.getName()), field.getType());
                    // Only a public setter whose parameter type exactly matches the field type is
                    // used; without one, the value is written straight into the field, private or
                    // not.
                    Method setter = findSetter(clazz, field);
                    if (setter != null) {
                        setter.invoke(item, value);
                    } else {
                        field.setAccessible(true);
                        field.set(item, value);
                    }
                }
            }
            return item;
        } catch (ReflectiveOperationException | JSONException e) {
            // A NumberFormatException from convert is itself an IllegalArgumentException and
            // passes through unwrapped.
            throw new IllegalArgumentException("cannot map JSON to " + clazz.getName(), e);
        }
    }

    public static JSONObject toJsonString(Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                // JSONObject.wrap turns collections, arrays and maps into JSON types; a value it
                // cannot wrap comes back null, and putting null removes the key.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            }
        } catch (JSONException e) {
            // put throws on non-finite doubles such as NaN, which makes the whole result null
            // instead of a partial object.
            return null;
        }
        return json;
    }

    private static Method findSetter(Class<?> clazz, Field field) {
        // Example: field "price" gives "setPrice"; a one-letter name works because substring(1) is
        // then empty.
        String name = "set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
        try {
            return clazz.getMethod(name, field.getType());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object convert(Object value, Class<?> type) {
        // The text form is used when a number arrives as a string, for example "42" for an int
        // field.
        String text = String.valueOf(value);
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
        } else if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
        } else if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text);
        } else if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(text);
        } else if (type == boolean.class || type == Boolean.class) {
            // Non-zero numbers are true; a string is true only if it equals "true" ignoring case.
            return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.parseBoolean(text);
        }
        // Any other field type receives the raw value from org.json, such as a JSONObject or
        // JSONArray.
        return value;
    }
}
