/*
 * Checks the proxy's exit codes on bad starts: 0 after printing its version, 1 for bad arguments
 * or a missing file, 2 for XML that does not parse, and 3 for a configuration that parses but is
 * invalid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandLineTest {

    /**
     * launch replaces the config file, the process and the truncated output log, so one Jarp
     * serves several runs in turn.
     */
    private static int run(Jarp jarp, String config, String... args) throws Exception {
        jarp.launch(config, args);
        return jarp.exitCode();
    }

    @Test
    public void versionAndBadArguments() throws Exception {
        try (Jarp jarp = new Jarp()) {
            assertEquals(0, run(jarp, null, "--version"));
            assertTrue(jarp.output().contains("jarp v.1.00.321"));
            assertEquals(1, run(jarp, null, "--defaultPassword", "a.xml", "b.xml"));
            assertTrue(jarp.output().contains("Usage: jarp"));
        }
    }

    @Test
    public void missingMalformedAndInvalidConfigurations() throws Exception {
        try (Jarp jarp = new Jarp()) {
            assertEquals(1, run(jarp, null, "none.xml"));
            assertTrue(jarp.output().contains("Failed to find"));
            // An unclosed <services> inside the <jarp> root leaves the file malformed.
            assertEquals(2, run(jarp, "<services>"));
            assertTrue(jarp.output().contains("Failed to load"));
            // The backend address is never contacted, because startup ends on the configuration
            // error.
            assertEquals(3, run(jarp, "<threads>2</threads><threads>3</threads>" + Jarp.tcpRoute(Jarp.freePort(), "127.0.0.1:1", "", "")));
            assertEquals(3, run(jarp, Jarp.tcpRoute(Jarp.freePort(), "127.0.0.1:1", "", "").replace("class='TCP'/></clients>", "class='NoSuch'/></clients>")));
        }
    }
}
