package com.rentevan.pos.library.cardswipe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records every listener call of a reader library as "name" and its arguments, in order; a no-arg
 * method that has overloads is recorded as "name()".
 */
public final class Recorder {
    public final List<String> names = new ArrayList<>();
    public final List<Object[]> args = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, a);
            }
            String name = method.getName();
            if (method.getParameterCount() == 0) {
                for (java.lang.reflect.Method m : type.getMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() > 0) {
                        name += "()";
                    }
                }
            }
            synchronized (this) {
                names.add(name);
                args.add(a == null ? new Object[0] : a);
            }
            return null;
        });
    }

    /** Runs the main looper until the listener has been called with this name; returns its arguments. */
    public Object[] await(String name) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (this) {
                int i = names.indexOf(name);
                if (i >= 0) {
                    names.set(i, "(seen)" + name);
                    return args.get(i);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no " + name + " in " + names + " " + Arrays.deepToString(args.toArray()));
        return null;
    }
}
