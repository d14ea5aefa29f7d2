/*
 * Runs a small HTTP endpoint on top of another channel service: start() opens a listen on the
 * configured sub service and binding, and each accepted connection goes to a
 * ReflectionCommandExecutor. The executor reads the request line into a byte buffer and asks
 * ReflectionCommandFactory for a command built from the method and URI. It encodes the command's
 * CharBuffer as ASCII, writes it once and closes the connection. The accept is re-armed after
 * every connection, so requests are served concurrently, and executingCommands tracks the live
 * executors so cancel() can stop them all. The idMap from initialize() is shared by every command.
 */
package async.channel.reflection;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannel;
import async.channel.AsyncListenOp;
import async.channel.AsyncReadOp;
import async.channel.AsyncSubChannelService;
import async.channel.AsyncWriteOp;
import async.channel.reflection.commands.ReflectionCommand;
import async.channel.reflection.output.HTTPErrorReporter;

import config.xml.XMLConfigurationException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/** A service for accepting reflection requests on a sub service listener.
 * <p>
 * The reflection service listens for HTTP requests intended to query a
 * running server about the state of the proxy, the services and clients
 * provided, the routes set up and the logging levels.
 */
public class AsyncReflectionChannelService extends AsyncSubChannelService {
    private static final Logger log =
        Logger.getLogger(AsyncReflectionChannelService.class.getName());

    /**
     * Holds executors from their start() until they complete. The list is synchronized because
     * executors add and remove themselves from their own callbacks while cancel() may be iterating
     * it.
     */
    private List<ReflectionCommandExecutor> executingCommands =
        Collections.synchronizedList(new ArrayList<ReflectionCommandExecutor>());

    private AsyncListenOp subListener; // The underlying sub service listen
    private AsyncAcceptOp subAcceptOp; // Current Accept request on the listener

    /**
     * The configuration id map received in initialize(). Commands look up objects such as the
     * "_proxy" entry in it, so initialize() must run before any request is served.
     */
    private Map<String, Object> idMap;

    public AsyncReflectionChannelService(Runnable completion) {
        super(completion);
    }

    /** Listening through this service is not supported; always returns null.
     */
    @Override
    public AsyncListenOp listen(Runnable onComplete, String binding) {
        return null;
    }

    /**
     * Stops accepting first, then cancels every running executor, each of which closes its own
     * channel, and finally completes the service as CANCELLED.
     */
    @Override
    public void cancel() {
        subListener.cancel();
        // Iterating a synchronizedList needs its lock held explicitly, because the list's own
        // locking only covers single calls.
        synchronized (executingCommands) {
            for (ReflectionCommandExecutor executor : executingCommands) {
                executor.cancel();
            }
        }
        complete(AsyncStatus.CANCELLED);
    }

    /**
     * Executors of this service, and so all command callbacks, run on the sub listener's executor.
     * This is only valid after start() has created subListener.
     */
    @Override
    public Executor executor() {
        return subListener.executor();
    }

    /** Start the service by setting up the underlying listen operation.
     */
    @Override
    public final void start() {
        super.start();
        // Each failure completes the service at once with a status: ERROR when no sub service was
        // configured, and NORESOURCE when the listen or the accept could not be created.
        if (subService == null) {
            complete(AsyncStatus.ERROR);
            return;
        }
        subListener = subService.listen(new Runnable() {
            @Override
            public void run() {
                AsyncReflectionChannelService.this.onSubListenerComplete();
            }
        }, subBinding);

        if (subListener == null) {
            complete(AsyncStatus.NORESOURCE);
            return;
        }
        subListener.start();

        // Only one accept is outstanding at a time; onSubAcceptComplete restarts this same op
        // after each connection.
        subAcceptOp = subListener.accept(new Runnable() {
            @Override
            public void run() {
                AsyncReflectionChannelService.this.onSubAcceptComplete();
            }
        });
        if (subAcceptOp == null) {
            complete(AsyncStatus.NORESOURCE);
            return;
        }
        subAcceptOp.start();
    }

    /**
     * The service ends with whatever status the underlying listen finished with.
     */
    private void onSubListenerComplete() {
        complete(subListener.status());
    }

    /**
     * Handles one finished accept. CANCELLED drops the op and stops accepting, NORESOURCE ends the
     * whole service, and any other negative status is logged and the accept retried. A
     * non-negative status means a connection was accepted.
     */
    private void onSubAcceptComplete() {
        int status = subAcceptOp.status();
        if (status == AsyncStatus.CANCELLED) {
            subAcceptOp = null; // Cancelled
        } else if (status == AsyncStatus.NORESOURCE) {
            log.severe("Accept failed: No Resource");
            complete(status);
        } else if (status < 0) { // Error
            log.fine("Accept failed: " + AsyncStatus.toString(status)
                + ". Restarting.");
            subAcceptOp.start();
        } else {
            // Create a ReflectionCommandExecutor that will read the
            // request and write the response
            ReflectionCommandExecutor executor = new ReflectionCommandExecutor(
                new Runnable() { public void run() {
                AsyncReflectionChannelService.this.onCommandComplete();
            }}, subAcceptOp.result());
            executor.start();

            // Re-arms the accept right away so the next client is taken while this one is still
            // being served.
            subAcceptOp.start();
        }
    }

    /**
     * Executors remove themselves from executingCommands before completing, so nothing is left to
     * release here.
     */
    private void onCommandComplete() {
        // Nothing to do here
    }

    @Override
    public void initialize(Element element, Map<String, Object> idMap)
    throws XMLConfigurationException {
        super.initialize(element, idMap);
        this.idMap = idMap;
    }

