package Evsavia;

import com.sun.jna.NativeLibrary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

public class Utils {

    private static class BoundMethod implements Callback {

        public BoundMethod(LinkedList<Method> methods, Object... args) {
            m_methods = methods;
            m_args = args;
        }

        public void addArgs(Object... args) throws NoSuchMethodException {
            // Let's make sure this makes sense
            Object[] newArgs = new Object[m_args.length + args.length];
            System.arraycopy(m_args, 0, newArgs, 0, m_args.length);
            System.arraycopy(args, 0, newArgs, m_args.length, args.length);
            LinkedList<Method> newMethods = new LinkedList<Method>(m_methods);
            // The filter runs on a copy, so a rejected call leaves the bound methods and arguments
            // unchanged.
            filterMethods(newMethods, newArgs);
            if (newMethods.size() == 0) {
                throw new NoSuchMethodException("There would be no remaining methods that are callable with the bound arguments");
            }
            // Okay, go with it
            m_methods = newMethods;
            m_args = newArgs;
        }

        public void restrictArgs(Object... args) throws NoSuchMethodException {
            // Let's make sure this makes sense
            Object[] newArgs = new Object[m_args.length + args.length];
            System.arraycopy(m_args, 0, newArgs, 0, m_args.length);
            System.arraycopy(args, 0, newArgs, m_args.length, args.length);
            LinkedList<Method> newMethods = new LinkedList<Method>(m_methods);
            filterMethods(newMethods, newArgs);
            if (newMethods.size() == 0) {
                throw new NoSuchMethodException("There would be no remaining methods that are callable with the bound/restricted arguments");
            }
            m_methods = newMethods;
        }

        public Object invoke(Object... args) throws InvocationTargetException, NoSuchMethodException {
           debug(2, "Invoking, currently there are " + m_methods.size() + " possible targets");
            Object[] allArgs = new Object[m_args.length + args.length];
            System.arraycopy(m_args, 0, allArgs, 0, m_args.length);
            System.arraycopy(args, 0, allArgs, m_args.length, args.length);

            // The first item in allArgs, if it exists, will be the instance
            Object instance = null;
            Object[] instanceArgs = null;
            if (allArgs.length != 0) {
                instance = allArgs[0];
                instanceArgs = new Object[allArgs.length - 1];
                System.arraycopy(allArgs, 1, instanceArgs, 0, instanceArgs.length);
            }

            // Methods are tried in list order and the first one that accepts the arguments wins.
            // Only argument and access errors move on to the next method; an exception thrown by
            // the target itself ends the call.
            for (Method m : m_methods) {
                try {
                    // Static methods take every argument, the first included. Instance methods
                    // take the first argument as the receiver and the rest as parameters.
                    if (isStatic(m)) {
                        return m.invoke(null, allArgs);
                    } else {
                        return m.invoke(instance, instanceArgs);
                    }
                } catch (IllegalArgumentException e) {
                    if (m_debugLevel >= 3) {
                        e.printStackTrace();
                    }
                } catch (IllegalAccessException e) {
                    if (m_debugLevel >= 3) {
                        e.printStackTrace();
                    }
                }
            }
            throw new NoSuchMethodException("No methods could be called with the bound/passed-in arguments");
        }

        private LinkedList<Method> m_methods;
        private Object[] m_args;
    }

    public static Callback bind(String methodName, Object... args) {
        // The list may be empty, and an empty list only fails later, when invoke throws
        // NoSuchMethodException.
        LinkedList<Method> methods = getMethods(methodName, args);
        return new BoundMethod(methods, args);
    }

    public static Callback bind(Callback callback, Object... args) throws NoSuchMethodException {
        // A BoundMethod is extended in place and the same object is returned. Any other callback
        // is bound to its own method named "callback", with the callback itself as the receiver.
        if (callback instanceof BoundMethod) {
            ((BoundMethod)callback).addArgs(args);
            return callback;
        }
        Object[] newArgs = new Object[args.length + 1];
        newArgs[0] = callback;
        System.arraycopy(args, 0, newArgs, 1, args.length);
        return bind("callback", newArgs);
    }

