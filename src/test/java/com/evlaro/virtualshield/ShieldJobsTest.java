/*
 * Robolectric tests that run enabled shields end to end against the board on host. Accelerometer
 * and location readings must reach the board as float payloads on topics "2" and "1" and show on
 * the shield's screen. The Internet shield must turn the board's "is" key-value messages into HTTP
 * requests. serverUrl starts a local HttpServer whose handler records each request in requests and
 * then waits on the answers lock, so a test can read what was sent and can hold the reply back.
 * Sends follow each shield's send period, so the tests advance the main looper's clock instead of
 * sleeping.
 */
package com.evlaro.virtualshield;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.evlaro.virtualshield.model.Shield;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import static com.evlaro.virtualshield.host.RobolectricHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShieldJobsTest extends AppTestBase {
    private HttpServer server;
    /**
     * Each entry is the method, URI and body joined by single spaces, so a GET with no body reads
     * "GET /data?a=1 ", with a trailing space.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * While the test holds it, the server keeps its answers back.
     */
    private final ReentrantLock answers = new ReentrantLock();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void accelerometerPublishesXYZOnTopic2AndShowsThem() {
        SensorManager sensors = (SensorManager) host.application.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Robolectric's SensorManager shadow lists only the sensors added to it, so the
        // accelerometer is added before the app is launched and the shield starts.
        shadowOf(sensors).addSensor(accelerometer);
        host.service.getShield(Shield._ID.ACCELEROMETER).enable();
        ActivityController<MainActivity> main = host.launch();
        connect(main);

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {1.5f, -2f, 9.75f}).build());
        afterSendPeriod();
        // A delta of 0 works because 1.5, -2 and 9.75 are exact in float, and the board reads the
        // payload back as 4-byte little-endian floats.
        assertArrayEquals(new float[] {1.5f, -2f, 9.75f}, nextPublish("2").floats(), 0f);

        // List position 2 is the accelerometer, 1 is location and 0 is the Internet shield, as the
        // screens in these tests show.
        ShieldActivity screen = openShield(main, 2).get();
        assertEquals("x: 1.5\ny: -2.0\nz: 9.75", text(screen, R.id.value));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 1f, 2f}).build());
        afterSendPeriod();
        assertEquals("x: 0.0\ny: 1.0\nz: 2.0", text(screen, R.id.value));
    }

    @Test
    public void locationPublishesLatitudeAndLongitudeOnTopic1AndShowsThem() {
        LocationManager locations = (LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE);
        host.service.getShield(Shield._ID.LOCATION).enable();
        ActivityController<MainActivity> main = host.launch();
        connect(main);

        shadowOf(locations).simulateLocation(location(59.9139, 10.7522));
        afterSendPeriod();
        // The doubles are narrowed to floats for the payload, so 59.9139 is compared with
        // 59.9139f, while the screen still shows the four decimals.
        assertArrayEquals(new float[] {59.9139f, 10.7522f}, nextPublish("1").floats(), 0f);

        ShieldActivity screen = openShield(main, 1).get();
        assertEquals("Latitude: 59.9139\nLongitude: 10.7522", text(screen, R.id.value));
        shadowOf(locations).simulateLocation(location(48.8566, 2.3522));
        afterSendPeriod();
        assertEquals("Latitude: 48.8566\nLongitude: 2.3522", text(screen, R.id.value));
    }

    @Test
    public void locationUpdatesStartWithASendPeriodUnderOneSecond() {
        LocationManager locations = (LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE);
        Shield location = host.service.getShield(Shield._ID.LOCATION);
        // The period is saved before the shield is enabled, and only 500 ms are idled below, so a
        // shield still on the 10-second default would not have published yet.
        location.setSetting("delay_millis", 500L);
        location.save();
        location.enable();
        connect(host.launch());

        shadowOf(locations).simulateLocation(location(59.9139, 10.7522));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertArrayEquals(new float[] {59.9139f, 10.7522f}, nextPublish("1").floats(), 0f);
    }

    @Test
    public void locationShieldStopsWhileItsClientIsStillConnecting() {
        host.service.getShield(Shield._ID.LOCATION).enable();
        connect(host.launch());

        Shield location = host.service.getShield(Shield._ID.LOCATION);
        // start and stop run in one turn of the main thread, so the GoogleApiClient stub's
        // connect, which is posted to the main looper, has not called back yet. Stopping in that
        // gap must leave the shield ENABLED.
        location.start();
        location.stop();
        assertEquals(Shield.State.ENABLED, location.getState());
    }

    @Test
    public void internetPairsAreSentAsGetQueryAndShown() throws Exception {
        ShieldActivity screen = startInternetShield(serverUrl(), false);

        host.board.publishPairs("temp", 21.5f, "count", (short) -7, "big", 70000, "ms", 123456L, "city", "Oslo");
        String request = nextRequest();
        assertTrue(request, request.startsWith("GET /data?") && request.endsWith(" "));
        for (String pair : new String[] {"temp=21.5", "count=-7", "big=70000", "ms=123456", "city=Oslo"}) {
            assertTrue(request, request.contains(pair));
        }
        // The HTTP send and the screen update happen off the test thread, so the test first waits
        // for the last pair to show and then checks the first.
        await(() -> text(screen, R.id.value).contains("city = Oslo"));
        assertTrue(text(screen, R.id.value).contains("temp = 21.5\n"));
    }

    @Test
    public void internetPairsAreSentAsPostForm() throws Exception {
        startInternetShield(serverUrl(), true);

        host.board.publishPairs("city", "Oslo and Bergen");
        assertEquals("POST /data city=Oslo%20and%20Bergen", nextRequest());

        // A hand-built message: count 1, key byte 1 (type 0, key length 1), key "k", value length
        // 0. Type 0 is none of the four types that publishPairs writes, and its value goes out as
        // null.
        host.board.publish("is", new byte[] {1, 1, 'k', 0});
        assertEquals("POST /data k=null", nextRequest());
    }

    @Test
    public void internetSendsOnlyEachMessagesOwnPairsWhileAnEarlierSendWaits() throws Exception {
        startInternetShield(serverUrl(), false);

        // While the lock is held, the handler records the first GET and then parks. The second
        // message is therefore sent while the first still waits, and it must carry only b=2.
        answers.lock();
        host.board.publishPairs("a", "1");
        assertEquals("GET /data?a=1 ", nextRequest());
        host.board.publishPairs("b", "2");
        String second = nextRequest();
        // The lock is released before the assertion, so a failing check cannot leave the parked
        // handler blocked.
        answers.unlock();
        assertEquals("GET /data?b=2 ", second);
    }

    @Test
    public void failedSendGivesItsToast() throws Exception {
        int closedPort;
        // Port 0 gets a free port; the socket closes at the end of the try, so nothing listens
        // there and the send fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        startInternetShield("http://127.0.0.1:" + closedPort + "/data", false);

        host.board.publishPairs("temp", 21.5f);
        await(() -> "Failed to send the data".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void malformedPayloadsAreDropped() throws Exception {
        startInternetShield(serverUrl(), false);
        byte key = (byte) (4 << 5 | 1);

        // key above is type 4 (string) with key length 1, since 4 << 5 | 1 = 129. Each message
        // here is cut short: no count; a count with no pair; key length 10 with one key byte; no
        // value length; value length 0x80 or 5 with one byte after it; and a count of 2 where the
        // second pair has only its key byte.
        host.board.publish("is", new byte[0]);
        host.board.publish("is", new byte[] {1});
        host.board.publish("is", new byte[] {1, (byte) (4 << 5 | 10), 'k'});
        host.board.publish("is", new byte[] {1, key, 'k'});
        host.board.publish("is", new byte[] {1, key, 'k', (byte) 0x80, 'x'});
        host.board.publish("is", new byte[] {1, key, 'k', 5, 'x'});
        host.board.publish("is", new byte[] {2, key, 'a', 1, 'x', key});
        host.board.publishPairs("b", "y");

        // publish waits until the app has read each message, so a request made from a malformed
        // message would arrive before b=y. The poll then checks that nothing follows.
        assertEquals("GET /data?b=y ", nextRequest());
        assertNull(requests.poll(500, TimeUnit.MILLISECONDS));
    }

    private String nextRequest() {
        String[] request = new String[1];
        await(() -> (request[0] = requests.poll()) != null);
        return request[0];
    }

    private static void afterSendPeriod() {
        // Ten seconds is the default send period, so one periodic send runs for shields that keep
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Sets the Internet shield's URL and method on its screen, enables it, and connects; the
     * screen stays open.
     */
    private ShieldActivity startInternetShield(String url, boolean post) {
        // Settings are changed before connect because a running shield refuses setting changes.
        // Row 1 is the URL and row 2 is the method.
        ActivityController<MainActivity> main = host.launch();
        ActivityController<ShieldActivity> screen = openShield(main, 0);
        click(screen.get(), R.id.shield_switch);
        editSetting(screen.get(), 1, url);
        if (post) {
            choosePost(screen.get(), 2);
        }
        back(screen, main);
        connect(main);
        return openShield(main, 0).get();
    }

    private String serverUrl() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            // Locking and then unlocking at once waits only while the test holds answers, after
            // the request is already recorded.
            answers.lock();
            answers.unlock();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so a handler parked on answers does
        // not keep the next request from being recorded.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
    }
}
