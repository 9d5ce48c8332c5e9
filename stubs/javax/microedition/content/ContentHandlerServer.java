/*
 * Stand-in for the JSR-211 (CHAPI) ContentHandlerServer, which no package registry serves.
 * Queues the invocations sent to one handler, tells its listener, and hands
 * finished invocations back to the Registry that sent them.
 */
package javax.microedition.content;

import java.util.Vector;

public class ContentHandlerServer {

    private Vector requests = new Vector();

    private RequestListener listener;

    ContentHandlerServer() {
    }

    /** Returns the next pending invocation; waits for one when wait is true. */
    public Invocation getRequest(boolean wait) {
        synchronized (this) {
            while (wait && requests.isEmpty()) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (requests.isEmpty()) {
                return null;
            }
            Invocation invocation = (Invocation) requests.elementAt(0);
            requests.removeElementAt(0);
            return invocation;
        }
    }

    public synchronized void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the handling of an invocation and hands it back to its invoker.
     *
     * @return false: the handler need not exit
     */
    public boolean finish(Invocation invocation, int status) {
        invocation.status = status;
        if (invocation.invoker != null) {
            invocation.invoker.respond(invocation);
        }
        return false;
    }

    void request(Invocation invocation) {
        RequestListener notify;
        synchronized (this) {
            requests.addElement(invocation);
            this.notifyAll();
            notify = listener;
        }
        if (notify != null) {
            notify.invocationRequestNotify(this);
        }
    }
}
