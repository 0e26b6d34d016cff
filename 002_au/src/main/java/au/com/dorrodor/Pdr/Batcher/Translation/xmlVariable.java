/*
 * Bundles a named variable's XsltPath, CheckExists flag, DefaultValue, Value and DateFormat as
 * plain public fields, with no logic of its own.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

class xmlVariable {
    public String Name;
    public String XsltPath;
    public boolean CheckExists;
    public String DefaultValue;

    public String Value;

    public String DateFormat;
}
