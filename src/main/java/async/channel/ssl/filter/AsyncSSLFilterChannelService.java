/*
 * Routes each accepted connection to a sub listener chosen from the first bytes the client sends.
 * On accept, a ReadHeaderOp is tracked in readers and started; it reads with a timeout and parses
 * the bytes as an SSLv3/TLS ClientHello or, failing that, an SSLv2 ClientHello, collecting the
 * offered cipher suite numbers. When the read completes, run executes in the dispatcher and calls
 * onReadHeaderComplete. That method drops the reader from readers and, for SSL traffic, tries each
 * cipher as a lowercase hex binding and then "*"; non-SSL traffic tries the null binding, and the
 * channel is closed if no listener takes it. listen turns hex bindings into the same form so
 * lookups match, and initialize must run before any accept because it sets the dispatcher the
 * readers use.
 */
package async.channel.ssl.filter;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.channel.AsyncListenOp;
import async.channel.mulitplex.AsyncMultiplexedChannelService;
import async.channel.util.AsyncTimeoutReadAndReplayOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * SSL filter service channel.
 * 
 * Selects which sub listener to forward accepted connections.
 * 
 * Intercepts first packet from client and inspects it for a SSL/TLS ClientHello
 * header.
 * 
 * The intercepted packet is then forwarded to the listener's delegator.
 * 
 * If there are multiple listeners with the same binding (e.g. port) one specifies 
 * which listener to forward to based on the cipher suite bindings in the SSL/TLS
 * ClientHello message.
 * 
 * Expected configuration as follows:
 * <ul>
 * <li>{@code <timeout>} header timeout ms.
 * </ul>
 * 
 */
public class AsyncSSLFilterChannelService extends AsyncMultiplexedChannelService
{
    private static final Logger log = Logger.getLogger(AsyncSSLFilterChannelService.class.getName());

    /**
     * Default wait for the header in milliseconds (30 s), kept unless initialize finds a timeout
     * element.
     */
    private static final long DEFAULT_READHEADER_TIMEOUT = 30000L;

    /**
     * Binding name that receives connections offering cipher suite 0xFF54 when no listener is
     * bound to "ff54" itself.
     */
    private static String SGD_SSL_CIPHER_BINDING = "SGD";

    /**
     * Catch-all binding, tried only after every offered cipher suite has failed to find a
     * listener.
     */
    private static String DEFAULT_SSL_CIPHER_BINDING = "*";
    
    /**
     * Header read timeout in ms given to each new ReadHeaderOp; initialize replaces it with the
     * timeout element value.
     */
    private long readHeaderTimeout = DEFAULT_READHEADER_TIMEOUT;

    /**
     * Readers still waiting for their header: added on accept and removed in onReadHeaderComplete.
     */
    private ArrayList<ReadHeaderOp> readers = new ArrayList<ReadHeaderOp>();

    public AsyncSSLFilterChannelService(Runnable runnable)
    {
        super(runnable);
    }

    /**
     * Starts header inspection instead of forwarding the channel at once. ArrayList.add always
     * returns true, so the reader is always started and true is returned.
     */
    @Override
    protected boolean subChannelAccepted(AsyncChannel in)
    {
        ReadHeaderOp reader = new ReadHeaderOp(in);
        if (readers.add(reader))
        {
            reader.start();
            return true;
        }
        return false;
    }

