/*
 * Unit tests that drive ApiClient against a local MockWebServer: each test queues canned
 * responses, calls one client method with the server's root URL as base, then checks the return
 * value, the thrown message or the JSON body the client sent. Responses are served in the order
 * queued, and sentBody reads recorded requests in that same order, so each check pairs with the
 * call that produced it. The tests cover download progress and failure, the cleaning of submitted
 * GAID lists, the bounding of requested days, and how each kind of rejected reply becomes an
 * ApiException message.
 */
package app.codes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApiClientTest {
    /**
     * Gives each test a fresh temporary folder, removed afterwards, to receive downloaded files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private ApiClient client;
    private String base;

    @Before
    public void setUp() throws Exception {
        // The server must be started before url() is called so that base carries its port; every
        // call in a test goes to this root URL.
        server.start();
        base = server.url("/").toString();
        client = new ApiClient();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void reply(int status, String body) {
        server.enqueue(new MockResponse().setResponseCode(status).setBody(body));
    }

    /**
     * Consumes the next recorded request, waiting until one arrives, and parses its body as JSON.
     */
    private JSONObject sentBody() throws Exception {
        return new JSONObject(server.takeRequest().getBody().readUtf8());
    }

    /**
     * Runs a call that is expected to be rejected and returns the exception's message; the
     * trailing return only satisfies the compiler, since fail throws.
     */
    private String errorOf(ApiCall call) throws Exception {
        try {
            call.run();
        } catch (ApiException e) {
            return e.getMessage();
        }
        fail("no ApiException");
        return null;
    }

    private interface ApiCall {
        void run() throws Exception;
    }

    @Test
    public void downloadWritesTheFileAndReportsRisingPercents() throws Exception {
        byte[] data = new byte[300_000];
        // A fixed seed keeps the bytes the same on every run.
        new java.util.Random(1).nextBytes(data);
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(data)));
        File file = folder.newFile();
        List<Integer> percents = new ArrayList<>();

        assertTrue(client.download(base, file, percents::add));

        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The last percent must be 100, and the list must equal its sorted copy, so it never
        // falls: 10, 40, 100 passes but 40, 10, 100 fails.
        assertEquals(100, (int) percents.get(percents.size() - 1));
        List<Integer> sorted = new ArrayList<>(percents);
        Collections.sort(sorted);
        assertEquals(sorted, percents);
    }

    @Test
    public void downloadOfAMissingFileReturnsFalseWithoutProgress() throws Exception {
        reply(404, "{\"error\":\"no_file\"}");
        List<Integer> percents = new ArrayList<>();

        assertFalse(client.download(base, folder.newFile(), percents::add));
        assertTrue(percents.isEmpty());
    }

    @Test
    public void submitCodeSendsCleanedGaidsAndAcceptsTheFlag() throws Exception {
        reply(200, "{\"\":true}");

        // The input " a ", "", "b", "a", "  " must be trimmed, with blanks and the repeat dropped,
        // giving [a, b] in first-seen order; gaid takes the first entry, and an empty androidId is
        // left out of the body.
        client.submitCode(base, "g1", "C0DE", Arrays.asList(" a ", "", "b", "a", "  "), "");

        JSONObject body = sentBody();
        assertEquals("[\"a\",\"b\"]", body.getJSONArray("gaids").toString());
        assertEquals("a", body.getString("gaid"));
        assertEquals("C0DE", body.getString("code"));
        assertFalse(body.has("androidId"));
    }

    @Test
    public void submitCodeRejections() throws Exception {
        List<String> gaids = Collections.singletonList("a");
        reply(409, "{\"error\":\"code_used\"}");
        // An error field becomes the message even with a 409 status; a non-JSON body gives
        // bad_reply; valid JSON with neither an error nor the success flag gives http_ plus the
        // status.
        assertEquals("code_used", errorOf(() -> client.submitCode(base, "g", "c", gaids, "x")));
        reply(200, "<html>");
        assertEquals("bad_reply", errorOf(() -> client.submitCode(base, "g", "c", gaids, "x")));
        reply(200, "{\"ok\":1}");
        assertEquals("http_200", errorOf(() -> client.submitCode(base, "g", "c", gaids, "x")));
    }

    @Test
    public void requestAccessCodeReturnsTheIssuedCode() throws Exception {
        reply(200, "{\"code\":\"K1\",\"expires_at\":1900000000,\"ttl_days\":7}");

        // A request for 30 days is sent as 7, while the reply's own fields fill the AccessCode.
        AccessCode access = client.requestAccessCode(base, "g1", Arrays.asList("a"), "id", 30);

        assertEquals("K1", access.code);
        assertEquals(1900000000L, access.expiresAt);
        assertEquals(7, access.ttlDays);
        JSONObject body = sentBody();
        assertEquals(7, body.getInt("ttlDays"));
        assertEquals("id", body.getString("androidId"));
    }

    @Test
    public void requestAccessCodeHoldsTtlAtOneAndRejections() throws Exception {
        List<String> gaids = Collections.emptyList();
        reply(200, "{\"error\":\"no_game\"}");
        // Zero days is sent as 1, and an error field rejects the call even in a 200 reply.
        assertEquals("no_game", errorOf(() -> client.requestAccessCode(base, "g", gaids, "", 0)));
        assertEquals(1, sentBody().getInt("ttlDays"));
        reply(500, "Internal Server Error");
        // A non-JSON body with status 500 yields http_500 rather than bad_reply.
        assertEquals("http_500", errorOf(() -> client.requestAccessCode(base, "g", gaids, "", 3)));
    }
}
