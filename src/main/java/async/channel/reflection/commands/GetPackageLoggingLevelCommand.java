/*
 * Reports the level in effect for the logger named by the path segment after "logging", so
 * "/logging/async.channel/level" asks about "async.channel".
 */
package async.channel.reflection.commands;

import async.channel.reflection.output.ReflectionDataTable;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Get the effective java.util.logging.Level for a specific package.
 */
public class GetPackageLoggingLevelCommand extends ReflectionCommand {

    public GetPackageLoggingLevelCommand(String URI, Map<String, Object> idMap,
            ReflectionDataTable dataTable) {
        super(URI, idMap, dataTable);
    }

    @Override
    public CharBuffer execute() {
        String category = getIdForResourceFromURI("logging");
        Logger log = Logger.getLogger(category);
        // getLevel returns null when the logger has no level of its own, and the inherited level
        // then applies. The loop climbs toward the root logger to the nearest ancestor that has
        // one.
        Level level = log.getLevel();

        // Walk up the logger hierarchy until a level is set
        while (level == null) {
            log = log.getParent();
            level = log.getLevel();
        }
        
        return dataTable.createCharBuffer("Logging level for package " + category
            + " is " + level);
    }
}
