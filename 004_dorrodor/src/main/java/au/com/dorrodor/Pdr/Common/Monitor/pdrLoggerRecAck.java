/*
 * Acknowledgement request filled from JSON: UUID picks a log record, and Acknowleged sets or
 * clears that record's acknowledged state.
 */
package au.com.dorrodor.Pdr.Common.Monitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Populated by JSON serialisation")
public class pdrLoggerRecAck 
{
    public String UUID;
    public boolean Acknowleged;
}
