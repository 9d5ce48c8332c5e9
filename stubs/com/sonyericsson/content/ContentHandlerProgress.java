/*
 * Stand-in for Sony Ericsson's com.sonyericsson.content.ContentHandlerProgress,
 * which no package registry serves. A handler reports the state of an
 * invocation's parts; the invoking side takes the reports with getReports.
 */
package com.sonyericsson.content;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;

public class ContentHandlerProgress {

    /** Reports by invocation, each a Vector of lines, one line a report */
    private static Hashtable reports = new Hashtable();

    /** Records one line with the args of each part as they stand now. */
    public static void reportProgress(ContentHandlerServer handler, Invocation invocation) {
        MultipartInvocation mi = MultipartInvocationFactory.getInstance(invocation);
        StringBuffer report = new StringBuffer();
        for (int i = 0; i < mi.getNumberOfInvocationParts(); i++) {
            InvocationPart part = mi.getInvocationPartAt(i);
            report.append(i == 0 ? "" : "; ").append("part ").append(i).append(':');
            String[] args = part.getArgs();
            for (int j = 0; j < args.length; j++) {
                report.append(' ').append(args[j]);
            }
        }
        synchronized (reports) {
            Vector list = (Vector) reports.get(invocation);
            if (list == null) {
                list = new Vector();
                reports.put(invocation, list);
            }
            list.addElement(report.toString());
        }
    }

    /** Takes the reports made so far for an invocation, oldest first. */
    public static Vector getReports(Invocation invocation) {
        synchronized (reports) {
            Vector list = (Vector) reports.remove(invocation);
            return list == null ? new Vector() : list;
        }
    }
}
