/*
 * A name and value pair of public strings, read through JSON serialisation rather than by code.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"}, justification = "Data is exposed via JSON serialisation")
class ConfigItem {
    // JSON serialised, so public scope allowed
    public String Name;
    public String Value;
}