    /**
     * Accepts null, "SGD", "*" or a hex number from 0 to FFFF; any other value returns null. Hex
     * values are stored in Integer.toString(...,16) form, so "002F" parses to 47 and becomes "2f",
     * the same string onReadHeaderComplete builds from cipher 0x002F.
     */
    @Override
    public AsyncListenOp listen(Runnable runnable, String binding)
    {
        // Validate the cipher suite listener binding
        // Expect {@code SGD}, {@code *} or a short in hex

        if (binding == null || binding.equals(SGD_SSL_CIPHER_BINDING) || binding.equals(DEFAULT_SSL_CIPHER_BINDING))
        {
            return new AsyncConcurrentSubChannelService.ListenOp(runnable, binding);
        }

        try
        {
            int cipher = Integer.parseInt(binding, 16);
            // Rejects values outside unsigned 16 bits, e.g. "10000" (65536), or "-1", which
            // parseInt accepts with its sign.
            if (cipher > 0xFFFF || cipher < 0)
            {
                return null;
            }

            // Format the cipher into a short hex value, the same form
            // onReadHeaderComplete uses to look up listeners.

            String cipherBinding = Integer.toString(cipher, 16);
            
            return new AsyncConcurrentSubChannelService.ListenOp(runnable, cipherBinding);
        }
        catch (NumberFormatException nfe)
        {
            log.warning("Invalid cipher binding: " + binding + ". Expected short hex value.");
            return null;
        }
    }

    /**
     * Reads the sub service configuration through the superclass, then takes the dispatcher from
     * the "_dispatcher" context entry and the optional timeout element. Throws
     * XMLConfigurationException when the dispatcher is absent or the timeout is not a long.
     */
    public void initialize(Element config, Map<String, Object> context) throws XMLConfigurationException
    {
        // gets sub service configuration
        super.initialize(config, context);

        // get dispatcher

        dispatcher = (AsyncDispatcher) context.get("_dispatcher");

        // Readers created later pass this dispatcher to their timed read, so configuration stops
        // here without one.
        if (dispatcher == null)
        {
            throw new XMLConfigurationException("Internal error: Can't find dispatcher. What have you done?", config);
        }

        // get optional timeout

        String timeoutVal = XMLConfigurationUtils.getUniqueElementText(config, "timeout");

        if (timeoutVal != null)
        {
            try
            {
                // Any long value, zero or negative included, is stored as given.
                readHeaderTimeout = Long.parseLong(timeoutVal);
            }
            catch (NumberFormatException e)
            {
                throw new XMLConfigurationException("Invalid timeout value: " + timeoutVal, config);
            }
        }
    }

