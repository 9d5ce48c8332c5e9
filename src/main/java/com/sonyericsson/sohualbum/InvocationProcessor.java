/*
 * Runs a background thread that takes content-handler invocations off a shared queue and carries
 * out "upload" and "download" actions one at a time. The constructor starts the thread at once.
 * Callers add invocations to the Vector and call wake() so the thread returns from its wait, and
 * stop() ends the loop. An upload scales each local JPEG, sends it with BlogAlbumClient and puts
 * smaller copies into ImageCache. A download serves each part from ImageCache, or fetches it and
 * caches it first. Each part's outcome is written into its InvocationPart as state and byte counts
 * before progress is reported to the ContentHandlerServer.
 */
package com.sonyericsson.sohualbum;

import com.sonyericsson.content.ContentHandlerProgress;
import com.sonyericsson.content.InvocationPart;
import com.sonyericsson.content.MultipartInvocation;
import com.sonyericsson.content.MultipartInvocationFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.AsyncHttpLoader;
import unnamed.BlogAlbumClient;
import unnamed.Photo;

public final class InvocationProcessor implements Runnable {

    /**
     * Loop condition for run(); stop() clears it, and the thread finishes the invocation it is
     * working on before leaving.
     */
    private boolean running = true;
    /**
     * True only while run() is executing, so stop() can poll it to know the thread has left its
     * loop.
     */
    private boolean active = false;
    /**
     * False from taking an invocation off the queue until that invocation has been finished.
     */
    private boolean idle = true;
    private boolean paused = false;
    private ContentHandlerServer handler = null;
    /**
     * Shared with the code that adds invocations; items are removed here under the Vector's own
     * lock.
     */
    private Vector queue = null;
    private ImageCache cache = null;
    private BlogAlbumClient source = null;

    InvocationProcessor(final ContentHandlerServer handler,
                               final Vector queue,
                               final ImageCache imageCache,
                               final BlogAlbumClient imageSource)
    {
        this.handler = handler;
        cache = imageCache;
        source = imageSource;
        this.queue = queue;
        // Started only after every field is assigned, because run() reads queue, cache and source
        // straight away.
        Thread s = new Thread(this);
        s.start();
    }

    /**
     * Sets the Processor paused.
     *
     * @param b If true the processor will be halted.
     */
    public final void setPaused(final boolean b)
    {
        paused = b;
    }

    /**
     * Returns the sate of the processor.
     *
     * @return True if the processor is doing nothing.
     */
    public final boolean isIdle()
    {
        return idle;
    }

    /**
     * Signals the InvocationProcessor to stop running and waits until it has stopped.
     *
     * @return always false.
     */
    public final boolean stop()
    {
        // Polls every 20 ms and calls wake() each time, so a thread blocked in wait() returns,
        // sees running false and clears active.
        running = false;
        while (active) {
            try {
                wake();
                Thread.sleep(20);
            } catch (Exception e) {
                // Sleep error.
            }
        }
        return false;
    }

    /**
     * Closes a file connection, if one was opened.
     */
    private static void close(final FileConnection fc)
    {
        // Close errors are ignored so the caller's finally block never throws.
        if (fc != null) {
            try {
                fc.close();
            } catch (Exception e) {
                // Could not close the file.
            }
        }
    }

