/*
 * Parses the level text from the URI's level segment, sets it on the root logger, logs the change
 * at that same level and replies with a message; text that Level cannot parse gives a 400.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.HTTPErrorReporter;
import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This command changes the logging level for the entire proxy (the root logger).
 */
public class SetLoggingLevelCommand extends ReflectionCommand {


    public SetLoggingLevelCommand(String uri, Map<String,Object> idMap, ReflectionDataTable dataTable) {
        super(uri, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        CharBuffer responseBuffer = null;
        String logLevelName = getIdForResourceFromURI("level");
        Logger rootLogger = Logger.getLogger("");

        try {
            // Level.parse accepts a standard name such as "FINE" or an integer such as "500";
            // unknown text throws IllegalArgumentException, which is caught below.
            Level newLevel = Level.parse(logLevelName);
            rootLogger.setLevel(newLevel);
            // The notice is logged at the new level itself, so it passes the root logger's new
            // threshold; setting WARNING logs it at WARNING. OFF is the exception and logs
            // nothing.
            rootLogger.log(newLevel, "Logging level changed to " + newLevel.toString());
            // Only a title is passed here; no headers or rows are added to the table.
            responseBuffer = dataTable.createCharBuffer("Logging level changed to "+newLevel.toString());
        } catch (IllegalArgumentException ex) {
            responseBuffer = HTTPErrorReporter.createErrorReport(400, "Bad Request", "Invalid log level");
        }
        return responseBuffer;
    }
}
