/*
 * Data holder for one artefact of a change, mapped to and from XML by XStream. Its fields
 * annotated with XStreamAsAttribute are written as attributes of the Artefact element. The
 * prerequisite checks, scripts and schema are written as nested elements.
 */
package au.com.dorrodor.Pdr.Database.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Artefact")
public class Artefact {
    /** Order. */
    @XStreamAsAttribute
    public int Order;
    /** Type. */
    @XStreamAsAttribute
    public ArtefactType Type;
    /** Description. */
    @XStreamAsAttribute
    public String Description;
    /** UserPack. */
    @XStreamAsAttribute
    public String UserPack;
    /** UserPackDescription. */
    @XStreamAsAttribute
    public String UserPackDescription;
    /** Administrator. */
    @XStreamAsAttribute
    public boolean Administrator;
    /** User. */
    @XStreamAsAttribute
    public boolean User;

    /** Prerequisites. */
    public List<Check> Prerequisites = new ArrayList<>();
    /** Scripts. */
    public List<Script> Scripts = new ArrayList<>();
    /** Schema. */
    public Schema Schema = new Schema();

    /** Enabled. */
    private boolean Enabled;
    /**
     * @return whether the artefact is enabled
     */
    public boolean isEnabled() {
        return Enabled;
    }

    /**
     * @param runOnly whether the artefact is enabled
     */
    public void setEnabled(boolean runOnly) {
        // The parameter value is stored as the flag that isEnabled returns.
        this.Enabled = runOnly;
    }
}
