/*
 * Builds a proxy from an XML element: first the channel services, then the channel clients, then
 * the routes that join them, with services and clients registered by id in a shared object map.
 * Services and clients come from factories looked up by the element's class attribute, and each
 * route resolves its service and client ids through that map, so the sections must be read in this
 * order. start() and cancel() go to every service and then every route, and the completion
 * callbacks on services and routes only log the final status.
 */
package proxy;

import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;
import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;
import config.xml.XMLConfiguredObject;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Proxy extends AsyncUptimeOp implements XMLConfiguredObject {

	private static final Logger log = Logger.getLogger(Proxy.class.getName());

	/**
	 * Set only by initialize(); executor() returns null until then.
	 */
	Executor executor;

	Map<String, AsyncChannelServiceFactory> serviceFactoryMap;
	Map<String, AsyncChannelClientFactory> clientFactoryMap;

	Vector<AsyncChannelService> services = new Vector<AsyncChannelService>();
	Vector<Route> routes = new Vector<Route>();

	static final String ATTR_ID = "id";
	static final String ATTR_CLASS = "class";

	/**
	 * No completion is passed to the superclass; the maps take the class attribute values to the
	 * factories for services and clients.
	 */
	public Proxy(
			Map<String, AsyncChannelServiceFactory> serviceFactoryMap,
			Map<String, AsyncChannelClientFactory> clientFactoryMap) {
		super();

		this.serviceFactoryMap = serviceFactoryMap;
		this.clientFactoryMap = clientFactoryMap;
	}

	private void onServiceComplete(AsyncChannelService service) {
		log.info("Service " + service + " stopped with status "
				+ AsyncStatus.toString(service.status()));
	}

	private void onRouteComplete(Route route) {
		log.info("Route " + route + " stopped with status "
				+ AsyncStatus.toString(route.status()));
	}

	/*
	 * Add a service
	 */
	public void addService(AsyncChannelService service) {
		services.add(service);
	}

	/*
	 * Add a route
	 */
	public void addRoute(Route route) {
		routes.add(route);
	}

	@Override
	public Executor executor() {
		return executor;
	}

	@Override
	public void start() {
		super.start();

		/*
		 * Start all services 
		 */
		for (AsyncChannelService service : services) {
			// Services start before routes, since starting a route opens a listener on its
			// service.
			service.start();
		}

		/*
		 * Start all routes
		 */
		for (Route route : routes) {
			route.start();
		}
	}

	@Override
	public void cancel() {
		/*
		 * Cancel all services 
		 */
		for (AsyncChannelService service : services) {
			// Route cancel only cancels its pending accept-and-connect, so connections already
			// running are not cancelled by this method.
			service.cancel();
		}

		/*
		 * Cancel all routes
		 */
		for (Route route : routes) {
			route.cancel();
		}
	}

	/**
	 * Returns the live vector, so callers see routes added later and share it with start() and
	 * cancel().
	 */
	public Vector<Route> getRoutes() {
		return routes;
	}

	private void initializeServices(Element servicesEle,
			Map<String, Object> objectMap) throws XMLConfigurationException {

		Element serviceEle;

		/*
		 * Get services
		 */
		NodeList serviceEleList = servicesEle.getElementsByTagName("service");

		/*
		 * Iterate through services and initialize them
		 */
		for (int i = 0; i < serviceEleList.getLength(); i++) {

			// getElementsByTagName matches service elements at any depth below the services
			// element, in document order.
			serviceEle = (Element) serviceEleList.item(i);

			/*
			 * Get service id
			 */
			String id = serviceEle.getAttribute(ATTR_ID);
			// DOM getAttribute gives an empty string for an absent attribute, so this check
			// catches both a missing and an empty id.
			if (id.equals("")) {
				throw new XMLConfigurationException(
						"Service is missing id attribute", serviceEle);
			}

			/*
			 * Get service class name
			 */
			String className = serviceEle.getAttribute(ATTR_CLASS);
			if (className == null) {
				throw new XMLConfigurationException(
						"Service is missing class attribute", serviceEle);
			}

			/*
			 * Lookup factory via class name 
			 */
			AsyncChannelServiceFactory serviceFactory = serviceFactoryMap
					.get(className);
			// The class attribute is used only as a key into the factory map; an unmapped value
			// stops configuration here.
			if (serviceFactory == null) {
				throw new XMLConfigurationException("Unknown service class: "
						+ className, serviceEle);
			}

			/*
			 * Ensure the id is unique 
			 */
			if (objectMap.get(id) != null) {
				// Services, clients and anything the caller placed in the object map share one id
				// space, so an id reused in either section is rejected.
				throw new XMLConfigurationException(
						"Service id duplicates existing id: " + id, serviceEle);
			}

			/*
			 * Create instance of this asynchronous channel service
			 */
			final AsyncChannelService service = serviceFactory
					.newInstance(null);
			if (service == null) {
				throw new XMLConfigurationException("Failed to create service '"
						+ id + "'", serviceEle);
			}
			// The completion only logs the service's final status; nothing here restarts a stopped
			// service.
			service.completion(new Runnable() {
				public void run() {
					onServiceComplete(service);
				}
			});
			// The service joins the list and the map only after initialize returns, so if
			// initialize throws, no entry is left behind under its id.
			log.fine("service " + id + ", class " + className);

			/*
			 * Initialize the service  
			 */
			service.initialize(serviceEle, objectMap);

			/*
			 * Add this service to the list of services  
			 */
			addService(service);

			/*
			 * Add this service to the map of all objects 
			 */
			objectMap.put(id, service);
		}
	}

	private void initializeClients(Element clientsEle,
			Map<String, Object> objectMap) throws XMLConfigurationException {
		Element clientEle;

		/*
		 * Get all clients 
		 */
		NodeList clientEleList = clientsEle.getElementsByTagName("client");

		/*
		 * Iterate through clients and initialize them
		 */
		for (int i = 0; i < clientEleList.getLength(); i++) {

			clientEle = (Element) clientEleList.item(i);

			/*
			 * Get client id
			 */
			String id = clientEle.getAttribute(ATTR_ID);
			if (id.equals("")) {
				throw new XMLConfigurationException(
						"Client is missing id attribute", clientEle);
			}

			/*
			 * Get client class name
			 */
			String className = clientEle.getAttribute(ATTR_CLASS);
			if (className == null) {
				throw new XMLConfigurationException(
						"Client is missing class attribute", clientEle);
			}

			/*
			 * Lookup factory via class name
			 */
			AsyncChannelClientFactory clientFactory = clientFactoryMap
					.get(className);
			if (clientFactory == null) {
				throw new XMLConfigurationException("Unknown client class: "
						+ className, clientEle);
			}

			/*
			 * Ensure the id is unique
			 */
			if (objectMap.get(id) != null) {
				throw new XMLConfigurationException(
						"Client id duplicates existing id: " + id, clientEle);
			}

			/*
			 * Create instance of this asynchronous channel client
			 */
			AsyncChannelClient client = clientFactory.newInstance();
			// Clients are not kept in any list, so start() and cancel() never reach them; routes
			// find them through the object map.
			if (client == null) {
				throw new XMLConfigurationException("Failed to create client '"
						+ id + "'", clientEle);
			}
			log.fine("client " + id + ", class " + className);

			/*
			 * Initialize the client
			 */
			client.initialize(clientEle, objectMap);

			/*
			 * Add this client to the map of all objects
			 */
			objectMap.put(id, client);
		}
	}

	/**
	 * Route ids count from 0 in document order; with two route elements the ids are 0 and 1.
	 */
	private int nextRouteId = 0;

	private void initializeRoutes(Element routesEle,
			Map<String, Object> objectMap) throws XMLConfigurationException {

		Element routeEle;

		/*
		 * Get all routes
		 */
		NodeList routeEleList = routesEle.getElementsByTagName("route");

		/*
		 * Iterate through routes and initialize them
		 */
		for (int i = 0; i < routeEleList.getLength(); i++) {
			routeEle = (Element) routeEleList.item(i);

			/*
			 * Create an instance of this route
			 */
			final Route route = new Route(null, nextRouteId++);
			// The completion is attached after construction because the callback refers to the
			// route variable itself, which must already be assigned.
			route.completion(new Runnable() {
				public void run() {
					onRouteComplete(route);
				}
			});
			if (route == null) {
				throw new XMLConfigurationException("Failed to create route",
						routeEle);
			}

			/*
			 * Initialize the route
			 */
			route.initialize(routeEle, objectMap);

			/*
			 * Add this route to the list of routes
			 */
			addRoute(route);
		}
	}

	public void initialize(Element proxyEle, Map<String, Object> objectMap)
			throws XMLConfigurationException {
		Element objectsEle;

		// Get executor
		executor = (Executor) objectMap.get("_executor");
		// The executor must be placed in the object map under the key _executor before initialize
		// is called; without it nothing else is built.
		if (executor == null)
			throw new XMLConfigurationException(
					"Internal error: No executor found", proxyEle);

		// Get services
		objectsEle = XMLConfigurationUtils.getUniqueElement(proxyEle, "services");
		// Each section is fetched with getUniqueElement, and a missing section aborts the whole
		// configuration with an error naming it.
		if (objectsEle == null)
			throw new XMLConfigurationException(
					"No services element found in configuration file", proxyEle);
		initializeServices(objectsEle, objectMap);

		// Get clients
		objectsEle = XMLConfigurationUtils.getUniqueElement(proxyEle, "clients");
		if (objectsEle == null)
			throw new XMLConfigurationException(
					"No clients element found in configuration file", proxyEle);
		// Clients are read after services, so routes can resolve both kinds of id, and the
		// duplicate check compares client ids against service ids too.
		initializeClients(objectsEle, objectMap);

		// Get routes
		objectsEle = XMLConfigurationUtils.getUniqueElement(proxyEle, "routes");
		if (objectsEle == null)
			throw new XMLConfigurationException(
					"No routes element found in configuration file", proxyEle);
		// Routes come last because Route.initialize looks up its service and client ids in the
		// object map and fails on ids not yet registered.
		initializeRoutes(objectsEle, objectMap);
	}
}
