package proxy;

import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannel;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/*
 * A connection between a client and a server. On instantiation, creates two
 * instances of PipeOp to pass data between the client and server.
 * 
 */
public class Connection extends AsyncUptimeOp {
    private static final Logger log = Logger.getLogger(Connection.class
            .getName());
    private final DateFormat df = new SimpleDateFormat(
            "HH:mm:ss yyyy/MM/dd");

    private Executor executor;
    private AsyncChannel server;
    private AsyncChannel client;
    private PipeOp up;
    private PipeOp down;

    private int id;

    /**
     * The up pipe copies server input to client output, and the down pipe copies the reverse. Each
     * pipe's completion hands that pipe to completed().
     */
    public Connection(Executor executor, Runnable completion,
            final AsyncChannel server, final AsyncChannel client, int id) {
        super(completion);

        this.executor = executor;
        this.server = server;
        this.client = client;
        this.id = id;
        up = new PipeOp(executor, new Runnable() {
            public void run() {
                completed(up);
            }
        }, server.input(), client.output());
        down = new PipeOp(executor, new Runnable() {
            public void run() {
                completed(down);
            }
        }, client.input(), server.output());
    }

    @Override
    protected void finalize() {
    }

    @Override
    public final void start() {
        super.start();
        // Logged before the pipes start, since a connection that ends at once clears its start date
        log.fine("Connection created at " + df.format(getStartDate()) + "\n"
                + "\tFrom: " + server + "\n" + "\tTo: " + client);
        up.start();
        down.start();
    }

    /**
     * Only the pipes are cancelled here. The channels are closed, and the connection completes, in
     * completed() once both pipes have reported.
     */
    @Override
    public final synchronized void cancel() {
        if (up != null)
            up.cancel();
        if (down != null)
            down.cancel();
    }

    @Override
    public final Executor executor() {
        return executor;
    }

    public int getId() {
        return id;
    }

    /**
     * Synchronized because the two pipes can finish on different executor threads. The first pipe
     * to finish cancels the other, and a null field marks a pipe that has already finished.
     */
    private final synchronized void completed(PipeOp pipe) {
        if (pipe == null)
            return;

        if (pipe == up) {
            log.finer("up pipe");
            up = null;
            if (down != null)
                down.cancel();
        } else {
            log.finer("down pipe");
            down = null;
            if (up != null)
                up.cancel();
        }

        // The channels are closed only after both pipes have finished, the client one even if the
        // server one fails to close. Status OK is reported even if a close throws.
        if (up == null && down == null) {
            log.finer("closing server and client channels");
            try {
                log.fine("Connection closing after " + getUptime() + " at "
                        + df.format(new Date()) + "\n"
                        + "\tFrom: " + server + "\n" + "\tTo: " + client);
                try {
                    server.close();
                } finally {
                    client.close();
                }
            } catch (IOException ex) {
                log.fine("close() exception:\n" + ex);
            }
            this.complete(AsyncStatus.OK);
        }
    }
}
