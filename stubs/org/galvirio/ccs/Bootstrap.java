/*
 * Stand-in for the control framework's launcher. "Bootstrap NAME" reads NAME.properties from the
 * class path, in which a line "path = class" makes a component (the path without a slash is the
 * subsystem, "a/b" is a child of "a") and a line "path.field = value" sets one of its fields: a
 * number, text, true or false, a comma-separated list, or the path of another component. It then
 * fills the @LookupField fields, runs init, postInit and postStart, and serves the subsystem's
 * @Command methods at the console, one command a line: "command arg ...". An argument that is a
 * bus object is given as its constructor's arguments in order, a Duration in ISO-8601 (PT0.5S).
 * "quit" or the end of input runs shutdown.
 */
package org.galvirio.ccs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;

public class Bootstrap {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
        Map<String, Object> tree = start(args[0]);
        Subsystem subsystem = (Subsystem) tree.values().iterator().next();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            try {
                Object result = line.isBlank() ? null : execute(subsystem, line);
                if (result != null) {
                    System.out.println(result);
                }
            } catch (Exception ex) {
                System.out.println("error: " + ex);
            }
        }
        stop(tree);
        System.exit(0);
    }

    /**
     * Builds, fills and starts NAME's component tree.
     *
     * @return The components by path, each parent before its children; the first is the subsystem.
     */
    public static Map<String, Object> start(String name) throws Exception {
        Properties description = new Properties();
        try (InputStream in = Bootstrap.class.getResourceAsStream("/" + name + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("No description " + name + ".properties on the class path.");
            }
            description.load(in);
        }
        Map<String, Object> tree = new LinkedHashMap<>();
        for (String path : new TreeSet<>(description.stringPropertyNames())) {
            if (!path.contains(".")) {
                Constructor<?> make = Class.forName(description.getProperty(path).trim()).getDeclaredConstructor();
                make.setAccessible(true);
                tree.put(path, make.newInstance());
            }
        }
        for (String key : description.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            if (dot > 0) {
                Object component = tree.get(key.substring(0, dot));
                Field field = field(component.getClass(), key.substring(dot + 1));
                field.set(component, setting(description.getProperty(key).trim(), field, tree));
            }
        }
        for (Map.Entry<String, Object> entry : tree.entrySet()) {
            for (Class<?> type = entry.getValue().getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    LookupField lookup = field.getAnnotation(LookupField.class);
                    if (lookup != null) {
                        inject(entry.getValue(), field, lookup(tree, entry.getKey(), lookup.strategy()));
                    }
                }
            }
        }
        List<Consumer<HasLifecycle>> phases = List.of(HasLifecycle::init, HasLifecycle::postInit, HasLifecycle::postStart);
        for (Consumer<HasLifecycle> phase : phases) {
            tree.values().stream().filter(HasLifecycle.class::isInstance).map(HasLifecycle.class::cast).forEach(phase);
        }
        return tree;
    }

    public static void stop(Map<String, Object> tree) {
        tree.values().stream().filter(HasLifecycle.class::isInstance).forEach(x -> ((HasLifecycle) x).shutdown());
    }

    /**
     * Runs one console line on the subsystem.
     *
     * @return What the command returns, or null.
     */
    public static Object execute(Subsystem subsystem, String line) throws Exception {
        Deque<String> words = new ArrayDeque<>(Arrays.asList(line.trim().split("\\s+")));
        String name = words.poll();
        Method method = Arrays.stream(subsystem.getClass().getMethods())
                .filter(x -> x.getName().equals(name) && x.isAnnotationPresent(Command.class))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown command " + name));
        Object[] args = new Object[method.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Argument argument = method.getParameters()[i].getAnnotation(Argument.class);
            if (words.isEmpty() && argument != null && !argument.defaultValue().isEmpty()) {
                words.add(argument.defaultValue());
            }
            args[i] = argument(method.getParameterTypes()[i], words);
        }
        if (!words.isEmpty()) {
            throw new IllegalArgumentException("Too many arguments: " + words);
        }
        if (method.getAnnotation(Command.class).autoAck()) {
            subsystem.sendAck(null);
        }
        try {
            return method.invoke(subsystem, args);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof Exception) {
                throw (Exception) ex.getCause();
            }
            throw (Error) ex.getCause();
        }
    }

    /**
     * A plain value takes one word; a bus object takes the words of its constructor's arguments.
     */
    private static Object argument(Class<?> type, Deque<String> words) throws Exception {
        if (type.isPrimitive() || type.getName().startsWith("java.")) {
            if (words.isEmpty()) {
                throw new IllegalArgumentException("Missing argument of type " + type.getSimpleName());
            }
            return value(words.poll(), type);
        }
        Constructor<?> make = type.getConstructors()[0];
        Object[] args = new Object[make.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = argument(make.getParameterTypes()[i], words);
        }
        return make.newInstance(args);
    }

    private static Object value(String text, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        } else if (type == Duration.class) {
            return Duration.parse(text);
        }
        return text;
    }

    private static Object setting(String text, Field field, Map<String, Object> tree) {
        if (List.class.isAssignableFrom(field.getType())) {
            Class<?> item = itemType(field);
            return Arrays.stream(text.split(",")).map(x -> value(x.trim(), item)).collect(Collectors.toList());
        }
        return field.getType().isInstance(tree.get(text)) ? tree.get(text) : value(text, field.getType());
    }

    /**
     * The item type of a List or Collection field.
     */
    private static Class<?> itemType(Field field) {
        return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
            for (Field field : owner.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static List<Object> lookup(Map<String, Object> tree, String path, LookupField.Strategy strategy) {
        List<Object> found = new ArrayList<>();
        if (strategy == LookupField.Strategy.CHILDREN) {
            tree.forEach((key, component) -> {
                if (parent(key).equals(path)) {
                    found.add(component);
                }
            });
        } else if (strategy == LookupField.Strategy.ANCESTORS) {
            for (String key = parent(path); !key.isEmpty(); key = parent(key)) {
                found.add(tree.get(key));
            }
        } else if (strategy == LookupField.Strategy.TOP) {
            found.add(tree.values().iterator().next());
        } else {
            found.addAll(tree.values());
            found.addAll(((Subsystem) tree.values().iterator().next()).services);
        }
        return found;
    }

    private static String parent(String path) {
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    /**
     * A collection field gets every component of its item type; any other field the first
     * component of its type.
     */
    @SuppressWarnings("unchecked")
    private static void inject(Object component, Field field, List<Object> found) throws IllegalAccessException {
        field.setAccessible(true);
        if (Collection.class.isAssignableFrom(field.getType())) {
            Class<?> item = itemType(field);
            Collection<Object> items = (Collection<Object>) field.get(component);
            found.stream().filter(item::isInstance).forEach(items::add);
        } else {
            for (Object candidate : found) {
                if (field.getType().isInstance(candidate)) {
                    field.set(component, candidate);
                    return;
                }
            }
        }
    }
}
