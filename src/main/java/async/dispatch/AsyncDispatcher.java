package async.dispatch;

import async.AsyncOp;
import async.AsyncStatus;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Each run() is one selection pass that resubmits itself to the executor when done. The selector,
 * the keys and timerQ are changed by code running inside a pass, with start and cancel requests
 * handed over through pendingQ.
 */
public class AsyncDispatcher implements Runnable {
	
	private static final Logger log = Logger.getLogger(
			AsyncDispatcher.class.getName());
	
	/* Executor used by this dispatcher */
	protected Executor executor;
	
	/**
	 * Guards pendingQ. It is held only while adding to the list or swapping it, never while queued
	 * work runs.
	 */
	protected Object pendingQLock = new Object();
	
	/* Pending operations Queue */
	protected LinkedList<Runnable> pendingQ = new LinkedList<Runnable>();

	/* Priority Queue of timer operations, ordered by earliest expiry first */
	protected PriorityQueue<TimerOp> timerQ = new PriorityQueue<TimerOp>(32, 
		new Comparator<TimerOp>() {
			@Override
			public int compare(TimerOp o1, TimerOp o2) {
				return (int)(o1.expiry - o2.expiry);
			}
		}
	);
	
	protected Selector selector;
	
	public AsyncDispatcher(Executor executor) {
		this.executor = executor;
	}
	
	public void init() throws IOException {
		log.finest("");
		selector = Selector.open();
	}

	public final Executor executor() { return executor; }
	
	/**
	 * Maps an interest op to its slot in the per-key SelectOp array. OP_ACCEPT and any other value
	 * share slot 3.
	 */
	private static final int indexFor(int interestOp) {
		if(interestOp == SelectionKey.OP_READ)    return 0;
		if(interestOp == SelectionKey.OP_WRITE)   return 1;
		if(interestOp == SelectionKey.OP_CONNECT) return 2;
		return 3;
	}
	
	/**
	 * May be called from any thread. wakeup() makes a blocked select() return, so the request runs
	 * at the start of the next pass instead of waiting for a channel event or timer.
	 */
	private void invokeLater(Runnable runnable) {
		synchronized(pendingQLock) {
			pendingQ.add(runnable);
		}
		selector.wakeup();
	}
	
	/**
	 * Runs queued start and cancel requests on the selecting thread. Requests queued while these
	 * run land in the fresh list and wait for the next pass.
	 */
	private void invokeAllPending() {
		LinkedList<Runnable> q;
		synchronized(pendingQLock) {
			// Grab the pending Q, and replace it with an empty one.
			// new operations requests which arrive will be put in this new
			// empty Q for the next selection. Completion callback can be
			// unpredictable, so don't call them until we've set a new Q
			// for new operations.
			q = pendingQ;
			pendingQ = new LinkedList<Runnable>();
		}
		for(Runnable runnable : q) {
			runnable.run();
		}
	}
	
	public AsyncOp select(Runnable  completion,
						  SelectableChannel channel,
						  int interestOp) {
		return new SelectOp(completion, channel, interestOp);
	}
	
	public AsyncOp timeout(Runnable completion, long millisecs) {
		return new TimerOp(completion, millisecs);
	}

	/* AsyncServer listens for events through the selector. The following
	 * cases need to be dealt with:
	 *
	 * 1. New requests from the async server threadpool. Start() and
	 *    cancel() requests can be received from one or more threads at
	 *    any time. They are queued through invokeLater() and run on the
	 *    selecting thread before the next select().
	 *
	 * 2. Events available from registered channels and timeouts available
	 *    from timers.
	 */

