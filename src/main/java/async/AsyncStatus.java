package async;

/**
 * OK is 0 and every other code is negative. Callers such as AsyncConcurrentSubChannelService treat
 * status < 0 as failure, so new error codes must stay negative.
 */
public class AsyncStatus {
    /** Operation successfuly */
    public static final int OK=0;

    /** General error */
    public static final int ERROR=-1;

    /** The operation was cancelled */
    public static final int CANCELLED=-2;

    /** Operation is finished */
    public static final int FINISHED=-3;

    /** Pending operation */
    public static final int PENDING=-4;

    /** No resources to complete operation */
    public static final int NORESOURCE=-5;

    /** Resources deallocated during operation */
    public static final int EXPIRED=-6;

    /** Operation timed out */
    public static final int TIMEDOUT=-7;

    /** Unexpected/unrecognized/unhandled status */
    public static final int UNEXPECTED=-8;

    /**
     * An unknown code yields an empty string rather than an exception.
     */
    public static String toString(int status) {
        switch (status) {
            case OK:
                return "ok";
            case ERROR:
                return "error";
            case CANCELLED:
                return "cancelled";
            case FINISHED:
                return "finished";
            case PENDING:
                return "pending";
            case NORESOURCE:
                return "no resource";
            case EXPIRED:
                return "expired";
            case TIMEDOUT:
                return "timed out";
            case UNEXPECTED:
                return "unexpected";
        }
        return "";
    }
}
