/*
 * Lets the handler end on its own when idle, then restarts it in the same JVM and checks what is
 * kept. The signed-in session survives, and so does the image cache index written to CACHESTORE. A
 * file in the cache folder that no download made is deleted at restart.
 */
package com.sonyericsson.sohualbum;

import static com.sonyericsson.sohualbum.HandlerHarness.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.content.Invocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import host.WebAlbumHost;

public class IdleShutdownTest {

    @Rule
    public Timeout timeout = Timeout.seconds(180);

    @Test
    public void handlerEndsWhenIdleSavingCacheAndKeepsSessionAndCacheOverRestart() throws Exception {
        start();
        assertEquals("result=ok", signIn().getArgs()[0]);
        String album = arg(invoke("add", "item:type=album", "album:title=Trip", "album:description=").getArgs(), "album:id=");
        transfer("upload", new String[] {photo("a.jpg", 400, 300), "album:id=" + album});
        String cover = "http://api.blog.sohu.com/wap/image/cover/" + album;
        Invocation download = transfer("download", new String[] {cover});
        File cached = file(part(download, 0).getURL());
        assertTrue(cached.exists());
        // A cache file that no download produced; after the restart it must be gone.
        File orphan = new File(cached.getParentFile(), "0123456789abcdef0123456789abcdef.jpg");
        orphan.createNewFile();

        // Polls until the handler stops by itself, and more than 50 seconds must have passed, so
        // it does not stop right after the last request.
        long start = System.currentTimeMillis();
        while (WebAlbumHost.handlerRunning()) {
            Thread.sleep(200);
        }
        assertTrue(System.currentTimeMillis() - start > 50000);
        assertTrue(file(URL + "CACHESTORE").exists());

        // Restart: the session comes from RMS, the image cache from CACHESTORE
        WebAlbumHost.startHandler(new String[0]);
        assertTrue(WebAlbumHost.handlerRunning());
        assertEquals("user:name=alice", invoke("info").getArgs()[3]);
        int requests = standIn.getRequests().size();
        // The same cover downloaded after the restart must resolve to the same cached file with no
        // new server request.
        download = transfer("download", new String[] {cover});
        assertEquals(cached, file(part(download, 0).getURL()));
        assertEquals(requests, standIn.getRequests().size());
        assertFalse(orphan.exists());
    }
}