	/**
	 * Repetitively issue a select for one or more channels
	 */
	public void run() {
		invokeAllPending();

		/* If there are no active timers, zero is passed as the timeout and
		 * select() blocks until a channel is ready or the selector is woken
		 * up. Otherwise wait until the earliest timer expires (at least 1ms).
		 */
		long timeout = 0;
		// The head of timerQ has the earliest expiry. Example: expiry 1500 at time 1200 waits 300
		// ms. An expiry already passed waits 1 ms, because 0 would block with no limit.
		TimerOp nextTimer = timerQ.peek();
		if(nextTimer != null) {
			long timeNow = (new java.util.Date()).getTime();
			timeout = nextTimer.expiry() - timeNow;
			if(timeout <= 0) timeout = 1;
		}
		
		int readyCount = 0;
		try {
			// On IOException readyCount stays 0, so this pass handles only timers.
			readyCount = selector.select(timeout);
		} catch (IOException e) {
			log.severe("select() exception:\n" + e);
		}
						
		if(readyCount > 0) {
			Iterator<SelectionKey> i = selector.selectedKeys().iterator();
			while(i.hasNext()) {
				SelectionKey sk = i.next();
				SelectOp[] opa = (SelectOp[])sk.attachment();
				int readyOps;
				try {
					readyOps = sk.readyOps();
					
					// The selector never clears its selected set itself, so a key left in it would be
					// reported again.
					i.remove();
					// Ready bits are removed from the interest set before completing, so each SelectOp
					// fires once and a new start() must re-arm it. Example: interest READ|WRITE with
					// READ ready leaves WRITE armed.
					sk.interestOps(sk.interestOps() & (~readyOps));
				} catch(CancelledKeyException e) {
					// Closed by another thread since the select; the next select drops the key.
					continue;
				}
				
				if(   (readyOps & SelectionKey.OP_ACCEPT) != 0) {
					opa[indexFor(SelectionKey.OP_ACCEPT)]
					    .complete(AsyncStatus.OK);
				}

				if(   (readyOps & SelectionKey.OP_CONNECT) != 0) {
					opa[indexFor(SelectionKey.OP_CONNECT)]
					    .complete(AsyncStatus.OK);
				}

				if(   (readyOps & SelectionKey.OP_READ) != 0) {
					opa[indexFor(SelectionKey.OP_READ)]
					    .complete(AsyncStatus.OK);
				}

				if(   (readyOps & SelectionKey.OP_WRITE) != 0) {
					opa[indexFor(SelectionKey.OP_WRITE)]
					    .complete(AsyncStatus.OK);
				}
			}
		}

		/* Complete all expired timers */
		long timeNow = (new java.util.Date()).getTime();
		// Timers are completed after channel events. timeNow is read once, so a timer expiring
		// during this loop waits for the next pass.
		nextTimer = timerQ.peek();
		while(nextTimer != null
				&& ((nextTimer.expiry() - timeNow) <= 0)) {
			nextTimer.complete(AsyncStatus.OK);
			timerQ.remove(nextTimer);
			nextTimer = timerQ.peek();
		}
		
		// Schedules the next pass instead of looping; the executor chooses the thread.
		executor.execute(this);
	}

	/*************************************************************************
	 * Sub-Classes
	 ************************************************************************/
	
	public class TimerOp extends AsyncOp {
		private final long timeout;
		private long expiry;
		private final Runnable runStartNow;
		private final Runnable runCancelNow;
		
		public TimerOp(Runnable completion, long timeout) {
			super(completion);
			this.timeout = timeout;
			expiry = 0;
			runStartNow = new Runnable() {
				public void run() {
					TimerOp.this.startNow();
				}
			};
			runCancelNow = new Runnable() {
				public void run() {
					TimerOp.this.cancelNow();
				}
			};
		}
		
		private long    expiry() { return expiry; }
		
		/**
		 * Expiry is absolute milliseconds: a timeout of 500 started at 1000 expires at 1500. Runs
		 * from pendingQ on the selecting thread, since timerQ has no lock.
		 */
		private final void startNow() {
			expiry = (new java.util.Date()).getTime() + timeout; 
			timerQ.add(this);
		}
		
		/**
		 * Completes with CANCELLED only if the timer was still queued. A timer that already fired or
		 * never started is not completed again.
		 */
		private final void cancelNow() {
			expiry = 0;
			if(timerQ.remove(this)) {
				complete(AsyncStatus.CANCELLED);
			}
			
		}
		
		public Executor executor() { return AsyncDispatcher.this.executor; }
		
		public void start() {
			invokeLater(runStartNow);
		}
		
		public void cancel() {
			invokeLater(runCancelNow);
		}
	}

	/**
	 * All SelectOps on a channel share one SelectionKey. Its attachment is a 4-slot array indexed
	 * by indexFor, holding one op per interest type.
	 */
	private class SelectOp extends AsyncOp {
	
		/* Number of array indexes - one for each event type */
		final private static int INDEX_COUNT = 4;
		
		final private SelectableChannel selectableChannel;
		final private int interestOp;
		private SelectionKey selectionKey;
		
		final private Runnable runStartNow;
		final private Runnable runCancelNow;
		
