/*
 * Stand-in for the JSR-211 (CHAPI) RequestListener, which no package registry serves.
 */
package javax.microedition.content;

public interface RequestListener {

    void invocationRequestNotify(ContentHandlerServer handler);
}
