/*
 * Turns a textual binding into a socket address and creates listen operations that open
 * non-blocking server sockets. Each listen operation hands out accept operations; these wait on
 * the dispatcher for OP_ACCEPT, accept a connection, apply the configured TCP options and wrap the
 * socket in an AsyncTcpChannel. The service keeps a concurrent queue of started listeners, so
 * cancelling the service cancels each of them before it completes as CANCELLED. The calls must
 * come in this order: listen, start on the listen operation, then accept and start on each accept
 * operation.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncAcceptOp;
import async.channel.AsyncChannelService;
import async.channel.AsyncListenOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.channels.NotYetBoundException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.w3c.dom.Element;

// implementation notes:
// status NORESOURCE is returned if accept finds the listening socket not bound

/** extends AsyncChannelService with tcp channels and provides means of setting tcp socket options */
public class AsyncTcpChannelService extends AsyncChannelService {
    private static Logger log = Logger.getLogger(AsyncTcpChannelService.class.getName());
    private AsyncDispatcher dispatcher;
    private boolean reuseAddress;
    private boolean noDelay;
    private boolean keepAlive;
    /**
     * Started listeners. Each adds itself in start and removes itself in a successful cancel; the
     * concurrent queue lets the service's cancel loop run while those removals happen.
     */
    private ConcurrentLinkedQueue<ListenOp> listeners;

    /**
     * All three socket options default to true; initialize may turn them off.
     */
    AsyncTcpChannelService(Runnable callback, AsyncDispatcher dispatcher) {
        super(callback);
        reuseAddress        = true;
        noDelay             = true;
        keepAlive           = true;
        listeners           = new ConcurrentLinkedQueue<ListenOp>();
        this.dispatcher     = dispatcher;
    }

    // overrides AsyncChannelService
    @Override public AsyncListenOp listen(Runnable callback, String binding) {
        // Returns null instead of throwing on any bad binding, so callers must check for null.
        if (binding == null) {
            log.severe("Wanted [<IP interface>:]<port>, but no binding set\n" +
                       "Have you forgotten to configure a <binding> for a TCP service?");
            return null;
        }

        String[] parts = binding.split(":");
        String  ipstr  = null;
        String  portstr;
        if (parts.length == 1)          portstr = parts[0];
        else if (parts.length == 2) {
            ipstr   = parts[0];
            portstr = parts[1];
        }
        else { // HMMM: colon is a legal character for IPv6 addresses
            log.severe("Wanted [<IP interface>:]<port>, found " + binding);
            return null;
        }

        int port;
        try {
            port = Integer.parseInt(portstr);
        } catch (NumberFormatException ex) { 
            log.severe("Invalid port in bind address: " + binding);
            return null;
        }

        // Example: "*:80" and ":80" both end with ipstr null and bind the wildcard address on port
        // 80.
        if (ipstr != null) {
            // "*" or an empty interface means bind to all interfaces
            if (ipstr.equals("*") || ipstr.isEmpty())
                ipstr =  null;
        }

        InetSocketAddress addr;
        if (ipstr == null)  addr = new InetSocketAddress(port);
        else                addr = new InetSocketAddress(ipstr, port);

        // The listen operation is returned unstarted; no socket exists until its start runs.
        return new ListenOp(callback, addr);
    }

    // overrides AsyncChannelService
    @Override public void start() {
        super.start();
    }

    @Override public void cancel() {
        // Each listener's cancel removes it from the queue during this loop, which the weakly
        // consistent iterator of ConcurrentLinkedQueue tolerates.
        for (ListenOp listener: listeners) {
            listener.cancel();
        }
        complete(AsyncStatus.CANCELLED);
    }

    @Override public Executor executor() {
        return dispatcher.executor();
    }

    public void initialize(Element config, Map<String,Object> contextProperties) throws XMLConfigurationException {
        // Only options present in the XML replace the defaults, and a missing tcpOptions element
        // keeps all three.
        Element  tcpOptions = XMLConfigurationUtils.getUniqueElement(config, "tcpOptions");
        if (tcpOptions == null) return;

        String  reuse    = XMLConfigurationUtils.getUniqueElementText(tcpOptions, "reuseAddress");
        // Boolean.parseBoolean gives true only for "true" in any case, so a value such as "yes" or
        // "1" turns the option off.
        if (reuse != null)  reuseAddress = Boolean.parseBoolean(reuse);

        String  noDelay  = XMLConfigurationUtils.getUniqueElementText(tcpOptions, "noDelay");
        if (noDelay != null) this.noDelay    = Boolean.parseBoolean(noDelay);

        String  alive    = XMLConfigurationUtils.getUniqueElementText(tcpOptions, "keepAlive");
        if (alive != null)   keepAlive = Boolean.parseBoolean(alive);
    }

    private void startListen(ListenOp op)     { listeners.add(op); }

    private void cancelListener(ListenOp op)  { listeners.remove(op); }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // open and bind to an address  
    class ListenOp extends AsyncListenOp {
        private InetSocketAddress       address;
        private ServerSocketChannel     serverSocketChannel;

        ListenOp(Runnable callback, InetSocketAddress address) {
            super(callback);
            this.address = address;
            serverSocketChannel = null;
        }

