/*
 * Listens on a service binding and turns each accepted channel into a Connection by opening a
 * matching outgoing channel through a client. The constructor starts the listener at once, and
 * stop() and start() cancel and restart it, so a route can pause accepting. A CreateConnectionOp
 * runs accept, then connect, then builds the Connection. It completes with OK or with the status
 * of the step that failed, and it closes the accepted channel when the connect step fails.
 */
package proxy;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;
import async.channel.AsyncConnectOp;
import async.channel.AsyncListenOp;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class Connector implements Runnable {
	private static final Logger log = Logger.getLogger(Connector.class
			.getName());

	private AsyncListenOp listener;
	private AsyncChannelClient client;
	private String defaultAddress;

	public static final String PROPERTY_ADDRESS = "connector.address";

	public Connector(AsyncChannelService server, String binding,
			AsyncChannelClient client, String defaultAddress) {
		listener = server.listen(this, binding);
		this.client = client;
		this.defaultAddress = defaultAddress;
		listener.start();
	}

	public final Executor executor() {
		return listener.executor();
	}

	public CreateConnectionOp createConnection(Runnable completion) {
		return new CreateConnectionOp(completion);
	}

	/**
	 * This is the listener's completion, registered in the constructor; it does nothing, so a
	 * listener that ends is not acted on by this class.
	 */
	public void run() {
		// Empty
	}

	public void stop() {
		listener.cancel();
	}

	public void start() {
		listener.start();
	}

	public class CreateConnectionOp extends AsyncOp {
		private AsyncAcceptOp acceptOp;
		private AsyncConnectOp connectOp;

		private Connection connection = null;

		public CreateConnectionOp(Runnable c) {
			super(c);
		}

		public final Connection result() {
			return connection;
		}

		/**
		 * Counts the connections this op has built, starting from 0; a route restarts the same op
		 * for every accept, so successive connections get ids 0, 1, 2 and so on.
		 */
		private int nextConnectionId;

		public final void start() {
			// start accept operation
			log.finer("accepting connection");
			acceptOp = listener.accept(new Runnable() {
				public void run() {
					onAccepted();
				}
			});
			acceptOp.start();
		}

		public final void cancel() {
			log.finest("");
			if (acceptOp != null)
				acceptOp.cancel();
			if (connectOp != null)
				connectOp.cancel();
		}

		public final Executor executor() {
			return listener.executor();
		}

		private final void onAccepted() {
			int status;

			if (acceptOp.status() < 0) {
				// handle accept failure
				status = acceptOp.status();
				log.fine("accept failed: "
						+ AsyncStatus.toString(acceptOp.status()));
				acceptOp = null;
				complete(status);
				return;
			} else if (acceptOp.result() == null) {
				// report internal error
				log.severe("ERROR: Accepted connection without valid channel");
				complete(AsyncStatus.UNEXPECTED);
				acceptOp = null;
				return;
			}

			// The default address is replaced by the first property that is exactly a two-element
			// pair keyed connector.address; a three-element entry with that key is skipped.
			String address = defaultAddress;
			Vector<String[]> properties = acceptOp.getProperties();
			if (properties != null) {
				for (String[] property : properties) {
					if (property.length == 2
							&& property[0].equals(PROPERTY_ADDRESS)) {
						address = property[1];
						break;
					}
				}
			}

			// begin connecting client
			log.fine("connecting client to " + address);
			if (address == null) {
				log
						.warning("Warning: Attempting connection with no client address specified");
			}
			connectOp = client.connect(new Runnable() {
				public void run() {
					onConnected();
				}
			}, address);
			// A null connect op completes with NORESOURCE, which Route treats as running out of resources
			// and does not restart.
			if (connectOp == null) {
				// No Connection will own the accepted channel, so it is closed here rather than
				// left open.
				closeAccepted();
				complete(AsyncStatus.NORESOURCE);
			} else
				connectOp.start();
		}

		private final void onConnected() {
			int status;

			if (connectOp.status() < 0) {
				log.fine("connect failed: "
						+ AsyncStatus.toString(connectOp.status()));
				status = connectOp.status();
				try {
					acceptOp.result().close();
				} catch (IOException ex) {
					log.fine("close() exception:\n" + ex);
				}
			} else if (connectOp.result() == null) {
				log.severe("ERROR: Connected without valid channel.");
				closeAccepted();
				status = AsyncStatus.UNEXPECTED;
			} else {
				// The accepted channel becomes the Connection's server side and the connected
				// channel its client side; the completion is left null for the caller to set.
				connection = new Connection(executor(), null, acceptOp
						.result(), connectOp.result(), nextConnectionId++);
				status = AsyncStatus.OK;
			}
			// Both ops are cleared so that a later cancel() has nothing left to cancel for this
			// attempt, and the next start() issues a fresh accept.
			connectOp = null;
			acceptOp = null;
			complete(status);
		}

		private final void closeAccepted() {
			try {
				acceptOp.result().close();
			} catch (IOException ex) {
				log.fine("close() exception:\n" + ex);
			}
		}
	}
}
