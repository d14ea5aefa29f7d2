/*
 * Runs the proxy as a child JVM on the test's own class path, giving it a fresh temp folder for
 * its configuration, status file, merged output log, key stores and other files. launch writes the
 * configuration and starts the process, start then polls the status file until it says Running,
 * and close destroys the process. Static helpers cover what the tests share: unused ports,
 * loopback sockets with a read timeout, exact echo checks, polling, and configuration snippets.
 * Each launch replaces process, the config file and the log.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts JARP in a child JVM the way a user does, with its configuration, status file and
 * output in a temp folder, and stops it when closed.
 */
class Jarp implements AutoCloseable {
    final File dir;
    /**
     * Passed to the child as a system property, and read back by status() and awaitRunning.
     */
    final File status;
    /**
     * The last child launched; it stays null until launch, and close checks for that.
     */
    Process process;

    Jarp() throws IOException {
        dir = Files.createTempDirectory("jarp").toFile();
        status = new File(dir, "status");
    }

    /**
     * A random start between 20000 and 29999 makes it less likely that test JVMs running side by
     * side probe the same ports.
     */
    private static int nextPort = 20000 + new Random().nextInt(10000);

    /**
     * A free port below the usual ephemeral range (32768 and up), so that no backend or client
     * socket takes it before JARP binds it; each is handed out once.
     */
    static synchronized int freePort() throws IOException {
        while (true) {
            int port = nextPort++;
            // Binding loopback proves the port is free, and the probe socket is closed on return
            // so the child can bind it. Because the method is synchronized and the counter only
            // grows, no two callers in this JVM get the same port.
            try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
                return port;
            } catch (IOException inUse) {
                // try the next one
            }
        }
    }

    /** Writes a file into the temp folder. */
    File file(String name, String text) throws IOException {
        // Overwrites any file of the same name. Tests splice the returned File into text, where
        // its toString is the path.
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Starts JARP on a configuration whose root holds the given elements (none for null), without
     * waiting.
     */
    Process launch(String config, String... options) throws IOException {
        // The child uses the same Java installation and class path as the tests. --add-exports
        // opens sun.security.util to class-path code, and the property tells the child where to
        // write its status.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"),
                "-Dcom.sun.jarp.statusfile=" + status, "JARP"));
        // Options come first, so the config path, when present, is the last argument.
        command.addAll(Arrays.asList(options));
        if (config != null)
            command.add(file("jarp.xml", "<jarp>" + config + "</jarp>").getPath());
        // Errors merge into standard output, and redirecting to a file truncates it, so output()
        // shows only the latest run.
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.log")).start();
        return process;
    }

    /** Starts JARP and waits for "Running" in its status file. */
    Jarp start(String config, String... options) throws Exception {
        launch(config, options);
        return awaitRunning();
    }

    Jarp awaitRunning() throws Exception {
        // 300 polls of 50 ms give the child 15 seconds. A child that exits first fails at once
        // with its exit code and log.
        for (int i = 0; i < 300; i++) {
            if (status().contains("Running"))
                return this;
            if (!process.isAlive())
                fail("JARP exited with " + process.exitValue() + ":\n" + output());
            Thread.sleep(50);
        }
        fail("JARP did not start:\n" + output());
        return this;
    }

    /** Waits for the child to exit and returns its exit code. */
    int exitCode() throws Exception {
        // The wait is bounded to 30 seconds, after which the test fails with the log so far.
        if (!process.waitFor(30, TimeUnit.SECONDS))
            fail("JARP did not exit:\n" + output());
        return process.exitValue();
    }

    /** How many network sockets (not Unix ones, which the JVM opens itself) the child has open, read from /proc. */
    long sockets() throws IOException {
        Set<String> unix = new HashSet<String>();
        for (String line : Files.readAllLines(Paths.get("/proc/net/unix")))
            unix.add("socket:[" + line.trim().split("\\s+")[6] + "]");
        try (Stream<Path> fds = Files.list(Paths.get("/proc/" + process.pid() + "/fd"))) {
            // An fd closed between listing and reading its link throws and is not counted.
            return fds.filter(fd -> {
                try {
                    String link = Files.readSymbolicLink(fd).toString();
                    return link.startsWith("socket:") && !unix.contains(link);
                } catch (IOException closed) {
                    return false;
                }
            }).count();
        }
    }

    String output() throws IOException {
        return read(new File(dir, "out.log"));
    }

    String status() throws IOException {
        return read(status);
    }

    private static String read(File file) throws IOException {
        // A missing file reads as empty, so polling before the child writes its status simply
        // finds no Running.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Runs the JDK's keytool in the temp folder with store and key password "secret". */
    void keytool(String... args) throws Exception {
        // keytool runs in dir, so store and certificate names are relative to it, and -noprompt
        // lets importcert add a certificate without asking.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-storepass", "secret", "-storetype", "JKS", "-noprompt"));
        command.addAll(Arrays.asList(args));
        Process keytool = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "keytool.log")).start();
        // A nonzero exit fails the test with keytool's own output.
        if (keytool.waitFor() != 0)
            fail("keytool failed:\n" + read(new File(dir, "keytool.log")));
    }

    /** Makes an RSA key entry with a self-signed certificate for CN=name in store, and exports it to name.cer. */
    void keyPair(String store, String name) throws Exception {
        // The certificate is valid for 2 days and the key password matches the store's, so
        // keyStore and sslContext can open both with "secret".
        keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-keypass", "secret", "-dname", "CN=" + name,
                "-validity", "2", "-keystore", store);
        keytool("-exportcert", "-alias", name, "-file", name + ".cer", "-keystore", store);
    }

    /** Imports name.cer into store as a trusted entry. */
    void trust(String store, String name) throws Exception {
        keytool("-importcert", "-alias", name, "-file", name + ".cer", "-keystore", store);
    }

    KeyStore keyStore(String store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(dir, store))) {
            keyStore.load(in, "secret".toCharArray());
        }
        return keyStore;
    }

    /** A TLS context that trusts the store's trusted entries and, withKey, presents its key entry. */
    SSLContext sslContext(String store, boolean withKey) throws Exception {
        KeyStore keyStore = keyStore(store);
        // PKIX builds trust from the store's certificate entries, and SunX509 unlocks its key
        // entry with the shared password.
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keyStore);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // When withKey is false, null key managers mean this side presents no certificate. The
        // null random source selects the default.
        context.init(withKey ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
        return context;
    }

    /** A client socket to 127.0.0.1, with a read timeout. */
    static Socket connect(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // A ten-second read timeout makes a missing reply fail instead of hanging the test.
        socket.setSoTimeout(10000);
        return socket;
    }

    /** Reads exactly n bytes, or fewer if the stream ends. */
    static byte[] read(Socket socket, int n) throws IOException {
        // readNBytes blocks until n bytes arrive or the stream ends, so a short array means the
        // peer closed early.
        return socket.getInputStream().readNBytes(n);
    }

    /** Writes data and asserts that the same bytes come back. */
    static void echoes(Socket socket, byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        assertArrayEquals(data, read(socket, data.length));
    }

    static void echoes(Socket socket, String text) throws IOException {
        echoes(socket, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the condition holds within five seconds, tried every 100 ms. */
    static boolean eventually(Callable<Boolean> condition) throws Exception {
        // 50 tries 100 ms apart give about five seconds, and an exception thrown by the condition
        // ends the wait and reaches the caller.
        for (int i = 0; i < 50; i++) {
            if (condition.call())
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** A TCP service "tcp" and a TCP client "out" routed from port to address. */
    static String tcpRoute(int port, String address, String attributes, String elements) {
        // attributes follows "<route" directly, so it must begin with a space, e.g. "
        // maxConnectionsFile='f'". elements go before the service element.
        return "<services><service id='tcp' class='TCP'/></services>"
                + "<clients><client id='out' class='TCP'/></clients>"
                + "<routes><route" + attributes + ">" + elements + "<service id='tcp'><binding>127.0.0.1:" + port
                + "</binding></service><client id='out'><address>" + address + "</address></client></route></routes>";
    }

    /** The config with a Reflection admin service on port over its TCP service "tcp". */
    static String withAdmin(String config, int port) {
        // The admin service is inserted before </services> and names sub-service tcp, so config
        // must define a TCP service with that id.
        return config.replace("</services>", "<service id='admin' class='Reflection'><subService id='tcp'><binding>127.0.0.1:"
                + port + "</binding></subService></service></services>");
    }

    @Override
    public void close() throws Exception {
        if (process != null) {
            // destroy asks the child to end, and the following wait is bounded to 10 seconds.
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
