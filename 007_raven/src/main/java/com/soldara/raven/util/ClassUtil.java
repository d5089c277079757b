package com.soldara.raven.util;

import com.google.common.base.CaseFormat;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

public final class ClassUtil {

    private ClassUtil() {
        //NOP
    }

    /**
     * A getter is a public-or-declared method named get*, with no parameters and a non-void
     * return.
     */
    public static boolean isGetter(final Method method) {
        if (!method.getName().startsWith("get"))      {
            return false;
        }
        if (method.getParameterTypes().length != 0)   {
            return false;
        }
        if (void.class.equals(method.getReturnType())) {
            return false;
        }
        return true;
    }

    /**
     * Uses getMethods, so inherited public methods such as getClass are included.
     */
    public static Iterable<Method> getGetters(final Class<?> c) {
        return Iterables.filter(Arrays.asList(c.getMethods()), new Predicate<Method>(){
            public boolean apply(@Nullable Method m) {
                return isGetter(m);
            }});
    }

    /**
     * Example: getTestRunId becomes "test_run_id". The result is a lazy view computed on each
     * iteration.
     */
    public static Iterable<String> getUnderscoredFieldNames(Class<?> clazz) {
        return  Iterables.transform(getGetters(clazz), new Function<Method, String>() {
            @Override
            public String apply(@Nullable Method method) {
                // Strip the "get" prefix
                String methodName = method.getName().substring(3);
                return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, methodName);
            }
        });
    }

    /**
     * Any lookup, invocation or cast failure yields null instead of an exception; only public
     * methods with no parameters are found.
     */
    public static <T> T invokeDynamic(Object obj, String methodName ) {

        if (obj == null || methodName == null) {
            throw new IllegalArgumentException("null obj or methodName");
        }

        T result = null;
        try {
            Method method = obj.getClass().getMethod(methodName);

            if (method == null) {
                return result;
            }

            result = (T) method.invoke(obj);
        } catch (Exception e) {
            // Lookup or invocation failed: return null
        }

        return result;
    }

    public static Object callMethod(Object o, String name) throws Exception {
        return getMethod(o, name).invoke(o);
    }

    public static Object callMethod(Object o, String name, Class type, Object param) throws Exception {
        return getMethod(o, name, type).invoke(o, param);
    }

    public static Object callMethod(Object o, String name, Class type, Object param, Class type2,
                                    Object param2) throws Exception {
        return getMethod(o, name, type, type2).invoke(o, param, param2);
    }

    /**
     * args alternate type, value, type, value. An odd count leaves one more type than values and
     * is rejected.
     */
    public static Object callMethod(Object o, String name, Object... args) throws Exception {
        List<Class> types = new ArrayList<Class>(args.length/2);
        List<Object> params = new ArrayList<Object>(args.length/2);

        int i = 0;
        for (Object param : args) {

            if (i%2==0) {
                types.add((Class) param);
            } else {
                params.add(param);
            }
            ++i;
        }

        if (types.size() != params.size()) {
            throw new Exception("params and types are different");
        }

        return o.getClass().getMethod(name, types.toArray(new Class[types.size()]))
                .invoke(o, params.toArray(new Object[params.size()]));
    }

    /**
     * Walks up from the runtime class, so private and inherited declared methods are found. When
     * several classes declare the method, the one highest in the hierarchy is kept.
     */
    public static Method getMethod(Object o, String name, Class ... params)
            throws Exception {
        Method method = null;
        Class clazz = o.getClass();
        NoSuchMethodException savedException = null;
        while (clazz != null) {
            try {
                method = clazz.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
                if (savedException == null) {
                    savedException = e;
                }
                // Nothing - we are OK.
            }
            clazz = clazz.getSuperclass();
        }
        if (method == null) {
            // Rethrows the first NoSuchMethodException, the one from the runtime class.
            throw savedException;
        }
        method.setAccessible(true);
        return method;
    }

    /**
     * Public methods only; every lookup failure is wrapped as InvocationTargetException with a
     * readable signature. A null target gives null.
     */
    public static Method getGhMethod(Object value, String name, Class<?> ... parameterTypes) throws InvocationTargetException {
        if (value == null) {
            return null;
        }

        Method method;
        try {
            method = value.getClass().getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new InvocationTargetException(e, "Method " + signature(value, name, parameterTypes)
                    + " is not found");
        } catch (SecurityException e) {
            throw new InvocationTargetException(e, "Access to method " + signature(value, name, parameterTypes)
                    + " is prohibited");
        } catch (Exception e) {
            throw new InvocationTargetException(e, "Error accessing method " + signature(value, name, parameterTypes));
        } catch (LinkageError le) {
            throw new InvocationTargetException(le, "Error accessing method " + signature(value, name, parameterTypes));
        }

        return method;
    }

    private static String signature(Object value, String name, Class<?> ... parameterTypes) {
        return String.format("%s.%s(%s)", value.getClass().getSimpleName(), name, StringUtils.join(Arrays.asList(parameterTypes),", "));
    }

    /**
     * Same hierarchy walk as getMethod: the field declared highest up wins, and it is made
     * accessible before reading.
     */
    public static Object getField(Object o, String name) throws Exception {
        Field field = null;
        Class clazz = o.getClass();

        NoSuchFieldException savedException = null;
        while (clazz != null) {
            try {
                field = clazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // Save first exception
                if (savedException == null) {
                    savedException = e;
                }
            }
            clazz = clazz.getSuperclass();
        }
        if (field == null) {
            throw savedException;
        }

        field.setAccessible(true);
        return field.get(o);
    }

    /**
     * Cast any object to specific type.
     * Prevent unchecked casting warnings.
     *
     * @param subject subject
     * @param destClass destination class
     * @param <S> source type
     * @param <T> destination type
     * @return object of {@link T}, or null if input type is not correspondent with destiny type
     */
    @Nullable
    public static <S,T> T cast(@Nullable S subject, @NotNull Class<T> destClass) {
        return safeCast(subject, destClass).orElse(null);
    }

    /**
     * Safe cast if source type is subtype of destiny type.
     *
     * @param subject subject
     * @param destClass destination class
     * @param <S> source type
     * @param <T> destination type
     * @return Optional of Object of type T
     */
    public static <S,T> Optional<T> safeCast(@Nullable S subject, @NotNull Class<T> destClass) {
        if (destClass.isInstance(subject)) {
            return Optional.of(destClass.cast(subject));
        }
        return Optional.empty();
    }

    /**
     * Check subject is of specific type then perform mapping, ensuring return is {@link Optional}
     *
     * @param subject subject
     * @param destClass destination class
     * @param mapper mapper
     * @param <S> source type
     * @param <T> destination type
     * @param <R> return type
     * @return optional of mapped subject or empty
     */
    public static <R,S,T> Optional<R> checkClassThenMap(@Nullable S subject, @NotNull Class<T> destClass, @NotNull java.util.function.Function<T, R> mapper) {
        // A null subject is never an instance, so it always gives empty.
        if (destClass.isInstance(subject)) {
            return Optional.of(subject)
                    .map(destClass::cast)
                    .map(mapper);
        }
        return Optional.empty();
    }

    /**
     * Check subject is of specific type, but mapping is identity
     *
     * @param subject subject
     * @param destClass destination class
     * @param <S> source type
     * @param <T> destination type
     * @return optional of {@link T}
     */
    public static <S,T> Optional<T> checkClass(@Nullable S subject, @NotNull Class<T> destClass) {
        return checkClassThenMap(subject, destClass, java.util.function.Function.identity());
    }
}
