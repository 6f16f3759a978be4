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
    static Map<String, byte[]> files = new HashMap<String, byte[]>();
    static List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void start() throws Exception
    {
        installDir = Files.createTempDirectory("installed").toFile();
        System.setProperty("jam.install.dir", installDir.getPath());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            int code = body == null ? 404 : path.startsWith("/accepted") ? 202 : 200;
            ex.sendResponseHeaders(code, body == null ? -1 : body.length);
            OutputStream out = ex.getResponseBody();
            if (body != null) {
                out.write(body);
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        new Thread(() -> Headless.main(new String[] {"com.nokia.nmp.southwood.test.provlet"})).start();
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        box = (TextBox)field("URLTextBox");
        list = (javax.microedition.lcdui.List)field("MIDletList");
        waitFor(box);
        firstUrl = box.getString();
    }

    static Object field(String name) throws Exception
    {
        java.lang.reflect.Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    static void command(String name, Displayable d) throws Exception
    {
        ((javax.microedition.lcdui.CommandListener)midlet).commandAction((Command)field(name), d);
    }

    static void waitFor(Displayable d) throws Exception
    {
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

    // Update on the list served at /lists/midlets
    static void update(String listText) throws Exception
    {
        files.put("/lists/midlets", listText.getBytes());
        box.setString(base + "/lists/midlets");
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
        assertEquals("http://127.0.0.1/midlets", firstUrl);
        update("A a.jad\n");
        box.setString("typed");
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(box);
        assertEquals(base + "/lists/midlets", box.getString());
    }

    @Test
    public void updateShowsListEntries() throws Exception
    {
        update("Hello games/hello.jad\r\n\tWorld  world.jad\n");
        assertEquals(Arrays.asList("Hello", "World"), entries());
    }

    @Test
    public void listEndingWithoutWhitespaceKeepsLastPairAndDropsLoneName() throws Exception
    {
        update("A a.jad B b.jad");
        assertEquals(Arrays.asList("A", "B"), entries());
        command("BackCommand", list);
        update("A a.jad B\n");
        assertEquals(Arrays.asList("A"), entries());
    }

    @Test
    public void listErrorsShowAlertAndClearList() throws Exception
    {
        update("A a.jad\n");
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        box.setString("http://127.0.0.1:" + closed.getLocalPort() + "/midlets");
        command("UpdateCommand", box);
        waitForAlert("HTTP connection failed");
        assertEquals(0, list.size());

        files.put("/accepted", "A a.jad\n".getBytes());
        box.setString(base + "/accepted");
        command("UpdateCommand", box);
        assertTrue(waitForAlert("List loading failed").getString().startsWith("202"));
        assertEquals(0, list.size());
    }

    @Test
    public void installWritesServedJadAndJar() throws Exception
    {
        byte[] jad = "MIDlet-Name: Hello\nMIDlet-Jar-URL: hello.jar\n".getBytes();
        byte[] jar = new byte[] {'P', 'K', 3, 4, 0, (byte)0xff, 10, 13};
        files.put("/lists/games/hello.jad", jad);
        files.put("/lists/games/hello.jar", jar);
        update("Other o.jad Hello games/hello.jad\n");
        list.setSelectedIndex(1, true);
        command("InstallCommand", list);
        assertArrayEquals(jad, Files.readAllBytes(new File(installDir, "Hello.jad").toPath()));
        assertArrayEquals(jar, Files.readAllBytes(new File(installDir, "Hello.jar").toPath()));
        waitForAlert("File loading OK");
    }

    @Test
    public void absoluteEntryUrlIsFetchedAsItIs() throws Exception
    {
        files.put("/abs/x.jad", "MIDlet-Name: Abs\n".getBytes());
        files.put("/abs/x.jar", new byte[] {1});
        update("Abs " + base + "/abs/x.jad\n");
        command("InstallCommand", list);
        assertEquals(Arrays.asList("/lists/midlets", "/abs/x.jad", "/abs/x.jar"), requests);
        assertTrue(new File(installDir, "Abs.jar").exists());
    }

    @Test
    public void missingJadFetchesNoJar() throws Exception
    {
        update("Gone gone.jad\n");
        command("InstallCommand", list);
        waitForAlert("HTTP connection failed");
        assertEquals(Arrays.asList("/lists/midlets", "/lists/gone.jad"), requests);
    }

    @Test
    public void backClearsListAndShowsServerBox() throws Exception
    {
        update("A a.jad\n");
        command("BackCommand", list);
        waitFor(box);
        assertEquals(0, list.size());
    }
}
