/*
 * Invokes methods by name, resolving each call at run time: call takes the first public method
 * whose name, argument count, static-ness and argument types fit, and callNumeric also converts
 * numbers to the parameter's numeric type. find resolves a class by name or answers null. Neither
 * caches anything, so every call scans the target's methods afresh. Failures come back as
 * NoSuchMethodException or the reflection exceptions, for the caller to catch.
 */
package io.github.gallelix.hook;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls methods by name — the seam every optional plugin and model library goes through.
 *
 * <p>A plugin's API classes only exist on the server that has it, so their types can never
 * appear in a signature this jar compiles against, and naming them in an {@code import} or a
 * cast is a {@link NoClassDefFoundError} the moment the plugin is absent. Resolving them by
 * name keeps an absent plugin to an absent feature.
 *
 * <p>Callers catch the failures: a renamed method, a changed parameter list or a missing
 * class shows up as a {@link LinkageError} or a {@link ReflectiveOperationException}.
 */
final class Reflect {

    private Reflect() {}

    /**
     * Calls the method named {@code name} with {@code args} on {@code target}, or on
     * {@code target} itself when it is a {@link Class} (a static call).
     *
     * @throws ReflectiveOperationException if the method is missing or cannot be invoked
     */
    static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // A Class target always means a static call, so the methods of java.lang.Class itself
        // cannot be reached this way.
        boolean isStatic = target instanceof Class;
        Class<?> type = isStatic ? (Class<?>) target : target.getClass();
        Method best = null;
        // getMethods lists public methods, inherited ones included, in no fixed order, so when two
        // overloads both fit, either may be chosen.
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            if (isStatic && !Modifier.isStatic(m.getModifiers())) continue;
            if (accepts(m.getParameterTypes(), args)) { best = m; break; }
        }
        if (best == null) {
            throw new NoSuchMethodException(type.getName() + "#" + name + "/" + args.length);
        }
        // Needed when a public method is declared on a class that is not public, such as a
        // library's implementation class.
        best.setAccessible(true);
        return best.invoke(isStatic ? null : target, args);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = wrap(types[i]);
            // A null argument fits any parameter. A Number fits any numeric parameter: Integer 5
            // passes for a double parameter because Double is a Number.
            if (args[i] != null && !t.isInstance(args[i])
                    // Any number is accepted where the parameter is numeric.
                    && !(args[i] instanceof Number && Number.class.isAssignableFrom(t))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the five listed primitives are boxed; short, byte and char fall to the default and stay
     * primitive.
     */
    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        return switch (c.getName()) {
            case "int" -> Integer.class;
            case "long" -> Long.class;
            case "double" -> Double.class;
            case "float" -> Float.class;
            case "boolean" -> Boolean.class;
            default -> c;
        };
    }

    /** Like {@link #call} but coerces numeric arguments to the target's numeric types. */
    static Object callNumeric(Object target, String name, Object... args) throws ReflectiveOperationException {
        boolean isStatic = target instanceof Class;
        Class<?> type = isStatic ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            if (isStatic && !Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] pt = m.getParameterTypes();
            Object[] converted = new Object[args.length];
            boolean ok = true;
            for (int i = 0; i < pt.length && ok; i++) {
                Class<?> t = wrap(pt[i]);
                Object a = args[i];
                if (a instanceof Number n && Number.class.isAssignableFrom(t)) {
                    // Any numeric parameter other than Integer, Long or Float receives the double
                    // value.
                    converted[i] = (t == Integer.class) ? n.intValue()
                                 : (t == Long.class) ? n.longValue()
                                 : (t == Float.class) ? n.floatValue()
                                 : (Object) n.doubleValue();
                } else if (a == null || t.isInstance(a)) {
                    converted[i] = a;
                } else {
                    ok = false;
                }
            }
            if (ok) {
                m.setAccessible(true);
                return m.invoke(isStatic ? null : target, converted);
            }
        }
        // Reached only when no overload of that name and arity accepted the arguments.
        throw new NoSuchMethodException(type.getName() + "#" + name + "/" + args.length);
    }

    /** A class by name, or {@code null} when its plugin (or model library) is not installed. */
    static Class<?> find(String className) {
        try {
            // Uses the loader of this class and initialises the class when it is found.
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError absent) {
            return null;   // plugin/model library absent, or its build changed the class out from under us
        }
    }
}
