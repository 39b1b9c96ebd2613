package com.norrezo.monrepertoire.util;

/**
 * This class handles logging performance information used for measurements.
 * Log can be enabled/disabled by modifying the value of
 * Log.TRACE_FILE_LOG.
 * All the performance traces are stored in a file specified in
 * PERFORMANCE_LOG_FILE.
 */
public class PerfLogger
{
    /**
     * Stores the state whether the logging is enabled or not
     */
    private static boolean isLogging = false;

    /**
     * File name where the performance traces will be written
     */
    private static final String PERFORMANCE_LOG_FILE = "/performance_measure.log";

    /**
     * Trace a string to file
     *
     * @param p_argTrace : string to print
     */
    public synchronized static void debug(String p_argTrace)
    {
        // Both the global trace flag and the sync window must be on, so traces are written only
        // between startSynchro and endSynchro.
        if (Log.TRACE_FILE_LOG &&
        	isLogging)
        {
            // The file name is appended to the trace directory path.
            FileLogger.log(p_argTrace, "/o3sis_traces" + PERFORMANCE_LOG_FILE, 1);
        }
    }

    /**
     * Start & Stop logging when the synch is started/stopped
     */
    public static void startSynchro() {
    	// Logging is turned on first so that the START marker itself gets written.
    	startLogging();
    	debug("START_OF_SYNC");
    }
    
    public static void endSynchro() {
    	// The END marker is written before logging is turned off, otherwise it would be dropped.
    	debug("END_OF_SYNC");
    	stopLogging();
    }
    
    /**
     * Log the amount of data exchanged during the synchronization (including
     * attachments and protocol data).
     * 
     * @param amount Amount of data exchanged in the last request/response
     * @param send   True if it was data sent, False otherwise
     */
    public static void dataExchanged(long amount, boolean send) {
       	StringBuffer buf = new StringBuffer();
    	// Example: amount 512 with send true logs "AMOUNT_OF_DATA_SENT 512 bytes".
    	buf.append( (send) ? "AMOUNT_OF_DATA_SENT " : "AMOUNT_OF_DATA_RECEIVED ");
    	buf.append(amount).append(" bytes");
    	debug(buf.toString());
    }

    
    /**
     * Set the logging in true
     */
    public static void startLogging() {
    	isLogging = true;
    }
    
    /**
     * Set the logging in false
     */
    public static void stopLogging() {
    	isLogging = false;
    }

}
