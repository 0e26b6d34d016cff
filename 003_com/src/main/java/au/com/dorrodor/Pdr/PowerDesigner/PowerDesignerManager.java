package au.com.dorrodor.Pdr.PowerDesigner;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a physical data model file (.pdm, XML form) into the wrappers used by release packaging.
 * Objects are "o:" elements, their attributes "a:" elements and their collections "c:" elements;
 * an object that refers to another carries a Ref attribute naming the other's Id. Tables are read
 * from the model's c:Tables and from the c:Tables of its packages (c:Packages, nested at any
 * depth); a table's primary key is the key that its c:PrimaryKey refers to.
 */
public class PowerDesignerManager {

  private static Logger logger = LoggerFactory.getLogger(PowerDesignerManager.class);

  /** The tablespace named in physical options such as "tablespace DATA" or "using index tablespace IDX". */
  private static final Pattern REGEX_TABLESPACE = Pattern.compile("(?i)\\btablespace\\s+(\"?[\\w$#]+\"?)");

  /**
   * Throws when the file is missing, is not XML or holds no model definition; a model without
   * tables gives empty packages.
   */
  public static PDModelWrapper loadPowerDesignerDefinitions(String theModelFile) throws Exception {
    File file = new File(theModelFile);
    if (!file.isFile()) {
      throw new Exception("Model file [" + theModelFile + "] does not exist");
    }

    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    // External entities and DTDs are not loaded, so parsing reads nothing but the model file
    // itself.
    builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document doc = builderFactory.newDocumentBuilder().parse(file);

    Element model = null;
    NodeList models = doc.getElementsByTagName("o:Model");
    for (int i = 0; i < models.getLength() && model == null; i++) {
      Element e = (Element) models.item(i);
      // An o:Model carrying Ref only points at a model; the first one without Ref is the
      // definition.
      if (!e.hasAttribute("Ref")) {
        model = e;
      }
    }
    if (model == null) {
      throw new Exception("Detected no model in [" + theModelFile + "]");
    }

    PDModelWrapper result = new PDModelWrapper();
    // The model itself becomes package 0, ahead of every nested package.
    addPackage(result, model);

    int tables = 0;
    for (PDPackageWrapper pkg : result.Packages) {
      tables += pkg.Tables.size();
    }
    Util_Logger.info(logger, "Loaded " + tables + " tables from model " + theModelFile);

    return result;
  }

  // Adds the tables held by the model or package, then those of its packages.
  private static void addPackage(PDModelWrapper theModel, Element theOwner) {
    PDPackageWrapper pkg = new PDPackageWrapper();
    theModel.Packages.add(pkg);

    for (Element table : getObjects(theOwner, "c:Tables", "o:Table")) {
      pkg.Tables.add(readTable(table));
    }

    // Recursion flattens nested packages into the model's one list, each after its parent.
    for (Element child : getObjects(theOwner, "c:Packages", "o:Package")) {
      addPackage(theModel, child);
    }
  }

  private static PDTableWrapper readTable(Element theTable) {
    PDTableWrapper table = new PDTableWrapper();
    table.Name = getName(theTable);
    table.Comment = getText(theTable, "a:Comment");
    table.PhysicalOptions = getTablespace(getText(theTable, "a:PhysicalOptions"));

    // Key columns refer to columns by Id, so the columns are indexed by Id before the keys are
    // read.
    Map<String, PDColumnWrapper> columnsById = new HashMap<String, PDColumnWrapper>();
    for (Element e : getObjects(theTable, "c:Columns", "o:Column")) {
      PDColumnWrapper column = new PDColumnWrapper();
      column.Name = getName(e);
      column.DataType = getText(e, "a:DataType");
      column.Length = getInteger(e, "a:Length");
      column.Precision = getInteger(e, "a:Precision");
      column.Comment = getText(e, "a:Comment");
      table.Columns.add(column);
      columnsById.put(e.getAttribute("Id"), column);
    }

    List<Element> pkRefs = getObjects(theTable, "c:PrimaryKey", "o:Key");
    // Only the first reference counts. Without c:PrimaryKey, pkId is null and no key Id equals it,
    // so PrimaryKey stays null.
    String pkId = pkRefs.isEmpty() ? null : pkRefs.get(0).getAttribute("Ref");

    for (Element e : getObjects(theTable, "c:Keys", "o:Key")) {
      if (e.getAttribute("Id").equals(pkId)) {
        PDKeyWrapper key = new PDKeyWrapper();
        key.ConstraintName = getText(e, "a:ConstraintName");
        key.PhysicalOptions = getTablespace(getText(e, "a:PhysicalOptions"));
        table.PrimaryKey = key;

        for (Element ref : getObjects(e, "c:Key.Columns", "o:Column")) {
          // A key column whose Ref names no column of this table is skipped.
          PDColumnWrapper column = columnsById.get(ref.getAttribute("Ref"));
          if (column != null) {
            column.isPK = true;
          }
        }
      }
    }

    return table;
  }

  // The physical name is the object's code; its name stands in when the model gives no code.
  private static String getName(Element theObject) {
    String code = getText(theObject, "a:Code");
    return (code != null) ? code : getText(theObject, "a:Name");
  }

  private static String getTablespace(String thePhysicalOptions) {
    if (thePhysicalOptions == null) {
      return null;
    }
    Matcher matcher = REGEX_TABLESPACE.matcher(thePhysicalOptions);
    // Only the first tablespace clause is taken, and a quoted name keeps its quotes: "using index
    // tablespace \"IDX\"" gives "IDX" in quotes.
    return matcher.find() ? matcher.group(1) : null;
  }

  private static Integer getInteger(Element theObject, String theAttribute) {
    String text = getText(theObject, theAttribute);
    // Text that is not a whole decimal integer throws NumberFormatException, which fails the whole
    // load.
    return (text == null) ? null : Integer.valueOf(text);
  }

  // The trimmed text of the attribute element directly under the object; null when absent or blank.
  private static String getText(Element theObject, String theAttribute) {
    Element e = getChild(theObject, theAttribute);
    if (e == null) {
      return null;
    }
    String text = e.getTextContent().trim();
    return text.isEmpty() ? null : text;
  }

  // The objects named theObjectTag in the collection theCollectionTag directly under the owner.
  private static List<Element> getObjects(Element theOwner, String theCollectionTag, String theObjectTag) {
    List<Element> result = new ArrayList<Element>();
    Element collection = getChild(theOwner, theCollectionTag);
    if (collection != null) {
      // Only direct children are matched; the objects of nested packages are read when those
      // packages are visited.
      for (Node n = collection.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element && ((Element) n).getTagName().equals(theObjectTag)) {
          result.add((Element) n);
        }
      }
    }
    return result;
  }

  private static Element getChild(Element theParent, String theTag) {
    // Returns the first matching direct child; deeper elements with the same tag are ignored.
    for (Node n = theParent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && ((Element) n).getTagName().equals(theTag)) {
        return (Element) n;
      }
    }
    return null;
  }
}
