/*
 * XStream-mapped description of one table column, with its name, type, size, key flag and comment.
 * All fields except Comment are XML attributes.
 */
package au.com.dorrodor.Pdr.Database.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Column")
public class Column {
    /** Column Name. */
    @XStreamAsAttribute
    public String Name;
    /** Column Type. */
    @XStreamAsAttribute
    public ColumnType Type;
    /** Column Length. */
    @XStreamAsAttribute
    public Integer Length;
    /** Column Scale. */
    @XStreamAsAttribute
    public Integer Scale;

    /** Primary Key. */
    @XStreamAsAttribute
    public boolean PK;

    /** Comment. */
    public String Comment;
}
