/*
 * Carries one log record's UUID and whether that record should be marked acknowledged or cleared.
 */
package au.com.dranedex.Pdr.Common.Monitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value="UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",justification="Populated by JSON serialisation")
public class pdrLoggerRecAck {

    public String UUID;
    public boolean Acknowleged;
    
}
