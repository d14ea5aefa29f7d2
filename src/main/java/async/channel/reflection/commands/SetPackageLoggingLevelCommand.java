/*
 * Sets the level of the logger named by the URI's logging segment to the level given in its level
 * segment, then confirms with a message. Logger.getLogger creates the named logger if none exists
 * yet, so any package name is accepted, and only unparseable level text gives a 400.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This command changes the logging level for a package.
 */
public class SetPackageLoggingLevelCommand extends ReflectionCommand {

    public SetPackageLoggingLevelCommand(String uri, Map<String,Object> idMap, ReflectionDataTable dataTable) {
        super(uri, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        CharBuffer responseBuffer = null;

        String packageName = getIdForResourceFromURI("logging");
        String logLevelStr = getIdForResourceFromURI("level");
        Logger packageLogger = Logger.getLogger(packageName);
        Logger rootLogger = Logger.getLogger("");
        Level logLevel;

        try {
            logLevel = Level.parse(logLevelStr);
            // Only this logger's level changes: child loggers with no level of their own inherit
            // it, and the root logger keeps its own level.
            packageLogger.setLevel(logLevel);
            // The notice goes through the root logger and is dropped when the root level is above
            // the new package level, e.g. root at INFO and package set to FINE.
            rootLogger.log(logLevel, "Logging level for package "+packageName+" changed to "+logLevel);
            responseBuffer = dataTable.createCharBuffer("Logging level for package "+packageName+" changed to "+logLevel);
        } catch (IllegalArgumentException ex) {
            responseBuffer = HTTPErrorReporter.createErrorReport(400, "Bad Request", "Invalid log level");
        }
        return responseBuffer;
    }
}
