/*
 * Runs the printer stub program from stubs/ as a child Java process and collects every line it
 * prints, so tests can wait for output that appears after a mark. The static block starts the
 * shared TCP stub the first time the class is used. It then fills the ports, the pseudo-terminal
 * path and the UDP server into the test registry, writes the result under target/ and points the
 * JavaPOS loader at it through system properties. start creates extra stubs for other links, and
 * open and report wrap the JavaPOS calls that the tests share.
 */
package pl.aldelin.javapos;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import jpos.FiscalPrinter;
import jpos.JposException;

import pl.aldelin.javapos.utils.FiscalDeviceException;
import pl.aldelin.javapos.utils.printer.LegacyPacketParser;

/**
 * Test helper: runs the printer stand-in from stubs/ as a child process, keeps what it prints, and
 * hands the JavaPOS loader the tests' registry (test-jpos.xml) with this run's ports filled in.
 */
public final class PrinterStub {

    /**
     * Both are null unless the environment sets them; the UDP test skips itself without a
     * namespace, and the registry falls back to localhost without a server.
     */
    public static final String UDP_NETNS = System.getenv("HDE_UDP_NETNS");
    public static final String UDP_SERVER = System.getenv("HDE_UDP_SERVER");
    /**
     * Absolute, because socat and the registry both receive this path.
     */
    public static final String TTY = new File("target/ttyHDe-test").getAbsolutePath();
    /**
     * Initialized before the static block below, which writes it into the registry.
     */
    public static final int UDP_PORT = freePort();
    /**
     * Has no initializer, so nothing in static initialization overwrites the value that tcp()
     * stores from the static block.
     */
    private static PrinterStub tcp;

    private final Process process;
    /**
     * Guarded by its own monitor: the reader thread appends and notifies, and the waiting methods
     * read under the same lock.
     */
    private final List<String> lines = new ArrayList<>();
    private final int port;

