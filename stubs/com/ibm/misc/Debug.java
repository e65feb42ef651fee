/*
 * Stand-in for the platform's com.ibm.misc.Debug, which no registry serves: method tracing to
 * System.err, switched on per component by the system property "com.ibm.misc.debug" (a
 * comma-separated list of component names, or "all").
 */
package com.ibm.misc;

import java.util.Arrays;

public final class Debug {

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    /**
     * The tracer of a component, or null when tracing is off for it.
     */
    public static Debug getInstance(String component) {
        String on = System.getProperty("com.ibm.misc.debug");
        if (on == null) {
            return null;
        }
        for (String name : on.split(",", -1)) {
            if (name.trim().equals(component) || name.trim().equals("all")) {
                return new Debug(component);
            }
        }
        return null;
    }

    private void print(long mask, String className, String method, String what) {
        System.err.println("[" + component + "] " + Long.toHexString(mask) + " " + className + "." + method + " " + what);
    }

    private static String show(Object o) {
        return o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
    }

    public void entry(long mask, String className, String method) {
        print(mask, className, method, "entry");
    }

    public void entry(long mask, String className, String method, Object arg) {
        print(mask, className, method, "entry " + show(arg));
    }

    public void entry(long mask, String className, String method, Object arg1, Object arg2) {
        print(mask, className, method, "entry " + show(arg1) + ", " + show(arg2));
    }

    public void exit(long mask, String className, String method) {
        print(mask, className, method, "exit");
    }

    public void exit(long mask, String className, String method, Object result) {
        print(mask, className, method, "exit " + show(result));
    }

    public void text(long mask, String className, String method, String text) {
        print(mask, className, method, text);
    }

    public void exception(long mask, String className, String method, Throwable t) {
        print(mask, className, method, "exception " + t);
    }
}
