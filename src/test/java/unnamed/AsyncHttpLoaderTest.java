/*
 * Runs AsyncHttpLoader against a loopback HttpServer set as the HTTP proxy, so requests to any
 * host reach it. The tests cover URL encoding, gzip answers, a cut probe answer and the layout of
 * a multipart body. Each test starts its own server and stops it in finally.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AsyncHttpLoaderTest {

    /** A loopback server that every request reaches as its proxy */
    private static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        // The proxy properties apply to the whole JVM, so the server started most recently
        // receives every loader request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void answer(HttpExchange exchange, byte[] data) throws java.io.IOException {
        // The exact array length gives a fixed-length answer; under HttpServer's rules, a length
        // of 0 would mean a chunked answer instead.
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    @Test
    public void urlEncodeAndDecodeCarryNonAsciiTextAsUtf8() {
        String text = "北京 Trip~é/100%";
        String encoded = AsyncHttpLoader.urlEncode(text);
        // Each UTF-8 byte of the non-ASCII characters becomes a lower-case %xx, space becomes %20
        // and ~ becomes %7e, while / and % become upper-case %2F and %25. Decoding must give the
        // original text back.
        assertEquals("%e5%8c%97%e4%ba%ac%20Trip%7e%c3%a9%2F100%25", encoded);
        assertEquals(text, AsyncHttpLoader.urlDecode(encoded));
    }

    @Test(timeout = 30000)
    public void chunkedGzipAnswerIsInflated() throws Exception {
        // it answers in gzip, chunked
        HttpServer server = serve(new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                // A length of 0 makes the answer chunked, so the loader must both read the chunks
                // and inflate the gzip.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = new GZIPOutputStream(exchange.getResponseBody());
                // The answer echoes the request path, which proves the fetch went to /wap/photo/
                // and not to the probe URL given to the constructor.
                out.write(("<answer path=\"" + exchange.getRequestURI().getPath() + "\"/>").getBytes("UTF-8"));
                out.close();
            }
        });
        try {
            AsyncHttpLoader loader = new AsyncHttpLoader("http://api.blog.sohu.com/wap/login/");
            byte[] answer = loader.fetch("http://api.blog.sohu.com/wap/photo/");
            assertEquals("<answer path=\"/wap/photo/\"/>", new String(answer, "UTF-8"));
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 30000)
    public void probeAnswerCutInsideACharacterStillLetsRequestsThrough() throws Exception {
        HttpServer server = serve(new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] text = "online 北".getBytes("UTF-8");
                // Only the probe path /check/ gets the text with its last UTF-8 byte removed,
                // leaving an incomplete character; every other path gets the whole text.
                if (exchange.getRequestURI().getPath().equals("/check/")) {
                    byte[] cut = new byte[text.length - 1];
                    System.arraycopy(text, 0, cut, 0, cut.length);
                    text = cut;
                }
                answer(exchange, text);
            }
        });
        try {
            AsyncHttpLoader loader = new AsyncHttpLoader("http://status.example/check/");
            // The fetch must still go through and return the full text even though the probe
            // answer was cut.
            assertEquals("online 北", new String(loader.fetch("http://api.blog.sohu.com/wap/photo/"), "UTF-8"));
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 30000)
    public void multipartRequestCarriesTitleAndImageBetweenDelimiters() throws Exception {
        // Filled by the server thread. The body is read as ISO-8859-1, which maps each byte to one
        // char, so the image bytes compare exactly.
        final String[] received = new String[2];
        HttpServer server = serve(new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                if (exchange.getRequestMethod().equals("POST")) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = exchange.getRequestBody();
                    for (int b = in.read(); b != -1; b = in.read()) {
                        body.write(b);
                    }
                    received[0] = exchange.getRequestHeaders().getFirst("Content-Type");
                    received[1] = body.toString("ISO-8859-1");
                }
                answer(exchange, "STATUS|OK|".getBytes("UTF-8"));
            }
        });
        try {
            HttpRequest request = new HttpRequest();
            // Type 2 sends a multipart post, with content as the title field and data as the
            // image.
            request.type = 2;
            request.contentType = "multipart/form-data";
            request.content = "Beach";
            request.data = new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9};
            AsyncHttpLoader loader = new AsyncHttpLoader("http://api.blog.sohu.com/wap/login/");
            loader.fetchRequest("http://api.blog.sohu.com/wap/photoImage/", request);

            assertTrue(received[0].startsWith("multipart/form-data; boundary="));
            // The delimiter is two hyphens followed by the boundary the loader wrote into the
            // header.
            String delimiter = "--" + received[0].substring("multipart/form-data; boundary=".length());
            String body = received[1];
            // The body must open with the title part followed by the next delimiter. It must end
            // with the raw image bytes, a CRLF and the closing delimiter with its trailing --.
            assertTrue(body.startsWith(delimiter + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nBeach\r\n"
                    + delimiter + "\r\n"));
            assertTrue(body.endsWith("\r\n\r\n" + new String(request.data, "ISO-8859-1") + "\r\n" + delimiter + "--\r\n"));
        } finally {
            server.stop(0);
        }
    }
}
