/*
 * Units a performance job size can be measured in: row counts or bytes.
 */
package au.com.dorrodor.Pdr.Common.Monitor;

public enum pdrPerformanceJobSizeUnits
{
    ROWS,
    BYTES
}