    /**
     * For example, a sub service printing as "tcp" with binding "8080" gives "tcp:8080 <-
     * Reflection"; the binding part is left out when it is null.
     */
    public String toString() {
        return subService
            + (subBinding != null ? ":" + subBinding : "")
            + " <- Reflection";
    }

    /** Simple class to parse the data read on a connection created for every
     * command executed.  When the command is executed and written to the
     * channel the connection is closed and this op ends.
     */
    public class ReflectionCommandExecutor extends AsyncOp {
        /**
         * The accepted connection, closed on every path that completes this op except an expired
         * read, which reads again.
         */
        private final AsyncChannel channel;
        private AsyncReadOp readOp;
        private AsyncWriteOp writeOp;

        /**
         * Requests are decoded and responses encoded as ASCII.
         */
        private final Charset ascii = Charset.forName("ASCII");

        /**
         * Must hold the whole request line. Reads append to it until a newline arrives, so a
         * request line that fills all 1024 bytes without forming a valid request is answered with
         * 400.
         */
        private final ByteBuffer readBuffer = ByteBuffer.allocate(1024);
        /**
         * Stays null until a response or error page has been encoded; onReadRequestComplete takes
         * null to mean keep reading.
         */
        private ByteBuffer writeBuffer;

        public ReflectionCommandExecutor(Runnable onComplete,
            AsyncChannel channel) {
            super(onComplete);
            this.channel = channel;
        }

        /**
         * Cancels whichever of the read and the write is in flight, closes the channel and
         * completes as CANCELLED.
         */
        public void cancel() {
            if (readOp != null) {
                readOp.cancel();
            }
            if (writeOp != null) {
                writeOp.cancel();
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    log.severe("Failed to close accepted channel: " + e);
                }
            }

            complete(AsyncStatus.CANCELLED);
        }

        public Executor executor() {
            return AsyncReflectionChannelService.this.executor();
        }

        /**
         * Registers with the service before the first read is issued, so a cancel() during the
         * read reaches this executor. Each read lands in readBuffer at its current position.
         */
        public void start() {
            executingCommands.add(this);

            readOp = channel.input().read(new Runnable() {
                public void run() {
                    ReflectionCommandExecutor.this.onReadRequestComplete();
                }
            }, readBuffer);
            readOp.start();
        }

        private void onReadRequestComplete() {
            // A status of zero or more means data arrived.
            if (readOp.status() >= 0) {
                // Parse the request and do whatever it wants.
                parseReadBuffer();
                if (writeBuffer == null) { // the request line has not all arrived
                    readOp.start();
                    return;
                }
                // The whole response goes out in one write; the connection is closed only in
                // onWriteResponseComplete.
                writeOp = channel.output().write(new Runnable() {
                    public void run() {
                        ReflectionCommandExecutor.this.onWriteResponseComplete();
                    }
                }, writeBuffer);
                writeOp.start();
            } else if (readOp.status() == AsyncStatus.EXPIRED) {
                // An expired read is reissued through start().
                start();
            } else if (readOp.status() != AsyncStatus.CANCELLED) { // the client went away; cancel() closes its own
                try {
                    channel.close();
                } catch (IOException e) {
                    log.severe("Failed to close accepted channel: " + e);
                }
                executingCommands.remove(this);
                complete(readOp.status());
            }
        }

        /**
         * Decodes everything read so far and splits it on single whitespace characters. For
         * example, "GET /route HTTP/1.1\r\n" gives the method GET, the URI /route and the version
         * HTTP/1.1 as the first three tokens.
         */
        private void parseReadBuffer() {
            readBuffer.flip();
            CharBuffer request = ascii.decode(readBuffer);
            String[] requestTokens = request.toString().split("\\s");
            // Three tokens with an HTTP/x.y version mean the request line is complete; any headers
            // after it are ignored.
            if (requestTokens.length >= 3
                && requestTokens[2].matches("HTTP/\\d\\.\\d")) {
                
                // Got a valid request
                executeCommand(requestTokens[0], requestTokens[1]);
            } else if (request.toString().indexOf('\n') < 0
                && readBuffer.limit() < readBuffer.capacity()) {
                // Read on after the bytes already here
                readBuffer.position(readBuffer.limit());
                // Example: a first read of "GET /rou" (8 bytes) has two tokens and no newline, so
                // position becomes 8 and limit 1024, and the next read appends "te HTTP/1.1\r\n"
                // after those bytes.
                readBuffer.limit(readBuffer.capacity());
            } else {
                // A newline without a valid request line, or a full buffer, gets a 400 page.
                writeBuffer = ascii.encode(HTTPErrorReporter.createErrorReport(400,
                    "Bad Request", "The request line is not an HTTP request"));
            }
        }

        /**
         * An unmatched URI becomes a 404 page. Either way the response ends up in writeBuffer,
         * which tells onReadRequestComplete to start writing.
         */
        private void executeCommand(String method, String URI) {
            CharBuffer responseBuffer = null;
            ReflectionCommand command =
                ReflectionCommandFactory.createCommand(URI, method, idMap);
            if (command != null) {
                responseBuffer = command.execute();
            } else {
                String message = "The requested URL " + URI + " does not "
                    + "relate to a REST resource on this server";
                responseBuffer = HTTPErrorReporter.createErrorReport(404,
                    "Resource Not Found", message);
            }
            writeBuffer = ascii.encode(responseBuffer);
        }

        /**
         * Runs once the single write finishes, whatever its status: it closes the connection,
         * unregisters and completes with the write status.
         */
        private void onWriteResponseComplete() {
            try {
                channel.close();
            } catch (IOException e) {
                log.severe("Failed to close accepted channel: " + e);
            }

            // There is nothing else to do
            executingCommands.remove(this);
            complete(writeOp.status());
        }
    }
}