    /**
     * Callback from ReadHeaderOp
     * 
     * Called when the ReadHeaderOp has finished reading the header.
     * 
     * This call is executed in the packet receiver's dispatcher context.
     * 
     */
    private synchronized void onReadHeaderComplete(ReadHeaderOp readHeader)
    {
        
        // Synchronized on the service, so completions from different readers update readers one at
        // a time. The listener receives the reader's replay channel rather than the raw accepted
        // channel.
        AsyncChannel in = readHeader.getReplayChannel();

        // binding is used only in the log message; forwarded records whether a listener took the
        // channel.
        String binding = null;
        boolean forwarded = false;

        // Stop tracking the reader
        readers.remove(readHeader);

        // isSSL is true whenever either ClientHello layout parsed, even with an empty cipher list;
        // in that case the loop does nothing and the "*" fallback is tried.
        if (readHeader.isSSL())
        {
            // This is an SSL connection
            // Try each offered cipher suite as a binding

            for (int cipherSuite : readHeader.ciphers())
            {
                // Same format listen produces: cipher 0x002F becomes "2f", with no leading zeros.
                binding = Integer.toString(cipherSuite, 16);

                forwarded = addAcceptedToListener(binding, in, null);

                if (forwarded)
                {
                    break;
                }

                // Only after an exact "ff54" binding misses is the SGD name tried, so an explicit
                // "ff54" listener wins over "SGD".
                if (cipherSuite == 0xFF54)
                {
                    binding = SGD_SSL_CIPHER_BINDING;

                    forwarded = addAcceptedToListener(SGD_SSL_CIPHER_BINDING, in, null);

                    if (forwarded)
                    {
                        break;
                    }
                }

            }

            // Reached when no offered cipher matched, including when the list was empty.
            if (!forwarded)
            {
                binding = DEFAULT_SSL_CIPHER_BINDING;

                // Fall back to the * binding
                forwarded = addAcceptedToListener(DEFAULT_SSL_CIPHER_BINDING, in, null);
            }
        }
        else
        {
            // Data not recognized as a ClientHello goes to a listener registered with a null
            // binding.
            forwarded = addAcceptedToListener(null, in, null);
        }

        // binding stays null for non-SSL connections, so the log shows "null" for them.
        if (forwarded)
        {
            log.fine("selected binding: " + binding);
        }
        else
        {
            log.finer("no listeners with matching bindings");

            // With no listener to take it, the accepted connection is closed; a failure to close
            // is only logged.
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                log.finer("" + e);
            }
        }

    }

    /**
     * Shows the sub service, the sub binding when set, and the " <- SSLFilter" suffix.
     */
    public String toString()
    {
        return subService + (subBinding != null ? ":" + subBinding : "") + " <- SSLFilter";
    }

    /**
     * Timed read of the first bytes from one accepted channel; parseBuffer classifies them, and
     * run, registered as its own completion, reports back to the outer service.
     */
    private class ReadHeaderOp extends AsyncTimeoutReadAndReplayOp implements Runnable
    {
        static final int BUFFER_SIZE = 1024;

        static final int CLIENT_HELLO_MIN_SIZE = 34;

        /**
         * Offered cipher suites; null means neither ClientHello layout matched, which is exactly
         * what isSSL tests.
         */
        private int[] ciphers = null;

        /**
         * Records which of the two parsers succeeded.
         */
        private boolean isSSLv2 = false;

        ReadHeaderOp(AsyncChannel channel)
        {
            // Passes null as the completion and registers this object afterwards, since an
            // instance cannot refer to itself inside its super call.
            super(null, AsyncSSLFilterChannelService.this.dispatcher, readHeaderTimeout, channel);

            // run this in dispatch context
            this.completion(this);
        }

        boolean isSSL()
        {
            return ciphers != null;
        }

        boolean isSSLv2()
        {
            return isSSLv2;
        }

        int[] ciphers()
        {
            return ciphers;
        }

        /**
         * Tries the SSLv3/TLS layout first and the SSLv2 layout second, each on its own duplicate.
         * Each parse has its own position, so the first attempt's reads do not shift where the
         * second starts, and buf's position is left as it was. A BufferUnderflowException from the
         * first parser propagates to the caller without the second being tried.
         */
        @Override
        protected void parseBuffer(ByteBuffer buf) throws BufferUnderflowException
        {
            buf.order(ByteOrder.BIG_ENDIAN);

            SSLClientHello ssl_client_hello = new SSLClientHello();

            if (ssl_client_hello.read(buf.duplicate()) == true)
            {
                ciphers = ssl_client_hello.cipherSuite;
                isSSLv2 = false;
            }
            else
            {
                // Not SSLv3 check if this this is version SSLv2

                SSLv2ClientHello ssl_v2_client_hello = new SSLv2ClientHello();
                if (ssl_v2_client_hello.read(buf.duplicate()) == true)
                {
                    ciphers = ssl_v2_client_hello.cipher_specs;
                    isSSLv2 = true;
                }
                else
                {
                    // Neither layout matched, so isSSL returns false and the connection goes to
                    // the null binding.
                    ciphers = null;
                }
            }
        }

        /**
         * Dispatch context
         */
        public final void run()
        {
            // Runs in the dispatcher after the timed read ends, as arranged by completion(this).
            onReadHeaderComplete(this);
        }

        /**
         * SSLv2 layout: a 2-byte length whose top bit must be set, then type, version, three
         * 2-byte lengths, the cipher specs, the session id and the challenge.
         */
        class SSLv2ClientHello
        {
            public short msg_length;

            public byte msg_type;

            public byte versionMajor;

            public byte versionMinor;

            public int[] cipher_specs;

            public byte[] session_id;

            public byte[] challenge;

            boolean read(ByteBuffer buf) throws BufferUnderflowException
            {
                msg_length = buf.getShort();

                // A TLS record starts 0x16 0x03, giving 0x1603, whose top bit is clear, so such
                // data is rejected here.
                if ((msg_length & 0x8000) == 0)
                {
                    return false;
                }

                // Clear the flag bit
                msg_length &= 0x7fff;

                msg_type = buf.get();
                versionMajor = buf.get();
                versionMinor = buf.get();

                int cipher_spec_length = buf.getShort() & 0xFFFF;

                // Each spec is 3 bytes, so a length that is not a multiple of 3 rejects the
                // message; 9 gives 3 specs, while 10 is rejected.
                if (cipher_spec_length % 3 != 0)
                {
                    return false;
                }

                int session_id_length = buf.getShort() & 0xFFFF;

                int challenge_length = buf.getShort() & 0xFFFF;

                // each cipher spec is 3 bytes in big endian
                cipher_specs = new int[cipher_spec_length / 3];

                for (short i = 0; i < cipher_spec_length / 3; i++)
                {
                    // Bytes 01 00 80 give 0x010080. Specs above 0xFFFF can never equal a hex
                    // binding that listen accepts, so they can reach only the SGD or "*" bindings.
                    int cipher_spec = (buf.get() & 0xFF) << 16 | (buf.get() & 0xFF) << 8 | (buf.get() & 0xFF);
                    cipher_specs[i] = cipher_spec;
                }

                // The session id and challenge are read so that a message shorter than its
                // declared lengths throws BufferUnderflowException instead of parsing.
                session_id = new byte[session_id_length];
                buf.get(session_id);

                challenge = new byte[challenge_length];
                buf.get(challenge);

                log.finer("msg_length " + msg_length + ", msg_type " + msg_type + ", version " + versionMajor + "."
                        + versionMinor + ", cipher_spec_length " + cipher_spec_length + ", session_id_length "
                        + session_id_length + ", challenge_length " + challenge_length);

                return true;
            }
        }

        /**
         * SSLv3/TLS layout: record and handshake headers, 2 version bytes, 32 random bytes, a
         * session id with a 1-byte length, a cipher list with a 2-byte length and a compression
         * list with a 1-byte length; anything after that is not read.
         */
        class SSLClientHello
        {
            public SSLHandshakeHeader header = new SSLHandshakeHeader();

            public byte protocolMajor;

            public byte protocolMinor;

            public byte[] random;

            public byte[] sessionId;

            public int[] cipherSuite;

            public byte[] compressionMethod;

            boolean read(ByteBuffer buf) throws BufferUnderflowException
            {
                if (header.read(buf) == false)
                {
                    return false;
                }

                // Only handshake type 1, a ClientHello, is accepted.
                if (header.msgType != SSLHandshakeHeader.HANDSHAKE_CLIENT_HELLO)
                {
                    return false;
                }

                protocolMajor = buf.get();
                protocolMinor = buf.get();

                random = new byte[32];
                buf.get(random);

                // The length byte is masked with 0xFF, so lengths from 128 to 255 do not become
                // negative array sizes.
                sessionId = new byte[buf.get() & 0xFF];
                buf.get(sessionId);

                int cipherSuiteLength = buf.getShort() & 0xFFFF;

                // Suites are 2 bytes each, so an odd length rejects the message.
                if (cipherSuiteLength % 2 != 0)
                {
                    return false;
                }

                cipherSuite = new int[cipherSuiteLength / 2];
                // Bytes 00 2F give 47, which later becomes binding "2f".
                for (int i = 0; i < cipherSuiteLength / 2; i++)
                {
                    // cipher suites are unsigned 16 bit values
                    cipherSuite[i] = buf.getShort() & 0xFFFF;
                }

                compressionMethod = new byte[buf.get() & 0xFF];
                buf.get(compressionMethod);

                log.fine("version " + protocolMajor + "." + protocolMinor + ", sessionId.length " + sessionId.length
                        + ", cipherSuite.length " + cipherSuite.length + ", compressionMethod.length "
                        + compressionMethod.length);

                return true;
            }
        }

        /**
         * A HelloRequest: a handshake record declaring length 4, holding only the 4-byte handshake
         * header with body length 0.
         */
        class SSLHelloRequest
        {
            SSLHandshakeHeader header;

            SSLHelloRequest()
            {
                header = new SSLHandshakeHeader(new SSLPlainTextHeader(SSLPlainTextHeader.CONTENT_TYPE_HANDSHAKE,
                        (short) 0x04), SSLHandshakeHeader.HANDSHAKE_HELLO_REQUEST, 0);
            }

            boolean write(ByteBuffer buf) throws Exception
            {
                header.write(buf);

                return true;
            }
        }

        /**
         * Handshake header after the record header: a type byte and a 3-byte big-endian body
         * length.
         */
        class SSLHandshakeHeader
        {
            public static final byte HANDSHAKE_HELLO_REQUEST = 0;

            public static final byte HANDSHAKE_CLIENT_HELLO = 1;

            SSLPlainTextHeader header = new SSLPlainTextHeader();

            public byte msgType;

            public int length;

            SSLHandshakeHeader()
            {
                header = new SSLPlainTextHeader();
            }

            SSLHandshakeHeader(SSLPlainTextHeader header, byte msgType, int length)
            {
                this.header = header;
                this.msgType = msgType;
                this.length = length;
            }

            /**
             * Returns false when the record header is not version 3 or the content type is not
             * handshake.
             */
            boolean read(ByteBuffer buf) throws BufferUnderflowException
            {
                if (header.read(buf) == false)
                {
                    return false;
                }

                if (header.contentType != SSLPlainTextHeader.CONTENT_TYPE_HANDSHAKE)
                {
                    return false;
                }

                msgType = buf.get();
                // The 3-byte length is the top byte shifted by 16 joined with the following
                // unsigned short, e.g. 00 01 FC gives 508.
                length = ((buf.get() & 0xFF) << 16) | (buf.getShort() & 0xFFFF);

                log.finer("msgType " + msgType + " length " + length);

                return true;
            }

            /**
             * Inverse of read: record header, type, then the length as a high byte and a low
             * short, so 508 writes 00 01 FC.
             */
            boolean write(ByteBuffer buf) throws Exception
            {
                header.write(buf);

                buf.put(msgType);
                buf.put((byte) (length >> 16));
                buf.putShort((short) (length % 0x00010000));

                return true;
            }
        }

        /**
         * 5-byte record header: content type, major and minor version, and a 2-byte length.
         */
        class SSLPlainTextHeader
        {
            public static final byte CONTENT_TYPE_HANDSHAKE = 22;

            public byte contentType;

            public byte protocolMajor;

            public byte protocolMinor;

            public short length;

            SSLPlainTextHeader()
            {
                
            }

            /**
             * Headers built for writing always carry version 3.0.
             */
            SSLPlainTextHeader(byte contentType, short length)
            {
                this.contentType = contentType;
                this.protocolMajor = 3;
                this.protocolMinor = 0;
                this.length = length;
            }

            boolean read(ByteBuffer buf) throws BufferUnderflowException
            {
                contentType = buf.get();
                protocolMajor = buf.get();
                protocolMinor = buf.get();
                length = buf.getShort();

                log.finer("contentType " + contentType + ", version " + protocolMajor + "." + protocolMinor
                        + ", length " + length);

                // Only major version 3 passes, which SSL 3.0 and the TLS versions all use; the
                // record length is not compared with the data.
                if (protocolMajor != 3)
                {
                    return false;
                }

                return true;
            }

            boolean write(ByteBuffer buf) throws Exception
            {
                buf.put(contentType);
                buf.put(protocolMajor);
                buf.put(protocolMinor);
                buf.putShort(length);

                return true;
            }

        }

    }

}
