/*
 * Starts the proxy from an XML configuration file named on the command line. It checks the JVM
 * version, parses the arguments and the file, then builds a fixed-size thread pool and a
 * dispatcher that runs on that pool, plus an optional global SSL context. It registers channel
 * service and client factories under type names and hands them to a Proxy. The proxy is
 * initialized from the configuration and a shared map of global objects, then started, and the
 * dispatcher is run last. The process exits with 0 for --version, 1 for usage or a missing file, 2
 * for a parse failure, 3 for configuration errors and 4 for any other exception.
 */
import async.channel.http.AsyncHTTPFilterChannelServiceFactory;
import async.channel.rdp.routingtoken.AsyncRDPRoutingTokenChannelServiceFactory;
import async.channel.reflection.AsyncReflectionChannelServiceFactory;
import async.channel.router.AsyncRouterChannelClientFactory;
import async.channel.router.AsyncRouterChannelServiceFactory;
import async.channel.ssl.AsyncSSLChannelClientFactory;
import async.channel.ssl.AsyncSSLChannelServiceFactory;
import async.channel.ssl.filter.AsyncSSLFilterChannelServiceFactory;
import async.channel.tcp.AsyncTcpChannelClientFactory;
import async.channel.tcp.AsyncTcpChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import proxy.Proxy;

import sun.security.util.Password;

class JARP {

    /** Contains the version. */
    static final String VERSION = "1.00.321";

    /**
     * Child elements of the configuration's root element read in main.
     */
    static final String TAG_THREADS="threads";
    static final String TAG_KEYSTORE="keystore";

    static final String ATTR_FILE="file";
    static final String ATTR_PASSWORD="password";

    /** Names of the built-in service and client types */
    static final String CLASS_BUILTIN_SOCKET="TCP";
    /**
     * Keys of the factory maps built in main. TCP, SSL and ROUTE are registered both as services
     * and as clients; the other four are registered only as services.
     */
    static final String CLASS_BUILTIN_SSL="SSL";
    static final String CLASS_BUILTIN_SSLFILTER="SSLFilter";
    static final String CLASS_BUILTIN_HTTPFILTER="HTTPFilter";
    static final String CLASS_BUILTIN_ROUTE="ROUTE";
    static final String CLASS_BUILTIN_RDP_TOKEN="RDPToken";
    static final String CLASS_BUILTIN_REFLECTION="Reflection";

    /**Maximum number of queued items in the Executor */
    static final int MAX_WORK_QUEUE_SIZE=65536;

    /**
     * True for a "1.x" version with x of at least 6, or a later major. "1.6.0_20-b02" splits into
     * "1", "6", ... and passes, as does "11.0.2". "9" fails because it has no minor part. A
     * non-numeric first or second part throws NumberFormatException.
     */
    public static boolean isRecommendedJVM(String version) {
        // The dot is escaped because split takes a regular expression. An unescaped "." would
        // match every character and leave an empty array, so the version would always fail.
        String[] v=version.split("\\.");
        if (v.length<2) {
            return false;
        }

        int major=Integer.parseInt(v[0]);
        // Short-circuiting means the minor part is parsed only when major is 1. "11.0.2" is
        // therefore accepted without reading "0".
        if (major>1 || (major==1 && Integer.parseInt(v[1])>=6)) {
            return true;
        }

        return false;
    }