    static {
        try {
            String xml = new String(PrinterStub.class.getResourceAsStream("/test-jpos.xml").readAllBytes(), StandardCharsets.UTF_8);
            // tcp() starts the shared stub here, so its port is known when @PORT@ is replaced;
            // @CLOSED_PORT@ gets a port that was free a moment ago and on which no stub is
            // started.
            xml = xml.replace("@PORT@", String.valueOf(tcp().port)).replace("@TTY@", TTY)
                    .replace("@UDP_SERVER@", UDP_SERVER == null ? "localhost" : UDP_SERVER).replace("@UDP_PORT@", String.valueOf(UDP_PORT))
                    .replace("@CLOSED_PORT@", String.valueOf(freePort()));
            Path registry = Path.of("target", "test-jpos.xml");
            Files.writeString(registry, xml);
            // Set during class initialization, so they are in place before a test that has touched
            // this class opens a printer.
            System.setProperty("jpos.loader.serviceManagerClass", "jpos.loader.simple.SimpleServiceManager");
            System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator");
            System.setProperty("jpos.config.populatorFile", registry.toAbsolutePath().toString());
        } catch (IOException e) {
            // A read or write failure stops the class from loading, and every test that uses it
            // fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    private PrinterStub(int port, String link, String... prefix) throws IOException {
        this.port = port;
        // The prefix comes first, so that a command such as ip netns exec wraps the java launch.
        List<String> cmd = new ArrayList<>(Arrays.asList(prefix));
        // Uses the running JVM's java in source-file mode, with the link kind and the port as the
        // stub's arguments.
        cmd.addAll(List.of(System.getProperty("java.home") + "/bin/java", "stubs/HDePrinterStub.java", link, String.valueOf(port)));
        // stderr is merged into stdout, so errors also appear in the collected lines and in the
        // failure messages.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        // Wakes every awaitLine that is waiting on the list.
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the stand-in has ended
            }
        });
        // As a daemon, the reader does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
        // Returns only after the stub reports listening, so clients can connect at once; a stub
        // that dies first makes this fail early instead of waiting the full minute.
        awaitLine(0, "listening");
    }

    /** The stand-in on a TCP port of this machine, started once for the whole run. */
    public static synchronized PrinterStub tcp() {
        // Lazy and synchronized, so one TCP stub serves every test class in the run.
        if (tcp == null) {
            int port = freePort();
            tcp = start(port, "tcp");
            // The hook ends the child process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(tcp::stop));
        }
        return tcp;
    }

    /** Starts another stand-in, the link and port as arguments, behind an optional command prefix. */
    public static PrinterStub start(int port, String link, String... prefix) {
        try {
            return new PrinterStub(port, link, prefix);
        } catch (IOException e) {
            // Wrapped unchecked so that field initializers and the static block can call it.
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        process.destroy();
    }

    public int port() {
        return port;
    }

    public static int freePort() {
        // Port 0 lets the OS pick a free port; the socket is closed on return, which frees the
        // port for the stub to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The number of lines printed so far; later lines are read from this mark. */
    public int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    /** Waits for a line printed after the mark that contains the text. */
    public String awaitLine(int mark, String text) {
        // One minute from the call in total, not per line.
        long end = System.currentTimeMillis() + 60_000;
        synchronized (lines) {
            // i keeps its place across waits, so each line is checked only once.
            for (int i = mark; ; ) {
                for (; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        return lines.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                // Gives up at the deadline, or earlier when the process has ended and every line
                // it printed has been checked.
                if (left <= 0 || !process.isAlive() && i == lines.size()) {
                    // fail always throws; its generic return type only lets it end the method.
                    return fail("the printer stand-in printed no line with '" + text + "'; it printed " + lines.subList(mark, lines.size()));
                }
                try {
                    // Waits at most 200 ms at a time, so the process ending is noticed even when
                    // no new line arrives.
                    lines.wait(Math.min(left, 200));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return fail("interrupted");
                }
            }
        }
    }

    public List<String> linesSince(int mark) {
        synchronized (lines) {
            // Copied under the lock, because the reader thread keeps adding to the list.
            return new ArrayList<>(lines.subList(mark, lines.size()));
        }
    }

    /** Types a line on the stand-in's standard input, which switches its sensors. */
    public void sensor(String line) throws IOException {
        // Taken before writing, so only the echo of this line can match.
        int mark = mark();
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        // Callers continue only after the stub has printed the line back.
        awaitLine(mark, "[sensor: " + line);
    }

    /** Opens, claims and enables the printer by its logical name, as a POS application does. */
    public static FiscalPrinter open(String logicalName) throws JposException {
        FiscalPrinter printer = new FiscalPrinter();
        printer.open(logicalName);
        printer.claim(1000);
        printer.setDeviceEnabled(true);
        return printer;
    }

    /** What the printer reports for a status request (22 transaction, 23 day), read with directIO. */
    public static LinkedHashMap<String, String> report(FiscalPrinter printer, int mode) throws JposException, FiscalDeviceException {
        ArrayList<Byte> bytes = new ArrayList<>();
        // The request is the mode followed by "#s", for example "23#s" for mode 23.
        for (byte b : (mode + "#s").getBytes(StandardCharsets.US_ASCII)) {
            bytes.add(b);
        }
        printer.directIO(30, new int[1], bytes);
        // The list is reused, and after both calls it holds the reply bytes.
        printer.directIO(20, new int[1], bytes);
        byte[] reply = new byte[bytes.size()];
        for (int i = 0; i < reply.length; i++) {
            reply[i] = bytes.get(i);
        }
        // The map is keyed by field position as a string, with the packet type at "0", so
        // get("26") reads the field after 26 others.
        LegacyPacketParser parser = new LegacyPacketParser("2#X");
        parser.parse(new String(reply, StandardCharsets.US_ASCII));
        return parser.getValues();
    }
}
