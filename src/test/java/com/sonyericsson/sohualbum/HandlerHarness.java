package com.sonyericsson.sohualbum;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.content.Invocation;

import com.sonyericsson.content.InvocationPart;
import com.sonyericsson.content.MultipartInvocationFactory;

import host.WebAlbumHost;
import standin.BlogApiStandIn;

/**
 * Starts the API stand-in on a free loopback port, points the proxy settings and a scratch
 * user.home at it, and starts MIDletTmpl as the host example does; one per test JVM.
 */
public class HandlerHarness {

    public static final String URL = "file:///c:/system/webalbum/";

    public static BlogApiStandIn standIn;

    public static int port;

    public static File home;

    private static WebAlbumHost host;

    public static void start(String... options) throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        port = socket.getLocalPort();
        socket.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // A new home for each start, so the emulated c: drive starts empty. The properties are set
        // before the handler starts.
        home = Files.createTempDirectory("album-home").toFile();
        System.setProperty("user.home", home.getPath());
        startStandIn();
        WebAlbumHost.startHandler(options);
        host = new WebAlbumHost();
    }

    /** A new stand-in on the same port: sessions and albums forgotten */
    public static void startStandIn() throws IOException {
        if (standIn != null) {
            standIn.stop();
        }
        standIn = new BlogApiStandIn(port, new String[] {"alice:secret"});
    }

    public static Invocation invoke(String action, String... args) throws InterruptedException {
        return host.invoke(action, URL, args, null);
    }

    /** A download or upload, each part its URL then its args */
    public static Invocation transfer(String action, String[]... parts) throws InterruptedException {
        // Only "alice" goes in the invocation's own args; each part carries its URL and args.
        return host.invoke(action, URL, new String[] {"alice"}, parts);
    }

    public static String arg(String[] args, String name) {
        return Utils.getArgValue(args, name);
    }

    public static InvocationPart part(Invocation invocation, int index) {
        return MultipartInvocationFactory.getInstance(invocation).getInvocationPartAt(index);
    }

    public static int parts(Invocation invocation) {
        return MultipartInvocationFactory.getInstance(invocation).getNumberOfInvocationParts();
    }

    public static Invocation signIn() throws InterruptedException {
        return invoke("sign-in", "user:login=alice", "user:password=secret");
    }

    /** The file behind a file:///c:/ URL */
    public static File file(String url) {
        return new File(home, ".microemulator/filesystem/c:/" + url.substring("file:///c:/".length()));
    }

    /** Writes a JPEG of that size into the c: root and answers its URL */
    public static String photo(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(0, 0, width, height);
        // A file of the same name is overwritten.
        ImageIO.write(image, "jpg", file("file:///c:/" + name));
        return "file:///c:/" + name;
    }
}
