/*
 * Base class for the app's Robolectric tests. Before each test it starts a MockWebServer, points
 * App.httpClient at it and makes paused AsyncTask work run inline; after each test it shuts the
 * server down. The dispatcher reads `replies` when each request arrives, so a test can fill it at
 * any point before its code sends a request. The test then reads what was sent through request(),
 * and can open activities with start and check what they open with assertStarted.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ixnolix.app.common.App;

/** Shared by the tests: every request App.httpClient makes goes to a MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {

    protected final MockWebServer server = new MockWebServer();
    /** Reply bodies by a part of the request path; other requests get 404. */
    protected final Map<String, Object> replies = new HashMap<>();
    /**
     * Holds every request drained so far, because takeRequest removes each one from the server's
     * queue and later lookups must still find it.
     */
    private final List<RecordedRequest> requests = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // If more than one key occurs in the path, HashMap order decides which body is
                // sent.
                for (Map.Entry<String, Object> reply : replies.entrySet()) {
                    if (!request.getPath().contains(reply.getKey())) continue;
                    Object body = reply.getValue();
                    // A Buffer carries raw bytes such as an image, and every other value is cast
                    // to String, so a reply of any other type fails here.
                    return body instanceof Buffer ? new MockResponse().setBody((Buffer) body) : new MockResponse().setBody((String) body);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Any URL, https included, keeps its path and query but goes over plain http to the mock
        // server's host and port.
        App.httpClient = redirectedTo(server.getHostName(), server.getPort());
        // AsyncTask work now runs on the thread that submits it, so its results are in place when
        // the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The stub's owned purchases are static and would otherwise carry over from an earlier
        // test.
        BillingClient.ownedPurchases.clear();
    }

    /** A client that sends every request to host:port on this machine. */
    static OkHttpClient redirectedTo(String host, int port) {
        return new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(host).port(port).build())
                .build())).build();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /** The first request whose path holds pathPart, or null. */
    protected RecordedRequest request(String pathPart) throws InterruptedException {
        // With a zero timeout, takeRequest returns null as soon as the queue is empty. This drains
        // only the requests already received, so a request sent after this call is not found.
        for (RecordedRequest r; (r = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) requests.add(r);
        // Matches are looked for in arrival order, including requests drained by earlier calls.
        for (RecordedRequest r : requests) if (r.getPath().contains(pathPart)) return r;
        return null;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume to visible, and idling the
        // main looper then runs any work those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Checks that the activity started one of the given type and returns its intent. */
    protected static Intent assertStarted(Activity activity, Class<?> type) {
        // This takes the intent off the shadow's queue, so a second call checks the start after
        // it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        // Only the target class is checked, and the returned intent lets the caller check its
        // extras.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
