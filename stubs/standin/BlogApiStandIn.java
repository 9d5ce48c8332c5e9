/*
 * Stand-in for the Sohu blog photo API (api.blog.sohu.com), which can't be reached from here.
 * An HTTP server on a loopback port that the handler reaches as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>); it keeps accounts, sessions,
 * albums and photos in memory and answers in the formats that BlogAlbumClient parses.
 *
 * Start: java -cp "target/classes:target/lib/*" standin.BlogApiStandIn <port> <login:password>...
 */
package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BlogApiStandIn implements HttpHandler {

    /** Where the answers point for images */
    private static final String IMAGE_URL = "http://api.blog.sohu.com/wap/image/";

    private static class Photo {
        String id, title, desc;
        long addTime;
        byte[] data;
    }

    private static class Album {
        String id, name, description;
        long createTime;
        Vector photos = new Vector();
    }

    private HttpServer server;

    /** password by login */
    private Hashtable accounts = new Hashtable();

    /** session id by login */
    private Hashtable sessions = new Hashtable();

    /** Vector of Album by login */
    private Hashtable albums = new Hashtable();

    /** Album by album id */
    private Hashtable albumById = new Hashtable();

    /** Photo by photo id */
    private Hashtable photos = new Hashtable();

    private int nextId = 1000;

    /** The default cover of an album with no photos: a blank JPEG, made once */
    private byte[] blankCover;

    /** The requests answered so far, a line each: method, path and the m parameter */
    private Vector requests = new Vector();

    public BlogApiStandIn(int port, String[] logins) throws IOException {
        for (int i = 0; i < logins.length; i++) {
            int sep = logins[i].indexOf(':');
            accounts.put(logins[i].substring(0, sep), logins[i].substring(sep + 1));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        String[] logins = new String[args.length - 1];
        System.arraycopy(args, 1, logins, 0, logins.length);
        new BlogApiStandIn(Integer.parseInt(args[0]), logins);
        System.out.println("stand-in: listening on 127.0.0.1:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Vector getRequests() {
        return (Vector) requests.clone();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        Hashtable query = parseForm(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Hashtable form = parseForm(type != null && type.startsWith("application/x-www-form-urlencoded")
                ? new String(body, "UTF-8") : null);
        String line = exchange.getRequestMethod() + " " + path + (form.get("m") == null ? "" : " m=" + form.get("m"));
        System.out.println("stand-in: " + line);
        String text = null;
        byte[] image = null;
        synchronized (this) {
            requests.addElement(line);
            String user = exchange.getRequestHeaders().getFirst("BLOG_USERID");
            boolean live = user != null
                    && sessions.get(user) != null
                    && sessions.get(user).equals(exchange.getRequestHeaders().getFirst("BLOG_SESSION"));
            if (path.startsWith("/wap/login/")) {
                text = login((String) form.get("u"), (String) form.get("p"));
            } else if (path.startsWith("/wap/image/")) {
                image = image(path.substring("/wap/image/".length()));
            } else if (!path.startsWith("/wap/photo")) {
                text = null; // answered 404
            } else if (!live) {
                text = "STATUS|FAIL|Invalid session, please sign in again";
            } else if (path.startsWith("/wap/photoImage/")) {
                text = upload(user, query, body);
            } else if ("listphotoset".equals(form.get("m"))) {
                text = listPhotoSets(user, number(form.get("start")), number(form.get("end")));
            } else if ("addphotoset".equals(form.get("m"))) {
                text = addPhotoSet(user, (String) form.get("name"), (String) form.get("description"));
            } else if ("photolist".equals(form.get("m"))) {
                text = photoList(user, (String) form.get("photosetid"), number(form.get("start")),
                        number(form.get("end")));
            } else {
                text = "STATUS|FAIL|Unknown method";
            }
        }
        if (text == null && image == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (image != null) {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            send(exchange, image);
        } else if (text.indexOf('<') < 0) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            send(exchange, text.getBytes("UTF-8"));
        } else {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(gz);
            out.write(text.getBytes("UTF-8"));
            out.close();
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            send(exchange, gz.toByteArray());
        }
        exchange.close();
    }

    private String login(String login, String password) {
        if (login != null && password != null && password.equals(accounts.get(login))) {
            String session = Long.toHexString(Double.doubleToLongBits(Math.random()));
            sessions.put(login, session);
            return "STATUS|OK|" + login + "|" + session;
        }
        return "STATUS|FAIL|Wrong login name or password";
    }

    private Vector albumsOf(String user) {
        Vector list = (Vector) albums.get(user);
        if (list == null) {
            list = new Vector();
            albums.put(user, list);
        }
        return list;
    }

    private Album findAlbum(String user, String id) {
        Album album = id == null ? null : (Album) albumById.get(id);
        return album != null && albumsOf(user).contains(album) ? album : null;
    }

    /** Albums from start, count of them at most, and the user's total */
    private String listPhotoSets(String user, int start, int count) {
        Vector list = albumsOf(user);
        StringBuffer xml = new StringBuffer("<photosets result=\"1\" message=\"\" total=\"")
                .append(list.size()).append("\">");
        for (int i = start; i < list.size() && i - start < count; i++) {
            appendPhotoSet(xml, (Album) list.elementAt(i));
        }
        return xml.append("</photosets>").toString();
    }

    private String addPhotoSet(String user, String name, String description) {
        if (name == null || name.trim().length() == 0) {
            return "<photosets result=\"0\" message=\"The album name is empty\" total=\"0\"></photosets>";
        }
        Album album = new Album();
        album.id = String.valueOf(nextId++);
        album.name = name;
        album.description = description == null ? "" : description;
        album.createTime = System.currentTimeMillis() / 1000;
        albumsOf(user).addElement(album);
        albumById.put(album.id, album);
        StringBuffer xml = new StringBuffer("<photosets result=\"1\" message=\"\" total=\"1\">");
        appendPhotoSet(xml, album);
        return xml.append("</photosets>").toString();
    }

    private void appendPhotoSet(StringBuffer xml, Album album) {
        xml.append("<photoset id=\"").append(album.id).append("\" name=\"").append(escape(album.name))
                .append("\" description=\"").append(escape(album.description))
                .append("\" cover=\"").append(IMAGE_URL).append("cover/").append(album.id)
                .append("\" createtime=\"").append(album.createTime).append("\"/>");
    }

    private String photoList(String user, String albumId, int start, int count) {
        Album album = findAlbum(user, albumId);
        if (album == null) {
            return "STATUS|FAIL|No such album";
        }
        StringBuffer xml = new StringBuffer("<album id=\"").append(album.id).append("\" totalcount=\"")
                .append(album.photos.size()).append("\" title=\"").append(escape(album.name)).append("\">");
        for (int i = start; i < album.photos.size() && i - start < count; i++) {
            Photo photo = (Photo) album.photos.elementAt(i);
            xml.append("<image id=\"").append(photo.id).append("\" addtime=\"").append(photo.addTime)
                    .append("\" title=\"").append(escape(photo.title)).append("\" desc=\"")
                    .append(escape(photo.desc)).append("\">");
            appendUrls(xml, photo);
            xml.append("</image>");
        }
        return xml.append("</album>").toString();
    }

    private void appendUrls(StringBuffer xml, Photo photo) {
        xml.append("<thumbnail>").append(IMAGE_URL).append(photo.id).append("/thumbnail</thumbnail>");
        xml.append("<content>").append(IMAGE_URL).append(photo.id).append("/content</content>");
    }

    private String upload(String user, Hashtable query, byte[] data) {
        Album album = findAlbum(user, (String) query.get("photosetid"));
        if (album == null) {
            return "STATUS|FAIL|No such album";
        }
        if (data.length == 0 || data.length != number(query.get("fileSize"))) {
            return "STATUS|FAIL|The file is incomplete";
        }
        Photo photo = new Photo();
        photo.id = String.valueOf(nextId++);
        photo.title = (String) query.get("fileName");
        photo.desc = (String) query.get("desc");
        photo.addTime = System.currentTimeMillis() / 1000;
        photo.data = data;
        album.photos.addElement(photo);
        photos.put(photo.id, photo);
        StringBuffer xml = new StringBuffer("STATUS|OK|").append(photo.id).append("|\n<image id=\"")
                .append(photo.id).append("\">");
        appendUrls(xml, photo);
        return xml.append("</image>").toString();
    }

    /** The bytes behind a photo's content or thumbnail URL, or an album's cover URL */
    private byte[] image(String name) {
        int sep = name.indexOf('/');
        if (sep < 0) {
            return null;
        }
        String id = name.substring(0, sep);
        String rest = name.substring(sep + 1);
        if (id.equals("cover")) {
            Album album = (Album) albumById.get(rest);
            if (album == null) {
                return null;
            }
            return album.photos.isEmpty() ? blankCover() : ((Photo) album.photos.elementAt(0)).data;
        }
        Photo photo = (Photo) photos.get(id);
        return photo == null ? null : photo.data;
    }

    private byte[] blankCover() {
        if (blankCover == null) {
            BufferedImage image = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, 72, 72);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpeg", out);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            blankCover = out.toByteArray();
        }
        return blankCover;
    }

    private static void send(HttpExchange exchange, byte[] data) throws IOException {
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static Hashtable parseForm(String text) throws UnsupportedEncodingException {
        Hashtable values = new Hashtable();
        if (text == null) {
            return values;
        }
        String[] pairs = text.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                values.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static int number(Object text) {
        try {
            return Integer.parseInt((String) text);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