    public static Object invoke(Callback callback, Object... args) throws NoSuchMethodException, InvocationTargetException {
        if (callback == null) {
            return null;
        }
        if (callback instanceof BoundMethod) {
            return ((BoundMethod)callback).invoke(args);
        } else {
            // Turn the callback into a bound method (this will ensure our dispatch machinery gets built)
            BoundMethod bound = (BoundMethod)bind(callback, args);
            return bound.invoke();
        }
    }

    /**
     * Every exception is printed and turned into null, which looks the same as a target that
     * returns null.
     */
    public static Object invokeX(Callback callback, Object... args) {
        try {
            return invoke(callback, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static String join(String[] elems, String sep) {
        // An empty array gives "", and a single element comes back without a separator, so
        // {"a","b"} with "." gives "a.b".
        if (elems.length == 0) {
            return "";
        }
        StringBuilder b = new StringBuilder(elems[0]);
        for (int i = 1; i < elems.length; i++) {
            b.append(sep).append(elems[i]);
        }
        return b.toString();
    }


    static TreeMap<String,NativeLibrary> m_libCache = new TreeMap<String, NativeLibrary>();
    public static NativeLibrary loadLibrary(String name) {
        // First check the cache
        synchronized (m_libCache) {
            NativeLibrary lib = m_libCache.get(name);
            if (lib != null) {
                return lib;
            }
        }
        // The load runs outside the lock, so concurrent first requests for one name may each load,
        // and the later put replaces the earlier entry.
        NativeLibrary lib;
        try {
            lib = NativeLibrary.getInstance(name);
        } catch (UnsatisfiedLinkError e) {
            // The library is not installed, let's search our JAR file
            lib = JarLoader.load(name);
        }
        // Add to our cache
        synchronized (m_libCache) {
            m_libCache.put(name, lib);
        }
        return lib;
    }

    private static String getPlatformLibraryPrefix() {
        // Build an OS- and architecture-specific prefix such as "linux-x86_64-" or "mswin-"
        String osName = System.getProperty("os.name");
        String arch = System.getProperty("os.arch").toLowerCase();
        String fullVersion = "";
        try {
            fullVersion = System.getProperty("java.fullversion").toLowerCase();
        } catch (NullPointerException e) {
            // Eat it
        }
        String platformDir = "";
        if (osName.startsWith("Linux")) {
            String platform = "linux-";
            if (fullVersion.indexOf("red hat") >= 0) {
                // Is this 32 or 64 bit?
                if ("x86_64".equals(arch)) {
                    platformDir = platform + "redhat_64-";
                } else {
                    platformDir = platform + "redhat_32-";
                }
            } else if ("x86_64".equals(arch) || "amd64".equals(arch)) {
                platformDir = platform + "x86_64-";
            } else {
                platformDir = platform + "x86-";
            }
        } else if (osName.startsWith("Mac") || osName.startsWith("Darwin")) {
            String platform = "osx-";
            if ("x86_64".equals(arch)) {
                platformDir = platform + "x86_64-";
            } else {
                platformDir = platform;
            }
        } else if (osName.startsWith("Windows")) {
            String platform = "mswin-";
            if ("x86_64".equals(arch) || "amd64".equals(arch)) {
                platformDir = platform + "x86_64-";
            } else {
                platformDir = platform;
            }
        }
        // An unrecognised OS gives "", and the library name is then used unprefixed. A non-x86_64
        // Mac gives just "osx-".
        return platformDir;
    }

    public static NativeLibrary loadPlatformLibrary(String name) {
        String platformPrefix = getPlatformLibraryPrefix();
        return loadLibrary(platformPrefix + name);
    }

    public static void setDebugLevel(int level) {
        m_debugLevel = level;
    }

    private static Class getClass(String name) {
        String[] tokens = name.split("\\.");
        // This tries the longest dotted prefix that loads as a class, then joins the remaining
        // tokens with '$' as nested classes. For example, "a.b.Outer.Inner" fails, then
        // "a.b.Outer" loads and "a.b.Outer$Inner" is returned. It returns null if no prefix loads.
        for (int i = tokens.length; i >= 0; i--) {
            String[] newTokens = new String[i];
            System.arraycopy(tokens, 0, newTokens, 0, i);
            String joined = join(newTokens, ".");
            try {
                Class c = Class.forName(joined);

                // Got it!
                if (i < tokens.length) {
                    // It's an inner class, get the class
                    newTokens = new String[1 + tokens.length - i];
                    newTokens[0] = joined;
                    System.arraycopy(tokens, i, newTokens, 1, tokens.length - i);
                    joined = join(newTokens, "$");
                    c = Class.forName(joined);
                }
                return c;
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static boolean isStatic(Method m) {
        return Modifier.isStatic(m.getModifiers());
    }

    private static void getMatchingMethods(Class c, String lookFor, LinkedList<Method> methods) {
        debug(2, "In getMatchingMethods(), class = " + c);
        // Get candidates
        for (Method m : c.getDeclaredMethods()) {
            debug(3, "\t" + m.getName());
            if (m.getName().equals(lookFor)) {
                methods.add(m);
            }
        }
        Class parent = c.getSuperclass();
        // The search climbs to the superclass only when this class declares no method of that
        // name. Once a subclass declares one overload, the parent's overloads are never seen.
        // Interfaces are not searched.
        if (methods.size() == 0 && parent != null) {
            // Look at the parent class
            getMatchingMethods(parent, lookFor, methods);
        }
        debug(2, "Got " + methods.size() + " matching methods");
    }
    
    // Primitive types ordered by width, with their wrapper classes at the same indices
    private static final Class[] m_primitives = {Byte.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE};
    private static final Class[] m_primitiveWrappers = {Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class};
    private static final Class m_charClass = Character.class;
    /**
     * Numbers widen along byte, short, int, long, float, double, and boxed and primitive forms
     * rank the same. For example, an Integer argument (rank 2) fits a long parameter (rank 3), but
     * a Long never fits an int.
     */
    private static boolean canConvertTypes(Class paramType, Class argType) {
        if (paramType.isAssignableFrom(argType)) {
            return true;
        }
        // Do we have a char going in the other direction?
        if (paramType.equals(Character.TYPE) && argType.equals(m_charClass) ||
                argType.equals(Character.TYPE) && paramType.equals(m_charClass)) {
            return true;
        }
        // Check the range of our paramType
        int paramRange = -1;
        for (int i = 0; i < m_primitives.length; i++) {
            Class c = m_primitives[i];
            if (paramType.equals(c) || paramType.equals(m_primitiveWrappers[i])) {
                paramRange = i;
                break;
            }
        }
        // Check the range of our argType
        int argTypeRange = -1;
        for (int i = 0; i < m_primitives.length; i++) {
            Class c = m_primitives[i];
            if (argType.equals(c) || argType.equals(m_primitiveWrappers[i])) {
                argTypeRange = i;
                break;
            }
        }
        if (argTypeRange == -1) {
            // The argType is not a primitive
            if (argType.equals(m_charClass) && paramRange >= 2) {
                return true;
            }
            return false;
        }
        if (paramRange == -1) {
            // The argType was a primitive, but the paramType wasn't
            return false;
        }
        // Return true if the bitspace of the paramType is wider than the bitspace of the argType
        return paramRange >= argTypeRange;

    }
    
    private static boolean methodMatches(Method m, Object... args) {
        Class[] params = m.getParameterTypes();
        int argIndex = 0;
        if (!isStatic(m)) {
            // For non-static methods, the first object is the instance
            Class instanceClass = args[0].getClass();
            if (!m.getDeclaringClass().isAssignableFrom(instanceClass)) {
                // The method is not declared on this object
                debug(2, "Removing method because the instance doesn't match\n");
                return false;
            }
            argIndex++;
        }
        // Now do direct comparisons
        int paramIndex = 0;
        // Only surplus arguments fail, so a method with more parameters than supplied arguments
        // still matches. Every argument checked here must be non-null, because its type comes from
        // getClass().
        while (argIndex < args.length) {
            if (paramIndex < params.length && canConvertTypes(params[paramIndex], args[argIndex].getClass())) {
                // The types are fine, continue checking
            } else {
                debug(2, "Removing method because arg " + paramIndex + " doesn't match\n");
                return false;
            }

            // Next one
            argIndex++;
            paramIndex++;
        }
        return true;
    }

    private static boolean methodIsAccessible(Method m) {
        try {
            // This changes the Method itself, even for methods a later filter drops.
            m.setAccessible(true);
            return true;
        } catch (Exception e) {
            debug(2, "Removing method because we cannot make it accessible\n");
            return false;
        }
    }

    private static void filterMethods(LinkedList<Method> methods, Object... args) {
        {
            // Filter out ones that aren't accessible
            Iterator<Method> i = methods.listIterator(0);
            while (i.hasNext()) {
                Method m = i.next();
                if (!methodIsAccessible(m)) {
                    i.remove();
                }
            }
        }

        // With no arguments only accessibility is checked, so every accessible overload stays.
        if (args.length == 0) {
            // We don't have anything to filter by, so we're done
            return;
        }
        {
            // Filter out ones whose arg list isn't matched by the arglist
            Iterator<Method> i = methods.listIterator(0);
            while (i.hasNext()) {
                Method m = i.next();
                if (!methodMatches(m, args)) {
                    i.remove();
                }
            }
        }

    }

    private static LinkedList<Method> getMethods(String methodName, Object... args) {
        LinkedList<Method> methods = new LinkedList<Method>();
        debug(1, "Getting method named " + methodName);
        // Now determine if it is fully qualified by checking for a period
        int lastDotIndex = methodName.lastIndexOf('.');
        if (lastDotIndex == -1) {
            // Unqualified name
            debug(2, "Unqualified name; looking up based on first argument");
            // We will look up the methods based on the class of the first object
            if (args.length == 0) {
                System.out.println("No args!");
                return methods;
            }
            Class argsClass = args[0].getClass();
            getMatchingMethods(argsClass, methodName, methods);
            filterMethods(methods, args);
            return methods;
        }

        // If the method's name is a fully qualified path, then we will look it up only using its canonical name
        if (args.length != 0) {
            // We have a fully qualified path but we also have arguments
            // If the partially qualified path is in the same package as the arg's type, or an inner class of arg's type,
            // then that's the hit.  If not, we can disregard it.
            // We will start by assuming the package is short by n number of levels, and look it up from there
            debug(2, "Qualified name");
            String qualifiedName = methodName.substring(0, lastDotIndex);
            String justMethodName = methodName.substring(lastDotIndex + 1);
            Class argClass = args[0].getClass();
            argClass.getPackage().toString();
            // An anonymous or local class has no canonical name; its binary name gives its package.
            String argClassName = argClass.getCanonicalName() != null ? argClass.getCanonicalName() : argClass.getName();
            String[] packageNameParts = argClassName.split("\\.");
            String[] qualifiedNameParts = qualifiedName.split("\\.");

            // qualifiedName will take the place of the final part of packageName
            for (int i = packageNameParts.length; i >= 0; i--) {
                String[] newNameParts = new String[i + qualifiedNameParts.length];
                System.arraycopy(packageNameParts, 0, newNameParts, 0, i);
                System.arraycopy(qualifiedNameParts, 0, newNameParts, i, qualifiedNameParts.length);

                String actualQualifiedName = join(newNameParts, ".");
                Class qualifiedClass = getClass(actualQualifiedName);
                if (qualifiedClass != null) {
                    getMatchingMethods(qualifiedClass, justMethodName, methods);
                    filterMethods(methods, args);
                }
                if (methods.size() > 0) {
                    break;
                }
            }
        } else {
            debug(2, "Fully qualified name");
            String fullyQualifiedClass = methodName.substring(0, lastDotIndex);
            String justMethodName = methodName.substring(lastDotIndex + 1);
            Class callingClass = getClass(fullyQualifiedClass);
            if (callingClass != null) {
                getMatchingMethods(callingClass, justMethodName, methods);
                filterMethods(methods, args);
            }
        }
        return methods;
    }


    private static void debug(int level, String line) {

        if (level <= m_debugLevel) {
            System.out.println(line);
        }
    }

    private static int m_debugLevel = 0;
}
