/*
 * Acts as a content handler that answers album, sign-in and listing requests. Requests arrive at
 * startup or through the listener callback and are drained by handleRequests: download and upload
 * go to a transfer queue served by an InvocationProcessor worker, everything else to a pending
 * queue. The run thread takes pending requests one at a time through processQueue, pausing the
 * worker while it builds reply arguments with the BlogAlbumClient and finishes the invocation.
 * After timeoutMillis without activity the thread stops the worker, trims the image cache and
 * destroys the MIDlet.
 */
package com.sonyericsson.sohualbum;

import com.sonyericsson.content.InvocationPart;
import com.sonyericsson.content.MultipartInvocation;
import com.sonyericsson.content.MultipartInvocationFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;

import unnamed.Album;
import unnamed.AlbumList;
import unnamed.AsyncHttpLoader;
import unnamed.BlogAlbumClient;
import unnamed.Photo;

/*
 * Content handler MIDlet serving album requests.
 */
public class MIDletTmpl extends MIDlet implements Runnable, RequestListener {

	/** Pending non-transfer requests */
	private Vector pendingRequests = new Vector();
	/**
	 * Download and upload invocations, handed to the worker when it is built; additions are made
	 * while holding this Vector's lock.
	 */
	private Vector transferRequests = new Vector();

	/** Whether startApp already ran */
	private boolean started = false;

	/** Content handler server */
	private ContentHandlerServer server = null;

	/** Timeout in milliseconds, to wait before shutting down */
	private long timeoutMillis = 60000;

	/** Worker thread */
	private InvocationProcessor worker = null;

	/** Whether should be thread to continue running */
	private boolean running = true;

	/** Image cache */
	private ImageCache imageCache = null;

	/** Use direct resources */
	private boolean directResources = false;

	/**
	 * Session shared by all actions; created in startApp and recreated by any action that finds it
	 * null, so login state carries over between requests.
	 */
	private BlogAlbumClient client;

	/**
	 * Also reached from run at shutdown, where it closes the log file before notifyDestroyed.
	 */
	protected void destroyApp(boolean arg0) {
		Logger.close();
	}

	protected void pauseApp() {
	}

	/**
	 * Logging and the client are set up on every call, but the rest runs only once, so resuming
	 * after pauseApp does not register a second listener or start a second thread.
	 */
	protected void startApp() {
		Logger.setLogPath("file:///e:/other/sohu.txt");
		Logger.setLevel(Logger.LEVEL_INFO);
		if (client == null) {
			client = new BlogAlbumClient("");
		}

		if (started) {
			return;
		}
		started = true;

		// Get assigned ID
		try {
			// The handler is looked up by this class's fully qualified name; if that fails the
			// exception is swallowed, server stays null and handleRequests returns at once, so
			// only the timeout ends the MIDlet.
			String id = this.getClass().getName();
			server = Registry.getServer(id);
			server.setListener(this);
			// Drains requests already queued when the MIDlet was launched, before any listener
			// notification arrives.
			handleRequests();
		} catch (Exception ioex) {
		}

		// Timeout
		String timeout = getAppProperty("TimeOut!");
		// The property is in seconds and applies only above 20, e.g. "30" gives 30000 ms while
		// "10" or an unparseable value keeps the 60000 ms default.
		if (timeout != null) {
			try {
				long to = Long.parseLong(timeout);
				if (to > 20) {
					timeoutMillis = to * 1000;
				}
			} catch (Exception e) {
			}
		}

		// Start worker
		Thread thread = new Thread(this);
		// The run loop on this object handles pending requests and decides when to shut down.
		thread.start();

	}

