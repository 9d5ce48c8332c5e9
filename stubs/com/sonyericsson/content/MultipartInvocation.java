/*
 * Stand-in for Sony Ericsson's com.sonyericsson.content.MultipartInvocation,
 * which no package registry serves: the parts of one invocation.
 */
package com.sonyericsson.content;

import java.util.Vector;

public class MultipartInvocation {

    private Vector parts = new Vector();

    MultipartInvocation() {
    }

    public synchronized InvocationPart addInvocationPart() {
        InvocationPart part = new InvocationPart();
        parts.addElement(part);
        return part;
    }

    public synchronized int getNumberOfInvocationParts() {
        return parts.size();
    }

    public synchronized InvocationPart getInvocationPartAt(int index) {
        return (InvocationPart) parts.elementAt(index);
    }
}
