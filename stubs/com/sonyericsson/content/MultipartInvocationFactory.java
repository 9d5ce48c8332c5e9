/*
 * Stand-in for Sony Ericsson's com.sonyericsson.content.MultipartInvocationFactory,
 * which no package registry serves. Both sides of one invocation get the same parts.
 */
package com.sonyericsson.content;

import java.util.Hashtable;

import javax.microedition.content.Invocation;

public class MultipartInvocationFactory {

    /** Parts by invocation */
    private static Hashtable instances = new Hashtable();

    public static MultipartInvocation getInstance(Invocation invocation) {
        synchronized (instances) {
            MultipartInvocation mi = (MultipartInvocation) instances.get(invocation);
            if (mi == null) {
                mi = new MultipartInvocation();
                instances.put(invocation, mi);
            }
            return mi;
        }
    }
}
