/*
 * Drives the album handler end to end through HandlerHarness and checks each answer's args and
 * parts against the request log of the local API server. It signs in once for the whole class,
 * then each test sends actions such as capabilities, add, list, upload and download. All tests
 * share one handler and one server, so each test uses its own album titles. Request counts are
 * compared only as before and after values within a single test. A cached answer is proven by
 * taking the server's request count, repeating the action and asserting that the count did not
 * grow.
 */
package com.sonyericsson.sohualbum;

import static com.sonyericsson.sohualbum.HandlerHarness.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.content.Invocation;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.sonyericsson.content.ContentHandlerProgress;

import host.WebAlbumHost;
import unnamed.AsyncHttpLoader;

/** Capabilities, albums, their content, transfers and the actions answered as they stand. */
public class AlbumJobsTest {

    /**
     * Each test gets 120 seconds, so a request that is never answered fails that test instead of
     * hanging the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /**
     * Runs once for the class: it starts the server and the handler, then signs in, and every
     * later test relies on that session.
     */
    @BeforeClass
    public static void startAndSignIn() throws Exception {
        start();
        // Index 0 of an answer's args holds the result, so a refused sign-in fails the class
        // before any test runs.
        assertEquals("result=ok", signIn().getArgs()[0]);
    }

    /**
     * Sends an add of an album whose description is About plus the title, asserts that it
     * succeeded and returns the new id read from the album:id= arg.
     */
    private static String addAlbum(String title) throws InterruptedException {
        String[] args = invoke("add", "item:type=album", "album:title=" + title,
                "album:description=About " + title).getArgs();
        assertEquals("result=ok", args[0]);
        return arg(args, "album:id=");
    }

    private static Invocation list(String... args) throws InterruptedException {
        return invoke("list", args);
    }

    /**
     * Checks capability answers by position: for credentials the mandatory login is third, album
     * answers exactly five args, content and item echo their type second, and comment is refused
     * as not supported.
     */
    @Test
    public void capabilitiesOfEachItemTypeAndCommentNotSupported() throws Exception {
        assertEquals("capability:user:login=&mandatory=true", invoke("capabilities", "item:type=credentials").getArgs()[2]);
        assertEquals(5, invoke("capabilities", "item:type=album").getArgs().length);
        assertEquals("item:type=content", invoke("capabilities", "item:type=content").getArgs()[1]);
        assertEquals("item:type=item", invoke("capabilities", "item:type=item").getArgs()[1]);
        assertEquals("result=not supported", invoke("capabilities", "item:type=comment").getArgs()[0]);
    }

    @Test
    public void requestsWithoutArgsOrUrlAreAnsweredAndTheHandlerGoesOn() throws Exception {
        assertEquals(Invocation.OK, invoke("capabilities").getStatus());
        assertEquals(Invocation.OK, invoke("list").getStatus());
        assertEquals("result=not supported", invoke("add").getArgs()[0]);
        // A second WebAlbumHost sends info with a null URL and empty args, and it must still be
        // answered ok.
        assertEquals("result=ok", new WebAlbumHost().invoke("info", null, new String[0], null).getArgs()[0]);
        assertEquals("result=ok", invoke("cancel").getArgs()[0]);
    }

    /**
     * Once a forced refresh has put Trip into the cached list, adding Trip again returns the
     * existing album, and an empty title is answered with a service error.
     */
    @Test
    public void addCreatesAnAlbumAndReusesItFromTheCachedList() throws Exception {
        String id = addAlbum("Trip");
        list("item:type=album", "list:start-entry=0", "list:end-entry=50", "force-refresh=true");
        String[] again = invoke("add", "item:type=album", "album:title=Trip", "album:description=").getArgs();
        // In the add answer, position 2 holds the id and position 4 the description, which keeps
        // the first add's text rather than the empty one just sent.
        assertEquals("album:id=" + id, again[2]);
        assertEquals("album:description=About Trip", again[4]);
        assertEquals("result=service error", invoke("add", "item:type=album", "album:title=", "album:description=").getArgs()[0]);
    }

