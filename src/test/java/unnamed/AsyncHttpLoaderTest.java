package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AsyncHttpLoaderTest {

    @Test
    public void urlEncodeAndDecodeCarryNonAsciiTextAsUtf8() {
        String text = "北京 Trip~é/100%";
        String encoded = AsyncHttpLoader.urlEncode(text);
        assertEquals("%e5%8c%97%e4%ba%ac%20Trip%7e%c3%a9%2F100%25", encoded);
        assertEquals(text, AsyncHttpLoader.urlDecode(encoded));
    }

    @Test(timeout = 30000)
    public void chunkedGzipAnswerIsInflated() throws Exception {
        // A loopback server that every request reaches as its proxy; it answers in gzip, chunked
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = new GZIPOutputStream(exchange.getResponseBody());
                out.write(("<answer path=\"" + exchange.getRequestURI().getPath() + "\"/>").getBytes("UTF-8"));
                out.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            AsyncHttpLoader loader = new AsyncHttpLoader("http://api.blog.sohu.com/wap/login/");
            byte[] answer = loader.fetch("http://api.blog.sohu.com/wap/photo/");
            assertEquals("<answer path=\"/wap/photo/\"/>", new String(answer, "UTF-8"));
        } finally {
            server.stop(0);
        }
    }
}
