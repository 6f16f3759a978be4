/*
 * Tests a MIDlet that loads a list of name and URL pairs over HTTP and installs suites, by running
 * it in MicroEmulator's headless host and invoking its commands through reflection. All state is
 * static and shared across tests: a local HTTP server on a free port serves the byte arrays in
 * files by request path, logs each path in requests, and delays replies while hold is set. start()
 * must run first, since it sets the install folder, starts the server and the MIDlet, and fetches
 * its text box and list. back() runs before every test, returning to the URL box and clearing the
 * request log, while entries in files persist from test to test.
 */
package com.nokia.nmp.southwood.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs provlet in MicroEmulator's Headless host and drives it through its own commands
public class provletTest
{
    static MIDlet midlet;
    static Display display;
    static TextBox box;
    static javax.microedition.lcdui.List list;
    static String firstUrl;
    static String base;
    static File installDir;
    /**
     * Keyed by URL path; entries are never removed, so a path put in one test is still served in
     * later tests.
     */
    static Map<String, byte[]> files = new HashMap<String, byte[]>();
    /**
     * Synchronized because the server's handler thread appends while the test thread reads and
     * clears it.
     */
    static List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so the handler thread sees the test thread's changes.
     */
    static volatile boolean hold;

    @BeforeClass
    public static void start() throws Exception
    {
        installDir = Files.createTempDirectory("installed").toFile();
        // Set before the MIDlet starts, so Jam.install_appl writes into the temporary folder.
        System.setProperty("jam.install.dir", installDir.getPath());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            // At most 50 parks of 20 ms, so a held request is answered after about one second even
            // if hold stays true.
            for (int i = 0; hold && i < 50; i++) {
                LockSupport.parkNanos(20000000);
            }
            byte[] body = files.get(path);
            // A missing path gives 404, a path starting with /accepted gives 202 with its body,
            // and any other served path gives 200.
            int code = body == null ? 404 : path.startsWith("/accepted") ? 202 : 200;
            // A length of -1 sends no body, and 0 sends chunked encoding, so paths containing
            // "chunked" reach the client without a Content-Length.
            ex.sendResponseHeaders(code, body == null ? -1 : path.contains("chunked") ? 0 : body.length);
            OutputStream out = ex.getResponseBody();
            if (body != null) {
                out.write(body);
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Headless.main runs on its own thread so this thread can poll, up to 200 times 50 ms, for
        // the MIDlet to appear.
        new Thread(() -> Headless.main(new String[] {"com.nokia.nmp.southwood.test.provlet"})).start();
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        box = (TextBox)field("URLTextBox");
        list = (javax.microedition.lcdui.List)field("MIDletList");
        // Waits until the box is shown so firstUrl is the text present at startup.
        waitFor(box);
        firstUrl = box.getString();
    }

    static Object field(String name) throws Exception
    {
        java.lang.reflect.Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    /**
     * Calls commandAction directly on the test thread, as if the user had chosen the command; the
     * MIDlet must implement CommandListener.
     */
    static void command(String name, Displayable d) throws Exception
    {
        ((javax.microedition.lcdui.CommandListener)midlet).commandAction((Command)field(name), d);
    }

    static void waitFor(Displayable d) throws Exception
    {
        // Polls up to 100 times 20 ms, then the assertion fails if d is still not current.
        for (int i = 0; i < 100 && display.getCurrent() != d; i++) {
            Thread.sleep(20);
        }
        assertEquals(d, display.getCurrent());
    }

    static Alert waitForAlert(String title) throws Exception
    {
        for (int i = 0; i < 100 && !title.equals(display.getCurrent().getTitle()); i++) {
            Thread.sleep(20);
        }
        assertEquals(title, display.getCurrent().getTitle());
        return (Alert)display.getCurrent();
    }

    // Waits for the stand-in to write a file of the installed suite
    static byte[] installed(String name) throws Exception
    {
        File f = new File(installDir, name);
        // A missing file also has length 0, so this waits for creation and content; readAllBytes
        // throws if the file never appears.
        for (int i = 0; i < 100 && f.length() == 0; i++) {
            Thread.sleep(20);
        }
        return Files.readAllBytes(f.toPath());
    }

    // Back, then Update on the list served at the given path
    static void update(String path, String listText) throws Exception
    {
        // Returns to the box first so UpdateCommand is issued from it; waitFor(list) then confirms
        // the loaded list is shown.
        command("BackCommand", list);
        waitFor(box);
        files.put(path, listText.getBytes());
        box.setString(base + path);
        command("UpdateCommand", box);
        waitFor(list);
    }

    static List<String> entries()
    {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }
        return names;
    }

    @Before
    public void back() throws Exception
    {
        command("BackCommand", list);
        waitFor(box);
        requests.clear();
    }

    @Test
    public void startShowsDefaultThenStoredUrl() throws Exception
    {
        // Captured in start() before any test stored a URL, so the default holds whatever order
        // the tests run in.
        assertEquals("http://127.0.0.1/midlets", firstUrl);
        update("/lists/midlets", "A a.jad\n");
        box.setString("typed");
        // Restarting the MIDlet must replace the typed text with the URL last used by Update.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(box);
        assertEquals(base + "/lists/midlets", box.getString());
    }

    @Test
    public void updateShowsListEntries() throws Exception
    {
        files.put("/lists/midlets", "Hello games/hello.jad\r\n\tWorld  world.jad\n".getBytes());
        box.setString(base + "/lists/midlets");
        hold = true;
        command("UpdateCommand", box);
        // The command returns while the server still holds the list
        assertEquals(0, list.size());
        // Releases the server so it sends the list.
        hold = false;
        waitFor(list);
        // CRLF, tabs and double spaces all separate tokens, giving two pairs.
        assertEquals(Arrays.asList("Hello", "World"), entries());
    }

    @Test
    public void listEndingWithoutWhitespaceKeepsLastPairAndDropsLoneName() throws Exception
    {
        update("/lists/midlets", "A a.jad B b.jad");
        assertEquals(Arrays.asList("A", "B"), entries());
        // The trailing name B has no URL, so only A remains.
        update("/lists/midlets", "A a.jad B\n");
        assertEquals(Arrays.asList("A"), entries());
        update("/lists/chunked", "A a.jad B b.jad");
        assertEquals(Arrays.asList("A", "B"), entries());
    }

    @Test
    public void listErrorsShowAlertAndClearList() throws Exception
    {
        update("/lists/midlets", "A a.jad\n");
        // Binding and closing a socket yields a port with nothing listening, so the connection
        // fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        box.setString("http://127.0.0.1:" + closed.getLocalPort() + "/midlets");
        command("UpdateCommand", box);
        waitForAlert("HTTP connection failed");
        assertEquals(0, list.size());

        files.put("/accepted", "A a.jad\n".getBytes());
        box.setString(base + "/accepted");
        command("UpdateCommand", box);
        // 202 is not taken as success; the alert text starts with the status code.
        assertTrue(waitForAlert("List loading failed").getString().startsWith("202"));
        assertEquals(0, list.size());
    }

    @Test
    public void installWritesServedJadAndJar() throws Exception
    {
        byte[] jad = "MIDlet-Name: Hello\nMIDlet-Jar-URL: hello-1.0.jar\n".getBytes();
        // Zero, 0xff, LF and CR bytes check that the JAR is installed byte for byte.
        byte[] jar = new byte[] {'P', 'K', 3, 4, 0, (byte)0xff, 10, 13};
        files.put("/lists/games/hello.jad", jad);
        files.put("/lists/games/hello-1.0.jar", jar);
        // games/hello.jad resolves against the list's folder to /lists/games/hello.jad, and the
        // JAD's MIDlet-Jar-URL to /lists/games/hello-1.0.jar.
        update("/lists/midlets", "Other o.jad Hello games/hello.jad\n");
        list.setSelectedIndex(1, true);
        command("InstallCommand", list);
        // Jam names both files after the JAD's MIDlet-Name value.
        assertArrayEquals(jar, installed("Hello.jar"));
        assertArrayEquals(jad, installed("Hello.jad"));
        waitForAlert("File loading OK");
    }

    @Test
    public void absoluteEntryUrlIsFetchedAsItIs() throws Exception
    {
        files.put("/abs/x.jad", "MIDlet-Name: Abs\n".getBytes());
        files.put("/abs/x.jar", new byte[] {1});
        update("/lists/midlets", "Abs " + base + "/abs/x.jad\n");
        command("InstallCommand", list);
        assertArrayEquals(new byte[] {1}, installed("Abs.jar"));
        // The absolute URL is requested unchanged, and x.jar resolves against its folder /abs/.
        assertEquals(Arrays.asList("/lists/midlets", "/abs/x.jad", "/abs/x.jar"), requests);
    }

    @Test
    public void failedFetchesInstallNothing() throws Exception
    {
        // No half.jar is served, so the JAD succeeds and the JAR returns 404.
        files.put("/lists/half.jad", "MIDlet-Name: Half\n".getBytes());
        update("/lists/midlets", "Gone gone.jad\n");
        command("InstallCommand", list);
        waitForAlert("HTTP connection failed");
        update("/lists/midlets", "Half half.jad\n");
        command("InstallCommand", list);
        waitForAlert("HTTP connection failed");
        // The missing JAR's alert goes back to the list, not to the JAD's alert
        java.lang.reflect.Field next = Alert.class.getDeclaredField("nextDisplayable");
        next.setAccessible(true);
        // get(null) reads the field as static.
        assertEquals(list, next.get(null));
        // gone.jad's failure stops before any JAR request, while half.jad leads to a request for
        // half.jar.
        assertEquals(Arrays.asList("/lists/midlets", "/lists/gone.jad", "/lists/midlets", "/lists/half.jad", "/lists/half.jar"), requests);
    }

    @Test
    public void backClearsListAndShowsServerBox() throws Exception
    {
        update("/lists/midlets", "A a.jad\n");
        command("BackCommand", list);
        waitFor(box);
        // Back also empties the list.
        assertEquals(0, list.size());
    }
}