    /**
     * Lists albums once and checks the new album's title, description and cover URL built from its
     * id. A second identical list must come from the cache, and only force-refresh=true reaches
     * the server again.
     */
    @Test
    public void listOfAlbumsIsCachedUntilForceRefresh() throws Exception {
        String id = addAlbum("Listed");
        Invocation first = list("item:type=album", "list:start-entry=0", "list:end-entry=50");
        assertEquals("result=ok", first.getArgs()[0]);
        String entries = arg(first.getArgs(), "list:entry-count=");
        String[] album = null;
        // The parts are searched by the id in arg 1 because other tests may have added albums
        // first, so the new album's position is not fixed.
        for (int i = 0; i < parts(first); i++) {
            if (("album:id=" + id).equals(part(first, i).getArgs()[1])) {
                album = part(first, i).getArgs();
            }
        }
        assertEquals("album:title=Listed", album[3]);
        assertEquals("album:description=About Listed", album[4]);
        assertEquals("resource:cover-image=http://api.blog.sohu.com/wap/image/cover/" + id, album[6]);

        // If the repeated list went to the server, this log would grow and the next assertion
        // would fail.
        int requests = standIn.getRequests().size();
        Invocation cached = list("item:type=album", "list:start-entry=0", "list:end-entry=50");
        assertEquals(requests, standIn.getRequests().size());
        assertEquals(parts(first), parts(cached));
        assertEquals(entries, arg(cached.getArgs(), "list:entry-count="));

        list("item:type=album", "list:start-entry=0", "list:end-entry=50", "force-refresh=true");
        // Each log entry is the method, the path and the m= parameter, so this shows that the
        // forced list was sent.
        assertEquals("POST /wap/photo/ m=listphotoset", standIn.getRequests().lastElement());
    }

    /**
     * A start equal to the end and a negative start are both refused. With no range given, the
     * answer starts at entry 0 and its entry count equals the number of parts returned.
     */
    @Test
    public void listRangeIsChecked() throws Exception {
        assertEquals("result=invalid request", list("item:type=album", "list:start-entry=5", "list:end-entry=5").getArgs()[0]);
        assertEquals("result=invalid request", list("item:type=album", "list:start-entry=-2", "list:end-entry=4").getArgs()[0]);
        addAlbum("Range");
        Invocation all = list("item:type=album");
        assertEquals("list:start-entry=0", all.getArgs()[2]);
        assertEquals(arg(all.getArgs(), "list:entry-count="), String.valueOf(parts(all)));
    }

    /**
     * A 1600 by 1200 photo is stored at 800 by 600, which keeps the 4:3 ratio with the longer side
     * at 800. The upload must report a positive byte total and leave no descriptor open on the
     * source file.
     */
    @Test
    public void uploadScalesToLongerSide800AndCachesPreviewAndThumbnail() throws Exception {
        String album = addAlbum("Upload");
        String big = photo("big.jpg", 1600, 1200);
        Invocation upload = transfer("upload", new String[] {big, "album:id=" + album, "content:description=Beach"});
        assertEquals("result=ok", upload.getArgs()[0]);
        assertTrue(part(upload, 0).getArgs()[1].matches("transfer-item:total-nr-bytes=[1-9][0-9]*"));
        // Exactly one progress report is recorded for the whole upload.
        assertEquals(1, ContentHandlerProgress.getReports(upload).size());
        assertEquals(0, openHandles(file(big)));

        Invocation content = list("item:type=content", "album:id=" + album, "list:start-entry=0", "list:end-entry=10");
        String url = arg(part(content, 0).getArgs(), "resource:content=");
        BufferedImage stored = ImageIO.read(new URL(url));
        assertEquals(800, stored.getWidth());
        assertEquals(600, stored.getHeight());

        // Downloading the content and thumbnail right after the upload must make no request at
        // all. The cached content copy is 320 wide and the thumbnail 72 wide.
        int requests = standIn.getRequests().size();
        Invocation download = transfer("download", new String[] {url},
                new String[] {arg(part(content, 0).getArgs(), "resource:thumbnail=")});
        assertEquals(320, ImageIO.read(file(part(download, 0).getURL())).getWidth());
        assertEquals(72, ImageIO.read(file(part(download, 1).getURL())).getWidth());
        assertEquals(requests, standIn.getRequests().size());
    }

    /**
     * Uploads twelve photos, 40 to 51 pixels wide, in one transfer. A list then reports 12 entries
     * in 12 parts, and the same list repeated must come from the cache with the end entry answered
     * as 12, not the 20 asked for.
     */
    @Test
    public void contentListOfTwelvePhotosComesBackWholeFromTheChunkedCache() throws Exception {
        String album = addAlbum("Twelve");
        String[][] parts = new String[12][];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new String[] {photo("p" + i + ".jpg", 40 + i, 30), "album:id=" + album, "content:description=Photo " + i};
        }
        assertEquals("result=ok", transfer("upload", parts).getArgs()[0]);

