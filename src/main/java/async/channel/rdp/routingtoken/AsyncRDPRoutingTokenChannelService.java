/*
 * Reads the first packet of each accepted connection, looks for a routing token, and passes the
 * connection to the single listener, together with a target address when one is found.
 * subChannelAccepted starts a ReadTokenOp for each connection while a listener exists. The op's
 * parseBuffer fills an RDPRoutingToken, and its run() calls onReadTokenComplete, which forwards or
 * closes the replay channel. A token of the form msts=<address>.<port> becomes a
 * "connector.address" parameter. An mstshash cookie, or any packet when requireToken is false, is
 * passed on with no parameters. Everything else is closed.
 */
package async.channel.rdp.routingtoken;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class AsyncRDPRoutingTokenChannelService extends AsyncConcurrentSubChannelService {

    /**
     * DISCOVERED carries an address; DISCOVERED_MSTSHASH means a cookie was seen instead;
     * NOT_DISCOVERED covers missing or unparseable tokens.
     */
    enum TokenParseStatus {

        DISCOVERED,
        DISCOVERED_MSTSHASH,
        NOT_DISCOVERED

    };

    private static final Logger log = Logger.getLogger(AsyncRDPRoutingTokenChannelService.class.getName());

    private static final long DEFAULT_TIMEOUT = 30 * 1000;

    private final ArrayList<ReadTokenOp> readers = new ArrayList<ReadTokenOp>();

    /**
     * The only listener; a second startListener call is refused while this is set.
     */
    private ListenOp listener;

    private long readTokenTimeout = DEFAULT_TIMEOUT;

    private AsyncDispatcher dispatcher;

    /**
     * When true, connections without a usable token or an mstshash cookie are closed rather than
     * passed on.
     */
    private boolean requireToken = true;

    public AsyncRDPRoutingTokenChannelService(Runnable pendingCallback) {

        super(pendingCallback);

    }

    @Override
    protected boolean cancelListener(ListenOp oldListener) {

        listener = null;

        return true;

    }

    @Override
    protected boolean startListener(ListenOp newListener) {

        if (listener == null) {

            listener = newListener;

            return true;

        } else {

            return false;

        }

    }

    @Override
    protected boolean subChannelAccepted(AsyncChannel accepted) {

        // With no listener there is nowhere to deliver the connection, so it is refused before any
        // reading starts.
        if (listener != null) {

            ReadTokenOp reader = new ReadTokenOp(accepted);

            if (readers.add(reader)) {

                reader.start();

                return true;

            } else {

                return false;

            }

        } else {

            return false;

        }

    }

    @Override
    public AsyncListenOp listen(Runnable pendingCallback, String binding) {

        // Replaces any current listener and ignores the binding's value, so every connection
        // reaches the newest ListenOp.
        listener = new ListenOp(pendingCallback, binding);

        return listener;

    }

    public synchronized void onReadTokenComplete(ReadTokenOp rop) {

        String connectionString;

        Vector<String[]> parms;

        final AsyncChannel replayChannel = rop.getReplayChannel();

        final ReadTokenOp.RDPRoutingToken routingToken = rop.routingToken;

        // Copied once so that a concurrent cancel cannot switch the listener between the null
        // check and pendingAccepted.
        final ListenOp listener = this.listener;

        readers.remove(rop);

        // The listener went away while the token was being read, so the connection has no
        // destination.
        if (listener == null) {

            try {

                log.fine("Listener cancelled, dropping connection");

                replayChannel.close();

            } catch (IOException e) {

                log.fine("close() exception:\n" + e);

            }

        } else if (routingToken != null) {

            // routingToken is null only when parseBuffer never ran for this op.
            final TokenParseStatus tokenParseStatus = routingToken.getTokenParseStatus();

            if (tokenParseStatus == TokenParseStatus.DISCOVERED) {

                connectionString = routingToken.getConnectionString();

                log.fine("Attempting connection to: " + connectionString);

                //
                // Passes the connection string to the listener
                //

                parms = new Vector<String[]>();

                parms.add(new String[] {
                        "connector.address",
                        connectionString
                        });

                listener.pendingAccepted(replayChannel, parms);

            } else if (!requireToken || (tokenParseStatus == TokenParseStatus.DISCOVERED_MSTSHASH)) {

                //
                // Either an mstshash cookie was found or no token is
                // required; use the default target without passing
                // any routing token data.
                //

                log.fine("Attempting connection to default client address");

                listener.pendingAccepted(replayChannel, null);

            } else {

                try {

                    log.fine("Dropping connection");

                    replayChannel.close();

                } catch (IOException e) {

                    log.fine("close() exception:\n" + e);

                }

            }

        } else if (!requireToken) {

            log.fine("Attempting connection to default address");

            listener.pendingAccepted(replayChannel, null);

        } else {

            try {

                log.fine("Dropping connection");

                replayChannel.close();

            } catch (IOException e) {

                log.fine("close() exception:\n" + e);

            }

        }

    }

    @Override
    public void initialize(Element configNode, Map<String, Object> parms) throws XMLConfigurationException {

        super.initialize(configNode, parms);

        dispatcher = (AsyncDispatcher) parms.get("_dispatcher");

        if (dispatcher == null) {

            throw new XMLConfigurationException("Internal error: Can't find dispatcher. What have you done?", configNode);

        }

        String timeout = XMLConfigurationUtils.getUniqueElementText(configNode, "timeout");

        if (timeout != null) {

            try {

                readTokenTimeout = Long.parseLong(timeout);

            } catch (NumberFormatException e) {

                throw new XMLConfigurationException("Invalid timeout value: " + timeout, configNode);

            }

        }

        String requireTokenTextual = XMLConfigurationUtils.getUniqueElementText(configNode, "requireToken");

        if (requireTokenTextual != null) {

            // Any text other than a case-insensitive "true" gives false, which disables the token
            // requirement.
            requireToken = Boolean.parseBoolean(requireTokenTextual);

        }

    }

    @Override
    public String toString() {

        return subService + (subBinding != null ? (":" + subBinding) : "") + " <- RDPRoutingToken";

    }

    public final class ReadTokenOp extends AsyncTimeoutReadAndReplayOp implements Runnable {

        private RDPRoutingToken routingToken;

        public ReadTokenOp(AsyncChannel channel) {

            super(null,
                    AsyncRDPRoutingTokenChannelService.this.dispatcher,
                    AsyncRDPRoutingTokenChannelService.this.readTokenTimeout,
                    channel
                    );

            // run() becomes the completion callback, so each finished read ends in
            // onReadTokenComplete.
            completion(this);

        }

        @Override
        protected void parseBuffer(ByteBuffer buffer) throws BufferUnderflowException {

            // A fresh token object on every call, so state from an earlier, partial attempt never
            // leaks into the result.
            routingToken = new RDPRoutingToken();

            try {

                routingToken.read(buffer);

            } catch (final IndexOutOfBoundsException | IllegalArgumentException e) {

                // A malformed or partial packet is treated as incomplete, so reading continues
                // until the data fits or the op ends.
                throw new BufferUnderflowException();

            }

        }

        @Override
        public void run() {

            onReadTokenComplete(this);

        }

        public final class RDPRoutingToken {

            /**
             * The packet length is a two-byte big-endian value at byte 2, ByteBuffer's default
             * order.
             */
            private static final int LENGTH_OFFSET = 2;

            /**
             * Token text starts at byte 11 of the packet.
             */
            private static final int TOKEN_OFFSET = 11;

            private static final int CARRIAGE_RETURN = 0x0D;

            private static final int LINE_FEED = 0x0A;

            private String address = null;

            private String port = null;

            private TokenParseStatus tokenParseStatus = TokenParseStatus.NOT_DISCOVERED;

            public void read(ByteBuffer buffer) throws BufferUnderflowException, IndexOutOfBoundsException {

                // A duplicate lets position and limit move freely without disturbing the caller's
                // buffer.
                final ByteBuffer tokenBuffer = buffer.duplicate();

                tokenBuffer.position(LENGTH_OFFSET);

                final short length = tokenBuffer.getShort();

                // The whole packet must be present: a buffer shorter than the declared length, or
                // any other limit, asks for more data. Fewer than 4 bytes fails earlier in
                // getShort.
                if (tokenBuffer.limit() != length) {

                    throw new BufferUnderflowException();

                }

                final int tokenEndOffset = discoverEndOfTokenOffset(tokenBuffer, length);

                // No CR LF means no token; the status stays NOT_DISCOVERED and address stays null.
                if (tokenEndOffset == -1) {

                    log.warning("Failed to find an RDP routing token");

                    return;

                }

                tokenBuffer.position(TOKEN_OFFSET);

                // Narrows the view to the token text alone, leaving out the CR LF.
                tokenBuffer.limit((tokenEndOffset + 1));

                tokenParseStatus = parseToken(tokenBuffer.slice());

            }

            private int discoverEndOfTokenOffset(ByteBuffer buffer, int tokenLength) {

                buffer.position(TOKEN_OFFSET);

                int tokenEndOffset = -1;

                // Scans only up to the declared length, looking for CR immediately followed by LF.
                while (buffer.position() < tokenLength) {

                    if (buffer.get() != CARRIAGE_RETURN) {

                        continue;

                    }

                    // A CR as the last byte cannot be followed by LF, and the loop then ends
                    // because position has reached tokenLength.
                    if (buffer.position() >= tokenLength) {

                        log.finest("Found no token, but did find a carriage return at the end "
                                + "of the ByteBuffer. Missing data?");

                        continue;

                    } else if (buffer.get() == LINE_FEED) {

                        // After LF, position is one past it, so subtracting 3 gives the last token
                        // byte; for example, CR at 20 and LF at 21 leave position 22 and give 19.
                        tokenEndOffset = (buffer.position() - 3);

                        break;
                    }

                }

                return tokenEndOffset;
            }

            private TokenParseStatus parseToken(ByteBuffer tokenBuffer) {

                try {

                    final Charset charset = Charset.forName("ASCII");

                    String token = charset.decode(tokenBuffer).toString();

                    // A cookie is checked for first, so a packet with one never reaches the msts=
                    // parsing.
                    if (token.contains("mstshash")) {

                        log.fine("No routing token found, instead found: " + token + ". "
                                + "This is likely an intial packet sent prior to session redirection");

                        return TokenParseStatus.DISCOVERED_MSTSHASH;

                    }

                    // A missing marker, dot or number throws, and the catch below turns that into
                    // NOT_DISCOVERED.
                    final String[] msts = token.split("msts=");

                    final String[] addressAndPort = msts[1].split("\\.");

                    final long rawAddress = Long.parseLong(addressAndPort[0]);

                    final int rawPort = Integer.parseInt(addressAndPort[1]);

                    address = convertDecimalToIPAddress(rawAddress);

                    port = convertDecimalToPort(rawPort);

                    log.fine("Found routing token: " + token);

                    return TokenParseStatus.DISCOVERED;

                } catch (Exception e) {

                    log.warning("RDP routing token could not be parsed:\n" + e);

                    return TokenParseStatus.NOT_DISCOVERED;

                }

            }

            private String convertDecimalToIPAddress(long decimal) {

                long octetA = (decimal) & 0x000000FF;

                long octetB = (decimal >> 8) & 0x000000FF;

                long octetC = (decimal >> 16) & 0x000000FF;

                long octetD = (decimal >> 24) & 0x000000FF;

                return (octetA + "." + octetB + "." + octetC + "." + octetD);

            }

            /**
             * Swaps the two low bytes; for example, 15629 (0x3D0D) gives 0x3D | (0x0D << 8) =
             * 3389.
             */
            private String convertDecimalToPort(int decimal) {

                long octetA = (decimal >> 8);

                long octetB = (decimal & 0x000000FF);

                long port = octetA | (octetB << 8);

                return ("" + port);

            }

            public String getConnectionString() {

                // Yields "null:null" unless parseToken reached DISCOVERED, so it is only read in
                // that case.
                return (address + ":" + port);

            }

            public TokenParseStatus getTokenParseStatus() {

                return tokenParseStatus;

            }

        }

    }

}
