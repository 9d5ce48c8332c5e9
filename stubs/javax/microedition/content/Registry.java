/*
 * Stand-in for the JSR-211 (CHAPI) Registry, which no package registry serves.
 * In-process only: a content handler takes its server with getServer, and an
 * invoking application sends invocations with invoke and waits with getResponse.
 */
package javax.microedition.content;

import java.util.Hashtable;
import java.util.Vector;

public class Registry {

    /** Content handler servers by the class name of their application */
    private static Hashtable servers = new Hashtable();

    /** Class name of the invoking application */
    private String classname;

    /** Finished invocations, waiting to be taken by getResponse */
    private Vector responses = new Vector();

    private Registry(String classname) {
        this.classname = classname;
    }

    public static ContentHandlerServer getServer(String classname) {
        synchronized (servers) {
            ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
            if (server == null) {
                server = new ContentHandlerServer();
                servers.put(classname, server);
            }
            return server;
        }
    }

    public static Registry getRegistry(String classname) {
        return new Registry(classname);
    }

    /**
     * Hands the invocation to the handler named by its ID.
     *
     * @return false: the invoking application need not exit
     */
    public boolean invoke(Invocation invocation) {
        invocation.invoker = this;
        invocation.invokingAppName = classname;
        getServer(invocation.getID()).request(invocation);
        return false;
    }

    /** Returns the next finished invocation; waits for one when wait is true. */
    public synchronized Invocation getResponse(boolean wait) throws InterruptedException {
        while (wait && responses.isEmpty()) {
            this.wait();
        }
        if (responses.isEmpty()) {
            return null;
        }
        Invocation invocation = (Invocation) responses.elementAt(0);
        responses.removeElementAt(0);
        return invocation;
    }

    synchronized void respond(Invocation invocation) {
        responses.addElement(invocation);
        this.notifyAll();
    }
}
