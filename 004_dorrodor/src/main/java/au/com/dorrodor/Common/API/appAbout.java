/*
 * Holds the application's name, version, start date and host name as public fields that JSON
 * serialisation reads.
 */
package au.com.dorrodor.Common.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

@SuppressFBWarnings(value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="Fields are accessed by JSON serialisation")
class appAbout {
	public String Name;
	public String Version;
	public Date StartDate;
	public String Hostname;
}
