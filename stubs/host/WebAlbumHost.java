/*
 * Host example: plays the phone and its web album application, which invokes the handler.
 * It makes the folders that the phone owns in the emulator's file system, starts MIDletTmpl
 * under MicroEmulator's Headless launcher, then sends one invocation a line of standard input
 * through the JSR-211 stub and prints the answer. At the end of the input it waits until the
 * handler has ended by itself (idle time-out), as the phone would.
 *
 * A line: action|url|arg|arg...|part=<part url>|<part arg>|...|part=<part url>|...
 * Start (see README): java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> -Duser.home=<folder>
 *     -cp "target/classes:target/lib/*" host.WebAlbumHost [more Headless options]
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sonyericsson.content.ContentHandlerProgress;
import com.sonyericsson.content.InvocationPart;
import com.sonyericsson.content.MultipartInvocation;
import com.sonyericsson.content.MultipartInvocationFactory;

public class WebAlbumHost {

    public static final String HANDLER = "com.sonyericsson.sohualbum.MIDletTmpl";

    private Registry registry = Registry.getRegistry(WebAlbumHost.class.getName());

    /** Makes the phone's folders and starts the handler; returns once its startApp has run. */
    public static void startHandler(String[] options) {
        String proxy = System.getProperty("http.proxyHost");
        if (!"127.0.0.1".equals(proxy) && !"localhost".equals(proxy)) {
            throw new IllegalStateException("Set -Dhttp.proxyHost=127.0.0.1 and -Dhttp.proxyPort: "
                    + "the handler must reach no other host");
        }
        new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/system/webalbum").mkdirs();
        String[] args = new String[options.length + 6];
        args[0] = "--usesystemclassloader";
        args[1] = "--impl";
        args[2] = "org.microemu.cldc.file.FileSystem";
        args[3] = "--rms";
        args[4] = "file";
        System.arraycopy(options, 0, args, 5, options.length);
        args[args.length - 1] = HANDLER;
        Headless.main(args);
    }

    /** Whether the handler is still the running MIDlet */
    public static boolean handlerRunning() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals(HANDLER);
    }

    /** Sends one invocation and waits for its answer. */
    public Invocation invoke(String action, String url, String[] args, String[][] parts)
            throws InterruptedException {
        Invocation invocation = new Invocation(url, null, HANDLER);
        invocation.setAction(action);
        invocation.setArgs(args);
        MultipartInvocation mi = MultipartInvocationFactory.getInstance(invocation);
        for (int i = 0; parts != null && i < parts.length; i++) {
            InvocationPart part = mi.addInvocationPart();
            part.setURL(parts[i][0]);
            String[] partArgs = new String[parts[i].length - 1];
            System.arraycopy(parts[i], 1, partArgs, 0, partArgs.length);
            part.setArgs(partArgs);
        }
        registry.invoke(invocation);
        return registry.getResponse(true);
    }

    public static void main(String[] options) throws Exception {
        startHandler(options);
        WebAlbumHost host = new WebAlbumHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            Vector args = new Vector();
            Vector parts = new Vector();
            for (int i = 2; i < fields.length; i++) {
                if (fields[i].startsWith("part=")) {
                    parts.addElement(new Vector());
                    fields[i] = fields[i].substring("part=".length());
                }
                (parts.isEmpty() ? args : (Vector) parts.lastElement()).addElement(fields[i]);
            }
            String[][] partArray = new String[parts.size()][];
            for (int i = 0; i < partArray.length; i++) {
                Vector part = (Vector) parts.elementAt(i);
                partArray[i] = new String[part.size()];
                part.copyInto(partArray[i]);
            }
            String[] argArray = new String[args.size()];
            args.copyInto(argArray);
            Invocation answer = host.invoke(fields[0], fields.length > 1 ? fields[1] : null, argArray, partArray);
            print(answer);
        }
        System.out.println("host: end of input, waiting for the handler to end by itself");
        while (handlerRunning()) {
            Thread.sleep(500);
        }
        System.out.println("host: the handler has ended");
        System.exit(0);
    }

    private static void print(Invocation answer) {
        System.out.println("answer to " + answer.getAction() + ": status=" + answer.getStatus()
                + " url=" + answer.getURL());
        Vector reports = ContentHandlerProgress.getReports(answer);
        for (int i = 0; i < reports.size(); i++) {
            System.out.println("  progress: " + reports.elementAt(i));
        }
        String[] args = answer.getArgs();
        for (int i = 0; i < args.length; i++) {
            System.out.println("  " + args[i]);
        }
        MultipartInvocation mi = MultipartInvocationFactory.getInstance(answer);
        for (int i = 0; i < mi.getNumberOfInvocationParts(); i++) {
            InvocationPart part = mi.getInvocationPartAt(i);
            System.out.println("  part " + i + ": " + part.getURL());
            String[] partArgs = part.getArgs();
            for (int j = 0; j < partArgs.length; j++) {
                System.out.println("    " + partArgs[j]);
            }
        }
    }
}
