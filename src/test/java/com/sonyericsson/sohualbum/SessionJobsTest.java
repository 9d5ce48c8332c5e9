/*
 * Walks one session through the handler in test-name order, a_ to f_, because each step uses the
 * state the one before it left. The steps are info before sign-in, a refused then an accepted
 * sign-in, sign-out, a server that has forgotten its sessions, a server that is down, and sign-out
 * after pause and resume. The server's request log shows when the handler signs in again by
 * itself.
 */
package com.sonyericsson.sohualbum;

import static com.sonyericsson.sohualbum.HandlerHarness.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.content.Invocation;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import host.WebAlbumHost;

/** Start, info, sign-in and sign-out, and the session rules; in order, as a user goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionJobsTest {

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /**
     * A forced-refresh album list, used to make the handler send a request to the server.
     */
    private static final String[] LIST = {"item:type=album", "list:start-entry=0", "list:end-entry=10",
        "force-refresh=true"};

    @BeforeClass
    public static void startHandler() throws Exception {
        start();
    }

    @Test
    public void a_startedHandlerServesInfoWithVideoLimitsAndIcon() throws Exception {
        assertTrue(WebAlbumHost.handlerRunning());
        Invocation info = invoke("info");
        assertEquals("result=ok", info.getArgs()[0]);
        // 104857600 bytes is 100 times 1024 times 1024.
        assertEquals("104857600", arg(info.getArgs(), "video:max-size="));
        // Before any sign-in the info answer carries no user name.
        assertNull(arg(info.getArgs(), "user:name="));
        assertEquals(URL + "icon.jpg", info.getURL());
        assertTrue(file(info.getURL()).length() > 0);
    }

    @Test
    public void b_signInRefusedThenAuthorizedWithLoginAsName() throws Exception {
        String[] refused = invoke("sign-in", "user:login=alice", "user:password=wrong").getArgs();
        assertEquals("result=not authorized", refused[0]);
        assertEquals("Wrong login name or password", arg(refused, "detailed-result="));

        String[] ok = signIn().getArgs();
        assertEquals("auth:status=authorized", ok[1]);
        assertEquals("alice", arg(ok, "user:name="));
        assertEquals("alice", arg(invoke("info").getArgs(), "user:name="));
    }

    @Test
    public void c_signOutMakesTheNextRequestSignInAgain() throws Exception {
        signIn();
        assertEquals("result=ok", invoke("sign-out").getArgs()[0]);
        // After sign-out, the first logged request of the list must be a login and the last must
        // be the list itself.
        int before = standIn.getRequests().size();
        invoke("list", LIST);
        Vector requests = standIn.getRequests();
        assertEquals("POST /wap/login/", requests.elementAt(before));
        assertEquals("POST /wap/photo/ m=listphotoset", requests.lastElement());
    }

    @Test
    public void d_sessionFailureIsAnsweredThenTheClientSignsInAgain() throws Exception {
        signIn();
        // A new server on the same port has forgotten the session, so the first add fails with a
        // detail that mentions the session. The retry must then succeed after a fresh login.
        startStandIn();
        String[] add = {"item:type=album", "album:title=After restart", "album:description="};
        String[] failed = invoke("add", add).getArgs();
        assertEquals("result=service error", failed[0]);
        assertTrue(arg(failed, "detailed-result=").indexOf("session") >= 0);
        assertEquals("result=ok", invoke("add", add).getArgs()[0]);
        assertTrue(standIn.getRequests().contains("POST /wap/login/"));
    }

    @Test
    public void e_noServerAnswersServiceError() throws Exception {
        // With nothing listening, the sign-in must still be answered, as a service error. The
        // server is restarted in finally so that later tests have one.
        standIn.stop();
        try {
            assertEquals("result=service error", signIn().getArgs()[0]);
        } finally {
            startStandIn();
        }
        Thread.sleep(1000); // the loader probes the server again every 300 ms
        assertEquals("result=ok", signIn().getArgs()[0]);
    }

    @Test
    public void f_afterPauseAndResumeSignOutEndsTheSessionOfTransfersToo() throws Exception {
        signIn();
        String album = arg(invoke("add", "item:type=album", "album:title=Paused", "album:description=").getArgs(),
                "album:id=");
        String[] upload = {photo("f.jpg", 40, 30), "album:id=" + album};
        assertEquals("result=ok", transfer("upload", upload).getArgs()[0]);
        // Pauses and resumes the running MIDlet. A sign-out afterwards must still end the session
        // used by uploads, so the next upload's first request is a login.
        MIDletTmpl handler = (MIDletTmpl) MIDletBridge.getCurrentMIDlet();
        handler.pauseApp();
        handler.startApp();
        invoke("sign-out");
        int before = standIn.getRequests().size();
        assertEquals("result=ok", transfer("upload", upload).getArgs()[0]);
        assertEquals("POST /wap/login/", standIn.getRequests().elementAt(before));
    }
}
