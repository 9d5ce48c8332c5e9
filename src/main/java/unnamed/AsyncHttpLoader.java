/*
 * Runs one background thread that first probes a status URL to choose between direct requests and
 * a WAP gateway, then serves queued requests whose keys are their URLs. Callers use fetch,
 * fetchRequest or fetchData. Each puts the key and body into pendingRequests, wakes the thread,
 * and polls until the worker moves a result into responses or repeated probe failures end the
 * wait. The two tables, failCount, state and useProxy are shared between caller threads and the
 * worker, and table access is guarded by the object's monitor. The constructor starts the thread
 * at once, so probing begins before anything is queued.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.sonyericsson.sohualbum.Logger;

public final class AsyncHttpLoader extends Thread {
	/**
	 * The only constructor overwrites this with its argument.
	 */
	private String url = "http://status.example/check/online.txt";
	private String ua = "Profile/MIDP-2.1 Configuration/CLDC-1.1";
	private boolean busy = false;
	/**
	 * 0 means the route is unprobed or must be probed again; 1 means useProxy is settled and
	 * queued requests are served.
	 */
	private int state = 0;
	private boolean useProxy = true;
	private boolean running;
	/**
	 * Maps a request key, which is sent as the URL, to its body: a byte array or an HttpRequest.
	 */
	private Hashtable pendingRequests = new Hashtable();
	/**
	 * Finished results by key. A request answered without data gets an empty array, so waiting
	 * callers still see it as ready.
	 */
	private Hashtable responses = new Hashtable();
	/**
	 * Counts consecutive probe failures, capped at 100; above 3 the fetch methods stop waiting.
	 */
	private int failCount = 0;
	/**
	 * Set only on a non-200 status, or to 0 after an exception; the worker retries a null result
	 * only while this reads 0.
	 */
	private int lastResponseCode;

	private HttpConnection connection = null;
	private InputStream input = null;
	private OutputStream output = null;
	/**
	 * Extra headers added to every request after User-Agent and the gateway headers.
	 */
	Hashtable headers = new Hashtable();

	public AsyncHttpLoader(String url) {
		super();
		running = true;
		this.url = url;
		this.start();
	}

	/**
	 * Queues an empty body, which is sent as a GET, and polls every 100 ms. The wait ends when the
	 * result arrives, the key disappears, or failCount passes 3; takeResult then returns the
	 * response, or null while dropping a still-pending request.
	 */
	public final byte[] fetch(String key) {
		byte[] result = null;
		this.enqueue(key, null);
		while (!isReady(key) && this.canRetry()) {
			try {
				Thread.sleep(100); // sleep and wait for response
			} catch (Exception e) {
			}
		}

		result = this.takeResult(key);
		return result;
	}

	/**
	 * The worker builds the body from the HttpRequest; this method polls every 20 ms instead of
	 * 100.
	 */
	public final byte[] fetchRequest(String key, HttpRequest request) {
		byte[] result = null;

		this.enqueue(key, request);
		while (!isReady(key) && this.canRetry()) {
			try {
				Thread.sleep(20); // sleep and wait for response
			} catch (Exception e) {
			}
		}

		result = this.takeResult(key);
		return result;
	}

	/**
	 * The bytes are posted as application/octet-stream; an empty or null array makes the request a
	 * GET.
	 */
	public final byte[] fetchData(String key, byte[] data) {
		byte[] result = null;
		this.enqueue(key, data);
		while (!isReady(key) && this.canRetry()) {
			try {
				Thread.sleep(100); // sleep and wait for response
			} catch (Exception e) {
			}
		}

		result = this.takeResult(key);
		return result;
	}

	/**
	 * Four failed probes in a row bring failCount to 4, after which the waiting fetch methods give
	 * up.
	 */
	private boolean canRetry() {
		if (failCount > 3) {
			return false;
		}
		return true;
	}

	public final void run() {
		running = true;
		failCount = 0;
		state = 0;

		while (this.running) {

			// On success, the probe result settles useProxy and moves state to 1; on failure state
			// stays 0 and the loop probes again.
			if (state == 0) {
				// 要判断是否走代理,且测试走wap网关还是http直接访问。
				synchronized (this) {
				}
				String strCMCC = System.getProperty("com.sonyericsson.net.cmcc");
				String strMNC = System.getProperty("com.sonyericsson.net.cmnc");
				Logger.log("CMCC=" + strCMCC + "  MNC=" + strMNC);
				boolean validCard = true;

				// Only when both properties exist and the first equals "460" is the gateway route
				// tried before the direct one.
				if (strCMCC != null && strMNC != null) {
					if (strCMCC.equals("460")) {
						validCard = false;
					} else {
						validCard = true;
					}
				}

				byte[] test = null;
				if (validCard) {
					// 先直接http测试，失败后走wap网关
					test = sendRequest(url, false, null, null);
					if (test != null && test.length > 0) {
						state = 1;
						String str=decodeUtf8(test, 0, test.length);
						// A direct reply containing this onevent marker after its first character
						// sets useProxy; any other reply means direct access is used.
						if (str.indexOf("<onevent type=\"onenterforward\">") > 0) {
							useProxy = true;
							state = 1;
						} else {
							useProxy = false;
						}
					} else {
						// 走wap测试
						test = sendRequest(url, true, null, null);
						if (test != null && test.length > 0) {
							state = 1;
							String str=decodeUtf8(test, 0, test.length);
							if (str.indexOf("<onevent type=\"onenterforward\">") > 0) {
								useProxy = true;
								state = 1;
							} else {
								// Any reply received through the gateway keeps useProxy true,
								// whatever its content.
								useProxy = true;
							}
							state = 1;
						} else {
							// Both routes failed. The count rises but stops at 100, and from the
							// fourth failure on, each probe is followed by a 300 ms pause.
							synchronized (this) {
								if (failCount < 100) {
									failCount++;
								}
							}
							if (failCount > 3) {
								try {
									Thread.sleep(300); // sleep
								} catch (Exception e) {
								}
							}
						}
					}
				} else {
					// 先走wap网关测试，失败后直接http
					test = sendRequest(url, true, null, null);
					if (test != null && test.length > 0) {
						state = 1;
						String str=decodeUtf8(test, 0, test.length);
						if (str.indexOf("<onevent type=\"onenterforward\">") > 0) {
							useProxy = true;
							state = 1;
						} else {
							useProxy = true;
						}
					} else {
						// 走http测试
						test = sendRequest(url, false, null, null);
						if (test != null && test.length > 0) {
							state = 1;
							String str=decodeUtf8(test, 0, test.length);
							if (str.indexOf("<onevent type=\"onenterforward\">") > 0) {
								useProxy = true;
								state = 1;
							} else {
								useProxy = false;
							}
							state = 1;
						} else {
							synchronized (this) {
								if (failCount < 100) {
									failCount++;
								}
							}
							if (failCount > 3) {
								try {
									Thread.sleep(300); // sleep
								} catch (Exception e) {
								}
							}
						}
					}
				}
				// Returns to the top of the loop so state is checked again before any request is
				// served.
				continue;
			}

			synchronized (this) {
				// The route is settled here, so earlier probe failures no longer stop waiting
				// callers.
				failCount = 0;
			}
			// check if there're any pending requests
			if (this.pendingRequests.isEmpty()) {
				// no pending request, so suspend the thread
				synchronized (this) {
					try {
						// enqueue and isReady call notify, which ends this wait; the extra 200 ms
						// sleep covers a wake-up with nothing queued.
						this.wait(); // suspend and wait for requets
						if (this.running && this.pendingRequests.isEmpty()) {
							Thread.sleep(200); // sleep and wait for requests
						}
					} catch (Exception e) {
					}
				}
				continue;
			}

			Enumeration e = null;
			synchronized (this) {
				// Each key's body is read under the lock as the enumeration advances, since
				// callers may add or remove keys meanwhile.
				e = this.pendingRequests.keys();
			}

			while (e != null && e.hasMoreElements()) {
				String key = "";
				byte[] body = null;
				String contentType = "";

				synchronized (this) {
					key = (String) e.nextElement();
					Object o = this.pendingRequests.get(key);
					// enqueue stores a null body as an empty array, which sendRequest turns into a
					// GET.
					if (o instanceof byte[]) {
						contentType = "application/octet-stream";
						body = (byte[]) o;
					} else if (o instanceof HttpRequest) {
						HttpRequest req = (HttpRequest) o;
						if (req.type == 5) {
							body = null;
						} else {
							// buildBody must run before the content type is read, because it sets
							// the form content type for type 1 and the boundary for type 2.
							body = AsyncHttpLoader.buildBody(req);
						}
						if (req.type == 2) {
							contentType = req.contentType + "; boundary=" + req.boundary;
						} else {
							contentType = req.contentType;
						}
					}
				}
				// fetch data from net
				byte[] result = null;
				// Up to three attempts, repeated only after an exception. A non-200 status ends
				// the loop at once and stores an empty response.
				int trytimes = 3;
				do {
					synchronized (this) {
						busy = false;
					}
					result = sendRequest(key, useProxy, body, contentType);
					if (result == null && lastResponseCode == 0) {
						trytimes--;
					} else {
						// move to responses
						synchronized (this) {
							if (result == null) {
								this.responses.put(key, new byte[0]);
							} else {
								this.responses.put(key, result); // add
																					// response
							}
							this.pendingRequests.remove(key);
						}
						synchronized (this) {
							busy = false;
						}
						break;
					}

				} while (trytimes > 0);
				// After three exceptions in a row the worker goes back to probing. The key stays
				// pending and is sent again once the route is settled.
				if (trytimes <= 0) {
					state = 0;
				}
			}
		}
		failCount = 0;
	}

	/**
	 * Performs one blocking HTTP exchange and returns the body. It returns null on a non-200
	 * status, a short read, a failed gzip inflate or any exception. For the gateway route, the URL
	 * is rewritten to the gateway with the original path, and the original host and port go in the
	 * X-online-Host header.
	 */
	private byte[] sendRequest(String url, boolean isWap, byte[] body,
			String content_type) {
		byte[] result = null;
		busy = false;
		synchronized (this) {
			this.connection = null;
		}
		this.input = null;
		this.output = null;
		try {
			String host = "";
			if (isWap) {
				String proxyTHost = "10.0.0.172";
				int proxyTPort = 80;
				// 进行请求的修改
				if (url.indexOf("http://") == -1) {
					host = "";
				} else {
					int idx1 = url.indexOf("http://");
					idx1 += "http://".length();
					int idx2 = url.indexOf("/",idx1+1);
					if(idx2==-1){
						idx2=url.length();
					}
					host = url.substring(idx1, idx2);
				}
				if (host.indexOf(":") < 0) {
					host = host + ":80";
				}

				// 路径部分转发到wap网关
				int pathStart = url.indexOf("/", 10);
				if (pathStart == -1) {
					pathStart = 0;
				}
				url = "http://" + proxyTHost + ":" + proxyTPort + "/"
						+ url.substring(pathStart + 1);
			}
			synchronized (this) {
				this.connection = (HttpConnection) Connector.open(url);
			}
			if (isWap) {
				connection.setRequestProperty("User-Agent", ua);
				connection.setRequestProperty("X-online-Host", host);
				connection.setRequestProperty("Accept", "*/*");
			} else {
				connection.setRequestProperty("User-Agent", ua);
			}
			
			if (headers.size() > 0) {
				Enumeration enu = headers.keys();
				while (enu != null && enu.hasMoreElements()) {
					try {
						String key = (String) enu.nextElement();
						String value = (String) headers.get(key);
						connection.setRequestProperty(key, value);
					} catch (Exception ex) {
					}
				}
			}
			// An empty body means GET. Any bytes mean POST, with Content-Type and Content-Length
			// set from the body.
			if (body == null || body.length == 0) {
				connection.setRequestMethod(HttpConnection.GET);
			} else {
				connection.setRequestMethod(HttpConnection.POST);
			}

			if (body != null && body.length > 0) {
				connection.setRequestProperty("Content-Type", content_type);
				connection.setRequestProperty("Content-Length", Integer
						.toString(body.length));
			}

			output = connection.openOutputStream();

			if (body != null && body.length > 0) {
				// 如果pack过大，则一个字节一个字节的发
				if (body.length > 2000) {
					for (int i = 0; i < body.length; i++) {
						output.write(body, i, 1);
					}
				} else {
					output.write(body);
				}
			}
			output.flush();

			input = connection.openInputStream();
			int respCode = connection.getResponseCode();

			if (respCode == 200) {
				// With a known length, reading continues until that many bytes arrive; an end of
				// stream before then discards the partial data.
				if (connection.getLength() > 0) {
					result = new byte[(int) connection.getLength()];
					int index = 0;

					while (index < connection.getLength()) {
						int len = input.read(result, index, result.length - index);
						if (len != -1) {
							index += len;
						} else {
							result = null;
							break;
						}
					}
					String contentEncoding = connection
							.getHeaderField("Content-Encoding");
					// Only an exact gzip Content-Encoding is inflated, and a failed inflate yields
					// null.
					if (result != null && contentEncoding != null
							&& contentEncoding.compareTo("gzip") == 0) {
						try {
							result = GzipInflater.inflate(result);
						} catch (Exception e) {
							Logger.log("Inflate error");
							result = null;
						}
					}
				} else {
					// chunk 编码
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Without a length, the body is read one byte at a time until end of stream.
					int oneByte = 0;
					while ((oneByte = input.read()) != -1) {
						bos.write(oneByte);
					}

					String contentEncoding = connection
							.getHeaderField("Content-Encoding");
					if (contentEncoding != null
							&& contentEncoding.compareTo("gzip") == 0) {
						try {
							result = GzipInflater.inflate(bos.toByteArray());
						} catch (Exception e) {
							Logger.log("Inflate error");
							result = null;
						}
					} else {
						result = bos.toByteArray();
					}
					bos.close();
				}
			} else {
				// Records the status, which tells the worker not to retry; the result stays null.
				lastResponseCode = respCode;
			}
		} catch (Exception e) {
			// 0 marks a transport failure, the only case the worker retries.
			lastResponseCode = 0;
		} finally {
			// The streams and the connection are closed and cleared on every path, so the next
			// call starts with none open.
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
				input = null;
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
				output = null;
			}
			if (connection != null) {
				synchronized (this) {
					try {
						connection.close();
					} catch (Exception e) {
					}
					connection = null;
				}
			}
		}
		return result;
	}

	/**
	 * Builds the body by request type. Types 0 and 3 give an empty body, which is sent as a GET; 1
	 * posts the content as form data; 2 builds a multipart upload. Any other type, or a failure
	 * while assembling, returns null, which is also sent as a GET.
	 */
	private static byte[] buildBody(HttpRequest req) {
		if (req.type == 0) {
			return new byte[0];
		} else if (req.type == 1) {
			// 拼合字符串
			String contentTmp = req.content;
			req.contentType = "application/x-www-form-urlencoded";
			// getBytes uses the platform default encoding.
			return contentTmp.getBytes();
		} else if (req.type == 3) {
			return new byte[0];
		} else if (req.type == 2) {
			// 构造post
			Random rnd = new Random();
			int index = rnd.nextInt();
			// The boundary is a run of dashes followed by two random ints in hex, so it differs
			// per request.
			String BOUNDARY = "---------------------"
					+ Integer.toHexString(index)
					+ Integer.toHexString(rnd.nextInt());

			// Two parts: a title field holding the URL-encoded content, then a JPEG file part
			// holding req.data, with the closing boundary after the data.
			StringBuffer sb = new StringBuffer();
			sb.append("--" + BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"title\"");
			sb.append("\r\n\r\n");
			sb.append(urlEncode(req.content));
			sb.append("\r\n");
			sb.append("--" + BOUNDARY);
			sb.append("\r\n");
			sb
					.append("Content-Disposition: form-data; name=\"picstream\"; filename=\"test.jpg\"");
			sb.append("\r\n");
			sb.append("Content-Type: image/pjpeg");
			sb.append("\r\n\r\n");

			// return the first part as byte array bA
			byte[] bA = sb.toString().getBytes();
			byte[] END_PART = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();

			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(bA);
				bos.write(req.data);
				bos.write(END_PART);
				bos.flush();
				// The boundary is saved on the request so the worker can add it to the
				// Content-Type header.
				req.boundary = BOUNDARY;
				return bos.toByteArray();
			} catch (Exception e) {
			}

		}
		return null;
	}

	/**
	 * Add a key-value pair in the queue of requests.
	 * 
	 * @param key
	 *            key of the queue
	 * @param body
	 *            the value of the element to be put in the queue
	 */
	private void enqueue(String key, Object body) {
		// A null body is stored as an empty array because Hashtable rejects null values. Queuing a
		// key that is already pending replaces its body, and notify wakes the worker from its idle
		// wait.
		synchronized (this) {
			if (body == null) {
				this.pendingRequests.put(key, new byte[0]);
			} else {
				this.pendingRequests.put(key, body);
			}
			try {
				this.notify();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Check if the request is finished for the specified key
	 */
	private boolean isReady(String key) {
		// A key found in neither table counts as ready, so a wait on a request already taken ends
		// instead of hanging, and takeResult then returns null. While the key is pending, each
		// poll notifies the worker again.
		synchronized (this) {
			if (this.responses.containsKey(key)) {
				return true;
			} else if (this.pendingRequests.containsKey(key)) {
				this.notify();
				return false;
			} else {
				Logger.log("who call me?"
								+ this.pendingRequests.size()
								+ "    " + key);
				return true;
			}
		}
	}

	/**
	 * Removes and returns the response. If the request is still pending, it is withdrawn from the
	 * queue and null is returned.
	 */
	private byte[] takeResult(String key) {
		byte[] result = null;
		synchronized (this) {
			if (this.responses.containsKey(key)) {
				result = (byte[]) this.responses.get(key);
				this.responses.remove(key);
			} else if (this.pendingRequests.containsKey(key)) {
				this.pendingRequests.remove(key);
			}
			return result;
		}
	}

	/**
	 * Decodes UTF-8 by hand for the probe check. One-, two- and three-byte sequences are combined
	 * from their bits, while a stray continuation byte or a sequence cut off by the end becomes
	 * '?'. Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
	 */
	private static String decodeUtf8(byte[] ab, int off, int len) {
		StringBuffer result = new StringBuffer();
		for (int i = off, totalLen = off + len; i < totalLen; i++) {
			char ch;
			if ((ab[i] & 0x80) == 0) {
				ch = (char) (ab[i]);

			} else if ((ab[i] & 0xE0) == 0xC0 && i + 1 < totalLen) {
				ch = (char) (0x0000);
				ch |= (ab[i] & 0x1F) << 6;
				i++;
				ch |= (ab[i] & 0x3F);

			} else if ((ab[i] & 0xF0) == 0xE0 && i + 2 < totalLen) {
				ch = (char) (0x0000);
				ch |= (ab[i] & 0x0F) << 12;
				i++;
				ch |= (ab[i] & 0x3F) << 6;
				i++;
				ch |= (ab[i] & 0x3F);

			} else if ((ab[i] & 0xF8) == 0xF0 && i + 3 < totalLen) {// 发现有四个字节的？

				ch = (char) (0x0000);
				ch |= (ab[i] & 0x07) << 18;
				i++;
				ch |= (ab[i] & 0x3F) << 12;
				i++;
				ch |= (ab[i] & 0x3F) << 6;
				i++;
				ch |= (ab[i] & 0x3F);

			} else {
				ch = '?';
			}
			result.append(ch);
		}
		return result.toString();
	}

	/**
	 * Percent-encodes space and the listed ASCII punctuation, keeps all other ASCII characters,
	 * and passes characters from 0x80 up to encode as UTF-8 bytes. Example: "a b/é" becomes
	 * "a%20b%2F%c3%a9".
	 */
	public static String urlEncode(String p) {
		//对字符串进行url编码
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < p.length(); i++) {
			char ch = p.charAt(i);
			switch (ch) {
			case ' ':
				sbuf.append("%20");
				break;
			case '#':
				sbuf.append("%23");
				break;
			case '%':
				sbuf.append("%25");
				break;
			case '&':
				sbuf.append("%26");
				break;
			case '\'':
				sbuf.append("%27");
				break;
			case '+':
				sbuf.append("%2b");
				break;
			case '/':
				sbuf.append("%2F");
				break;
			case '<':
				sbuf.append("%3c");
				break;
			case '>':
				sbuf.append("%3e");
				break;
			case '\\':
				sbuf.append("%5c");
				break;
			case '{':
				sbuf.append("%7b");
				break;
			case '}':
				sbuf.append("%7d");
				break;
			case '~':
				sbuf.append("%7e");
				break;
			case '^':
				sbuf.append("%5e");
				break;
			case '.':
				sbuf.append("%2E");
				break;
			case '@':
				sbuf.append("%40");
				break;
			case '[':
				sbuf.append("%5b");
				break;
			case ']':
				sbuf.append("%5d");
				break;
			default:
				if (ch < '\u0080') {
					sbuf.append(p.charAt(i));
					break;
				} else {
					sbuf.append(encode(ch));
					break;
				}

			}
		}
		return sbuf.toString();

	}

	/**
	 * 字符串根据utf8解码
	 * 
	 * @param p
	 * @return
	 */
	public static String urlDecode(String p) {
		// Percent escapes are gathered as raw bytes and decoded as UTF-8 only when a plain
		// character or the end of the string arrives, so %c3%a9 becomes one é. A '%' near the end
		// uses whatever digits remain, e.g. a trailing %4 gives byte 0x40.
		StringBuffer sbuf = new StringBuffer();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		for (int i = 0; i < p.length(); i++) {
			char ch = p.charAt(i);
			if (ch == '%') {
				ch = '\0';
				if (++i < p.length()) {
					ch = (char) (hexDigit(p.charAt(i)) << 4);
				}
				if (++i < p.length()) {
					ch += hexDigit(p.charAt(i));
				}
				bytes.write(ch);
				continue;
			}
			appendUtf8(sbuf, bytes);
			sbuf.append(ch);
		}
		appendUtf8(sbuf, bytes);
		return sbuf.toString();
	}

	/**
	 * 把%XX字节按utf8解码后追加
	 */
	private static void appendUtf8(StringBuffer sbuf, ByteArrayOutputStream bytes) {
		// The buffer is reset even if decoding throws, so those bytes are then dropped.
		try {
			sbuf.append(new String(bytes.toByteArray(), "UTF-8"));
		} catch (Exception e) {
		}
		bytes.reset();
	}

	private static int hexDigit(char ch) {
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		} else if (ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 10;
		} else if (ch >= 'A' && ch <= 'F') {
			return ch - 'A' + 10;
		} else {
			// Any non-hex character counts as 0, so %zz gives a zero byte.
			return 0;
		}
	}

	/*
	 * 字节转换为两位十六进制字符串
	 */
	private static String toHex(byte b) {
		try {
			// OR-ing with 0xFFFFFF00 always yields eight hex digits whose last two are the byte.
			// For example, (byte) 0xC3 gives ffffffc3, so c3, and 0x05 gives ffffff05, so 05.
			int res = (0xFFFFFF00 | b);
			String s = Integer.toHexString(res);
			return s.substring(6);
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * 把字符按utf8编码为%XX形式
	 */
	private static String encode(char ch) {
		StringBuffer str = new StringBuffer();
		// Characters below 0x800 become two UTF-8 bytes, the rest three; e.g. U+4E2D gives
		// %e4%b8%ad.
		if (ch < 0x0080) {
			str.append(ch);
		} else if (ch < 0x0800) {
			str.append("%" + toHex((byte) (0xC0 | ch >> 6)));
			str.append("%" + toHex((byte) (0x80 | ch & 0x3F)));
		} else {
			str.append("%" + toHex((byte) (0xE0 | ch >> 12)));
			str.append("%" + toHex((byte) (0x80 | ch >> 6 & 0x3F)));
			str.append("%" + toHex((byte) (0x80 | ch & 0x3F)));
		}
		return str.toString();
	}

}
