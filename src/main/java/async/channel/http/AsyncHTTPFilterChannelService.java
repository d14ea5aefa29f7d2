/*
 * Sorts each accepted sub-channel by whether its first bytes look like an HTTP request line, then
 * hands it to the listener registered for the matching binding. subChannelAccepted starts a
 * ReadHeaderOp for each connection and keeps it in readers while it reads under the configured
 * timeout. The op's parseBuffer makes the decision, and its run() calls onReadHeaderComplete. HTTP
 * traffic goes to the "*" listener and all other traffic to a listener registered with a null
 * binding, through the map held by the parent class, with the op's replay channel passed on as the
 * connection.
 */
package async.channel.http;

import async.channel.AsyncChannel;
import async.channel.AsyncListenOp;
import async.channel.mulitplex.AsyncMultiplexedChannelService;
import async.channel.util.AsyncTimeoutReadAndReplayOp;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class AsyncHTTPFilterChannelService extends AsyncMultiplexedChannelService {

    private static final Logger log = Logger
            .getLogger(AsyncHTTPFilterChannelService.class.getName());

    /**
     * Map key for HTTP connections; listen() also files "http" listeners under this key.
     */
    private static final String HTTP_BINDING = "*";

    private static final String ALT_HTTP_BINDING = "http";

    /**
     * Zero turns off the byte cap in parseBuffer, so by default reading goes on until a newline or
     * a fourth token appears.
     */
    private static final int DEFAULT_MIN_REQUEST_LINE_BYTES = 0;

    /**
     * Default for readHeaderTimeout, replaced by the timeout element in initialize.
     */
    private static final long DEFAULT_READHEADER_TIMEOUT = 30000;

    /**
     * Read when each ReadHeaderOp is built, so a changed value only affects connections accepted
     * afterwards.
     */
    private long readHeaderTimeout = DEFAULT_READHEADER_TIMEOUT;

    private int minRequestLineBytes = DEFAULT_MIN_REQUEST_LINE_BYTES;

    /**
     * Ops still reading a header; each is removed in onReadHeaderComplete once it finishes.
     */
    private ArrayList<ReadHeaderOp> readers = new ArrayList<ReadHeaderOp>();

    public AsyncHTTPFilterChannelService(Runnable pendingCallback) {

        super(pendingCallback);

    }

    /***
     * Completion handler for ReadHeaderOp.
     *
     * @param rop the completed ReadHeaderOp.
     */
    private synchronized void onReadHeaderComplete(ReadHeaderOp rop) {

        readers.remove(rop);

        // Stays null for non-HTTP traffic, which is then looked up under the null key; the
        // parent's HashMap allows that key.
        String selectedBinding = null;

        if (rop.isHttp()) {

            selectedBinding = HTTP_BINDING;

        }

        log.fine("selected binding: " + selectedBinding);

        // transfer any accepted connection to the listener for
        // the selected binding.

        if (!addAcceptedToListener(selectedBinding, rop.getReplayChannel(),
                null)) {

            // No listener took the connection, so it is closed here instead of being left open.
            log.finer("no listener for selected binding");

            try {

                rop.getReplayChannel().close();

            } catch (IOException e2) {

                log.finer("" + e2);

            }

        }

    }

    /***
     * New connection notification.
     *
     */
    @Override
    protected boolean subChannelAccepted(AsyncChannel accepted) {

        // Reading starts immediately; the routing decision comes later through run() and
        // onReadHeaderComplete.
        ReadHeaderOp rhop = new ReadHeaderOp(accepted);

        if (readers.add(rhop)) {

            rhop.start();

            return true;

        } else {

            return false;

        }

    }

    /***
     * Creates a listener for the HTTP binding ("http" is treated as "*").
     * Any other non-null binding is refused with null.
     *
     */
    @Override
    public AsyncListenOp listen(Runnable pendingCallback, String binding) {

        // For example, listen(cb, "http") returns a ListenOp bound to "*", listen(cb, null)
        // returns one bound to null that receives non-HTTP traffic, and listen(cb, "ssh") returns
        // null.
        if (binding != null && binding.equals(ALT_HTTP_BINDING)) {

            binding = HTTP_BINDING;

        }

        if (binding == null || binding.equals(HTTP_BINDING)) {

            return new ListenOp(pendingCallback, binding);

        } else {

            return null;

        }

    }

    @Override
    public void initialize(Element configNode, Map<String, Object> parms)
            throws XMLConfigurationException {

        super.initialize(configNode, parms);

        // An absent element keeps the default; a non-numeric one aborts configuration and reports
        // the text.
        String timeout = XMLConfigurationUtils.getUniqueElementText(configNode,
                "timeout");

        if (timeout != null) {

            try {

                readHeaderTimeout = Long.parseLong(timeout);

            } catch (NumberFormatException e) {

                throw new XMLConfigurationException(
                        "Invalid timeout value: " + timeout,
                        configNode);

            }

        }

        // minBytes caps how much data parseBuffer may see without a match before it gives up; zero
        // or less means no cap.
        String minBytes = XMLConfigurationUtils.getUniqueElementText(
                configNode, "minBytes");

        if (minBytes != null) {

            try {

                minRequestLineBytes = Integer.parseInt(minBytes);

            } catch (NumberFormatException e) {

                throw new XMLConfigurationException(
                        "Invalid minBytes value: " + minBytes,
                        configNode);

            }

        }

    }

    @Override
    public String toString() {

        return subService + (subBinding != null ? (":" + subBinding) : "")
                + " <- HTTPFilter";

    }

    class ReadHeaderOp extends AsyncTimeoutReadAndReplayOp implements Runnable {

        /**
         * Bytes are decoded as ASCII, which is enough to recognise a request line.
         */
        private final Charset charset = Charset.forName("ASCII");

        private boolean isHttp = false;

        /**
         * Must run after initialize, because it reads the outer dispatcher and timeout;
         * completion(this) makes run() the completion callback.
         */
        ReadHeaderOp(AsyncChannel channel) {

            super(null,
                    AsyncHTTPFilterChannelService.this.dispatcher,
                    AsyncHTTPFilterChannelService.this.readHeaderTimeout,
                    channel
                    );

            completion(this);

        }

        private boolean isHttp() {

            return isHttp;

        }

        @Override
        protected void parseBuffer(ByteBuffer buffer)
                throws BufferUnderflowException {

            // Each call decodes the whole buffer again, so the result always reflects all data
            // read so far.
            String request = charset.decode(buffer).toString();

            // Splits on single whitespace characters, so "GET / HTTP/1.1\r\nHost" yields "GET",
            // "/", "HTTP/1.1", an empty token and "Host".
            String[] split = request.split("\\s");

            if (split.length < 3 || !split[2].matches("HTTP/\\d\\.\\d")) {

                // For example, with minBytes 100 and 150 bytes read without a version match, the
                // connection is classed as non-HTTP at once.
                if (minRequestLineBytes > 0 && buffer.limit() > minRequestLineBytes) {

                    log.finest("no HTTP header found: no match after min # bytes");

                    isHttp = false;

                } else if ((split.length > 3) || (request.indexOf('\n') >= 0)) {

                    // Reached when a fourth token or a newline shows the request line is complete
                    // but its third token is not a version such as HTTP/1.1; for example,
                    // "SSH-2.0-x\r\n" gives one token and a newline.
                    log.finest("no HTTP header found: failed request line match");

                    isHttp = false;

                } else {

                    //
                    // We don't have a '\n' or more than three tokens yet,
                    // so keep reading (the request line may not be complete).
                    //

                    throw new BufferUnderflowException();

                }

            } else {

                log.finer("matched HTTP header: " + split[0] + " " + split[1]
                        + " " + split[2]);

                // The method and target are logged, but only the flag is used when routing.
                isHttp = true;

            }

        }

        @Override
        public void run() {

            onReadHeaderComplete(this);

        }

    }

}
