/*
 * Turns a text command line into the arguments of a reflective call: split breaks the line into
 * words, convert matches those words against a Method's parameter types, and value parses each
 * word for one type, calling itself for lists and varargs. Parameters assignable to Context take
 * no word and get the top activity instead. convert returns null when the word count doesn't fit
 * or any word fails to parse. show formats a call's result for printing.
 */
package standin.host;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Splits a command line into words and turns words into a method's arguments, as Unity's bridge would. */
final class Words {
    private Words() {
    }

    /** Splits on blanks; "double quotes" keep blanks, and a JSON [array] or {object} stays one word. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        // Bracket nesting outside quotes; while it is above zero, blanks and quotes are kept as
        // plain characters.
        int depth = 0;
        boolean quoted = false;
        // Marks that a word has begun, so that "" still yields an empty word while a run of blanks
        // yields none.
        boolean started = false;
        for (char c : line.toCharArray()) {
            // The quote itself is dropped. For example, a "b c" [1, 2] splits into a, b c and [1,
            // 2].
            if (c == '"' && depth == 0) {
                quoted = !quoted;
                started = true;
            } else if (Character.isWhitespace(c) && !quoted && depth == 0) {
                if (started) words.add(word.toString());
                word.setLength(0);
                started = false;
            } else {
                if (!quoted && (c == '[' || c == '{')) depth++;
                if (!quoted && (c == ']' || c == '}')) depth--;
                word.append(c);
                started = true;
            }
        }
        if (started) words.add(word.toString());
        return words;
    }

    /** The arguments for m from the words, or null when they don't fit; Activity/Context take the top activity. */
    static Object[] convert(Method m, List<String> words, Activity top) {
        Class<?>[] types = m.getParameterTypes();
        // Only the parameters that are not Context need a word.
        int needed = 0;
        for (Class<?> t : types) {
            if (!Context.class.isAssignableFrom(t)) needed++;
        }
        boolean varargs = m.isVarArgs();
        // A varargs array may take no words, so one word fewer is enough. For example, m(Context,
        // String, String...) has needed 2 and accepts one word or more.
        if (varargs ? words.size() < needed - 1 : words.size() != needed) return null;
        Object[] values = new Object[types.length];
        int w = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                if (Context.class.isAssignableFrom(t)) {
                    values[i] = top;
                } else if (varargs && i == types.length - 1) {
                    List<String> rest = words.subList(w, words.size());
                    // One remaining word starting with [ is read as a JSON array; otherwise the
                    // rest are joined with commas, which value splits again, so words a and b
                    // become {"a","b"}.
                    values[i] = rest.size() == 1 && rest.get(0).startsWith("[")
                            ? value(t, rest.get(0)) : value(t, String.join(",", rest));
                    // With no words left, the join gives an empty word; the value is then replaced
                    // by a zero-length array of the component type.
                    if (rest.isEmpty()) values[i] = java.lang.reflect.Array.newInstance(t.getComponentType(), 0);
                    w = words.size();
                } else {
                    values[i] = value(t, words.get(w++));
                }
            }
        } catch (RuntimeException | org.json.JSONException e) {
            // Parse failures from value surface here, and they mean the words don't fit this
            // method.
            return null;
        }
        return values;
    }

    static Object value(Class<?> t, String word) throws org.json.JSONException {
        // Only reference types accept null; for a primitive, "null" goes on to the parser and
        // fails.
        if (word.equals("null") && !t.isPrimitive()) return null;
        if (t == String.class) return word;
        if (t == int.class || t == Integer.class) return Integer.parseInt(word);
        if (t == long.class || t == Long.class) return Long.parseLong(word);
        if (t == float.class || t == Float.class) return Float.parseFloat(word);
        if (t == double.class || t == Double.class) return Double.parseDouble(word);
        if (t == boolean.class || t == Boolean.class) {
            // Boolean.parseBoolean alone would turn any other word into false, so anything but
            // exact true or false is refused.
            if (!word.equals("true") && !word.equals("false")) throw new IllegalArgumentException(word);
            return Boolean.parseBoolean(word);
        }
        if (t == String[].class) {
            // A word that is not JSON is split on commas, and an empty word gives an empty array.
            if (!word.startsWith("[")) return word.isEmpty() ? new String[0] : word.split(",");
            JSONArray array = new JSONArray(word);
            String[] out = new String[array.length()];
            for (int i = 0; i < out.length; i++) out[i] = array.getString(i);
            return out;
        }
        if (List.class.isAssignableFrom(t)) {
            // The list comes from the String[] path, so its elements are strings; the copy makes
            // it growable.
            return new ArrayList<>(Arrays.asList((String[]) value(String[].class, word)));
        }
        // The values keep the types org.json gives them, so a nested object stays a JSONObject.
        if (Map.class.isAssignableFrom(t)) {
            JSONObject object = new JSONObject(word);
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
            return map;
        }
        // Any interface parameter becomes a proxy that logs each call, with the word as its label.
        if (t.isInterface()) {
            return java.lang.reflect.Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[]{t}, (proxy, method, args) -> {
                // equals and hashCode go by identity, and every other Object method, such as
                // toString, returns the word.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : word;
                }
                System.out.println("[callback " + word + "] " + method.getName()
                        + (args == null ? "()" : Arrays.deepToString(args)));
                // A boolean method answers false, another primitive method answers 0, and a void
                // or object method answers null.
                return method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null;
            });
        }
        if (t.isEnum()) {
            for (Object constant : t.getEnumConstants()) {
                // The match is by exact constant name; no match falls through to the checks below.
                if (((Enum<?>) constant).name().equals(word)) return constant;
            }
        }
        if (word.startsWith("{")) {
            // an entity read from JSON (GameKit's take a JsonElement), e.g. a GameRole {"role_id":"r1","server_id":"s1"}
            try {
                return t.getConstructor(kotlinx.serialization.json.JsonElement.class)
                        .newInstance(kotlinx.serialization.json.Json.Default.parseToJsonElement(word));
            } catch (ReflectiveOperationException ignored) {
                // no such constructor
            }
        }
        // convert turns this into a null result.
        throw new IllegalArgumentException(t.getName());
    }

    /**
     * Arrays print their elements; values of classes under com.games. print as their simple name
     * plus Gson JSON; anything else goes through String.valueOf, so null prints "null".
     */
    static String show(Object value) {
        if (value instanceof Object[]) return Arrays.toString((Object[]) value);
        if (value != null && value.getClass().getName().startsWith("com.games.")) {
            return value.getClass().getSimpleName() + " " + new com.google.gson.Gson().toJson(value);  // an SDK value object
        }
        return String.valueOf(value);
    }
}