        String[] args = {"item:type=content", "album:id=" + album, "list:start-entry=0", "list:end-entry=20"};
        Invocation fetched = list(args);
        assertEquals("list:entry-count=12", fetched.getArgs()[1]);
        assertEquals(12, parts(fetched));
        int requests = standIn.getRequests().size();
        Invocation cached = list(args);
        assertEquals(requests, standIn.getRequests().size());
        assertEquals("list:end-entry=12", cached.getArgs()[3]);
        // The cached parts may come back in a different order, so each part's args 1, 3 and 7 are
        // joined into a key. Each cached key must remove one fetched key, which catches a missing
        // or a duplicated photo.
        Vector ids = new Vector();
        for (int i = 0; i < 12; i++) {
            ids.addElement(part(fetched, i).getArgs()[1] + " " + part(fetched, i).getArgs()[3]
                    + " " + part(fetched, i).getArgs()[7]);
        }
        for (int i = 0; i < 12; i++) {
            assertTrue(ids.removeElement(part(cached, i).getArgs()[1] + " " + part(cached, i).getArgs()[3]
                    + " " + part(cached, i).getArgs()[7]));
        }
    }

    /** How many of this process's file descriptors are open on that file */
    private static int openHandles(File file) throws IOException {
        int count = 0;
        // The path is made canonical so that it compares equal to the fully resolved link targets.
        java.nio.file.Path path = file.getCanonicalFile().toPath();
        // Each entry in /proc/self/fd is a symbolic link to the file that descriptor holds open,
        // so this count needs a /proc file system.
        File[] descriptors = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < descriptors.length; i++) {
            // A descriptor can close between the listing and the link read, which throws, and that
            // descriptor is then not counted.
            try {
                if (Files.readSymbolicLink(descriptors[i].toPath()).equals(path)) {
                    count++;
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return count;
    }

    /**
     * Builds a download URL for an album's cover: the URL-encoded cover address followed by type,
     * width and height parameters asking for 72 by 72.
     */
    private static String cover(String album) {
        return AsyncHttpLoader.urlEncode("http://api.blog.sohu.com/wap/image/cover/" + album)
                + "&type=image/jpeg&width=72&height=72";
    }

    /**
     * Downloads in one transfer the cover of an album with one photo and the cover of an empty
     * album. Each misses the cache and reaches the server in part order, the files land under
     * cache/, and a second download of the same cover returns the same path without a request.
     */
    @Test
    public void downloadStoresInTheCacheAndServesTheSecondFromIt() throws Exception {
        String album = addAlbum("Download");
        String empty = addAlbum("Empty");
        transfer("upload", new String[] {photo("d.jpg", 200, 100), "album:id=" + album});
        String cover = cover(album);
        Invocation first = transfer("download", new String[] {cover}, new String[] {cover(empty)});
        assertEquals("result=ok", first.getArgs()[0]);
        Vector requests = standIn.getRequests();
        // The two cover requests are the last two in the log, in the order of the parts.
        assertEquals("POST /wap/image/cover/" + album, requests.elementAt(requests.size() - 2));
        assertEquals("POST /wap/image/cover/" + empty, requests.lastElement());
        String path = part(first, 0).getURL();
        assertTrue(path.startsWith(URL + "cache/"));
        assertEquals(800, ImageIO.read(file(path)).getWidth());
        // an album with no photos has the stand-in's blank default cover
        assertEquals(72, ImageIO.read(file(part(first, 1).getURL())).getWidth());
        // A report line reads "part 0:" followed by the args, so after splitting on spaces, token
        // 2 is the first arg of part 0.
        assertEquals("transfer-item:state=completed", ContentHandlerProgress.getReports(first).elementAt(0)
                .toString().split(" ")[2]);

        // The log size after the first download; the repeated download must leave it unchanged.
        int answered = requests.size();
        assertEquals(path, part(transfer("download", new String[] {cover}), 0).getURL());
        assertEquals(answered, standIn.getRequests().size());

        // URLs that differ only after non-ASCII text are cached apart
        ImageCache cache = new ImageCache("file:///c:/other/");
        assertFalse(cache.getCachePath("http://img.example/北京/a1").equals(cache.getCachePath("http://img.example/北京/a2")));
    }

    /**
     * Cancel is answered ok, and update, remove and get of an album are each answered as not
     * supported.
     */
    @Test
    public void cancelUpdateRemoveAndGetAnswerAsTheCodeSays() throws Exception {
        assertEquals("result=ok", invoke("cancel").getArgs()[0]);
        assertEquals("result=not supported", invoke("update", "item:type=album").getArgs()[0]);
        assertEquals("result=not supported", invoke("remove", "item:type=album").getArgs()[0]);
        assertEquals("result=not supported", invoke("get", "item:type=album").getArgs()[0]);
    }
}
