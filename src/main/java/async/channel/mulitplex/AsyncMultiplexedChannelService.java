/*
 * Lets a subclass serve several listeners at once, keyed by binding string, and route each
 * accepted channel to one of them by binding. The subclass sorts incoming channels, then calls
 * addAcceptedToListener with the chosen binding. startListener and cancelListener keep the binding
 * map in step with the listeners started and stopped. All three share that map and are
 * synchronized on the service. initialize must run before any channel is accepted, because it
 * fetches the dispatcher that subclasses pass to their read operations; configuration fails if the
 * dispatcher is absent.
 */
package async.channel.mulitplex;

import async.channel.AsyncChannel;
import async.channel.AsyncConcurrentSubChannelService;
import async.dispatch.AsyncDispatcher;

import config.xml.XMLConfigurationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

public abstract class AsyncMultiplexedChannelService extends AsyncConcurrentSubChannelService {

    /**
     * At most one listener per binding; null is a valid key because HashMap permits it.
     */
    private HashMap<String, ListenOp> activeListenersMap = new HashMap<String, ListenOp>();

    protected AsyncDispatcher dispatcher;

    public AsyncMultiplexedChannelService(Runnable pendingCallback) {

        super(pendingCallback);

    }

    @Override
    protected synchronized boolean cancelListener(ListenOp oldListener) {

        // Returns false when nothing was registered under that binding.
        return (activeListenersMap.remove(oldListener.binding()) != null);

    }

    @Override
    protected synchronized boolean startListener(ListenOp newListener) {

        // A second listener for a binding already in use is refused, and the first one is kept.
        if (activeListenersMap.containsKey(newListener.binding())) {

            return false;

        } else {

            activeListenersMap.put(newListener.binding(), newListener);

            return true;

        }

    }

    /***
     * Looks for a listener matching binding and transfers the
     * accepted channel to it.
     *
     * @param binding Binding to match.
     *
     * @return true if a listener for the specified binding was found
     *         and took the accepted channel.
     */
    protected final synchronized boolean addAcceptedToListener(String binding,
            AsyncChannel accepted, Vector<String[]> parms) {

        // Returning false leaves the accepted channel with the caller, which must close or reroute
        // it.
        ListenOp listener = activeListenersMap.get(binding);

        if (listener == null) {

            return false;

        } else {

            return listener.pendingAccepted(accepted, parms);

        }

    }

	@Override
	public void initialize(Element configNode, Map<String, Object> parms)
			throws XMLConfigurationException {

		super.initialize(configNode, parms);

        // Supplied by the caller under "_dispatcher"; subclass read operations need it to schedule
        // their reads.
        dispatcher = (AsyncDispatcher) parms.get("_dispatcher");

        if (dispatcher == null) {

            throw new XMLConfigurationException(
                    "Internal error: Can't find dispatcher. What have you done?",
                    configNode);

        }

	}

}