	/**
	 * Copies a bundled resource to a file, creating the parent directory as needed; an existing
	 * target is left untouched. Returns true when the target exists or was written and false on
	 * any exception, e.g. a resource that cannot be found.
	 */
	private boolean extractResource(String sourcePath, String targetPath) {
		try {
			// Make dir if needed
			int sep = targetPath.lastIndexOf('/');
			String path = targetPath.substring(0, sep);
			String dirPath = path + '/';
			FileConnection fc = (FileConnection) Connector.open(dirPath, Connector.READ_WRITE, false);
			if (!fc.exists()) {
				fc.mkdir();
			}
			fc.close();
			// Make file if needed and write data
			OutputStream out = null;
			fc = (FileConnection) Connector.open(targetPath, Connector.READ_WRITE, false);
			if (!fc.exists()) {
				fc.create();
				out = fc.openOutputStream();
				// Read source
				InputStream in = getClass().getResourceAsStream(sourcePath);
				byte readBuf[] = null;
				try {
					// The whole resource is read into one buffer sized by available().
					readBuf = new byte[in.available()];
					in.read(readBuf);
				} catch (Exception e) {
				}
				// Write
				out.write(readBuf);
				out.flush();
				out.close();
				in.close();
			}
			fc.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Synchronized so the startup call and listener callbacks do not drain the server at the same
	 * time. Returns early without a server or once run has begun shutting down, leaving requests
	 * with the server.
	 */
	public synchronized void handleRequests() {
		// Null-pointer protection
		if (server == null) {
			return;
		}
		// Shutdown flag protection:
		if (!running) {
			return;
		}
		// Read available request from server
		Invocation inv = null;
		do {
			// Non-blocking fetch; the loop ends at the first null, so each call takes everything
			// the server has queued.
			inv = server.getRequest(false);
			if (inv != null) {
				String action = inv.getAction();
				if (action.equals("download") || action.equals("upload")) {
					// The first transfer request with a URL fixes the image cache location and
					// builds the single worker; transfers queued before that have no worker to
					// wake.
					if (imageCache == null) {
						String url = inv.getURL();
						if (url != null) {
							imageCache = new ImageCache(url);
							if (worker == null) {
								// Build worker
								worker = new InvocationProcessor(server, transferRequests, imageCache, client);
							}
						}
					}
					synchronized (transferRequests) {
						transferRequests.addElement(inv);
						if (worker != null) {
							worker.wake();
						}
					}
				} else {
					// Other actions wait for the run thread, which handles them one by one in
					// processQueue.
					synchronized (pendingRequests) {
						pendingRequests.addElement(inv);
					}
				}
			}
		} while (inv != null);
	}

	/**
	 * Loops until timeoutMillis passes without activity; Math.abs makes a backward clock jump
	 * count as elapsed time. Pending requests are only taken while the worker is absent or idle,
	 * and a busy worker counts as activity.
	 */
	public void run() {
		long lastActiveTime = System.currentTimeMillis();
		while (Math.abs(System.currentTimeMillis() - lastActiveTime) < timeoutMillis) {
			try {
				int toProcess = 0;
				synchronized (pendingRequests) {
					toProcess = pendingRequests.size();
				}
				if (worker == null || worker.isIdle()) {
					if (toProcess > 0) {
						// The timer is reset before and after processing so a slow service call is
						// not counted as idle time.
						lastActiveTime = System.currentTimeMillis();

						processQueue();

						lastActiveTime = System.currentTimeMillis();
					} else {
						// Idle
						try {
							// Polls every 200 ms, e.g. with the 60000 ms default about 300 idle
							// passes end the loop.
							Thread.sleep(200);
						} catch (Exception e3) {
						}
					}
				} else {
					// Worker is busy, stay alive
					lastActiveTime = System.currentTimeMillis();
				}
			} catch (Exception ex) {
			}
		}
		// Shutting down
		running = false;
		// running was cleared just above so handleRequests stops queuing while the worker is
		// stopped and the MIDlet destroyed.
		try {
			if (worker != null) {
				worker.stop();
			}
			if (imageCache != null) {
				imageCache.trim();
			}
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception e) {
		}
	}

	/**
	 * Takes at most one pending request per call, builds its reply arguments by action, finishes
	 * it if a response is required, and returns 1, or 0 when the queue was empty. The worker is
	 * paused while the request is handled.
	 */
	private int processQueue() {
		int toProcess = 0;
		synchronized (pendingRequests) {
			toProcess = pendingRequests.size();
		}
		if (toProcess > 0) {
			// Flag worker
			if (worker != null) {
				worker.setPaused(true);
			}
			Invocation inv = null;
			synchronized (pendingRequests) {
				inv = (Invocation) pendingRequests.elementAt(0);
				pendingRequests.removeElementAt(0);
			}
			String action = inv.getAction();
			String url = inv.getURL();
			if (url != null && url.endsWith("/")) {// A trailing slash switches to direct resource URLs
				directResources = true;
				url = url.substring(0, url.length() - 1);
			}
			String args[] = inv.getArgs();
			// PROCESSING REQUEST BY ACTIONS:
			if (action.equals("info")) {
				// A session with a user id reports the user name; otherwise video size and length
				// limits are sent instead.
				if (client != null && client.session.userId != null) {
					args = new String[5];
					args[0] = "result=ok";
					args[1] = "auth:enabled=true";
					args[2] = "auth:sign-up-url=http://news.wap.sohu.com/blog/?pg=regist";
					args[3] = "user:name=" + client.session.userName;
					args[4] = "user:nickname=" + client.session.userName;
				} else {
					args = new String[5];
					args[0] = "result=ok";
					args[1] = "auth:enabled=true";
					args[2] = "auth:sign-up-url=http://news.wap.sohu.com/blog/?pg=regist";
					args[3] = "video:max-size=104857600";
					args[4] = "video:max-length=3600";
				}
				inv.setArgs(args);
				// The icon is copied next to the request URL and returned as the invocation URL;
				// if copying fails the original URL is kept.
				if (extractResource("/icon.jpg", url + "/icon.jpg")) {
					inv.setURL(url + "/icon.jpg");
				}
			} else if (action.equals("capabilities") && args.length > 0) {
				if (args[0].equals("item:type=item")) {
					args = new String[3];
					args[0] = "result=ok";
					args[1] = "item:type=item";
					args[2] = "capability:item:type=item;entry;credentials;album;content&mandatory=true";
				} else if (args[0].equals("item:type=credentials")) {
					args = new String[6];
					args[0] = "result=ok";
					args[1] = "item:type=credentials";
					args[2] = "capability:user:login=&mandatory=true";
					args[3] = "capability:user:password=&mandatory=true";
					args[4] = "capability:captcha:id=&mandatory=false";
					args[5] = "capability:captcha:response=&mandatory=false";
				} else if (args[0].equals("item:type=album")) {
					args = new String[5];
					args[0] = "result=ok";
					args[1] = "item:type=album";
					args[2] = "capability:album:title=&mandatory=true&max-value-length=100";
					args[3] = "capability:album:description=&mandatory=false&max-value-length=1000";
					args[4] = "capability:album:access=public&mandatory=false";
				} else if (args[0].equals("item:type=content")) {
					args = new String[4];
					args[0] = "result=ok";
					args[1] = "item:type=content";
					args[2] = "capability:content:description=&mandatory=false&max-value-length=1000";
					args[3] = "capability:album:id=&mandatory=true&max-value-length=1000";
				} else if (args[0].equals("item:type=comment")) {
					args = new String[1];
					args[0] = "result=not supported";
				}
				inv.setArgs(args);
			} else if (action.equals("sign-in")) {
				if (client == null) {
					client = new BlogAlbumClient("");
				}
				String login = Utils.getArgValue(args, "user:login=");
				String password = Utils.getArgValue(args, "user:password=");
				// The ScreenSize application property is passed to login, defaulting to 240x320
				// when absent or empty.
				String screenSize = getAppProperty("ScreenSize");
				if (screenSize == null || screenSize.length() == 0) {
					screenSize = "240x320";
				}
				int res = client.login(login, password, "0", screenSize);
				// A result of 1 succeeds; -1 becomes not authorized when the client has a message
				// and service error without one; any other value is a service error.
				if (res == 1) {
					args = new String[4];
					args[0] = "result=ok";
					args[1] = "auth:status=authorized";
					args[2] = "user:name=" + client.session.userName;
					args[3] = "user:nickname=" + client.session.userName;
					inv.setArgs(args);
				} else if (res == -1) {
					if (client.lastMessage == null) {
						args = new String[1];
						args[0] = "result=service error";
					} else {
						args = new String[2];
						args[0] = "result=not authorized";
						args[1] = "detailed-result=" + client.lastMessage;
					}
					inv.setArgs(args);

				} else {
					if (client.lastMessage == null) {
						args = new String[1];
						args[0] = "result=service error";
					} else {
						args = new String[2];
						args[0] = "result=service error";
						args[1] = "detailed-result=" + client.lastMessage;
					}
					inv.setArgs(args);
				}
			} else if (action.equals("sign-out")) {
				if (client == null) {
					client = new BlogAlbumClient("");
				}
				client.logout();
				args = new String[1];
				args[0] = "result=ok";
				inv.setArgs(args);
			} else if (action.equals("add")) {
				if (args.length > 0 && args[0].equals("item:type=album")) {
					AlbumList list = new AlbumList();
					String title = Utils.getArgValue(args, "album:title=");
					String description = Utils.getArgValue(args, "album:description=");
					int res = 0;
					if (client == null) {
						client = new BlogAlbumClient("");
					}
					// Create the album only when no album with this title was found
					if ((res = client.findPhotoSetByName(title, list)) == 0) {
						res = client.createPhotoSet(title, description, list);
					}
					Logger.log("Add album:" + res);
					// res is 1 both when an album with the title was found and when one was
					// created; either way the first key in list is reported.
					if (res == 1) {
						String keys[] = null;
						if ((keys = list.keys()) != null && keys.length > 0) {
							Album album = list.get(keys[0]);
							if (album == null) {
								// No album for first key
								args = new String[1];
								args[0] = "result=unknown error";
							} else {
								args = new String[6];
								args[0] = "result=ok";
								args[1] = "item:type=album";
								args[2] = "album:id=" + keys[0];
								args[3] = "album:title=" + album.getTitle();
								args[4] = "album:description=" + album.getSummary();
								args[5] = "album:timestamp=" + album.getTimestamp();
							}
						} else {
							args = new String[1];
							args[0] = "result=unknown error";
						}
					} else if (res == -1) {
						if (client.lastMessage == null) {
							args = new String[1];
							args[0] = "result=service error";
						} else {
							args = new String[2];
							args[0] = "result=service error";
							args[1] = "detailed-result=" + client.lastMessage;
						}
					} else {
						if (client.lastMessage == null) {
							args = new String[1];
							args[0] = "result=service error";
						} else {
							args = new String[2];
							args[0] = "result=service error";
							args[1] = "detailed-result=" + client.lastMessage;
						}
					}
				} else {
					args = new String[1];
					args[0] = "result=not supported";
				}
				// Set for every outcome, including non-album item types, which are refused.
				inv.setArgs(args);
			} else if (action.equals("update")) {
				// Not supported
				args = new String[1];
				args[0] = "result=not supported";
				inv.setArgs(args);
			} else if (action.equals("remove")) {
				// Not supported
				args = new String[1];
				args[0] = "result=not supported";
				inv.setArgs(args);
			} else if (action.equals("get")) {
				// Not supported
				args = new String[1];
				args[0] = "result=not supported";
				inv.setArgs(args);
			} else if (action.equals("list")) {
				// Each index stays -1 if its argument cannot be parsed.
				int startIndex = -1;
				int endIndex = -1;
				try {
					startIndex = Integer.parseInt(Utils.getArgValue(args, "list:start-entry="));
				} catch (Exception e) {
				}
				try {
					endIndex = Integer.parseInt(Utils.getArgValue(args, "list:end-entry="));
				} catch (Exception e) {
				}
				if (startIndex == -1 && endIndex == -1) {
					// -1. If both are not specified then the service shall return
					// all item available, starting from 0.
					startIndex = 0;
					endIndex = Integer.MAX_VALUE;
				}
				// If both -start-entry and -end-entry are specified the service
				// shall for
				// requests where either is negative or -start-entry is large
				// than -end-entry assume that that both values are invalid and
				// return error code "invalid request".
				if (startIndex < 0 || endIndex < 0 || endIndex <= startIndex) {
					// E.g. start 0 and end 10 pass; giving only one leaves the other at -1, and
					// start 5 with end 5 fails because an empty range counts as invalid.
					args = new String[1];
					args[0] = "result=invalid request";
					inv.setArgs(args);
				} else if (args.length > 0) {
					// Not null start and end indexes or both nulls - OK
					if (args[0].equals("item:type=album")) {
						AlbumList list = new AlbumList();
						if (client == null) {
							client = new BlogAlbumClient("");
						}
						boolean refresh = false;
						// A refresh is requested only when the fourth argument contains
						// force-refresh=true; that position is fixed.
						if (args != null && (args.length > 3)) {
							if (args[3].indexOf("force-refresh=true") > -1) {
								refresh = true;
							}
						}
						int res = 0;
						if ((endIndex - startIndex) > Integer.MAX_VALUE) {
							res = client.getAlbums(refresh, startIndex, startIndex + Integer.MAX_VALUE, list);
						} else {
							// The third argument is an entry count, e.g. start 0 and end 10 ask
							// for 10 albums; with neither given the count is Integer.MAX_VALUE.
							res = client.getAlbums(refresh, startIndex, endIndex - startIndex, list);
						}
						if (res == 1) {
							args = new String[4];
							args[0] = "result=ok";
							args[1] = "list:entry-count=" + list.getEntryCount();
							args[2] = "list:start-entry=" + startIndex;
							// end-entry is the start plus the albums actually returned, e.g. start
							// 0 with 5 albums gives 5.
							args[3] = "list:end-entry=" + (startIndex + list.size());

							// Each album becomes one invocation part carrying its seven item
							// arguments, while the main args carry the list summary.
							MultipartInvocation mi = MultipartInvocationFactory.getInstance(inv);
							try {
								String keys[] = list.keys();
								if (keys != null) {
									for (int i = 0; i < keys.length; i++) {
										Logger.log("album[" + i + "]=" + keys[i]);
										InvocationPart part = mi.addInvocationPart();

										String listKey = keys[i];
										Album album = list.get(listKey);
										String partArgs[] = new String[7];
										partArgs[0] = "item:type=album";
										partArgs[1] = "album:id=" + listKey;
										partArgs[2] = "album:timestamp=" + album.getTimestamp();
										partArgs[3] = "album:title=" + album.getTitle();
										partArgs[4] = "album:description=" + album.getSummary();
										partArgs[5] = "album:access=" + album.getAccess();
										// Direct mode sends the cover URL as is; otherwise it is
										// URL-encoded and given a JPEG type and a 72x72 size.
										if (directResources) {
											partArgs[6] = "resource:cover-image=" + album.getCover();
										} else {
											partArgs[6] = "resource:cover-image=" + AsyncHttpLoader.urlEncode(album.getCover()) + "&type=image/jpeg&width=72&height=72";
										}
										part.setArgs(partArgs);
									}
								} else {
									args = new String[1];
									args[0] = "result=service error";
								}
							} catch (Exception e) {
								// If building parts fails, the reply still says ok but with a 0 to
								// 0 range.
								args = new String[4];
								args[0] = "result=ok";
								args[1] = "list:entry-count=" + list.getEntryCount();
								args[2] = "list:start-entry=0";
								args[3] = "list:end-entry=0";
							}
						} else if (res == -1) {
							if (client.lastMessage == null) {
								args = new String[1];
								args[0] = "result=service error";
							} else {
								args = new String[2];
								args[0] = "result=service error";
								args[1] = "detailed-result=" + client.lastMessage;
							}
						} else {
							if (client.lastMessage == null) {
								args = new String[1];
								args[0] = "result=service error";
							} else {
								args = new String[2];
								args[0] = "result=service error";
								args[1] = "detailed-result=" + client.lastMessage;
							}
						}
					} else if (args[0].equals("item:type=content")) {
						// The album id selects whose photos are listed; refresh and range work as
						// for the album list.
						String id = Utils.getArgValue(args, "album:id=");

						Album album = new Album();

						if (client == null) {
							client = new BlogAlbumClient("");
						}
						boolean refresh = false;
						if (args != null && (args.length > 3)) {
							if (args[3].indexOf("force-refresh=true") > -1) {
								refresh = true;
							}
						}
						int res = 0;
						if ((endIndex - startIndex) > Integer.MAX_VALUE) {
							res = client.getPhotoSet(refresh, startIndex, startIndex + Integer.MAX_VALUE, id, album);
						} else {
							res = client.getPhotoSet(refresh, startIndex, endIndex - startIndex, id, album);
						}
						if (res == 1) {
							args = new String[4];
							args[0] = "result=ok";

							args[1] = "list:entry-count=" + album.getEntryCount();
							args[2] = "list:start-entry=" + startIndex;
							args[3] = "list:end-entry=" + (startIndex + album.size());

							MultipartInvocation mi = MultipartInvocationFactory.getInstance(inv);
							try {
								String keys[] = album.keys();
								if (keys != null) {
									for (int i = 0; i < keys.length; i++) {
										InvocationPart part = mi.addInvocationPart();

										Photo photo = album.getPhoto(keys[i]);
										String partArgs[] = new String[8];
										partArgs[0] = "item:type=content";
										partArgs[1] = "content:id=" + keys[i];
										partArgs[2] = "content:timestamp=" + photo.getTimestamp();
										partArgs[3] = "content:description=" + photo.getDescription();
										partArgs[4] = "content:title=" + photo.getDescription();
										partArgs[5] = "content:medium=image";
										// Outside direct mode content is requested at 320x240 and
										// thumbnails at 72x54.
										if (directResources) {
											partArgs[6] = "resource:content=" + photo.getContent();
										} else {
											partArgs[6] = "resource:content=" + AsyncHttpLoader.urlEncode(photo.getContent()) + "&type=image/jpeg&width=320&height=240";
										}
										if (directResources) {
											partArgs[7] = "resource:thumbnail=" + photo.getThumbnail();
										} else {
											partArgs[7] = "resource:thumbnail=" + AsyncHttpLoader.urlEncode(photo.getThumbnail()) + "&type=image/jpeg&width=72&height=54";
										}
										part.setArgs(partArgs);
									}
								} else {
									args = new String[1];
									args[0] = "result=service error";
								}
							} catch (Exception e) {
							}
						} else if (res == -1) {
							if (client.lastMessage == null) {
								args = new String[1];
								args[0] = "result=service error";
							} else {
								args = new String[2];
								args[0] = "result=service error";
								args[1] = "detailed-result=" + client.lastMessage;
							}
						} else {
							if (client.lastMessage == null) {
								args = new String[1];
								args[0] = "result=service error";
							} else {
								args = new String[2];
								args[0] = "result=service error";
								args[1] = "detailed-result=" + client.lastMessage;
							}
						}
					} else if (args[0].equals("item:type=comment")) {
						args = new String[1];
						args[0] = "result=not supported";
					}
					// Reached for every item type; an unlisted one sends the received args back,
					// and an empty args array skips this branch so the invocation keeps its
					// arguments.
					inv.setArgs(args);
				}
			} else if (action.equals("cancel")) {
				args = new String[1];
				args[0] = "result=ok";
				inv.setArgs(args);
			}
			// Every reply is finished with status OK; success or failure is carried only in the
			// result argument.
			if (inv.getResponseRequired()) {
				server.finish(inv, Invocation.OK);
			}
		} else {
			return 0;
		}
		// Flag worker
		if (worker != null) {
			// Reached only after a request was handled; an empty queue returns earlier without
			// touching the worker.
			worker.setPaused(false);
		}
		return 1;
	}

	/**
	 * Called by the registry when new requests arrive; errors are logged rather than passed on.
	 */
	public void invocationRequestNotify(ContentHandlerServer server) {
		try {
			handleRequests();
		} catch (Exception e) {
			Logger.log("Handle invocation error: " + e);
		}
	}

	public static final int MAX_ITEM = Integer.MAX_VALUE;
}
