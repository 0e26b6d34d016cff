/*
 * JSON entry for one loader thread, holding its numeric id and display name, filled by the thread
 * list endpoint.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="Fields are accessed by JSON serialisation")
 class appThread {
	public int Id;
	public String Name;
 }