    /**
     * The main entry point for JARP.
     * @param args The command line.
     */
    public static void main(String[] args) {
        Logger logger=Logger.getLogger(JARP.class.getName());

        File configFile=null;

        //
        // Process the next few arguments, but first, check the JVM and issue a recommended JVM warning
        String jvmVersion=System.getProperty("java.runtime.version");
        // Only a warning is printed here; startup continues on any JVM.
        if (!isRecommendedJVM(jvmVersion))
            System.err.println("WARNING: Using "+jvmVersion+". JRE v.1.6 or later recommended.");

        boolean promptForPasswords=false;
        boolean requestLocalPassword=false;
        // "--version" is matched case-sensitively, but the two password flags are matched ignoring
        // case. Any other single argument is taken as the configuration path.
        if (args.length==1 && args[0].equals("--version")) {
            System.out.println("jarp v."+VERSION);
            System.exit(0);
        } else if (args.length==1) {
            configFile=new File(args[0]);
        } else if (args.length==2 && args[0].equalsIgnoreCase("--promptForPasswords")) {
            promptForPasswords=true;
            configFile=new File(args[1]);
        } else if (args.length==2 && args[0].equalsIgnoreCase("--defaultPassword")) {
            requestLocalPassword=true;
            configFile=new File(args[1]);
        } else {
            // System.exit does not return, so configFile is never null past this point.
            System.out.println("Usage: jarp {[--promptForPasswords] | [--defaultPassword]} <XML configuration file>");
            System.exit(1);
        }

        // A directory is rejected just like a missing path.
        if (!configFile.exists() || !configFile.isFile()) {
            System.err.println("Failed to find "+configFile);
            System.exit(1);
        }

        //
        // Load the configuration file
        Document cfg=null;
        try {
            DocumentBuilderFactory fact;
            fact=DocumentBuilderFactory.newInstance();
            // XInclude lets the configuration pull in other XML files when it is parsed.
            fact.setXIncludeAware(true);
            fact.setNamespaceAware(true);
            cfg=fact.newDocumentBuilder().parse(configFile);
        } catch (Exception e) {
            System.err.println("Failed to load "+configFile+"\n"+e);
            System.exit(2);
        }

        // Shared objects are stored under underscore-prefixed keys. The map goes to
        // SSLContextFactory and to proxy.initialize, and the proxy itself is added to it before
        // initialization.
        HashMap<String,Object> globObjects=new HashMap<String,Object>();

        globObjects.put("_pwdpromptflag",promptForPasswords);

        Element rootEl=cfg.getDocumentElement();

        //
        // Configure the number of threads
        int numThreads=DEFAULT_POOL_THREADS;
        String thrdStr=null;
        try {
            thrdStr = XMLConfigurationUtils.getUniqueElementText(rootEl, TAG_THREADS);
            // Non-numeric text keeps the default of 4 with a warning. A value below the minimum is
            // raised: "1" becomes 2.
            numThreads=Integer.parseInt(thrdStr);
            if (numThreads < MIN_POOL_THREADS) {
                logger.config("Invalid configuration: Using minimum "+MIN_POOL_THREADS+" threads.");
                numThreads = MIN_POOL_THREADS;
            }
        } catch (XMLConfigurationException e) {
            logger.warning("" + e);
            // A configuration exception here ends the process before any thread or dispatcher is
            // created.
            System.exit(3); // Do not continue on a major configuration problem
        } catch (NumberFormatException e) {
            logger.warning("Invalid thread count in configuration: "+thrdStr);
        }
        try {

            //
            // Request local password (if requested)
            if (requestLocalPassword) {
                // Read from standard input before the executor exists, so startup waits for the
                // password to be entered.
                globObjects.put("_defaultpwd",Password.readPassword(System.in));
            }

            //
            // Create the Executor
            logger.info("Using " + numThreads + " threads");
            // Core and maximum sizes are equal, so the pool stays at numThreads threads and the
            // zero keep-alive never applies. The queue holds at most 65536 tasks. With the default
            // rejection policy, execute throws RejectedExecutionException once the queue is full.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(numThreads, numThreads, 0,
                    TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(MAX_WORK_QUEUE_SIZE));
            globObjects.put("_executor",executor);

            //
            // Create the dispatcher
            logger.fine("Creating dispatcher");
            // The dispatcher is created and initialized before the factories, because the TCP
            // service and client factories are built with it.
            AsyncDispatcher dispatcher=new AsyncDispatcher(executor);
            dispatcher.init();
            globObjects.put("_dispatcher",dispatcher);

            //
            // Configure the global keystore (if present)
            Element keyEl=XMLConfigurationUtils.getUniqueElement(rootEl,TAG_KEYSTORE);
            if (keyEl!=null) {
                 globObjects.put("_sslcontext",
                         new SSLContextFactory(keyEl, globObjects).initializeSSLContext(SSLContextFactory.ContextLevel.GLOBAL));
            }

            //
            // Create all the service types
            logger.fine("Initializing service types");
            Map svcfactories=new HashMap();
            svcfactories.put(CLASS_BUILTIN_SOCKET,new AsyncTcpChannelServiceFactory(dispatcher));
            svcfactories.put(CLASS_BUILTIN_SSLFILTER,new AsyncSSLFilterChannelServiceFactory());
            svcfactories.put(CLASS_BUILTIN_SSL,new AsyncSSLChannelServiceFactory());
            svcfactories.put(CLASS_BUILTIN_HTTPFILTER,new AsyncHTTPFilterChannelServiceFactory());
            svcfactories.put(CLASS_BUILTIN_ROUTE,new AsyncRouterChannelServiceFactory());
            svcfactories.put(CLASS_BUILTIN_RDP_TOKEN,new AsyncRDPRoutingTokenChannelServiceFactory());
            svcfactories.put(CLASS_BUILTIN_REFLECTION,new AsyncReflectionChannelServiceFactory());

            // Create all the client types
            logger.fine("Initializing client types");
            Map clntfactories=new HashMap();
            clntfactories.put(CLASS_BUILTIN_SOCKET,new AsyncTcpChannelClientFactory(dispatcher));
            // The SSL client factory is given the executor rather than the dispatcher.
            clntfactories.put(CLASS_BUILTIN_SSL,new AsyncSSLChannelClientFactory(executor));
            clntfactories.put(CLASS_BUILTIN_ROUTE,new AsyncRouterChannelClientFactory());

            // Create the proxy
            logger.fine("Creating proxy");
            Proxy proxy=new Proxy(svcfactories, clntfactories);
            globObjects.put("_proxy",proxy);

            // Initialize the proxy
            proxy.initialize(cfg.getDocumentElement(), globObjects);

            //
            // Start the proxy
            proxy.start();

            logger.info("Running...");
            // The status line is written only after proxy.start returns. An IOException from
            // writing it falls to the generic handler and exits with 4.
            writeStatusFile("Running");

            //
            // Start the dispatcher
            dispatcher.run();

        } catch (XMLConfigurationException e) {
            // XMLConfigurationException raised during setup, including proxy initialization, exits
            // with 3. Every other exception prints a stack trace and exits with 4.
            logger.severe("" + e);
            System.exit(3);
        } catch (Exception e) {
            logger.severe("" + e);
            e.printStackTrace();
            System.exit(4);
        }
    }

    private static void writeStatusFile(String status) throws IOException {
        // Nothing is written unless this system property names a file.
        String statusFile=System.getProperty("com.sun.jarp.statusfile");
        if (statusFile!=null) {
            // The file is opened in append mode, so each status adds a line instead of replacing
            // the file's contents.
            PrintWriter writer=new PrintWriter(new FileWriter(statusFile,true));
            writer.println(status);
            writer.flush();
            writer.close();
        }
    }

    /**
     * Used when the threads value is not a number. MIN_POOL_THREADS is the lower bound applied to
     * a configured count.
     */
    final static int DEFAULT_POOL_THREADS = 4;
    final static int MIN_POOL_THREADS = 2;

}
