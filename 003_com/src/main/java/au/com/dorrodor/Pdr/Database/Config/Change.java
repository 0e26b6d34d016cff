/*
 * XStream-mapped record of one release change. Its identifying values are XML attributes, and its
 * longer texts are child elements. It owns the lists of variables and artefacts that make up the
 * change.
 */
package au.com.dorrodor.Pdr.Database.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Order, Id, ScriptVersion, ReleaseDate and ChangeNotice are serialised as attributes.
 * Description, the notes, the instructions and the loader mapping file name are serialised as
 * child elements.
 */
@XStreamAlias("Change")
public class Change {

    /** Order. */
    @XStreamAsAttribute
    public int Order;

    /** Id. */
    @XStreamAsAttribute
    public String Id;

    /** Script Version. */
    @XStreamAsAttribute
    public String ScriptVersion;

    /** Release Date. */
    @XStreamAsAttribute
    public Date ReleaseDate;

    /** Change Notice. */
    @XStreamAsAttribute
    public String ChangeNotice;

    /** Description. */
    public String Description;

    /** Release Notes. */
    public String Release_Notes;

    /** Installation Instructions. */
    public String Installation_Instructions;

    /** Loader Mapping Config file. */
    public String LoaderMappingConfig;

    /** Variables. */
    public List<Variable> Variables = new ArrayList<>();
    /** Artefacts. */
    public List<Artefact> Artefacts = new ArrayList<>();

}
