/*
 * Converts collections whose size may change during iteration into arrays, and picks a class-wide
 * provider object once at class load. Both a methods size the array from size(), fill it from the
 * iterator, grow it by about 1.5 times if more elements appear and trim it if fewer arrive. The
 * static initializer instantiates a class named by a privileged action's result, falls back to
 * b_2, which reduces a Perf frequency ratio, and finally to the empty a_2.
 */
package edu.emory.mathcs.backport.java.util.concurrent.a;

import java.lang.reflect.Array;
import java.security.AccessController;
import java.util.Collection;
import java.util.Iterator;

import app.arrays.ArrayCopier;
import sun.misc.Perf;

public final class d_2
{
    /**
     * Set once in the static initializer and never null, since the last fallback is the nested
     * a_2.
     */
    private static final edu.emory.mathcs.backport.java.util.concurrent.a.a_2 a;
    
    public static Object[] a(final Collection collection) {
        int m = collection.size();
        Object[] array = new Object[m];
        int n = 0;
        Iterator it = collection.iterator();
        while (true) {
            if (n < m && it.hasNext()) {
                array[n++] = it.next();
                continue;
            }
            if (it.hasNext()) {
                // Growth is (length/2 + 1) * 3, so 4 becomes 9 and 10 becomes 18; a result below
                // the old length means int overflow, so the size is capped at Integer.MAX_VALUE
                // unless the array is already that large.
                m = (array.length / 2 + 1) * 3;
                if (m < array.length) {
                    if (array.length >= Integer.MAX_VALUE) {
                        throw new OutOfMemoryError("required array size too large");
                    }
                    m = Integer.MAX_VALUE;
                }
                // The Class for Object[] is looked up once and cached in b for later calls.
                if (d_2.b == null) {
                    try {
                        d_2.b = Class.forName("[Ljava.lang.Object;");
                    }
                    catch (ClassNotFoundException ex) {
                        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
                    }
                }
                array = ArrayCopier.copyOf(array, m, d_2.b);
            }
            else {
                // n equals m when the iterator ended exactly at the array length, so no trim is
                // needed; an empty collection returns the zero-length array.
                if (n == m) {
                    return array;
                }
                if (d_2.b == null) {
                    try {
                        d_2.b = Class.forName("[Ljava.lang.Object;");
                    }
                    catch (ClassNotFoundException ex2) {
                        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex2);
                    }
                }
                // Fewer elements arrived than expected, so the array is trimmed to the n actually
                // read.
                return ArrayCopier.copyOf(array, n, d_2.b);
            }
        }
    }
    
    /**
     * Fills the given array when it is large enough, otherwise a new one of the same component
     * type; every copy keeps the caller's array class.
     */
    public static Object[] a(final Collection collection, final Object[] array) {
        final Class arrayClass = array.getClass();
        int n = collection.size();
        Object[] copy = array;
        if (n > copy.length) {
            copy = (Object[])Array.newInstance(arrayClass.getComponentType(), n);
        }
        int n2 = 0;
        Iterator it = collection.iterator();
        while (true) {
            if (n2 < n && it.hasNext()) {
                copy[n2++] = it.next();
            }
            else {
                if (!it.hasNext()) {
                    if (n2 == n) {
                        return copy;
                    }
                    // Reached only with n2 below the original size, so array[n2] is in range; the
                    // null after the last element marks the end, as Collection.toArray(T[]) does.
                    if (copy == array) {
                        array[n2] = null;
                        return array;
                    }
                    return ArrayCopier.copyOf(copy, n2, arrayClass);
                }
                else {
                    // Same growth and overflow cap as the other a method.
                    n = (copy.length / 2 + 1) * 3;
                    if (n < copy.length) {
                        if (copy.length >= Integer.MAX_VALUE) {
                            throw new OutOfMemoryError("required array size too large");
                        }
                        n = Integer.MAX_VALUE;
                    }
                    copy = ArrayCopier.copyOf(copy, n, arrayClass);
                }
            }
        }
    }
    
    /**
     * Euclid's algorithm returning the greatest common divisor for non-negative inputs, or y when
     * x is 0; b(1000000000, 3000000) gives 1000000.
     */
    private static long b(long x, long y) {
        long r = y;
        while (x > 0L) {
            r = x;
            x = y % x;
            y = r;
        }
        return r;
    }
    
    static {
        edu.emory.mathcs.backport.java.util.concurrent.a.a_2 nanoTimeSource = null;
        try {
            // A non-null result is treated as a class name and instantiated with its no-argument
            // constructor; any failure prints a warning and stack trace, and the fallback below
            // then applies.
            final String prop = (String) AccessController.doPrivileged(new edu.emory.mathcs.backport.java.util.concurrent.a.b_2());
            if (prop != null) {
                nanoTimeSource = (edu.emory.mathcs.backport.java.util.concurrent.a.a_2)Class.forName(prop).newInstance();
            }
        }
        catch (Exception ex) {
            System.err.println("WARNING: unable to load the system-property-defined nanotime provider; switching to the default");
            ex.printStackTrace();
        }
        if (nanoTimeSource == null) {
            // Any Throwable from building b_2 is swallowed, so class loading still succeeds with
            // the a_2 fallback.
            try {
                nanoTimeSource = new b_2();
            }
            catch (Throwable t) {}
        }
        a = ((null == nanoTimeSource) ? new a_2() : nanoTimeSource);
    }
    
    /**
     * Memberless fallback used when neither the named class nor b_2 can be created.
     */
    private static final class a_2 implements edu.emory.mathcs.backport.java.util.concurrent.a.a_2
    {
    }
    
    /**
     * Holds the Perf handle from c_2 and reduces 1000000000/freq by their gcd into b over c; freq
     * 3000000 gives gcd 1000000, b = 1000 and c = 3.
     */
    static final class b_2 implements edu.emory.mathcs.backport.java.util.concurrent.a.a_2
    {
        final Perf a;
        final long b;
        final long c;
        
        b_2() {
            this.a = (Perf) AccessController.doPrivileged(new c_2(this));
            final long freq = this.a.highResFrequency();
            final long g = d_2.b(1000000000L, freq);
            this.b = 1000000000L / g;
            this.c = freq / g;
        }
    }
    
    /**
     * Cached Class for Object[], set by the first a(Collection) call that grows or trims.
     */
    static Class b;
}
