/*
 * Privileged action returning Perf.getPerf(); d_2.b_2 runs it through
 * AccessController.doPrivileged when constructed.
 */
package edu.emory.mathcs.backport.java.util.concurrent.a;

import java.security.PrivilegedAction;

import sun.misc.Perf;

class c_2 implements PrivilegedAction
{
    private final d_2.b_2 a;
    
    c_2(final d_2.b_2 o) {
        this.a = o;
    }

    @Override
    public Object run() {
        return Perf.getPerf();
    }
}