    /**
     * Wakes the Invocation Processor.
     */
    public final void wake()
    {
        // notify() must be called while holding this object's monitor, which is the same monitor
        // run() waits on.
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception ex) {
                // Could not notify.
            }

        }
    }

    /**
     * Runs the Invocation Processor.
     */
    public final void run()
    {
        active = true;
        // Loop while set as running.
        while (running) {
            // Test if there is work to do and if not wait for notification.
            if (queue.size() == 0) {
                // Blocks only when there is nothing to do; a wake() from stop() can return here
                // with the queue still empty.
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (Exception e) {
                        // Wait error.
                    }
                }
            }

            // Test if paused and wait until unpaused.
            while (running && paused) {
                // Polls every 80 ms instead of waiting, so clearing paused needs no notify, and
                // stop() still ends the pause.
                try {
                    Thread.sleep(80);
                } catch (Exception e) {
                    // Sleep error.
                }
            }

            // Checked again because the thread may have woken only for stop() or with an empty
            // queue.
            if (running && queue.size() > 0) {
                // Get the current invocation.
                idle = false;
                Invocation inv = null;
                synchronized (queue) {
                    // Reading and removing element 0 under one lock keeps another thread from
                    // changing the head in between.
                    inv = (Invocation) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                // Get the action.
                String action = inv.getAction();

                // Get the url.
                String url = inv.getURL();
                // Removes one trailing slash, so "x/" becomes "x".
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }

                // Get the arguments.
                String[] args = inv.getArgs();

                // Get the data.
                byte[] data = inv.getData();

                String userId = null;

                // Check which action to execute based on the name of the action.
                if (action.equals("upload")) {
                    // The first invocation argument is passed back with the result as the second
                    // result argument.
                    userId = args[0];
                    // Holds the result of the last uploadPhoto call; if no part reaches the
                    // upload, including when there are no parts, it stays 0 and the invocation
                    // gets a service error.
                    int uploadResult = 0;
                    MultipartInvocation mi = MultipartInvocationFactory.getInstance(inv);
                    for (int y = 0; y < mi.getNumberOfInvocationParts(); y++) {
                        InvocationPart ip = mi.getInvocationPartAt(y);

                        String partUrl = ip.getURL();
                        // Cuts the query tail that starts with the type and width parameters; it
                        // is only cut when it is found after the first character.
                        int p = partUrl.indexOf("&type=image/jpeg&width=");
                        if (p > 0) {
                            partUrl = partUrl.substring(0, p);
                        }
                        partUrl = AsyncHttpLoader.urlDecode(partUrl);
                        String[] partArgs = ip.getArgs();
                        data = null;

                        String filename = null;
                        FileConnection fc = null;
                        try {
                            fc = (FileConnection) Connector.open(partUrl);
                            filename = fc.getName();
                            InputStream is = fc.openInputStream();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The longer side of the copy sent to the service becomes 800 pixels,
                            // so a 1600x1200 photo is sent as 800x600.
                            Utils.scaleImage(is, baos, 800, 600, true);
                            is.close();
                            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                            // Copies the scaled bytes into an array of exactly the written length.
                            data = new byte[bais.available()];
                            bais.read(data);
                        } catch (Exception ex) {
                            data = null;
                            // Failed to read the file from disk.
                        } finally {
                            close(fc);
                        }

                        // If no data was found set the key as failed.
                        if (data == null) {
                            // A part that could not be read is still marked completed, but with
                            // zero bytes and an empty URL.
                            String[] reportProgressArgs = {
                                                              "transfer-item:state=completed",
                                                              "transfer-item:total-nr-bytes=" + 0,
                                                              "transfer-item:current-nr-bytes=" + 0,
                                                          };
                            ip.setArgs(reportProgressArgs);
                            ip.setURL("");
                        } else {

                            Photo photo = new Photo();
                            // Album id and description are read from the part's own arguments; the
                            // Photo object is passed in and supplies the cache keys used below.
                            uploadResult = source.uploadPhoto(filename,
                                    Utils.getArgValue(partArgs, "album:id="),
                                    Utils.getArgValue(partArgs, "content:description="), data, photo);

                            // A result of 1 counts as success, and the byte counts report the size
                            // of the scaled data that was sent.
                            if (uploadResult == 1) {
                                String[] reportProgressArgs = {"transfer-item:state=completed",
                                        "transfer-item:total-nr-bytes=" + data.length,
                                        "transfer-item:current-nr-bytes=" + data.length,
                                };

                                // Write a preview image to cache.
                                FileConnection fc1 = null;
                                try {
                                    fc1 = (FileConnection) Connector.open(partUrl);
                                    InputStream is1 = fc1.openInputStream();
                                    ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                                    Utils.scaleImage(is1, baos1, 320, 240, true);
                                    is1.close();
                                    ByteArrayInputStream bais1 = new ByteArrayInputStream(baos1.toByteArray());
                                    byte[] data1 = new byte[bais1.available()];
                                    bais1.read(data1);
                                    // Caches a copy whose longer side is 320 pixels under the
                                    // photo's content key; any failure here leaves the part
                                    // reported as a success.
                                    cache.put(photo.getContent(), data1);
                                } catch (Exception ex2) {
                                    // Failed to read preview image from disk.
                                } finally {
                                    close(fc1);
                                }

                                // Write a thumbnail to cache.
                                FileConnection fc2 = null;
                                try {
                                    fc2 = (FileConnection) Connector.open(partUrl);
                                    InputStream is2 = fc2.openInputStream();
                                    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                                    Utils.scaleImage(is2, baos2, 72, 54, true);
                                    is2.close();
                                    ByteArrayInputStream bais2 = new ByteArrayInputStream(baos2.toByteArray());
                                    byte[] data2 = new byte[bais2.available()];
                                    bais2.read(data2);
                                    // Same as the preview above, with the longer side at 72 pixels
                                    // and the thumbnail key.
                                    cache.put(photo.getThumbnail(), data2);
                                } catch (Exception ex1) {
                                    // Failed to read thumbnail from disk.
                                } finally {
                                    close(fc2);
                                }
                                ip.setArgs(reportProgressArgs);
                            } else {
                                String[] reportProgressArgs = {"transfer-item:state=completed",
                                        "transfer-item:total-nr-bytes=" + 0,
                                        "transfer-item:current-nr-bytes=" + 0,
                                };
                                ip.setArgs(reportProgressArgs);
                                // A failed upload clears the URL with null, while a failed file
                                // read above sets it to an empty string.
                                ip.setURL(null);
                            }
                        }
                        // Progress is reported after each part, with the whole invocation.
                        ContentHandlerProgress.reportProgress(handler, inv);
                    }
                    String[] resarg = {"result=ok", userId};
                    // Only the last upload decides the overall result; the service message is
                    // added as a detailed result when the client recorded one.
                    if (uploadResult != 1) {
                        if (source.lastMessage == null) {
                            resarg = new String[1];
                            resarg[0] = "result=service error";
                        } else {
                            resarg = new String[2];
                            resarg[0] = "result=service error";
                            resarg[1] = "detailed-result=" + source.lastMessage;
                        }
                    }
                    inv.setArgs(resarg);
                } else if (action.equals("download")) {
                    userId = args[0];

                    MultipartInvocation mi = MultipartInvocationFactory.getInstance(inv);
                    for (int x = 0; x < mi.getNumberOfInvocationParts(); x++) {
                        // Get the InvocationPart.
                        InvocationPart ip = mi.getInvocationPartAt(x);
                        // Reuses the url variable for each part's URL.
                        url = ip.getURL();

                        // Strip the image type and width parameters.
                        int p = url.indexOf("&type=image/jpeg&width=");
                        if (p > 0) {
                            url = url.substring(0, p);
                        }
                        url = AsyncHttpLoader.urlDecode(url);

                        // Decode once more to get the cache key.
                        String cacheKey = AsyncHttpLoader.urlDecode(url);

                        // getFileSize returns -1 when the file is missing or cannot be opened, so
                        // 0 or more means a cache hit and the cached file is served by its path.
                        long size = cache.getFileSize(cacheKey);
                        if (size >= 0) {
                            String[] reportProgressArgs = {
                                                              "transfer-item:state=completed",
                                                              "transfer-item:total-nr-bytes=" + size,
                                                              "transfer-item:current-nr-bytes=" + size,
                                                          };
                            ip.setURL(cache.getCachePath(cacheKey));
                            ip.setArgs(reportProgressArgs);
                        } else {
                            data = null;

                            // Fetch The Image.
                            try {
                                // An exception from the fetch leaves data null, so it is handled
                                // like an image that was not found.
                                data = source.fetchImage(cacheKey);
                            } catch (Exception ex) {
                                // No data was loaded.
                            }
                            // If no data was found set the key as failed.
                            if (data == null) {
                                String[] reportProgressArgs = {
                                                                  "transfer-item:state=completed",
                                                                  "transfer-item:total-nr-bytes=" + 0,
                                                                  "transfer-item:current-nr-bytes=" + 0,
                                                              };
                                ip.setArgs(reportProgressArgs);
                                ip.setURL("");
                            } else {
                                String[] reportProgressArgs = {"transfer-item:state=completed",
                                                      "transfer-item:total-nr-bytes=" + data.length,
                                                      "transfer-item:current-nr-bytes=" + data.length,};
                                // Stores the fetched bytes and points the part at the cache file,
                                // reporting the full fetched length.
                                cache.put(cacheKey, data);
                                ip.setURL(cache.getCachePath(cacheKey));
                                ip.setArgs(reportProgressArgs);
                            }
                        }
                    }

                    // Report progress.
                    ContentHandlerProgress.reportProgress(handler, inv);

                    // Set the result args.
                    String[] resarg = {"result=ok", userId};
                    // Download always reports "result=ok"; the outcome of each part is carried
                    // only in its own state arguments.
                    inv.setArgs(resarg);
                }
                // Inform the ContentHandler if requested.
                if (inv.getResponseRequired()) {
                    try {
                        // Status is always Invocation.OK; for uploads, failure is carried in the
                        // result arguments set above.
                        handler.finish(inv, Invocation.OK);
                    } catch (Exception semex) {
                        // Could not signal the ContentHandler.
                    }
                }
                // Reset only after finish(), so isIdle() stays false until the handler has been
                // told the invocation is done.
                idle = true;
            }
        }
        // Cleared after the loop ends, which releases the polling loop in stop().
        active = false;
    }
}
