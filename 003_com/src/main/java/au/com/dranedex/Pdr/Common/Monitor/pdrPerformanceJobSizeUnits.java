package au.com.dranedex.Pdr.Common.Monitor;

/**
 * Enumeration for Job Size units applicable
 * to pdrPerformanceRec objects
 */
public enum pdrPerformanceJobSizeUnits {
    
    /**
     * The unit of JobSize. TransactionRate is JobSize per second in this unit.
     */
    ROWS,
    BYTES;     
    
}
