/*
 * Opens outgoing TCP connections as async operations for addresses of the form host:port.
 * initialize reads optional noDelay and keepAlive settings from a tcpOptions element; both default
 * to true and apply to every later connect. ConnectOp parses the address when it is constructed,
 * and start opens a non-blocking socket, registers a connect-readiness select and calls connect.
 * An immediate connection completes OK at once; otherwise the dispatcher later calls run, which
 * finishes the connection. On success the socket is wrapped in an AsyncTcpChannel stored in
 * connected. A ConnectException completes with ERROR and other connect exceptions or socket setup
 * failures with NORESOURCE; start completes with UNEXPECTED when no address was parsed.
 */
package async.channel.tcp;

import async.AsyncOp;
import async.AsyncStatus;
import async.channel.AsyncChannelClient;
import async.channel.AsyncConnectOp;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * TCP client.
 * 
 * 
 */
public class AsyncTcpChannelClient extends AsyncChannelClient
{
    private static final Logger log = Logger.getLogger(AsyncTcpChannelClient.class.getName());

    private AsyncDispatcher dispatcher;

    // config options
    private boolean noDelay = true;
    
    private boolean keepAlive = true;

    private String address;
    
    
    AsyncTcpChannelClient(AsyncDispatcher d)
    {
        this.dispatcher = d;
    }


    /**
     * Address problems appear only when the returned op is started.
     */
    public AsyncConnectOp connect(Runnable runnable, String url)
    {
        return new ConnectOp(runnable, url);
    }


    /**
     * Without tcpOptions both settings stay true; Boolean.parseBoolean turns anything other than
     * "true" (in any case) into false.
     */
    public void initialize(Element config, Map<String, Object> context) throws XMLConfigurationException
    {
        Element options = XMLConfigurationUtils.getUniqueElement(config, "tcpOptions");
        if (options == null)
        {
            return;
        }

        String str;

        str = XMLConfigurationUtils.getUniqueElementText(options, "noDelay");
        if (str != null)
        {
            noDelay = Boolean.parseBoolean(str);
        }

        str = XMLConfigurationUtils.getUniqueElementText(options, "keepAlive");
        if (str != null)
        {
            keepAlive = Boolean.parseBoolean(str);
        }
    }


    public String toString()
    {
        return "TCP";
    }


    private class ConnectOp extends AsyncConnectOp implements Runnable
    {
        /**
         * Stays null unless setAddress parsed both host and port; start checks it first.
         */
        private SocketAddress socketAddress = null;
        
        private SocketChannel socketChannel;
        
        private AsyncOp connectOp;
        
        
        ConnectOp(Runnable runnable, String address)
        {
            super(runnable);

            setAddress(address);
        }
        
        private void socketAddress(SocketAddress address)
        {
            socketAddress = address;
        }

        /**
         * Requires exactly one colon, so a host containing colons is rejected. For any rejected
         * address, including a bad port, socketAddress stays null and start() completes with UNEXPECTED.
         */
        private boolean setAddress(String address)
        {
            if (address == null)
            {
                return false;
            }

            String[] s = address.split(":");

            if (s.length != 2)
            {
                log.severe("Wanted <hostname>:<port>, found " + address);
                return false;
            }

            String hostname = s[0];

            int port;

            try
            {
                port = Integer.parseInt(s[1]);
            }
            catch (NumberFormatException e)
            {
                log.severe("Invalid port. Wanted <hostname>:<port>, found " + address);

                return true;
            }

            // The host name is resolved here, during connect. An unknown host gives an unresolved
            // address, which makes SocketChannel.connect throw UnresolvedAddressException, ending
            // as NORESOURCE. A port outside 0 to 65535 makes this constructor throw
            // IllegalArgumentException out of connect.
            socketAddress(new InetSocketAddress(hostname, port));

            return true;
        }


        public void start()
        {
            status(AsyncStatus.PENDING);

            if (socketAddress == null)
            {
                complete(AsyncStatus.UNEXPECTED);
                return;
            }

            // In non-blocking mode connect returns at once, usually false, and the select signals
            // when the connection attempt has finished.
            boolean blockingMode = false;

            try
            {
                socketChannel = SocketChannel.open();

                socketChannel.socket().setTcpNoDelay(noDelay);

                socketChannel.socket().setKeepAlive(keepAlive);

                socketChannel.configureBlocking(blockingMode);
                
            }
            catch (Exception e)
            {
                log.severe("Failed to create socket: " + e);

                complete(AsyncStatus.NORESOURCE);
                
                return;
            }

            // Registered before connect so the select exists whichever way connect returns; it is
            // started only when connect returns false.
            connectOp = dispatcher.select(this, socketChannel, SelectionKey.OP_CONNECT);

            boolean isConnected;
            
            try
            {
                // If this is a blocking connect (or already completed)
                // it will throw exception on error.
                // If non-blocking it will return, never block

                log.finer("connecting to " + socketAddress);
                
                // Even non-blocking, connect can return true at once, as with a local connection.
                isConnected = socketChannel.connect(socketAddress);
            }
            catch (ConnectException e)
            {
                // "normal"
                log.finer("connect() failed: " + e);
                // A refused or unreachable peer arrives as ConnectException and completes ERROR
                // after the socket is closed.
                closeSocket();
                complete(AsyncStatus.ERROR);
                return;
            }
            catch (Exception e)
            {
                // unexpected
                log.finer("connect() failed: " + e);
                // Other exceptions, such as UnresolvedAddressException, complete with NORESOURCE.
                closeSocket();
                complete(AsyncStatus.NORESOURCE);
                return;
            }

            if (isConnected)
            {
                // Completed now
                
                connected = new AsyncTcpChannel(dispatcher, socketChannel);

                complete(AsyncStatus.OK);
            }
            else
            {
                // Will be connected later

                connectOp.start();
            }
        }

        
        
        /**
         * Only the pending select can be cancelled; run then closes the socket and completes
         * CANCELLED.
         */
        public void cancel()
        {
            if (connectOp != null)
            {
                connectOp.cancel();
            }
        }

        
        public final Executor executor()
        {
            return dispatcher.executor();
        }

        /**
         * Close errors are ignored because the op is already ending in failure.
         */
        private void closeSocket()
        {
            try
            {
                socketChannel.close();
            }
            catch (IOException e)
            {
            }
        }

        
        // Dispatch context operations

        public void run()
        {
            // The cancellation arrived before the connect became ready.
            if (connectOp.status() == AsyncStatus.CANCELLED)
            {
                closeSocket();
                complete(AsyncStatus.CANCELLED);
            }
            else
            {
                log.finest("finish connect");
                
                try
                {
                    // finishConnect either completes the pending connection or throws its failure,
                    // e.g. ConnectException for a refused port; any such failure completes ERROR.
                    socketChannel.finishConnect();

                    log.finer("connected: " + socketChannel);
                }
                catch (IOException e)
                {
                    log.info("finishConnect() exception: " + e); 
                    
                    try
                    {
                        socketChannel.close();
                    }
                    catch (IOException e2)
                    {
                    }

                    complete(AsyncStatus.ERROR);

                    return;
                }

                // The channel is stored in connected before OK is signalled, so it is set whenever
                // the status is OK.
                connected = new AsyncTcpChannel(dispatcher, socketChannel);

                complete(AsyncStatus.OK);
            }
        }
    }
}
