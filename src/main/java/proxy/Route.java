package proxy;

import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;
import config.xml.XMLConfiguredObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/*
 * Routes connections accepted on a service to a client.
 * 
 * The number of connections on a route can be limited in two ways:
 * 
 * 	supply	XML element,	<maxConnections>Number</maxConnections>, 
 * 				containing the max.
 *  
 *  OR
 *  
 * 	supply 	the route's XML attribute maxConnectionsFile=PathToFile,
 * 				naming a file whose first line is a single number.
 */
public class Route extends AsyncUptimeOp implements Runnable,
		XMLConfiguredObject {

	private final static Logger log = Logger.getLogger(Route.class.getName());

	private final int id;
	private AsyncChannelService server;
	private AsyncChannelClient client;
	private String binding;
	private String address;

	private Connector connector;
	private Connector.CreateConnectionOp createOp;

	/**
	 * Holds connections that were accepted and have not yet finished. Access is guarded by
	 * synchronizing on the vector itself.
	 */
	private Vector<RunningConnection> running = new Vector<RunningConnection>();

	/* Container for the max connections constraint */
	private boolean limitConnections = false;
	/**
	 * Meaningful only when limitConnections is true. It is set to -1 when no limit is configured.
	 */
	private int maxConnections;
	/**
	 * True while the connector is accepting. It is set false when the limit is reached or lowered.
	 */
	private boolean routeRunning = false;

	public Route(Runnable completion, AsyncChannelService server,
			String binding, AsyncChannelClient client, String address, int id) {

		super(completion);

		this.server = server;
		this.binding = binding;
		this.client = client;
		this.address = address;
		this.id = id;
	}

	public Route(Runnable completion, int id) {
		super(completion);
		this.id = id;
	}

	@Override
	protected void finalize() {
		cancel();
	}

	@Override
	public String toString() {
		return "Route [From: " + server + (binding != null ? ":" + binding : "")
				+ ", To: " + client + (address != null ? ":" + address : "")
				+ "]";
	}

	@Override
	public void start() {
		// With a configured limit of 0 or less, no connector or accept op is created and the route
		// stays idle.
		super.start();

		/* If the user has NOT limited the connections on this channel
		 * OR the number of allowed connections is greater than 0 bother
		 * to run this channel service.
		 */
		if (!limitConnections || maxConnections > 0) {

			/*
			 * Prepare the channel route
			 */
			routeRunning = true;
			// A new Connector is created on each start(), and its constructor starts the listener.
			// The route is the accept op's completion, so run() sees every outcome.
			connector = new Connector(server, binding, client, address);
			createOp = connector.createConnection(this);

			/*
			 * Give the channel route a kick start
			 */
			createOp.start();
		}
	}

	@Override
	public void cancel() {
		if (createOp != null) {
			createOp.cancel();
		}
	}

	@Override
	public Executor executor() {
		return connector.executor();
	}

	/**
	 * Handles the outcome of one accept-and-connect attempt. Status OK and the restarting branches
	 * issue another accept. CANCELLED completes the route, and NORESOURCE leaves it idle without completing.
	 */
	public void run() {

		/*
		 * Assess the status of this service
		 */
		switch (createOp.status()) {

		case AsyncStatus.OK:
			log.finest("");

			Connection connection = createOp.result();
			boolean limitReached;

			/*
			 * Ensure thread-safe, will reference the running set.
			 */
			synchronized (running) {

				/* Track the new connection; it removes itself
				 * from the running set when it completes.
				 */
				RunningConnection runningConnection = new RunningConnection(connection);
				running.add(runningConnection);
				log.fine("+ " + this + " has " + running.size() + " connections");

				/* Has the connection limit been reached?
				 */
				limitReached = limitConnections && 
						(running.size() == maxConnections);

				// Accepting stops under the lock, so a connection that ends at once sees the
				// route stopped and restarts it.
				if (limitReached) {
					connector.stop();
					routeRunning = false;
				}
			}

			/* Start the connection.
			 */
			connection.start();
			
			// Accepting stops exactly when the count reaches the limit. With maxConnections 3, the
			// third connection stops the connector, and RunningConnection.run() restarts it once
			// one ends.
			if (limitReached) {
				log.warning("Connection limit reached for " + this
						+ " no further connections will be accepted until " 
						+ "resources become available");

			} else
				createOp.start();
			break;

		case AsyncStatus.CANCELLED:

			/*
			 * Stop the route and report the status.
			 */
			createOp = null;
			connector.stop();
			complete(AsyncStatus.CANCELLED);
			break;

		case AsyncStatus.NORESOURCE: // ran out of resources
			log.warning("Route " + this + " stopped due to no available "
					+ "resource. No further connections to be accepted for "
					+ "this route.");
			break;

		case AsyncStatus.FINISHED:

			/*
			 * Log quietly and restart.
			 */
			log.finer("Error: Route " + this + " "
					+ AsyncStatus.toString(createOp.status()) + ". Restarting.");
			createOp.start();
			break;

		default:

			/*
			 * Other errors
			 */
			log.info("Error: Route " + this + " "
					+ AsyncStatus.toString(createOp.status()) + ". Restarting.");
			createOp.start();
		}
	}

	/**
	 * Returns a copy, so later changes to the running set do not affect it.
	 */
	public ArrayList<Connection> getRunningConnections() {
		ArrayList<Connection> cons = new ArrayList<Connection>();
		synchronized (this.running) {
			for (RunningConnection running : this.running) {
				cons.add(running.getConnection());
			}
		}
		return cons;
	}

	public AsyncChannelService getService() {
		return server;
	}

	public AsyncChannelClient getClient() {
		return client;
	}

	public String getBinding() {
		return binding;
	}

	public int getId() {
		return id;
	}

	public String getAddress() {
		return address;
	}	
		
	/**
	 * Sets the maximum number of connections on this route, stopping or
	 * restarting the connector as needed. Running connections are not
	 * affected.
	 */
	public void setMaxConnections(int maxConnections) {
		
		/* Set the maximum connections */
		this.maxConnections = maxConnections;
		limitConnections = true;
		
		/* Running, but max connections has been set to 0 */
		if (maxConnections <= 0 && routeRunning)
		{		
			/* No more for this channel until we change 
			 * maxConnections again.
			 * Kill the connector, but allow the RunningConnections
			 * to keep running.*/
			log.fine("Max connections for " + this + "set to "
					+ maxConnections + ". No " 
					+ "further connections will be accepted.");
			connector.stop();
			routeRunning = false;	
		} else if (!routeRunning && maxConnections > running.size())
		{
			/* The connector had stopped, so restart the route
			 * service again. */
			log.fine("Max connections changed for " + this 
					+ ". Route starting.");
			// A stopped route restarts only when the new value is above the current count. A route
			// that started with a limit of 0 has no connector yet.
			if (connector == null) {
				connector = new Connector(server, binding, client, address);
				createOp = connector.createConnection(this);
			} else
				connector.start();
			createOp.start();
			routeRunning = true;
		}
		else if (routeRunning && maxConnections <= running.size() )
		{
			/* The maxConnections has been changed but currently 
			 * running connections is greater than the new limit.
			 * Servicing all currently running connections but no further
			 * connections will be accepted.*/
			log.fine("Max connections decreased for " + this + ".\n" +
					" This change has saturated max connections. All currently" +
					" running connections will continue to be serviced,\n but no" +
					" further connections will be accepted until resource becomes " +
					"available");
			// Example: with 4 running and a new limit of 3, accepting stops and all 4 continue.
			// Accepting resumes when a connection ends and leaves fewer than 3 running.
			connector.stop();
			routeRunning = false;
		}

	}

	/**
	 * Service and client ids must already be in objectMap, which is why Proxy initializes them
	 * before routes. binding and address are not checked here; a null address makes Connector log
	 * a warning.
	 */
	public void initialize(Element routeEle, Map<String, Object> objectMap)
			throws XMLConfigurationException {

		Element eleRef;
		Element clientEle;

		/*
		 * Get service
		 */
		eleRef = XMLConfigurationUtils.getUniqueElement(routeEle, "service");
		if (eleRef == null) {
			throw new XMLConfigurationException(
					"Service element missing from route", routeEle);
		}

		/*
		 * Get service id
		 */
		String id = eleRef.getAttribute("id");
		if (id == null) {
			throw new XMLConfigurationException(
					"id missing from route service", eleRef);
		}

		/*
		 * Set server
		 */
		server = (AsyncChannelService) objectMap.get(id);
		if (server == null) {
			throw new XMLConfigurationException("Unknown route service: " + id,
					eleRef);
		}

		/*
		 * Get service binding
		 */
		binding = XMLConfigurationUtils.getUniqueElementText(eleRef, "binding");

		/*
		 * Get client
		 */
		clientEle = XMLConfigurationUtils.getUniqueElement(routeEle, "client");
		if (clientEle == null) {
			throw new XMLConfigurationException(
					"Client element missing from route", routeEle);
		}

		/*
		 * Get client id
		 */
		String clientId = clientEle.getAttribute("id");
		if (clientId == null) {
			throw new XMLConfigurationException(
					"id missing from route client", clientEle);
		}

		/*
		 * Set client
		 */
		client = (AsyncChannelClient) objectMap.get(clientId);
		if (client == null) {
			throw new XMLConfigurationException("Unknown route client: " + clientId,
					clientEle);
		}

		/*
		 * Update configuration attributes
		 */
		address = XMLConfigurationUtils.getUniqueElementText(clientEle,
				"address");

		log.fine("route: server " + id + "[" + binding + "], client "
				+ clientId + "[" + address + "]");

		/* Check if maxConnections has been defined for this route.
		 * Two ways: (1) a direct element or. 
		 * (2) From an external FILE.
		 */
		String value = XMLConfigurationUtils.getUniqueElementText(routeEle, 
				"maxConnections");
		
		String file = routeEle.getAttribute("maxConnectionsFile");
		
		// An inline maxConnections value takes precedence over maxConnectionsFile, and an empty
		// element counts as absent. A missing maxConnectionsFile attribute reads as empty through
		// DOM getAttribute, so then no limit is set.
		if (value != null && !value.equals(""))
		{
			/* set the connection limit */
			limitConnections = true;
			// A zero or negative limit is accepted here; start() then leaves the route idle.
			try{
				maxConnections = Integer.parseInt(value);
			} catch (NumberFormatException exc)
			{
				throw new XMLConfigurationException("Max connections must be" +
						" an integer value", routeEle);
			}
		}
		else if (!file.equals(""))
		{
			/* File supplied, fetch value */
			limitConnections = true;
			maxConnections = getMaxConnectionsFromFile(file, routeEle);
		}
		else
		{
			/* No limit configured. */
			maxConnections = -1;
		}
				
	}
	
	
	/**
	 * Reads the first line of the supplied max connections file looking for 
	 * an integer number.
	 * 
	 * @param fileName - full path name of the file
	 * @param routeEle - ref to the xml node
	 * @return - the maximum number of connections for this service.
	 * @throws XMLConfigurationException - for the proxy's DOM
	 */
	private int getMaxConnectionsFromFile(String fileName, Element routeEle) 
			throws XMLConfigurationException
	{
		/* Reads the first line of the file for a max connections value */
		
		try (BufferedReader bufRead 
				= new BufferedReader(new FileReader(fileName))) {
			
			/* Extract max connections from first line of file. */
			return Integer.parseInt(bufRead.readLine());
			
		} catch (NumberFormatException e)
		{
			// An empty file also lands here, because readLine() returns null and Integer.parseInt
			// rejects it. Surrounding spaces are rejected too.
			throw new XMLConfigurationException("Max connections value in file "
					+ fileName +" must be an integer value", routeEle);
		}
		catch (FileNotFoundException ex)
		{
			throw new XMLConfigurationException("Could not find max "
					+ "connections file " + fileName, routeEle);
		}
		catch (IOException ex)
		{
			// Other read errors are rethrown as configuration errors that carry the original stack
			// trace.
			XMLConfigurationException throwUp = 
				new XMLConfigurationException(ex.toString(), routeEle);
			throwUp.setStackTrace(ex.getStackTrace());
			throw throwUp;
		}
		
	}

	/**
	 * Registers itself as the connection's completion, replacing the null that Connector passed
	 * in, so run() fires when the connection completes.
	 */
	private class RunningConnection implements Runnable {
		private Connection connection;

		RunningConnection(Connection connection) {
			/* Call back runs the run() below */
			connection.completion(this);
			this.connection = connection;
		}

		@Override
		public void finalize() {
		}

		public void cancel() {
			connection.cancel();
		}

		public Connection getConnection() {
			return connection;
		}

		public void run() {
			
			boolean newConn = false;
			
			/* Thread-safe execution of removing the running connection. */
			synchronized (running) {
				
				// Removal and the restart decision share one lock, so two finishing connections
				// see consistent counts.
				boolean removed = running.remove(this);
				log.fine("- " + Route.this + " has " + running.size() + " connections");
				assert removed : "Tried to remove non-existant connection from route.";
				
				/* If the route currently isn't running due to 
				 * no resource, BUT there are available resources
				 * then set the route to be running again. */
				newConn = (!routeRunning && (running.size() < maxConnections));
				// Marked running under the lock, so a second connection ending at once does not
				// restart the route again.
				if (newConn)
					routeRunning = true;
			} // end synch
						
			/* Depending on the above execution reboot the route service */  
			if (newConn)
			{
				// Restarts only when accepting was stopped and the count is below the limit. For
				// example, with limit 3 and three running, one ending leaves 2, so accepting
				// resumes.
				log.info("Resources now available to service connections on " + 
						Route.this + ". Restarting route.");
				connector.start();
				createOp.start();
			}
			
		}
	}
}
