package async.channel.router;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

/**
 * Protocol to route client-service connections.
 *
 */
class RoutingProtocol {

    /**
     * Byte sequence that starts every routing protocol message ("SgdG").
     */
    private static final byte[] MAGIC =
	new byte [] {0x53, 0x67, 0x64, 0x47};

    /**
     * 4 magic bytes plus a 4-byte token length, giving 8 bytes.
     */
    public static final int REQUEST_HEADER_SIZE = MAGIC.length + 4;

    /**
     * 4 magic bytes plus a 4-byte status, giving 8 bytes.
     */
    public static final int RESPONSE_SIZE = MAGIC.length + 4;

    /**
     * Don't read routing token buffers larger than this.
     */
    private static final int MAX_VALID_TOKEN_LENGTH = 32 * 1024;

    /**
     * Protocol statuses.
     */
    public enum Status {

	/**
	 * These integers are the status codes sent on the wire.
	 */
	CONNECTED(0),
	ERROR(1),
	INVALID_TOKEN(2);

	private int status;

	Status(int status) {
	    this.status = status;
	}

	public int toInteger() {
	    return status;
	}
    }

    /**
     * Basic protocol exception.
     */
    public static class RouteProtocolException extends Exception {

	private Status status;

	RouteProtocolException(String message, Status status) {
	    super(message);
	    this.status = status;
	}

	Status status() {
	    return status;
	}
    }
    
    /**
     * A routing protocol response message:
     * <p><code>[MAGIC][status]</code>
     * <p>The status is one of the {@linkplain Status} values.
     *
     */
    public static class Response {

	private Status status;

	/**
	 * Create a response carrying the given status.
	 */
	Response(Status status) {
	    this.status = status;
	}

	/**
	 * Writes 8 bytes at out's current position. A read-only buffer is reported as ERROR.
	 */
	public void write(ByteBuffer out) throws RouteProtocolException {
	    try {
		out.put(MAGIC);
		out.putInt(status.toInteger());
	    } catch (BufferUnderflowException ignored) {
		throw new RouteProtocolException(
			"Failed to write routing protocol response",
			Status.ERROR);
	    } catch (ReadOnlyBufferException e) {
		throw new RouteProtocolException(
			"Failed to write routing protocol response",
			Status.ERROR);
	    }
	}
    }

    /**
     * A header read from a routing protocol request message:
     * <p><code>[MAGIC][token_length][token]</code>
     *
     * <p>Immediately following this header are <code>token_length</code>
     * bytes of token data.
     */
    public static class RequestHeader {

	private int length;

	/**
	 * Consumes 8 bytes. A wrong magic or short input reports ERROR; a length outside 0..32768
	 * reports INVALID_TOKEN. A zero length is accepted.
	 */
	public void read(ByteBuffer in) throws RouteProtocolException {
	    try {
		byte[] magic = new byte[MAGIC.length];
		in.get(magic);
		if (!Arrays.equals(magic, MAGIC)) {
		    throw new RouteProtocolException(
			    "Invalid routing protocol header", Status.ERROR);
		}
		length = in.getInt();
		// Bounds the buffer the caller allocates before any token byte arrives.
		if (length < 0 || length > MAX_VALID_TOKEN_LENGTH) {
		    throw new RouteProtocolException(
			    "Invalid routing protocol token",
			    Status.INVALID_TOKEN);
		}
	    } catch (BufferUnderflowException ignored) {
		throw new RouteProtocolException(
			"Invalid routing protocol header", Status.ERROR);
	    }
	}

	public int length() {
	    return length;
	}
    }

    /**
     * The raw bytes of a routing protocol token.
     *
     */
    public static class RequestToken {

	private byte[] token;

	public void read(ByteBuffer in) throws RouteProtocolException {
	    try {
		// Takes every remaining byte. The caller sizes the buffer to the header's length, so this
		// is exactly the token.
		token = new byte[in.remaining()];
		in.get(token);
	    } catch (BufferUnderflowException ignored) {
		throw new RouteProtocolException(
			"Invalid routing protocol token",
			Status.INVALID_TOKEN);
	    }
	}

	public byte[] token() {
	    return token;
	}
    }
}
