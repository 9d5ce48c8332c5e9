/*
 * Stand-in for the JSR-211 (CHAPI) Invocation, which no package registry serves.
 * One object travels from the invoking application to the handler and back.
 */
package javax.microedition.content;

public class Invocation {

    public static final int OK = 5;

    private String url;

    private String type;

    private String id;

    private String action;

    private String[] args = new String[0];

    private byte[] data = new byte[0];

    private boolean responseRequired = true;

    /**
     * A new invocation reports status 0 here, unlike CHAPI, where a newly made one is INIT.
     */
    int status = 0;

    String invokingAppName;

    Registry invoker;

    public Invocation(String url, String type, String ID) {
        this.url = url;
        this.type = type;
        this.id = ID;
    }

    public String getID() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args == null ? new String[0] : args;
    }

    public byte[] getData() {
        return data;
    }

    public String getInvokingAppName() {
        return invokingAppName;
    }

    public boolean getResponseRequired() {
        return responseRequired;
    }

    public int getStatus() {
        return status;
    }
}
