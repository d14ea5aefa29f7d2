/*
 * Accepts connections through an underlying sub-channel service and admits each one only after the
 * peer sends an 8-byte header and a routing token. initialize must run before listening: it loads
 * the trusted signer certificates, the decryption keys and the permitted routes into the gateway.
 * Every AcceptOp shares these with validateToken. Each AcceptOp runs its exchange in a fixed
 * order: accept, read the header, read the token, decode and admit it, then write an 8-byte
 * response. One timer covers the exchange from the header read onward. A connection with status OK
 * is exposed as accepted; in every other case it is closed.
 */
package async.channel.router;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncListenOp;
import async.channel.AsyncReadOp;
import async.channel.AsyncSubChannelService;
import async.channel.AsyncWriteOp;
import async.dispatch.AsyncDispatcher;

import com.sun.ssgd.routingtoken.RoutingToken;
import com.sun.ssgd.routingtoken.RoutingTokenException;
import com.sun.ssgd.routingtoken.RoutingTokenGateway;
import com.sun.ssgd.routingtoken.RoutingTokenGatewayException;

import common.KeyStoreFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class AsyncRouterChannelService extends AsyncSubChannelService {

    private static final Logger log
	= Logger.getLogger(AsyncRouterChannelService.class.getName());

    /**
     * Default issue tolerance handed to the routing token gateway.
     */
    private static final int TOKEN_ISSUE_TOLERANCE = 15;

    /**
     * Default timeout to complete request token reads.
     */
    private static final long DEFAULT_TOKENREAD_TIMEOUT = 30 * 1000;

    private static final int MAX_PASS_LENGTH = 512;

    /**
     * Starts with TOKEN_ISSUE_TOLERANCE and gets the permitted routes from initialize.
     * validateToken then checks every decoded token against it, so it is shared by all
     * connections.
     */
    private RoutingTokenGateway gateway =
	new RoutingTokenGateway(TOKEN_ISSUE_TOLERANCE);

    /**
     * The keypairs to use for decrypting tokens.
     */
    private KeyStore.PrivateKeyEntry[] receiverDecryptionKeys;

    /**
     * The certificates to use for validating signatures on tokens.
     */
    private X509Certificate[] senderSigningCerts;

    /**
     * Context-global dispatcher.
     */
    private AsyncDispatcher dispatcher;

    /**
     * How long to wait - in milliseconds - for a token before rejecting a
     * connection.
     */
    private long tokenReadTimeout = DEFAULT_TOKENREAD_TIMEOUT;

    /**
     * Used only by toString; each listen call overwrites it, so only the most recent binding is
     * shown.
     */
    private String binding;

    public AsyncRouterChannelService(Runnable callback) {
	super(callback);
    }

    @Override
    public AsyncListenOp listen(Runnable callback, String binding) {
	this.binding = binding;
	return new ListenOp(callback, binding);
    }

    /**
     * Synchronized on the service, so admission checks from concurrent AcceptOps on different
     * connections run one at a time against the shared gateway; a rejected token surfaces as the
     * thrown exception.
     */
    public synchronized void validateToken(RoutingToken token,
	    X509Certificate[] signer) throws RoutingTokenGatewayException {
	gateway.checkAdmission(token, signer);
    }

    @Override
    public Executor executor() {
	return subService.executor();
    }

    @Override
    public void start() {
	super.start();
    }

    @Override
    public void cancel() {
	// Completes this service itself with CANCELLED.
	complete(AsyncStatus.CANCELLED);
    }

    /**
     * Router configuration:
     *
     *     <timeout>20000</timeout>
     *     <issueTolerance>15</issueTolerance>
     *     <keystore file="...">
     *       <!-- known signers; default: all certificate entries -->
     *       <signature entry="..."/>
     *
     *       <!-- decryption keys; default: all key entries, opened with
     *            the keystore password -->
     *       <recipient entry="..." password="..."/>
     *     </keystore>
     *
     *     <!-- Permitted routes -- who can we route to? -->
     *     <permittedRoute subject="...">
     *         <route>...</route>
     *     </permittedRoute>
     */
    @Override
    public void initialize(Element serviceElement,
	    Map<String, Object> globals) throws XMLConfigurationException {
	super.initialize(serviceElement, globals);

	// Required because every AcceptOp asks this dispatcher for its token read timer; a missing
	// entry stops configuration here rather than at the first connection.
	this.dispatcher = (AsyncDispatcher) globals.get("_dispatcher");
	if (dispatcher == null) {
	    throw new XMLConfigurationException("Internal error: Can't find"
		    + " dispatcher. What have you done?", serviceElement);
	}
	
	String timeout =
		XMLConfigurationUtils.getUniqueElementText(serviceElement,
			"timeout");
	if (timeout != null) {
	    try {
		// The value is in milliseconds, so "20000" gives 20 seconds; with no timeout element the
		// 30000 default stays.
		tokenReadTimeout = Long.parseLong(timeout);
	    } catch (NumberFormatException e) {
		    throw new XMLConfigurationException("Invalid timeout value: "
			    + timeout, serviceElement);
	    }
	}

	String tolerance =
		XMLConfigurationUtils.getUniqueElementText(serviceElement,
			"issueTolerance");
	if (tolerance != null) {
	    try {
		gateway.setIssueTolerance(Integer.parseInt(tolerance));
	    } catch (NumberFormatException e) {
		throw new XMLConfigurationException("Invalid timeout value: "
			+ tolerance, serviceElement);
	    }
	}

	Element keystore = XMLConfigurationUtils.getUniqueElement(serviceElement,
		"keystore");
	if (keystore == null) {
	    throw new XMLConfigurationException("Missing keystore element",
		    serviceElement);
	}
	// DOM getAttribute returns an empty string for an absent attribute, so this comparison detects
	// a missing file attribute.
	if (keystore.getAttribute("file").equals("")) { 
	    throw new XMLConfigurationException("Keystore has missing file "
		    + "attribute", keystore);
	}
	KeyStoreFactory ksFactory =	new KeyStoreFactory(keystore, globals);
	KeyStore ks = ksFactory.initializeKeyStore();
	// This keystore password is also the one used to open every key entry in the default recipient
	// mode below.
	char[] subsystemPassword = ksFactory.getKeyStorePass();

	NodeList sigElements = keystore.getElementsByTagName("signature");

	// Pick up the trusted signer certificates from the keystore.
	// No signature elements means trust all certificate entries, otherwise
	// just grab the named entries.
	List<X509Certificate> trustedSigners = new ArrayList<X509Certificate>();
	if (sigElements.getLength() == 0) {
	    Enumeration<String> aliases;
	    try {
		aliases = ks.aliases();
	    } catch (KeyStoreException e) {
		throw new XMLConfigurationException("Failed to obtain keystore"
			+ " alias list for signatures:\n" + e, keystore);
	    }
	    while (aliases.hasMoreElements()) {
		String entryName = aliases.nextElement();
		try {
		    if (ks.isCertificateEntry(entryName)) {
			// Trusted certificate entries need no password, hence the null protection parameter; a
			// certificate that is not X509 fails the cast and aborts configuration through the
			// catch below.
			KeyStore.Entry entry = ks.getEntry(entryName, null);
			Certificate cert =
				((KeyStore.TrustedCertificateEntry) entry)
				.getTrustedCertificate();
			trustedSigners.add((X509Certificate) cert);
		    }
		} catch (Exception e) {
		    throw new XMLConfigurationException("Can't load trusted "
			    + "signature certificate: " + entryName,
			    keystore);
		}
	    }
	} else {
	    for (int i = 0; i < sigElements.getLength(); ++i) {
		// In named mode a missing alias makes getEntry return null, so getTrustedCertificate
		// throws and is reported as a load failure for that element.
		Element se = (Element) sigElements.item(i);
		String entryName = se.getAttribute("entry");
		if (entryName.equals("")) {
		    throw new XMLConfigurationException("Signature elment has "
			    + "missing entry attribute", se);
		}
		try {
		    KeyStore.Entry entry = ks.getEntry(entryName, null);
		    Certificate cert =
			    ((KeyStore.TrustedCertificateEntry) entry)
			    .getTrustedCertificate();
		    trustedSigners.add((X509Certificate) cert);
		} catch (Exception e) {
		    throw new XMLConfigurationException("Failed to load "
			    + "keystore entry for signature certificate'"
			    + se + "'", keystore);
		}
	    }
	}
	    
	// Token decoding needs at least one signer certificate, so an empty list is a configuration
	// error.
	if (trustedSigners.isEmpty()) {
	    throw new XMLConfigurationException("No trusted signatures found in keystore."
		    + " Use the \"gateway server add\" command to add a "
		    + "trusted server.", keystore);
	}
	senderSigningCerts = trustedSigners.toArray(new X509Certificate[0]);

	// Grab the decryption keys from the keystore.  No recipient elements
	// means use every loadable key entry, otherwise just grab the named
	// entries.
	NodeList rcElements = keystore.getElementsByTagName("recipient");
	List<KeyStore.PrivateKeyEntry> keyList =
		new ArrayList<KeyStore.PrivateKeyEntry>();
	if (rcElements.getLength() == 0) {
	    Enumeration<String> aliases;
	    try {
		aliases = ks.aliases();
	    } catch (KeyStoreException e) {
		throw new XMLConfigurationException("Failed to obtain keystore"
			+ " alias list for recipients:\n" + e, keystore);
	    }
	    while (aliases.hasMoreElements()) {
		String entryName = aliases.nextElement();

		try {
		    // A key entry that will not open with the keystore password, or is not a private key
		    // entry, is logged at config level and skipped. Named mode instead stops configuration
		    // on the first failure.
		    if (ks.isKeyEntry(entryName)) {
			KeyStore.ProtectionParameter pp =
			    new KeyStore.PasswordProtection(subsystemPassword);
			KeyStore.Entry entry = ks.getEntry(entryName, pp);
			keyList.add((KeyStore.PrivateKeyEntry) entry);
		    }
		} catch (Exception e) {
		    log.config("Can't load private key '" + entryName
			    + "' as recipient:\n" + e);
		}
	    }
	} else {
	    for (int i = 0; i < rcElements.getLength(); ++i) {
		Element re = (Element) rcElements.item(i);
		String en = re.getAttribute("entry");
		if (en.equals("")) {
		    throw new XMLConfigurationException("Recipient elment has "
			    + "missing entry attribute", re);
		}
		// Each named recipient supplies its own password instead of the keystore password.
		String pass = re.getAttribute("password");
		if (pass.equals("")) {
		    throw new XMLConfigurationException("Recipient elment has "
			    + "missing password attribute", re);
		}

		try {
		    KeyStore.ProtectionParameter pp =
			new KeyStore.PasswordProtection(pass.toCharArray());
		    KeyStore.Entry entry = ks.getEntry(en, pp);
		    // A missing alias returns null, which is turned into an exception so it is reported
		    // like a wrong password.
		    if (entry == null) {
			throw new Exception();
		    }
		    keyList.add((KeyStore.PrivateKeyEntry) entry);
		} catch (Exception e) {
		    throw new XMLConfigurationException("Failed to load "
			    + "keystore entry for recipient private key '"
			    + en + "'", keystore);
		}
	    }
	}

	// Tokens are decrypted with these keys, so at least one is required.
	if (keyList.isEmpty()) {
	    throw new XMLConfigurationException("No gateway decryption key "
		    + "found in keystore", keystore);
	}
	receiverDecryptionKeys = keyList.toArray(
	    new KeyStore.PrivateKeyEntry[0]);

	// Counts route elements across all permittedRoute elements; e.g. one subject with two routes
	// adds 2. A count of zero only logs a warning and does not stop configuration.
	int permitCount = 0;
	// getElementsByTagName searches all descendants, so nested permittedRoute elements are picked
	// up too.
	NodeList list = serviceElement.getElementsByTagName("permittedRoute");
	for (int i =0; i < list.getLength(); ++i) {
	    Element e = (Element) list.item(i);
	    String subject = e.getAttribute("subject");
	    if (subject.equals("")) {
		throw new XMLConfigurationException("permittedRoute element"
			+ " has missing subject attribute", e);
	    }
	    String[] routes = XMLConfigurationUtils.getElementTexts(e, "route");
	    if (routes != null) {
		for (String route : routes) {
		    gateway.addPermittedRouteForSenderCertId(subject, route);
		    ++permitCount;
		}
	    }
	}
	if (permitCount == 0) {
	    log.warning("Route service "
		    + serviceElement.getAttribute("id")
		    + " has no permitted routes");
	}
    }

    /**
     * For example, a sub-service printing as "tcp" with binding "x" gives "tcp:x <- Router".
     */
    public String toString() {
	return subService
		+ ((binding != null) ? ":" + binding : "")
		+ " <- Router";
    }

    /**
     * Wraps a listener of the sub-service and passes itself as that listener's callback, so run
     * copies the sub-listener's final status into this op.
     */
    private final class ListenOp extends AsyncListenOp implements Runnable {

	private AsyncListenOp subListener;

	private ListenOp(Runnable callback, String binding) {
	    super(callback);
	    this.subListener = subService.listen(this, binding);
	}

	private void validateToken(RoutingToken token,
		X509Certificate[] signer) throws RoutingTokenGatewayException {
	    AsyncRouterChannelService.this.validateToken(token, signer);
	}

	@Override
	public AsyncAcceptOp accept(Runnable callback) {
	    return new AcceptOp(callback);
	}

	@Override
	public Executor executor() {
	    return AsyncRouterChannelService.this.executor();
	}

	@Override
	public void start() {
	    subListener.start();
	}

	@Override
	public void cancel() {
	    subListener.cancel();
	}

	@Override
	public void run() {
	    complete(subListener.status());
	}

	/**
	 * Handles one connection in this order: accept, read the 8-byte header, read the token, write
	 * an 8-byte response. Then it either exposes the connection as accepted (status OK) or closes
	 * it.
	 */
	private final class AcceptOp extends AsyncAcceptOp {

	    private final Logger log = Logger.getLogger(
		    AcceptOp.class.getName());

	    /**
	     * subOp yields the raw accepted channel; readOp and writeOp are non-null only while their
	     * I/O is pending, and timerOp becomes null once the timeout fires.
	     */
	    private AsyncAcceptOp subOp;
	    private AsyncReadOp readOp;
	    private AsyncWriteOp writeOp;
	    private AsyncOp timerOp;

	    /**
	     * Final status of this op. It is kept apart from the protocol status sent to the peer, and
	     * each header read resets it to OK.
	     */
	    private int responseStatus;

	    AcceptOp(Runnable callback) {
		super(callback);
		subOp = subListener.accept(new Runnable() {
		    public void run() {
			onAcceptComplete();
		    }
		});		
	    }

	    @Override
	    public Executor executor() {
		return ListenOp.this.executor();
	    }

	    @Override
	    public void start() {
		// Cleared first so that a connection from an earlier run is not exposed before this
		// exchange succeeds.
		accepted = null;
		subOp.start();
	    }

	    @Override
	    public final synchronized void cancel() {
		if (subOp != null) {
		    subOp.cancel();
		}
		if (readOp != null) {
		    readOp.cancel();
		}
		if (writeOp != null) {
		    writeOp.cancel();
		}
	    }

	    private final void completeOpAsTimedout() {
		// The raw channel is closed before completing, so a timed-out peer is never handed on.
		closeAccepted();
		this.complete(AsyncStatus.TIMEDOUT);
	    }

	    private final void onAcceptComplete() {
		// Negative statuses are failures, and an accept failure is passed straight through without
		// any reading.
		if (subOp.status() < 0) {
		    this.complete(subOp.status());
		    return;
		}
		// REQUEST_HEADER_SIZE is 4 magic bytes plus a 4-byte length, so this buffer holds 8 bytes.
		readHeader(ByteBuffer.allocate(RoutingProtocol.REQUEST_HEADER_SIZE));
	    }

	    private final void closeAccepted() {
		try {
		    subOp.result().close();
		} catch (IOException e) {
		    log.severe("Failed to close accepted channel: "
			    + e);
		}
	    }

	    /**
	     * Clearing timerOp marks the exchange as timed out. The read and write callbacks then
	     * close the connection and complete with TIMEDOUT. With nothing pending, the status already
	     * recorded via status(...) is completed.
	     */
	    private final synchronized void onTimeoutComplete() {
		timerOp = null;
		// readOp is cleared before any response is written, so at most one of the two is pending;
		// cancelling it routes into its callback, which sees timerOp as null.
		if (readOp != null) {
		    readOp.cancel();
		} else if (writeOp != null) {
		    writeOp.cancel();
		} else {
		    complete(status);
		}
	    }

	    private synchronized void readHeader(ByteBuffer buffer) {
		responseStatus = AsyncStatus.OK;
		readOp = subOp.result().input()
			.read(new Runnable() {
		    public void run() {
			onReadHeaderComplete();
		    }
		}, buffer);

		// The only timer for this exchange: the header read, the token read and the response write
		// all fall under one tokenReadTimeout, and re-issued reads do not restart it.
		timerOp = dispatcher.timeout(new Runnable() {
		    public void run() {
			onTimeoutComplete();
		    }
		}, tokenReadTimeout);
		readOp.start();
		timerOp.start();
	    }

	    private void reissueReadHeader() {
		// A fresh read op reuses the old buffer, so bytes already received keep their position.
		readOp = subOp.result().input()
			.read(new Runnable() {
		    public void run() {
			onReadHeaderComplete();
		    }
		}, readOp.buffer());
		readOp.start();
	    }

	    private final synchronized void onReadHeaderComplete() {
		RoutingProtocol.RequestHeader hdr;
		ByteBuffer tmpBuf;

		// A null timerOp means the timeout fired and cancelled this read.
		if (timerOp == null) {
		    completeOpAsTimedout();
		    return;
		}
		if (readOp.status() < 0) {
		    // Status EXPIRED is retried with a fresh read into the same buffer.
		    if (readOp.status() == AsyncStatus.EXPIRED) {
			reissueReadHeader();
		    } else {
			// On other read errors the channel is closed and the status recorded; cancelling the
			// timer then lets onTimeoutComplete complete with it, since readOp is now null.
			closeAccepted();
			this.status(readOp.status());
			readOp = null;
			timerOp.cancel();
		    }
		    return;
		}
		// A short read only partly filled the header, e.g. 5 of 8 bytes, so the same op is
		// restarted to keep filling it.
		if (readOp.buffer().position() < RoutingProtocol.REQUEST_HEADER_SIZE) {
		    readOp.start();
		    return;
		}

		// A flipped duplicate exposes bytes 0 to position without moving readOp's buffer, and
		// little-endian order makes the length field decode in that byte order.
		tmpBuf = readOp.buffer().duplicate();
		tmpBuf.flip();
		tmpBuf.order(ByteOrder.LITTLE_ENDIAN);
		hdr = new RoutingProtocol.RequestHeader();
		try {
		    hdr.read(tmpBuf);
		} catch (RoutingProtocol.RouteProtocolException e) {
		    log.warning(e.toString());
		    readOp = null;
		    // UNEXPECTED becomes this op's status. The peer gets the exception's status: ERROR for bad
		    // magic, INVALID_TOKEN for a bad length.
		    responseStatus = AsyncStatus.UNEXPECTED;
		    writeResponse(e.status());
		    return;
		}

		// The token buffer is sized exactly to the header length, which RequestHeader bounds to 0
		// through 32768; e.g. length 300 gives a 300-byte buffer.
		readToken(ByteBuffer.allocate(hdr.length()));
	    }

	    private final void readToken(ByteBuffer buffer) {
		readOp = subOp.result().input()
			.read(new Runnable() {
		    public void run() {
			onReadTokenComplete();
		    }
		}, buffer);
		readOp.start();
	    }

	    private final synchronized void onReadTokenComplete() {
		RoutingProtocol.RequestToken token;
		RoutingToken rt;
		ByteBuffer tmpBuf;
		X509Certificate[] signer;

		if (timerOp == null) {
		    completeOpAsTimedout();
		    return;
		}
		if (readOp.status() < 0) {
		    log.finer("Error " + readOp.status());
		    if (readOp.status() == AsyncStatus.EXPIRED) {
			// EXPIRED re-reads into the same buffer, so the token bytes already received are kept.
			readToken(readOp.buffer());
		    } else {
			// The peer is told ERROR, while the op ends with the read's own failure status.
			responseStatus = readOp.status();
			readOp = null;
			writeResponse(RoutingProtocol.Status.ERROR);
		    }
		    return;
		}
		// Bytes remaining means the token is incomplete; the read continues until the buffer is
		// full.
		if (readOp.buffer().remaining() > 0) {
		    readOp.start();
		    return;
		}

		tmpBuf = readOp.buffer().duplicate();
		tmpBuf.flip();
		tmpBuf.order(ByteOrder.LITTLE_ENDIAN);

		token = new RoutingProtocol.RequestToken();
		try {
		    // RequestToken takes every remaining byte, which here is exactly the header's length.
		    token.read(tmpBuf);
		    rt = null;
		    signer = null;
		} catch (RoutingProtocol.RouteProtocolException e) {
		    log.warning(e.toString());
		    readOp = null;
		    responseStatus = AsyncStatus.UNEXPECTED;
		    writeResponse(e.status());
		    return;
		}
		try {
		    rt = new RoutingToken();
		    // A decode failure is only logged; signer stays null, so the check below sends
		    // INVALID_TOKEN.
		    signer = rt.decode(token.token(),
			    senderSigningCerts, receiverDecryptionKeys);
		} catch (RoutingTokenException e) {
		    log.warning("Failed to decode token: " + e);
		}
		readOp = null;

		if (rt != null && signer != null) {
		    try {
			validateToken(rt, signer);
			log.fine("Validated token " + rt);
			// The token's route is stored as the "connector.address" property for whoever takes
			// the accepted connection.
			getProperties().add(new String[]{
			    "connector.address", rt.getRoute()});
			responseStatus = AsyncStatus.OK;
			writeResponse(RoutingProtocol.Status.CONNECTED);
			return;
		    } catch (RoutingTokenGatewayException e) {
			log.warning("Failed to validate token: " + e);
		    }
		}
		// Any decode or admission failure ends the same way: INVALID_TOKEN to the peer and UNEXPECTED as
		// the op status.
		responseStatus = AsyncStatus.UNEXPECTED;
		writeResponse(RoutingProtocol.Status.INVALID_TOKEN);
	    }

	    private final synchronized void writeResponse(RoutingProtocol.Status status) {
		RoutingProtocol.Response response =
			new RoutingProtocol.Response(status);
		ByteBuffer buffer =  ByteBuffer.allocate(
			RoutingProtocol.RESPONSE_SIZE);
		// The response is written through a duplicate, so this buffer keeps position 0 and limit 8
		// and the write op sends all 8 bytes.
		writeOp = subOp.result().output().write(
				new Runnable() {
				    public void run() {
				       onWriteResponseComplete();
				    } 
				}, buffer);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		try {
		    response.write(buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN));
		    writeOp.start();
		} catch (RoutingProtocol.RouteProtocolException e) {
		    // If the response cannot be encoded, the op completes with ERROR directly and the
		    // write op is never started.
		    complete(AsyncStatus.ERROR);
		}
	    }

	    private final synchronized void onWriteResponseComplete() {
		if (timerOp == null) {
		    completeOpAsTimedout();
		    return;
		}
		if (writeOp.status() < 0) {
		    // A write failure replaces only an OK status; an earlier failure such as UNEXPECTED
		    // from a bad token stays as the final status.
		    if (responseStatus == AsyncStatus.OK) {
			responseStatus = writeOp.status();
		    }
		}
		writeOp = null;

		// Only status OK hands the connection on; every other outcome closes it.
		if (responseStatus == AsyncStatus.OK) {
		    // Only here does the raw channel become visible as the accepted connection.
		    accepted = subOp.result();
		} else {
		    closeAccepted();
		}

		this.status(responseStatus);
		// readOp and writeOp are both null now, so the timer's cancellation lets onTimeoutComplete
		// complete with the status just recorded.
		timerOp.cancel();
	    }
	}
    }
}
