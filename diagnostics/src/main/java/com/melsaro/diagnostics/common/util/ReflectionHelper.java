package com.melsaro.diagnostics.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReflectionHelper {

    private ReflectionHelper() {
    }

    /**
     * Returns the package part of a class name, or the empty string if the package is default.
     * @param aClass
     * @return the package part of a class name, or the empty string if the package is default
     */
    public static String getPackageName(Class aClass) {
        String className = aClass.getName();
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }

    /**
     * Returns the class name, excluding the package prefix.
     * @param aClass
     * @return the class name without package
     */
    public static String getClassName(Class aClass) {
        String className = aClass.getName();
        int dot = className.lastIndexOf('.');
        // E.g. "a.b.Outer$Inner" gives "Outer$Inner"; nested classes keep the '$' part.
        return dot < 0 ? className : className.substring(1+dot);
    }

    /**
     * Constructs an instance of the constructorClass using the argument expressed in the supplied map, using the
     * largest number that will actually be matched (if any).  If no arguments can be matched, the no-args
     * constructor is invoked.
     * @param possibleArguments a map of the form {Class key type = any value constructor argument, ...}.
     * @return a new instance of the supplied class
     */
    public static Object newInstance(Class c, Map possibleArguments)
            throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // Keys must be Class objects; each type can supply one argument, so two parameters of the
        // same type cannot both be matched.
        Class[] argTypes = (Class[]) possibleArguments.keySet().toArray(new Class[0]);
        List matching = getMatchingConstructorArgs(c, argTypes);
        argTypes = (Class[]) matching.toArray(new Class[matching.size()]);
        // An empty match list selects the no-args constructor, which throws NoSuchMethodException
        // if it is absent or not public.
        java.lang.reflect.Constructor constructor = c.getConstructor(argTypes);
        Object[] args = new Object[argTypes.length];
        for (int i = 0; i < argTypes.length; i++) {
            args[i] = possibleArguments.get(argTypes[i]);
        }
        return constructor.newInstance(args);
    }

    /**
     *
     * @param constructorClass class under construction
     * @param argClass argument types used to create the class
     * @return the parameter types of the public constructor with the most parameters that can all be
     *         supplied from argClass
     */
    public static List<Class> getMatchingConstructorArgs(Class constructorClass, Class[] argClass) {
        List<Class> argList = Arrays.asList(argClass);
        ArrayList<Class> best = new ArrayList<Class>(), matches = new ArrayList<Class>();
        for(Constructor constructor: constructorClass.getConstructors()) {
            matches.clear();
            Class[] params = constructor.getParameterTypes();
            if (params.length == 0)
                continue;
            ArrayList args = new ArrayList<Class>(argList);
            for(Class c: params) {
                // Parameter types must equal a key exactly; supertypes and primitive boxing are
                // not matched. Removing each match stops one key filling two parameters.
                if (!args.remove(c))
                    break;
                matches.add(c);
            }
            // only constructors whose parameters are all supplied count
            if (matches.size() == params.length && matches.size() > best.size()) {
                best.clear();
                best.addAll(matches);
            }
        }
        return best;
    }
}