		SelectOp(Runnable completion,
				 SelectableChannel selectableChannel, 
				 int interestOp) {
	
			super(completion);
			this.selectableChannel = selectableChannel;
			this.interestOp = interestOp;
	
			runStartNow = new Runnable() {
				public String toString() {
					return "run:startNow:" + interestOp
							+ ", sk " + selectionKey;
				}

				public void run() {
					SelectOp.this.startNow();
				}
			};
			
			runCancelNow = new Runnable() {
				public String toString() {
					return "run:cancelNow:" + interestOp
							+ ", sk " + selectionKey;
				}

				public void run() {
					SelectOp.this.cancelNow();
				}
			};
	
		}
	
		protected void finalize() {
		}
	
		/*********************************************************************
		 * Selector Logic
		 ********************************************************************/
	
		public final void startNow() {
			status(AsyncStatus.PENDING);
			SelectionKey sk = null;
			try {
				sk = channel().keyFor(selector);
				int i = indexFor(interestOp());
				
				if(sk == null) {
					SelectOp opa[] = new SelectOp[INDEX_COUNT];
					opa[i] = this;
					sk = channel().register(selector, interestOp, opa);
				} else {
					/* If the selection key is no longer valid, we call
					 * "selectNow()" to purge cancelled keys from the
					 * selector, then retry the registration.
					 */ 
					if(!sk.isValid()) {
						// A cancelled key stays bound to the channel until the next selection.
						// selectNow() drops it so registration can be retried; if it is still
						// bound, the request completes with FINISHED.
						selector.selectNow();
						if(channel().keyFor(selector) == null) {
							startNow();
						} else {
							complete(AsyncStatus.FINISHED);
						}
						return;
					}
					
					SelectOp opa[] = (SelectOp[])sk.attachment();
					assert(opa != null)
							: "Failed to find SelectOps attachment";
					/* Cancel any previous operation with the same interest Op */
					if(   (sk.interestOps() & interestOp()) != 0
					   && opa[i] != null) {
						opa[i].complete(AsyncStatus.CANCELLED);
					}
					opa[i] = this;
					// ORs in the bit so other armed ops on this key stay armed.
					sk.interestOps(sk.interestOps() | interestOp());
				}
			} catch(Exception e) {
				// Any registration failure, such as a closed channel, completes with FINISHED and leaves
				// selectionKey unset.
				log.finer("register() exception: " + e);
				complete(AsyncStatus.FINISHED);
				return;
			}
			assert(sk != null)
					: "Failed to get selection key";
			selectionKey(sk);
		}
	
		public final void cancelNow() {
			// Clearing the key first makes a repeated cancel, or a cancel whose start did not
			// register, return here.
			SelectionKey sk = selectionKey();
			selectionKey(null);
			if(sk == null) return;
			// A CancelledKeyException from interestOps() means the channel was closed: an op still
			// pending (status PENDING) will never fire, so it completes with CANCELLED.
			try {
				// A bit still set means the op has not fired, so it completes with CANCELLED. Otherwise
				// it already completed during selection.
				boolean isCanceled = (sk.interestOps() & interestOp()) != 0;
				if(isCanceled) {
					complete(AsyncStatus.CANCELLED);
				}
				sk.interestOps(sk.interestOps() & (~interestOp()));
				
				/* Remove operation object from the opspending array */
				SelectOp opa[] = (SelectOp[])sk.attachment();
				assert (opa != null)
					: "dispatch array not set for SelectionKey";
				// Freeing the slot lets a later op take it. Once all four slots are empty, the key
				// is cancelled and the next start registers afresh.
				opa[indexFor(interestOp())] = null;
				
				/* If no operations are left pending registered on this 
				 * selection key, Cancel the registration */
				if(opa[0] == null
						&& opa[1] == null
						&& opa[2] == null
						&& opa[3] == null) {
					assert(sk.interestOps() == 0)
						: "No registered SelectOps but interestOps not 0";
					sk.cancel();
				}
			}
			catch(CancelledKeyException e) {
				if(status() == AsyncStatus.PENDING) complete(AsyncStatus.CANCELLED);
			}
		}
	
		/*********************************************************************
		 * Getters and Setters
		 ********************************************************************/
	
		public SelectableChannel channel()  {
			return selectableChannel;
		}
	
		public int interestOp()  {
			return interestOp;
		}
	
		public SelectionKey selectionKey()  {
			return selectionKey;
		}
	
		public void selectionKey(SelectionKey selectionKey)  {
			this.selectionKey = selectionKey;
		}
	
		public final void start()  {
			invokeLater(runStartNow);
		}
	
		public final void cancel()  {
			invokeLater(runCancelNow);
		}
	
		public final Executor executor() {
			return AsyncDispatcher.this.executor;
		}
	}
}
