/*
 * Drives the online account from the carousel against an OnlineService on loopback, plus requests
 * sent straight from the test as another phone would. startWithService starts the program and the
 * service once and points Resources string 12 at the service. open, type and StartTest.press work
 * the keys, and awaitRequest returns the state of the request the engine ran. The tests run in
 * name order and build on each other: b validates the account that a logs in, and c expects the
 * online entry to start a request at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The online account against the service's stand-in, started here on loopback: log in (first
 * refused, then with the PIN that a registration gave), validation by phone and code, and the
 * ways a request fails: a service that never answers, an empty answer, a cancel.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineAccountTest {
    static final int PROFILE = 1;
    static final int ONLINE = 6;
    static OnlineService service;

    static {
        // The host's socket read timeout stands in for a service that never answers.
        System.setProperty("sun.net.client.defaultReadTimeout", "3000");
    }

    @BeforeClass
    public static void startOnline() throws Exception {
        startWithService();
    }

    /**
     * Port 0 lets the system pick a free port, which getPort reads back for the address. The null
     * check keeps a second test class in the same JVM from starting a second server.
     */
    static void startWithService() throws Exception {
        StartTest.start();
        if (service == null) {
            service = new OnlineService(0);
            Resources.strings[12] = "http://127.0.0.1:" + service.getPort() + "/";
        }
    }

    /**
     * Opens a carousel entry; the carousel must be showing.
     */
    static void open(int entry) throws Exception {
        // 1001 is the carousel state; ShellTest.open then steps through the carousel by the
        // controller's menuIndex.
        StartTest.waitFor(1001);
        ShellTest.open(entry);
    }

    /**
     * Sends each character as its own key code, 120 ms apiece.
     */
    static void type(String text) throws Exception {
        for (int i = 0; i < text.length(); i++) {
            StartTest.press(text.charAt(i));
        }
    }

    /**
     * Waits for the running request to end and gives its state (0 done).
     */
    static int awaitRequest() throws Exception {
        ServiceRequest request = null;
        // Keeps the first request the engine exposes, even if Engine.instance.request is replaced
        // later. It polls at most 400 × 25 ms, about 10 s, which is longer than the 3000 ms read
        // timeout set above, and fails if no request has ended by then.
        for (int i = 0; i < 400 && (request == null || !request.finished); i++) {
            request = request == null ? Engine.instance.request : request;
            Thread.sleep(25);
        }
        assertTrue("no request ended", request != null && request.finished);
        Thread.sleep(150);
        return request.getState();
    }

    /**
     * Sends one request from the test through ServiceRequest, as another phone would.
     */
    static ServiceRequest send(int endpoint, Hashtable params) {
        // Connects and runs on the test's thread, so the answer is in once run returns. connect
        // gives 0 when the connection opens and -1 otherwise, as test c shows.
        ServiceRequest request = new ServiceRequest();
        request.addEndpoint(endpoint, params);
        assertEquals(0, request.connect());
        request.run();
        return request;
    }

    @Test
    public void a_refusedLoginThenLoginWithThePinOfARegistration() throws Exception {
        // Bea is registered through the service directly, only to learn the PIN it hands out.
        Hashtable account = new Hashtable();
        account.put("nm", "Bea");
        String pin = (String) send(0, account).getResponse().get("pin");

        open(ONLINE);
        StartTest.waitFor(36);
        StartTest.press(StartTest.LEFT_SOFT);
        StartTest.waitFor(80);
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(83);
        type("Bea");
        StartTest.press(StartTest.DOWN);
        // This PIN always differs from the real one, so the log in is refused with state 8.
        type(pin.equals("1111") ? "2222" : "1111");
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        assertEquals(8, awaitRequest());
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(83);
        assertFalse(DCTreat.account.isRegistered());

        StartTest.press(StartTest.DOWN);
        // Four presses of key code 8, one per digit of the wrong PIN, come before the right PIN is
        // typed.
        for (int i = 0; i < 4; i++) {
            StartTest.press(8);
        }
        type(pin);
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        assertEquals(0, awaitRequest());
        StartTest.waitFor(1001);
        assertTrue(DCTreat.account.isRegistered());
        assertEquals("Bea", DCTreat.account.getDisplayName());
        assertEquals("Bea", DCTreat.player.getName());
        assertTrue(DCTreat.player.isLocked());
        assertTrue(DCTreat.account.accountCode.length() > 0);
        assertEquals(1, DCTreat.account.getLevel());
    }

    @Test
    public void b_validationByPhoneAndCode() throws Exception {
        // Builds on the account of test a: the phone number raises the account state to 2, and the
        // code the service sent raises it to 3.
        open(PROFILE);
        StartTest.waitFor(68);
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(82);
        StartTest.press(StartTest.LEFT_SOFT);
        StartTest.waitFor(93);
        StartTest.press(StartTest.FIRE);
        type("0123456789");
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        assertEquals(0, awaitRequest());
        StartTest.waitFor(94);
        assertEquals(2, DCTreat.getAccountState());
        StartTest.press(StartTest.LEFT_SOFT);
        StartTest.waitFor(1001);

        open(PROFILE);
        StartTest.waitFor(68);
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(82);
        StartTest.press(StartTest.LEFT_SOFT);
        // At state 2 the same soft key leads to 97, not 93, and from there to the code entry at
        // 96.
        StartTest.waitFor(97);
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        StartTest.waitFor(96);
        type(service.lastCode);
        StartTest.press(StartTest.DOWN);
        StartTest.press(StartTest.FIRE);
        assertEquals(0, awaitRequest());
        StartTest.waitFor(95);
        assertEquals(3, DCTreat.getAccountState());
        StartTest.press(StartTest.LEFT_SOFT);
        StartTest.waitFor(1001);
    }

    /**
     * The leaderboards of the online entry, asked of a service that never answers, of one that
     * answers an empty table, and cancelled: each shows its message and goes back to the
     * carousel.
     */
    @Test
    public void c_timeoutEmptyAnswerAndCancel() throws Exception {
        // Saved so the finally block can restore it for the tests that follow.
        String address = ServiceRequest.baseUrl;
        // This server socket never accepts or answers, so a request to it waits until the 3000 ms
        // read timeout ends it with state 5.
        ServerSocket silent = new ServerSocket(0);
        // Answers every request with status 200 and a body of four zero bytes.
        HttpServer empty = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        empty.start();
        try {
            // A connection that can't be opened shows its message at once, before any key.
            ServiceRequest.baseUrl = "nosuch://127.0.0.1/";
            // An unknown scheme makes connect fail at once with -1. Painting straight after checks
            // that the failure message draws before any key is pressed.
            ServiceRequest unopened = new ServiceRequest();
            unopened.addEndpoint(13, new Hashtable());
            assertEquals(-1, unopened.connect());
            unopened.paint(Image.createImage(176, 220).getGraphics());

            ServiceRequest.baseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            open(ONLINE);
            assertEquals(5, awaitRequest());
            StartTest.press(StartTest.FIRE);
            StartTest.waitFor(1001);

            ServiceRequest.baseUrl = "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
            open(ONLINE);
            assertEquals(7, awaitRequest());
            StartTest.press(StartTest.FIRE);
            StartTest.waitFor(1001);

            ServiceRequest.baseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            open(ONLINE);
            // 300 ms lets the request reach the silent server before the right soft key cancels
            // it, which ends it in state 9.
            Thread.sleep(300);
            StartTest.press(StartTest.RIGHT_SOFT);
            assertEquals(9, awaitRequest());
            StartTest.press(StartTest.FIRE);
            StartTest.waitFor(1001);
        } finally {
            ServiceRequest.baseUrl = address;
            silent.close();
            empty.stop(0);
        }
    }
}
