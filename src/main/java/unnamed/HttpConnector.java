package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Opens HTTP connections for AsyncHttpLoader.
 */
final class HttpConnector {
	static HttpConnection open(String url) throws IOException {
		return (HttpConnection) Connector.open(url);
	}
}
