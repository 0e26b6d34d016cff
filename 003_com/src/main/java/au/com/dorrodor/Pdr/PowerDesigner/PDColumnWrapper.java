package au.com.dorrodor.Pdr.PowerDesigner;

/**
 * A column of a physical data model table. DataType is the model's full type, e.g. NUMBER(15,5),
 * with Length 15 and Precision 5 (null when the model gives none); isPK marks the columns of the
 * table's primary key.
 */
public class PDColumnWrapper {

  public String Name;
  public String DataType;
  public Integer Length;
  public Integer Precision;
  public String Comment;
  /**
   * False unless the reader finds this column among the key columns of the table's primary key.
   */
  public boolean isPK;
}
