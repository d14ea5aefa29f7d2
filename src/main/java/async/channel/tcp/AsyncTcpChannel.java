/*
 * Pairs a readable and a writable TCP channel built over one SocketChannel and dispatcher, so both
 * directions share a single socket. close and isOpen act on that socket through the reader, so
 * closing ends both directions. toString reports the local and remote addresses.
 */
package async.channel.tcp;

import async.channel.AsyncChannel;
import async.channel.AsyncReadableByteChannel;
import async.channel.AsyncWritableByteChannel;
import async.dispatch.AsyncDispatcher;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.logging.Logger;

/**
 * TCP channel.
 *
 */
public class AsyncTcpChannel implements AsyncChannel
{
    private AsyncReadableTcpChannel in;

    private AsyncWritableTcpChannel out;

    private SocketChannel socketChannel;
    
    
    AsyncTcpChannel(AsyncDispatcher dispatcher, SocketChannel channel)
    {
        this.socketChannel = channel;

        in = new AsyncReadableTcpChannel(dispatcher, channel);

        out = new AsyncWritableTcpChannel(dispatcher, channel);
    }


    /**
     * The same object as socketChannel, reached through the reader.
     */
    private SocketChannel channel()
    {
        return in.channel();
    }
    
    public void close() throws IOException
    {
        Logger.getLogger(this.getClass().getName()).finest("channel: " + channel());
        channel().close();
    }


    public boolean isOpen()
    {
        return channel().isOpen();
    }


    public AsyncReadableByteChannel input()
    {
        return in;
    }


    public AsyncWritableByteChannel output()
    {
        return out;
    }


    public String toString()
    {
        Socket socket = socketChannel.socket();
        
        return "(TCP) Local=" + socket.getLocalSocketAddress() + ", Remote=" + socket.getRemoteSocketAddress();
    }
}
