/*
 * Stand-in for Sony Ericsson's com.sonyericsson.content.InvocationPart,
 * which no package registry serves: one item of a multipart invocation.
 */
package com.sonyericsson.content;

public class InvocationPart {

    private String url;

    private String[] args = new String[0];

    InvocationPart() {
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args == null ? new String[0] : args;
    }
}