        // called from implementation detail AcceptOp 
        // - synchronized to prevent races of calling accept() after cancel()
        private synchronized SocketChannel acceptSocket() throws IOException, NotYetBoundException {
            // The non-blocking accept returns null when no connection is pending, and a cancelled
            // listener also yields null; AcceptOp.run tells the two apart.
            if (serverSocketChannel == null)    return null;
            else                                return serverSocketChannel.accept();
        }

        @Override public AsyncAcceptOp accept(Runnable callback) {
            return new AcceptOp(callback);
        }

        @Override public void start() {
            assert serverSocketChannel == null : "Already started!";

            try {
                // Registration happens before the socket is opened, so service cancel reaches this
                // listener as soon as start has begun.
                startListen(this);

                serverSocketChannel = ServerSocketChannel.open();
                // Non-blocking mode is needed to register the channel with the dispatcher's
                // selector and for acceptSocket to return instead of waiting.
                serverSocketChannel.configureBlocking(false);
                serverSocketChannel.socket().setReuseAddress(reuseAddress);
                serverSocketChannel.socket().bind(address);

                // An IOException writing the status file lands in the catch below and completes
                // with ERROR, although the socket is already bound.
                writeStatusFile("created and bound to address " + address);
                log.info("created and bound to address " + address);
            }
            catch (Exception ex) {
                log.severe("Failed to bind to address " + address + ":\n" + ex);

                complete(AsyncStatus.ERROR);
            }
        }

        @Override public void cancel() {
            // A listener that never opened its socket ignores cancel and does not complete.
            if (serverSocketChannel == null)    return;
            try     { serverSocketChannel.close(); serverSocketChannel = null; }
            catch (IOException ex)   { return; }

            // Deregistration and completion take place only after the close succeeded.
            cancelListener(this);
            // CANCELLED is the status also checked by AcceptOp.run.
            complete(AsyncStatus.CANCELLED);
        }

        @Override public final Executor executor() {
            return dispatcher.executor();
        }

        // implements AsyncAcceptOp with tcp channels
        class AcceptOp extends AsyncAcceptOp implements Runnable {
            /**
             * Select operation on the server socket, with this AcceptOp as the callback that runs
             * when the socket is ready.
             */
            AsyncOp  selectOp;

            public AcceptOp(Runnable callback) {
                super(callback);
                // The server channel is read at construction, so the enclosing listener must
                // already be started for the select to refer to an open socket.
                selectOp = dispatcher.select(this, serverSocketChannel, SelectionKey.OP_ACCEPT);
            }

            @Override public final void start() {
                selectOp.start();
            }

            @Override public final void cancel() {
                selectOp.cancel();
            }

            @Override public final Executor executor() {
                return dispatcher.executor();
            }

            //////////////////////////////////////////////////////////////////////////////////////////////////
            // compose the select operation with an accept
            @Override public void run() {
                if (selectOp.status() == AsyncStatus.CANCELLED) {
                // accept may be canceled while waiting for select
                    complete(AsyncStatus.CANCELLED);
                }
                else {
                    SocketChannel   socketChannel = null;
                    try {
                        // Synchronized through the listener, so the accept cannot overlap a
                        // concurrent cancel that is closing the channel.
                        socketChannel = acceptSocket();
                        if (socketChannel == null) {
                            // no connection after all: wait for the next; or the listener is cancelled
                            if (serverSocketChannel == null)    complete(AsyncStatus.CANCELLED);
                            else                                selectOp.start();
                            return;
                        }

                        log.finer("accepted: " + socketChannel);

                        // The listener's current option values apply to each accepted socket; the
                        // socket is also made non-blocking for the dispatcher.
                        socketChannel.socket().setTcpNoDelay(noDelay);
                        socketChannel.socket().setKeepAlive(keepAlive);
                        socketChannel.configureBlocking(false);

                    }
                    catch (NotYetBoundException ex) {
                        log.severe("accept() exception: " + ex);
                        log.warning("Check that no other application has already bound to " + address);
                        // Ports below 1024 usually need elevated privileges, hence the extra hint.
                        if (address.getPort() < 1024) {
                            log.warning("Check that you have sufficient privileges to bind to " + address);
                        }

                        complete(AsyncStatus.NORESOURCE);
                        return;
                    }
                    catch (IOException ex) {
                        log.fine("accept() exception: " + ex);

                        complete(AsyncStatus.ERROR);
                        return;
                    }
                    // The accepted channel is stored for the caller before completing with OK.
                    accepted = new AsyncTcpChannel(dispatcher, socketChannel);
                    complete(AsyncStatus.OK);
                }
            }
        }
    }

    /**
     * Appends one line to the file named by a system property, creating the file if needed; it
     * does nothing when the property is unset.
     */
    private static void writeStatusFile(String status) throws IOException {
        String filename = System.getProperty("com.sun.jarp.statusfile");
        if (filename != null) {
            PrintWriter writer = new PrintWriter(new FileWriter(filename, true));
            writer.println(status);
            writer.flush();
            writer.close();
        }
    }

    @Override public String toString() {
        return "TCP";
    }
}
