package com.talverex.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WebRuntimeRulesTest {
    @Test
    public void aBootStartNeverOverridesTheUsersStopAndAStopLetsAWaitingStartResume() throws Exception {
        WebLifecycle lifecycle = new WebLifecycle();
        long first = lifecycle.beginStart(false, false);
        assertEquals(-1L, lifecycle.beginStart(false, false));
        assertTrue(lifecycle.running(first));
        long stop = lifecycle.beginUserStop();
        assertEquals(-1L, lifecycle.beginStart(false, false));
        assertTrue(lifecycle.ended(stop));
        assertEquals(-1L, lifecycle.beginStart(false, true));

        WebStartProtection protection = new WebStartProtection(lifecycle, () -> 1000L);
        WebStartProtection.Ticket ticket = protection.begin();
        assertTrue(protection.promote(ticket.id(), this, () -> true));
        long start = protection.beginStart(ticket, false);
        assertTrue(lifecycle.running(start));
        assertEquals(start + 1, lifecycle.beginStop());
        assertEquals(-1L, protection.beginStart(protection.begin(), false));
    }

    @Test
    public void theAuthExchangeKeepsOnlyTheSetCookiePairsOfALoopbackUrl() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean token = "token=abc".equals(exchange.getRequestURI().getQuery());
            if (token) {
                exchange.getResponseHeaders().add("Set-Cookie", "a=1; Path=/; HttpOnly");
                exchange.getResponseHeaders().add("Set-Cookie", "b=2");
                exchange.getResponseHeaders().add("Location", "/elsewhere");
            }
            exchange.sendResponseHeaders(token ? 302 : 401, -1);
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            String url = "http://127.0.0.1:" + port + "/?token=abc";
            assertEquals(Set.of("a=1", "b=2"), Set.of(DshAuthSession.exchange(url, port, () -> true).cookie.split("; ")));
            assertEquals("AUTH_HTTP_401", DshAuthSession.exchange(url.replace("abc", "x"), port, () -> true).message);
            assertEquals("AUTH_STALE", DshAuthSession.exchange(url, port, () -> false).message);
            assertEquals("AUTH_URL_INVALID", DshAuthSession.exchange(url, port + 1, () -> true).message);
            assertFalse(DshAuthSession.exchange("http://localhost:" + port + "/?token=abc", port, () -> true).ready());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void guestProcessesAndUrlsAreRecognisedFromTheirText() {
        assertEquals("http://127.0.0.1:3080/", WebPreviewPolicy.loopbackBaseUrl("http://127.0.0.1:3080/c/1?t=x"));
        assertNull(WebPreviewPolicy.loopbackBaseUrl("http://u@127.0.0.1:3080/"));
        assertFalse(WebPreviewPolicy.sameService("http://127.0.0.1:3080/", "http://127.0.0.1:3081/"));
        assertEquals("see http://127.0.0.1:1/?token=***&t=*** now", DshAuthUrl.redact("see http://127.0.0.1:1/?token=ab&t=c now"));

        String web = "/usr/bin/node /data/linux/ubuntu" + DshEntrypoint.SCRIPT + " web --port 0 --profile web";
        assertTrue(WebProcSel.maySignalWeb(web));
        assertEquals("", WebProcSel.trialProfile(web));
        assertEquals("trial-1", WebProcSel.trialProfile(web.replace("profile web", "profile trial-1")));
        assertFalse(WebProcSel.maySignalWeb(web.replace(" web ", " plugin ")));
        assertEquals(4321, WebPortPolicy.conflictPort("start failed: " + WebPortPolicy.conflict(4321)));

        String stat = "77 (node (dsh) x) Z 12 77 77 0 -1 4194560 0 0 0 0 0 0 0 0 20 0 1 0 98765 0 0";
        ProcStat parsed = ProcStat.parse(stat, 77);
        assertEquals(98765L, parsed.started);
        assertEquals(12, parsed.ppid);
        assertTrue(parsed.exited());
        assertNull(ProcStat.parse(stat, 78));
    }

    @Test
    public void theGuestResolvConfIsJudgedAgainstTheDeviceDns() {
        String managed = ResolverConfig.render(List.of("1.1.1.1"));
        assertEquals("resolv_state=current\nresolv_dns=1.1.1.1\n", ResolverConfig.describe(managed, List.of("1.1.1.1")));
        assertTrue(ResolverConfig.describe(managed, List.of("8.8.8.8")).startsWith("resolv_state=stale"));
        assertTrue(ResolverConfig.describe("nameserver 9.9.9.9\n", List.of("8.8.8.8")).startsWith("resolv_state=user"));
        assertTrue(ResolverConfig.describe("", List.of()).startsWith("resolv_state=empty"));
        assertFalse(ResolverRefreshPolicy.shouldRefresh(List.of("1.1.1.1"), List.of("1.1.1.1")));
        assertFalse(ResolverRefreshPolicy.shouldRefresh(List.of("1.1.1.1"), List.of()));
    }
}
