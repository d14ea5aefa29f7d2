package async;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements AsyncOp and keeps track of up time (and start date).
 * <br>
 */
public abstract class AsyncUptimeOp extends AsyncOp {

    /**
     * Returns an empty AsyncUptimeOp
     * @param completion The object to call through an executor when the operation completes.
     */
    public AsyncUptimeOp(Runnable completion) {
        super(completion);
    }

    /**
     * Returns an empty AsyncUptimeOp
     */
    public AsyncUptimeOp() {
    }

    /**
     * Starts a completion operation. This implementation keeps track of the start time.
     */
    public void start() {
        startTime=new Date();
    }

    /**
     * Completes the service. This implementation resets the start time (to null) and then calls super.
     * @param status The status returned in the completion.
     */
    public void complete(int status) {
        // Cleared before super.complete schedules the completion, so started() is already false
        // when the completion runs.
        startTime=null;
        super.complete(status);
    }

    /**
     * @return Human-readable string indicating the time that the service has been running.
     *         It might look something like "(2d)5h3m23s45ms".
     *         If the service is not running, this returns null.
     */
    public String getUptime() {
        if (startTime!=null) {
            Date current=new Date();
            long uptime=current.getTime()-startTime.getTime();
            
            // The elapsed milliseconds are split into days, hours, minutes, seconds and
            // milliseconds. 90061001 gives "1d1h1m1s1ms". The day part is omitted when it is zero:
            // 3723004 gives "1h2m3s4ms".
            long uptimed=uptime/MS_IN_A_DAY;
            long ms_in_a_day_mod=uptime%MS_IN_A_DAY;

            long uptimeh=(ms_in_a_day_mod)/MS_IN_AN_HOUR;
            long ms_in_an_hour_mod=ms_in_a_day_mod%MS_IN_AN_HOUR;

            long uptimem=ms_in_an_hour_mod/MS_IN_A_MINUTE;
            long ms_in_a_minute_mod=ms_in_an_hour_mod%MS_IN_A_MINUTE;

            long uptimes=ms_in_a_minute_mod/MS_IN_A_SECOND;
            long uptimems=ms_in_a_minute_mod%MS_IN_A_SECOND;

            return (uptimed!=0?uptimed+"d":"")+uptimeh+"h"+uptimem+"m"+uptimes+"s"+uptimems+"ms";
        }
        return null;
    }

    /**
     * @return The date that the underlying service started.
     *         If called before starting the underlying service, this returns null.
     *         After the operation completes, this returns null.
     */
    public Date getStartDate() {
        return startTime;
    }

    /**
     * @return true if the AsyncChannelService seems to be running
     */
    public boolean started() {
        return startTime!=null;
    }
    
    private DateFormat df=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private Date startTime=null;

    /**
     * Unit sizes in milliseconds. A day is 86400000.
     */
    private final long MS_IN_A_SECOND=1000;
    private final long MS_IN_A_MINUTE=MS_IN_A_SECOND*60;
    private final long MS_IN_AN_HOUR=MS_IN_A_MINUTE*60;
    private final long MS_IN_A_DAY=MS_IN_AN_HOUR*24;
}
