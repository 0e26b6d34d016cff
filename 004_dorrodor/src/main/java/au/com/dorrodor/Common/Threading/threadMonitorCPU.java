/*
 * Converts a raw nanosecond CPU time into the largest of nanoseconds, microseconds, milliseconds
 * or seconds whose value stays above 1000 in the unit below, and keeps the number and its unit
 * label together for display.
 */
package au.com.dorrodor.Common.Threading;

/**
 * Helper providing accurate and UOM'd CPU time for a thread
 */
public class threadMonitorCPU {

    /*
     * Thread timings
     */
    private long          _cpuTime;          //CPU time in the specified time format (_cpuTimeUOM)
    private String _cpuTimeUOM;	//nanoSeconds, microseconds, milliseconds, seconds

    /**
     * Each step divides by 1000, dropping the remainder, and moves up a unit only when the result
     * is strictly over 1000. For example, 2,500,000,000 ns becomes 2,500,000 us, then 2,500 ms,
     * then 2 seconds, while exactly 1,000,000 ns stops at 1000 microseconds.
     */
    public threadMonitorCPU(long theCPUTime_nanoSeconds) {
        if (theCPUTime_nanoSeconds > 1000) {
            long cpuTime_microseconds = theCPUTime_nanoSeconds / 1000;
            if (cpuTime_microseconds > 1000) {
                long cpuTime_milliseconds = cpuTime_microseconds / 1000;
                if (cpuTime_milliseconds > 1000) {
                    long cpuTime_seconds = cpuTime_milliseconds / 1000;
                    _cpuTime =  cpuTime_seconds;
                    _cpuTimeUOM = "seconds";
                }
                else {
                    _cpuTime =  cpuTime_milliseconds;
                    _cpuTimeUOM = "milliseconds";
                }
            }
            else {
                _cpuTime =  cpuTime_microseconds;
                _cpuTimeUOM = "microseconds";
            }
        }
        else {
            if (theCPUTime_nanoSeconds > 0) {
                _cpuTime =  theCPUTime_nanoSeconds;
                _cpuTimeUOM = "nanoSeconds";
            }
            else {
                // Zero or negative input keeps the raw value, labelled N/A.
                _cpuTime =  theCPUTime_nanoSeconds;
                _cpuTimeUOM = "N/A";
            }
        }
    }
    
    public long getCPUTime() {
        return _cpuTime;
    }
    public String getCPUTimeValue() {
        return _cpuTimeUOM;
    } 
}
