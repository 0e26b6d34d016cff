/*
 * Converts an XML file into a JSON file by streaming it twice with StAX. preScan first records the
 * root path and every element path that repeats as consecutive siblings, which is treated as an
 * array. convertFile then reads the file again, drops whitespace-only text, and keeps a one-event
 * look-behind and look-ahead. It hands each completed event to processEvent, which writes JSON
 * fragments straight to the output. The instance lists and rootElementPath are shared by both
 * passes and reset at the start of each conversion. convertFile is synchronized, so concurrent
 * calls on one instance do not interleave that state. translateFileAction writes to a .tmp file,
 * renames it to .json, deletes the source and returns the new file.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFileTranslationXMLtoJSON extends pdrFileTranslationBase implements pdrFileTranslationInt {

   private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationXMLtoJSON.class);

   private final static String PARAM_PREFIX = "prefix";
   /**
    * When set, the root element's wrapper is not written.
    */
   private final static String PARAM_STRIP_ROOT = "stripRoot";
   /**
    * When set, an element that directly wraps an array is not written, so the array appears in its
    * place.
    */
   private final static String PARAM_COLLAPSE_ARRAY = "collapseArrays";

   public pdrFileTranslationXMLtoJSON() {
      super("XML_TO_JSON");
      super.registerParam("p", PARAM_PREFIX, false, "The prefix for attributes");
      super.registerOption("sr", PARAM_STRIP_ROOT, "Option whether to strip the root element from output JSON");
      super.registerOption("c", PARAM_COLLAPSE_ARRAY, "Option whether to collapse arrays and remove containing element in output JSON");
   }

   @Override
   public boolean acceptFile(fsFileInfo theFile) {
      // Unlike XML_VARIABLE, only .xml files are accepted, matched case-insensitively.
      return theFile.getFilename().toUpperCase().endsWith(".XML");
   }

   @Override
   public boolean getChangesPayload() {
      // The source payload is replaced by the JSON output.
      return true;
   }

   // Determine the xPath of the element being processed form the defined path
   private String getPath(List<String> thePathList) {
      // Joins the element names with "/" and lower-cases the result, for example [Order, Line]
      // gives "order/line". Every path comparison in this class relies on this lower-case form.
      StringBuilder rc = new StringBuilder();
      String separator = "";
      for (String elementName : thePathList) {
         rc.append(separator);
         rc.append(elementName);
         separator = "/";
      }
      return rc.toString().toLowerCase();
   }

   // Array paths detected by the pre-scan of the input file
   private List<String> arrayPaths = new ArrayList<String>();
   // List of arrays we have started traversing
   private List<String> activeArrays = new ArrayList<String>();
   // List of elements to be skipped over when processing the output
   private List<String> skipElements = new ArrayList<String>();
   // Root element
   private String rootElementPath;
   /**
    * A path becomes an array when a start element's path equals the path of the element that has
    * just ended. For <a><b/><b/></a>, the first b ends with previousPath "a/b", and the second b
    * then starts at "a/b". Siblings separated by another element, as in b, c, b, are not detected.
    * A path that occurs only once is never an array.
    */
   private void preScan(String theInputFile, boolean theStripRoot)
   throws Exception
   {
      XMLInputFactory ifactory = XmlUtilities.getXMLInputFactory();

      // Load the input file
      try (FileInputStream infile = new FileInputStream(theInputFile)) {
         XMLStreamReader reader = ifactory.createXMLStreamReader(infile);
         List<String> pathList = new ArrayList<String>();
         String previousPath = null;

         // We assume that an array is an element of 1..N siblings repeated multiple times on the same level
         // To detect an array as we are processing we need to "remember" the parent xPath to push onto
         // the array xPath list
         while (reader.hasNext()) {
            switch ( reader.next() ) {
               case XMLEvent.START_ELEMENT: {
                  pathList.add(reader.getLocalName());
                  String pathName = getPath(pathList);
                  // Set once per file, from the first element scanned.
                  if (Util.isBlank(rootElementPath)) {
                     rootElementPath = pathName;
                     if (theStripRoot) {
                        // With stripRoot the root path starts the skip list, so its object wrapper
                        // is never written.
                        skipElements.add(rootElementPath);
                     }
                  }
                  if (previousPath != null) {
                     if (pathName.equalsIgnoreCase(previousPath)) {
                        if (!arrayPaths.contains(pathName)) {
                           arrayPaths.add(pathName);
                           Util_Logger.debug(logger, "Detected array: %s", pathName);
                        }
                     }
                  }
                  break;
               }

               case XMLEvent.END_ELEMENT: {
                  // Captured before the pop, so previousPath is the full path of the element just
                  // closed, not of its parent.
                  previousPath = getPath(pathList);
                  pathList.remove(pathList.size()-1);
                  break;
               }

            }
         }
      }
   }

   // Emit a value, unquoted if numeric
   private void emitValue(String thisElementValue, PrintWriter theJSON) {
      if (Util.isNumeric(thisElementValue)) {
         theJSON.print(thisElementValue);
      } else {
         theJSON.print('"');
         theJSON.print(JsonUtilities.escapeString(thisElementValue));
         theJSON.print('"');
      }
   }

   // Emit all the attributes for a given map of attribute name/values
   private void emitAttributes(Map<String, String> thisAttributes, PrintWriter theJSON, String thePrefix) {
      String separator = "";
      // Each attribute starts on a new line, and the first println writes an empty line. No braces
      // are written here; the callers open and close the enclosing object.
      for (Map.Entry<String, String> entry : thisAttributes.entrySet()) {
         theJSON.println(separator);
         theJSON.print('"');
         if (!Util.isBlank(thePrefix)) {
            theJSON.print(thePrefix);
         }
         theJSON.print(entry.getKey());
         theJSON.print('"');
         theJSON.print(':');
         theJSON.print(' ');
         emitValue(entry.getValue(), theJSON);
         separator = ",";
      }
   }

   // Emit the element value and attributes map
   private void emitElementValue(String thisElementValue, Map<String, String> thisAttributes, PrintWriter theJSON, String thePrefix) {
      // For <x id="7">ab</x> with prefix "@", this writes {, a newline, "@id": 7, a comma and
      // newline, then "value": "ab"}.
      theJSON.print('{');
      if (thisAttributes.size() > 0) {
         emitAttributes(thisAttributes, theJSON, thePrefix);
         theJSON.println(",");
      }
      theJSON.print('"');
      theJSON.print("value");
      theJSON.print('"');
      theJSON.print(':');
      theJSON.print(' ');
      emitValue(thisElementValue, theJSON);
      theJSON.print('}');
   }

   /**
    * Writes the JSON for one buffered event. The next and previous paths decide whether to skip
    * the event, which separator to use and whether an object or array is opened or closed. Its
    * results depend on arrayPaths, activeArrays, skipElements and rootElementPath set by the
    * earlier steps.
    */
   private void processEvent(int thisEvent, String thisElementName, String thisElementValue, String thisXPath, Map<String, String> thisAttributes
                                    , int nextEvent, String nextElementName, String nextXPath
                                    , int prevEvent, String prevXPath, boolean prevParentHadAttributes
                                    , PrintWriter theJSON, String thePrefix, boolean theStripRoot, boolean theCollapseArrays) {

      // If there is a common element then flag the collapse of arrays
      if (theCollapseArrays) {
         // When the next path is an array not yet opened, differs from this path and starts with
         // it, the current element is added to the skip list. For example, this "a/items" followed
         // by the array "a/items/item" causes "a/items" itself never to be written.
         if ((!thisXPath.equalsIgnoreCase(nextXPath)) && !activeArrays.contains(nextXPath)) {
            if (arrayPaths.contains(nextXPath)) {
               if (nextXPath.startsWith(thisXPath)) {
                  if (!skipElements.contains(thisXPath)) {
                     Util_Logger.debug(logger, "Adding [%s] to skip paths", thisXPath);
                     skipElements.add(thisXPath);
                  }
               }
            }
         }
      }

      // Elements on the skip list are not written out
      boolean thisProcess = true;

      if (skipElements.size() > 0) {
         thisProcess = !skipElements.contains(thisXPath);
      }

      // Path membership is enough to decide array handling, so every occurrence of an array path
      // at any position is written as an array item.
      boolean thisIsArray = arrayPaths.contains(thisXPath);
      boolean nextIsArray = arrayPaths.contains(nextXPath);

      // Process the current event
      if (thisProcess) {
         Util_Logger.debug(logger, "Processing XML event with parameters: thisEvent: "+thisEvent+", thisElementName="+thisElementName+", thisElementValue="+ thisElementValue+", thisXPath="+ thisXPath+", thisAttCount="+ thisAttributes.size()+", thisIsArray="+ thisIsArray+", nextIsArray="+ nextIsArray+", nextXPath="+ nextXPath+", prevXPath="+ prevXPath);
         // Append a , [comma] to the prior line depending upon the prior line 
         // (prior line might have been array element)
         if (thisEvent != XMLEvent.END_ELEMENT) {
            String separator = "";

            // prevXPath is null for the root node test
            if (prevXPath != null) {

               // The comma depends upon whether this and prev XPaths are simple siblings
               if (Util.getList(thisXPath, '/').size() == Util.getList(prevXPath, '/').size()) {
                  separator = ",";
               }
               // If the previous XPath is at root level then separator is blank
               if (prevXPath.equalsIgnoreCase(rootElementPath) && theStripRoot) {
                  separator = "";
               }
               // Has the previous element been written out?
               else if (skipElements.contains(prevXPath)) {
                  separator = ",";
               }
            }
            // The previous start element's attributes were written without a trailing comma, so a
            // following child needs one. This overrides every rule above.
            if (prevParentHadAttributes) {
               separator = ",";
            }
            theJSON.print(separator);
         }

         // Appropriate separator has been written out
         //===========================================
         // Emit the current event either element or attributes
         if (!Util.isBlank(thisElementValue)) {
            if (thisIsArray) {
               // An array with values or attributes
               if (!activeArrays.contains(thisXPath)) {
                  theJSON.print('"');
                  theJSON.print(thisElementName);
                  theJSON.print('"');
                  theJSON.print(':');
                  theJSON.print(' ');
                  theJSON.print('[');
                  activeArrays.add(thisXPath);
               }
               // Array items with text are always wrapped as objects with a "value" key, even
               // without attributes, for example [{"value": 1}.
               emitElementValue(thisElementValue, thisAttributes, theJSON, thePrefix);
            }
            else {
               // Not an array 
               theJSON.print('"');
               theJSON.print(thisElementName);
               theJSON.print('"');
               theJSON.print(':');
               theJSON.print(' ');
               // Without attributes a text element becomes "name": value; with attributes it
               // becomes an object holding them plus "value".
               if (thisAttributes.isEmpty()) {
                  // An element without attributes.
                  emitValue(thisElementValue, theJSON);
               } else {
                  // An element with attributes.
                  emitElementValue(thisElementValue, thisAttributes, theJSON, thePrefix);
               }
            }
         } else {
            // Element value is not present
            if (thisEvent == XMLEvent.START_ELEMENT) {
               if (thisIsArray) {
                  if (!activeArrays.contains(thisXPath)) {
                     theJSON.print('"');
                     theJSON.print(thisElementName);
                     theJSON.print('"');
                     theJSON.print(':');
                     theJSON.print(' ');
                     theJSON.print('[');
                     activeArrays.add(thisXPath);
                  }
                  // Each array item without text opens an object. When the next event is its own
                  // end, the object is closed at once, giving {} or an object holding only the
                  // attributes.
                  theJSON.print('{');
                  if (thisAttributes.size() > 0) {
                     // Array with attributes no value
                     emitAttributes(thisAttributes, theJSON, thePrefix);
                  }
                  // If next event is closing end element then write the Object closing tag
                  if (nextEvent == XMLEvent.END_ELEMENT) {
                     theJSON.print('}');
                  }
               } else { // Not an array
                  // A next end event means an element with neither text nor children, written as
                  // "" or as an object holding only its attributes.
                  if (nextEvent == XMLEvent.END_ELEMENT) {
                     theJSON.print('"');
                     theJSON.print(thisElementName);
                     theJSON.print('"');
                     theJSON.print(':');
                     theJSON.print(' ');
                     if (thisAttributes.size() > 0) {
                        theJSON.print('{');
                        emitAttributes(thisAttributes, theJSON, thePrefix);
                     } else {
                        theJSON.print("\"\"");
                     }
                  } else {
                     theJSON.print('"');
                     theJSON.print(thisElementName);
                     theJSON.print('"');
                     theJSON.print(':');
                     theJSON.print(' ');
                     // An element with children opens an object here, and a later end event writes
                     // the closing brace.
                     theJSON.print('{');
                     if (thisAttributes.size() > 0) {
                        emitAttributes(thisAttributes, theJSON, thePrefix);
                     }
                  }
               }
            } else if (thisEvent == XMLEvent.END_ELEMENT) {
               // Terminate the element and dont emit comma (next event)
               if (nextIsArray) {
                  // Which closing bracket is written depends on whether this path or the next path
                  // is an array. Closing an array also clears its open mark, so a later run of the
                  // same path opens a new array.
                  theJSON.print("}");
               } else if(thisIsArray) {
                  theJSON.print("]");
                  if ( ! theCollapseArrays ) {
                     theJSON.print("}");
                  }
                  activeArrays.remove(thisXPath);
               } else {
                  theJSON.print('}');
               }
            }
         }

         // Advance a line
         theJSON.println();
      } else {
         Util_Logger.debug(logger, "Skipping XML event with parameters: thisEvent: "+thisEvent+", thisElementName="+thisElementName+", thisElementValue="+ thisElementValue+", thisXPath="+ thisXPath+", thisAttCount="+ thisAttributes.size()+", thisIsArray="+ thisIsArray+", nextIsArray="+ nextIsArray+", nextXPath="+ nextXPath+", prevXPath="+ prevXPath);
         // Under certain conditions we need to close an object
         if (theCollapseArrays) {
            // Even a skipped element may need to close an object: under collapse, when a non-array
            // element's next path is an array and the previous path lies under it, a closing brace
            // is written.
            if (!thisIsArray) {
               if (nextIsArray) {
                  if (prevXPath != null && prevXPath.startsWith(thisXPath)) {
                     theJSON.print('}');
                  }
               }
            }
         }
      }
   }

   // Converts an input XML file into an output JSON file
   public synchronized void convertFile(String theInputFile, String theOutputFile, String thePrefix, boolean theStripRoot, boolean theCollapseArrays)
   throws Exception
   {
      // The state must be cleared before preScan, because preScan only appends to the lists and
      // sets rootElementPath only when it is blank.
      arrayPaths.clear();
      activeArrays.clear();
      skipElements.clear();
      rootElementPath = null;

      // Perform a pre-scan of the input file to detect arrays
      preScan(theInputFile, theStripRoot);

      try (PrintWriter output = new PrintWriter(new File(theOutputFile))) {

         // Begin output JSON document
         output.print('{');

         XMLInputFactory ifactory = XmlUtilities.getXMLInputFactory();

         try (FileInputStream infile = new FileInputStream(theInputFile)) {

            // Drops character events whose text is blank, so indentation between tags never
            // becomes a value or takes a slot in the look-ahead.
            class WhitespaceFilter implements StreamFilter {
               @Override
               public boolean accept(XMLStreamReader reader) {
                  boolean rc = true;
                  if (reader.getEventType() == XMLStreamReader.CHARACTERS) {
                     rc = !Util.isBlank(reader.getText());
                  }
                  return rc;
               }
            }
            XMLStreamReader reader_tmp = ifactory.createXMLStreamReader(infile);
            XMLStreamReader reader = ifactory.createFilteredReader(reader_tmp, new WhitespaceFilter());
            
            // Previous event, path and attribute map
            int prevEvent = -1;
            String prevEventPath = null;
            boolean prevParentHadAttributes = false;

            // Current event, name, path, value and attribute map
            int thisEvent = -1;
            String thisEventName = null;
            String thisEventPath = null;
            String thisElementVal = null;
            Map<String, String> thisAttributes = new HashMap<String, String>();

            // Next event, name, path, value and attribute map
            int nextEvent = -1;
            String nextEventName = null;
            String nextEventPath = null;

            List<String> pathList = new ArrayList<String>();
            while (reader.hasNext()) {
               nextEvent = reader.next();

               switch ( nextEvent ) {
                  case XMLEvent.START_ELEMENT: {
                     nextEventName = reader.getLocalName();

                     Util_Logger.debug(logger, "Detected XML start element event for [%s]", nextEventName);

                     // Path is array of element names from Root
                     pathList.add(nextEventName);
                     nextEventPath = getPath(pathList);
                     // Write out prior line
                     if (thisEvent == XMLEvent.START_ELEMENT) {
                        processEvent(   thisEvent, thisEventName, thisElementVal, thisEventPath, thisAttributes
                                      , nextEvent, nextEventName, nextEventPath
                                      , prevEvent, prevEventPath, prevParentHadAttributes
                                      , output, thePrefix, theStripRoot, theCollapseArrays);
                     }

                     if (thisEventPath != null) {
                        prevEventPath = new String(thisEventPath);
                     }
                     prevEvent = thisEvent;
                     thisEvent = nextEvent;
                     thisEventName = nextEventName;
                     thisElementVal = null;
                     thisEventPath = new String(nextEventPath);

                     // Add the attributes
                     prevParentHadAttributes = !thisAttributes.isEmpty();
                     thisAttributes.clear();
                     for (int i = 0; i < reader.getAttributeCount(); i++) {
                        // Keys are local names in a HashMap, so the source attribute order is not
                        // kept, and two attributes sharing a local name keep only one value.
                        thisAttributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                     }

                     break;
                  }

                  case XMLEvent.CHARACTERS: {
                     // Text is trimmed and unescaped. If the parser splits one element's text
                     // across several events, each assignment replaces the last, so only the final
                     // piece survives.
                     thisElementVal = XmlUtilities.unescapeString((reader.getText()).trim());
                     prevEvent = thisEvent;
                     thisEvent = nextEvent;
                     break;
                  }

                  case XMLEvent.END_ELEMENT: {
                     // Every end element flushes the pending event. At this point nextEventName
                     // and nextEventPath still describe the last start element, because they are
                     // updated only after the shift below.
                     processEvent(   thisEvent, thisEventName, thisElementVal, thisEventPath, thisAttributes
                                   , nextEvent, nextEventName, nextEventPath
                                   , prevEvent, prevEventPath, prevParentHadAttributes
                                   , output, thePrefix, theStripRoot, theCollapseArrays);

                     if (thisEventPath != null) {
                        prevEventPath = new String(thisEventPath);
                     }
                     prevEvent = thisEvent;
                     thisEvent = nextEvent;
                     thisEventName = nextEventName;
                     thisElementVal = null;
                     thisEventPath = new String(nextEventPath);

                     nextEventName = reader.getLocalName();

                     Util_Logger.debug(logger, "Detected XML end element event for [%s]", nextEventName);

                     // The path is popped after the shift, so the end event just moved into the
                     // current slot keeps the path of the element it closes.
                     pathList.remove(pathList.size()-1);
                     nextEventPath = getPath(pathList);

                     break;
                  }

                  // Comments and the end of the document are ignored. Any other event type, such
                  // as a processing instruction, is only logged and produces no output.
                  case XMLEvent.COMMENT:
                  case XMLEvent.END_DOCUMENT: {
                     // Ignore
                     break;
                  }

                  default: {
                     Util_Logger.warning(logger, "Unhandled event: "+nextEvent);
                  }
               }
            }
            // Process the last event
            processEvent(   thisEvent, thisEventName, thisElementVal, thisEventPath, thisAttributes
                          , nextEvent, nextEventName, nextEventPath
                          , prevEvent, prevEventPath, prevParentHadAttributes
                          , output, thePrefix, theStripRoot, theCollapseArrays);

         }
      }
   }

   @Override
   protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
      List<fsFileInfo> rc = new ArrayList<fsFileInfo>();
      String input_path = theWorkingDirectory + "/" + theFile.getFilename();
      // The output goes to a .tmp file and is renamed to .json only after the conversion succeeds.
      String temp_path = theWorkingDirectory + "/" + theFile.getFilename()+".tmp";
      String target_filename = theFile.getName() + ".json";
      String json_path = theWorkingDirectory + "/" + target_filename;
      String prefix = getParam(PARAM_PREFIX);
      boolean strip_root = hasParam(PARAM_STRIP_ROOT);
      boolean collapse_arrays = hasParam(PARAM_COLLAPSE_ARRAY);
      // On any failure the error is only logged and an empty list is returned. The source is
      // deleted only after the rename has succeeded.
      try {
         convertFile(input_path, temp_path, prefix, strip_root, collapse_arrays);
         FileUtilities.renameFile(temp_path, json_path);
         FileUtilities.deleteFile(theFile);
         // The result copies the source file's info and then refreshes its parameters from the new
         // JSON file.
         fsFileInfo f = new fsFileInfo(theFile);
         f.setFileParameters(new File(json_path));
         rc.add(f);
      } catch (Exception e) {
         Util_Logger.error(logger, e, "Error processing XML to JSON translation: "+e.getMessage());
      }
      return rc;
   }

   @Override
   public String getDescription() {
      StringBuilder rc = new StringBuilder();
      rc.append("Convert XML to JSON");
      return rc.toString();
   }

}
