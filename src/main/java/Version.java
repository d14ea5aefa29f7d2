/**
 * Simple class to get the version number.
 */
public class Version {
    /**
     * The version
     */
    public static final String VERSION="1.00.321";
}
