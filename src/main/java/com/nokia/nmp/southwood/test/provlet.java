/*
 * Lets the user enter a server address, fetches from it a whitespace-separated list of MIDlet
 * names and descriptor URLs, and shows the names in a list. On selection it downloads the chosen
 * JAD and its JAR and hands both byte arrays and their sizes to Jam.install_appl. The address is
 * kept in record 1 of the "url" record store, read in startApp and rewritten on each Update. Both
 * downloads run on threads started from commandAction, and MIDletList and URLList stay
 * index-aligned so a selected row maps to its URL. MIDletFile does the file reads and reports each
 * outcome with a DisplayAlert that returns to MIDletList.
 */
package com.nokia.nmp.southwood.test;

import com.nokia.mid.impl.isa.jam.Jam;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class provlet extends MIDlet implements CommandListener
{
    private Display display;

    // Top level widgets
    private TextBox URLTextBox = new TextBox("Server", "", 128, TextField.URL);
    private Command UpdateCommand = new Command("Update", Command.SCREEN, 1);

    // MIDlet list view widgets
    private Command InstallCommand = new Command("Install", Command.SCREEN, 1);
    private Command BackCommand = new Command("Back", Command.BACK, 1);
    /**
     * An IMPLICIT list, so picking a row fires List.SELECT_COMMAND, which commandAction treats
     * like Install.
     */
    private List MIDletList = new List("Select MIDlet", List.IMPLICIT);

    // Collections of items from server
    private Vector URLList = new Vector();

    public provlet()
    {
        display = Display.getDisplay(this);
        Jam.http_media_set_wire();
    }

    /**
     * Empties the rows and URLList together so their indexes stay aligned; deleting index 0 count
     * times removes every row because later rows shift down.
     */
    private void ClearMIDletList()
    {
        int count = MIDletList.size();
        while (count > 0) {
            MIDletList.delete(0);
            count--;
        }
        URLList.removeAllElements();
    }

    // Download JAD and JAR files from a specific location,
    // then install it to the local device
    private void DownloadMIDlet(String JadURL)
    {
        JADFile JadFile = new JADFile();
        MIDletFile JarFile = new MIDletFile();
        String urlstring;
        int rc = 0;

        // Alerts from both reads return to MIDletList, so the display must be set before
        // readFromUrl.
        JadFile.setDisplayForAlerts(display, MIDletList);
        JarFile.setDisplayForAlerts(display, MIDletList);

        urlstring = provlet.validateUrl(URLTextBox.getString(), JadURL);
        rc = JadFile.readFromUrl(urlstring);
        if (rc == HttpConnection.HTTP_OK) {
            String JarURL = JadFile.getJarUrl();
            // Uses the JAD's MIDlet-Jar-URL resolved against the JAD URL, or, if that attribute is
            // missing, the JAD URL with its extension swapped for .jar.
            rc = JarFile.readFromUrl(JarURL != null ? provlet.validateUrl(urlstring, JarURL) : provlet.getJarUrl(urlstring));
        }

        // rc is HTTP_OK here only if both reads succeeded with a known length, so both byte arrays
        // are filled.
        if (rc == HttpConnection.HTTP_OK) {
            Jam.install_appl(JadFile.toByteArray(), (int)JadFile.size(), JarFile.toByteArray(), (int)JarFile.size());
        }
    }

    // Read a list of MIDlet names and URLs from a specific location
    private void DownloadMIDletList(String MIDletURL)
    {
        try {
            HttpConnection con = (HttpConnection)Connector.open(MIDletURL);
            InputStream inps = con.openInputStream();
            int rc = con.getResponseCode();
            long len = con.getLength();
            StringBuffer namebuf = new StringBuffer();
            StringBuffer urlbuf = new StringBuffer();
            // Whitespace separated tokens alternate between a name and its URL;
            // without a length the list ends with the stream
            boolean space = true;
            boolean header = true;

            // Runs len times, or until end of stream when the length is unknown (-1). For "App1
            // a.jad\nApp2 b.jad" the space after App1 switches to URL mode, the newline commits
            // App1 with a.jad, and b.jad is committed by the i == len - 1 check, or with unknown
            // length by the final -1 acting as whitespace.
            for (int i = 0; i < len || len == -1; i++) {
                int c = inps.read();

                // -1 falls into the whitespace branch so a token still pending at end of stream is
                // closed.
                if (c != -1 && c != '\r' && c != '\n' && c != '\t' && c != ' ') {
                    space = false;
                    if (header) {
                        namebuf.append((char) c);
                    }
                    else {
                        urlbuf.append((char) c);
                    }
                }
                else if (space == false) {
                    // space collapses a run of whitespace into one separator.
                    space = true;
                    if (header) {
                        header = false;
                    }
                    else {
                        // A pair is kept only when both parts are non-empty; appending to both
                        // collections keeps row and URL at the same index.
                        if (namebuf.length() > 0 && urlbuf.length() > 0) {
                            MIDletList.append(namebuf.toString(), null);
                            URLList.addElement(urlbuf.toString());
                        }
                        namebuf.delete(0, namebuf.length());
                        urlbuf.delete(0, urlbuf.length());
                        header = true;
                    }
                }

                // Commits a URL that runs to the last byte with no trailing whitespace; if
                // whitespace ended it, header is already true, so nothing is added twice.
                if (i == len -1 && header == false) {
                    if (namebuf.length() > 0 && urlbuf.length() > 0) {
                        MIDletList.append(namebuf.toString(), null);
                        URLList.addElement(urlbuf.toString());
                    }
                }
                if (c == -1) {
                    break;
                }
            }

            // The body is parsed before the status is checked; on a non-OK status any parsed rows
            // are discarded and the alert returns to the URL box.
            if (rc == HttpConnection.HTTP_OK) {
                display.setCurrent(MIDletList);
            }
            else {
                this.ClearMIDletList();
                new DisplayAlert(this.display, new Integer(Alert.FOREVER), "List loading failed", con.getResponseCode() + " " + con.getResponseMessage() + "\n" + MIDletURL, AlertType.ERROR, URLTextBox);
            }

            inps.close();
            con.close();
        }
        catch (IOException e) {
            this.ClearMIDletList();
            new DisplayAlert(this.display, new Integer(Alert.FOREVER), "HTTP connection failed", e.toString() + "\n" + MIDletURL, AlertType.ERROR, URLTextBox);
        }

    }

    /**
     * Dispatches on which screen sent which command; the install branch needs a selected row,
     * since getSelectedIndex is -1 on an empty list.
     */
    public void commandAction(Command c, Displayable d)
    {
        // Server update
        if (d == this.URLTextBox  && c == this.UpdateCommand) {
            final String urlstring = URLTextBox.getString();

            try {
                RecordStore store = RecordStore.openRecordStore("url", true);
                // Overwrites record 1, which startApp or defaultUrlSet created; store errors are
                // ignored so the list fetch still runs.
                store.setRecord(1, urlstring.getBytes(), 0, urlstring.length());
                store.closeRecordStore();
            }
            catch (RecordStoreException rse) {
            }
            // Network I/O runs outside the UI callback
            new Thread() {
                public void run()
                {
                    provlet.this.DownloadMIDletList(urlstring);
                }
            }.start();
        }

        // MIDlet install
        if (d == this.MIDletList  && (c == this.InstallCommand || c == List.SELECT_COMMAND) && this.MIDletList.getSelectedIndex() != -1) {
            // The index is read here on the UI thread, and URLList holds the JAD URL at the same
            // index as the row.
            final String JadURL = (String)URLList.elementAt(this.MIDletList.getSelectedIndex());
            new Thread() {
                public void run()
                {
                    provlet.this.DownloadMIDlet(JadURL);
                }
            }.start();
        }

        // Exit MIDlet list
        if (d == this.MIDletList && c == this.BackCommand) {
            // Clearing here means the next Update builds the list afresh rather than appending to
            // old rows.
            this.ClearMIDletList();
            display.setCurrent(this.URLTextBox);
        }
    }

    /**
     * Called only when record 1 could not be read; in a new store the first addRecord gets record
     * ID 1, which startApp and Update then use.
     */
    private void defaultUrlSet()
    {
        try {
            String urlstring = "http://127.0.0.1/midlets";
            RecordStore store;
            store = RecordStore.openRecordStore("url", true);
            store.addRecord(urlstring.getBytes(), 0, urlstring.length());
            URLTextBox.setString(urlstring);
            store.closeRecordStore();
        }
        catch (RecordStoreException rse) {
        }
    }


    protected void destroyApp(boolean unconditional)
    {
    }

    private static String getJarUrl(String url) {
        int i = url.lastIndexOf('.');
        if (i != -1) {
            url = url.substring(0, i) + ".jar";
        }
        return url;
    }

    protected void pauseApp()
    {
    }

    protected void startApp()
    {
        try {
            RecordStore store;
            store = RecordStore.openRecordStore("url", true);
            // On a fresh store getRecord(1) throws a RecordStoreException subclass, sending
            // control to the catch.
            URLTextBox.setString(new String(store.getRecord(1)));
            store.closeRecordStore();
        }
        catch (RecordStoreException rse) {
            // Store initial url value on first start
            this.defaultUrlSet();
        }

        // Commands and listeners are attached on each startApp call, and the app then opens on the
        // URL box.
        URLTextBox.addCommand(UpdateCommand);
        URLTextBox.setCommandListener(this);

        MIDletList.addCommand(InstallCommand);
        MIDletList.addCommand(BackCommand);
        MIDletList.setCommandListener(this);

        display.setCurrent(URLTextBox);
    }

    /**
     * Absolute http or https URLs pass through; otherwise URL replaces whatever follows BaseURL's
     * last slash, and a BaseURL with no slash leaves URL unchanged.
     */
    private static String validateUrl(String BaseURL, String URL)
    {
        if (URL.startsWith("http://") || URL.startsWith("https://")) {
            return URL;
        }
        int i = BaseURL.lastIndexOf('/');
        if (i == -1) {
            return URL;
        }
        return BaseURL.substring(0, i) + "/" + URL;
    }

    /**
     * Shows the alert as a side effect of construction; callers discard the object. A null timeout
     * leaves the alert's default, and a null nextDisplay shows the alert without a screen to
     * return to.
     */
    class DisplayAlert
    {
        public DisplayAlert(Display dp, Integer timeout, String title, String text, AlertType alerttype, Displayable nextDisplay)
        {
            Alert a = new Alert(title, text, null, alerttype);
            if (timeout != null)
                a.setTimeout(timeout.intValue());
            if (nextDisplay != null) {
                dp.setCurrent(a, nextDisplay);
            }
            else {
                dp.setCurrent(a);
            }
        }
    }

    class JADFile extends MIDletFile
    {
        /**
         * Searches the downloaded JAD text for the MIDlet-Jar-URL attribute and returns its value
         * up to the line end, trimmed so a trailing carriage return is dropped, or null if absent.
         * 16 is the length of the search key including colon and space. Call only after a
         * successful read, since filedata is null before one.
         */
        public String getJarUrl()
        {
            String JarUrl = null;
            String JadString = new String(filedata);
            int i = JadString.indexOf("MIDlet-Jar-URL: ", 0);
            if (i >= 0) {
                int j = JadString.indexOf('\n', i + 16);
                if (j < 0) {
                    j = JadString.length();
                }
                JarUrl = JadString.substring(i + 16, j).trim();
            }
            return JarUrl;
        }
    }

    /**
     * Holds one downloaded file's bytes and size plus the display and screen used for alerts.
     */
    class MIDletFile
    {
        protected byte [] filedata;
        private long size;

        private String fileurl;
        private Display display;
        private Displayable nextdisplay;

        MIDletFile()
        {
            this.fileurl = null;
            this.filedata = null;
            size = 0;
        }

        public String getUrl() { return fileurl; }

        /**
         * Returns the HTTP status, or 0 when the length is unknown or any IOException occurs,
         * including an EOFException when the stream ends before len bytes. filedata and size are
         * set only when the length is known.
         */
        public int readFromUrl(String Url)
        {
            int rc = 0;
            try {
                HttpConnection con = (HttpConnection)Connector.open(Url);
                InputStream inps = con.openInputStream();
                long len = con.getLength();
                rc = con.getResponseCode();

                if (len != -1) {
                    size = len;
                    this.filedata = new byte[(int)len];
                    int off = 0;
                    // read may return fewer bytes than asked, so it loops until all len bytes are
                    // in.
                    while (off < (int)len) {
                        int n = inps.read(this.filedata, off, (int)len - off);
                        if (n < 0) {
                            throw new EOFException();
                        }
                        off += n;
                    }
                }
                // Without a length the body is not read and 0 is returned, so callers never get
                // HTTP_OK with empty filedata.
                if (len == -1) {
                    rc = 0;
                    new DisplayAlert(this.display, new Integer(Alert.FOREVER), "File loading failed", "Invalid length", AlertType.ERROR, nextdisplay);
                }
                else if (rc == HttpConnection.HTTP_OK) {
                    new DisplayAlert(this.display, new Integer(Alert.FOREVER), "File loading OK", Url, AlertType.INFO, nextdisplay);
                }
                else {
                    // Not a good response, that has no data
                    new DisplayAlert(this.display, new Integer(Alert.FOREVER), "File loading failed", con.getResponseCode() + " " + con.getResponseMessage() + "\n" + Url, AlertType.ERROR, nextdisplay);
                }
                inps.close();
                con.close();
            }
            catch (IOException e) {
                rc = 0;
                new DisplayAlert(this.display, new Integer(Alert.FOREVER), "HTTP connection failed", e.toString() + "\n" + Url, AlertType.ERROR, nextdisplay);
            }
            return rc;
        }

        public void setDisplayForAlerts(Display d, Displayable nd)
        {
            this.display = d;
            this.nextdisplay = nd;
        }

        public long size() { return size; }

        /**
         * Null until a read with a known length fills filedata.
         */
        public byte [] toByteArray() { return this.filedata; }
    }
}
