/*
 * Reports the level set on the root logger, named by the empty string, as one line of text in the
 * chosen table format; the URI is not used.
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Get the system-wide logging level.
 */
public class GetLoggingLevelCommand extends ReflectionCommand {

    public GetLoggingLevelCommand(String URI, Map<String, Object> idMap,
            ReflectionDataTable dataTable) {
        super(URI, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        Logger log = Logger.getLogger("");
        // getLevel returns only a level set on this logger itself, so the text reads "null" when
        // none is set.
        Level level = log.getLevel();

        return dataTable.createCharBuffer("Global logging level is " + level);
    }
}
