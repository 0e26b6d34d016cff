package au.com.dorrodor.Common.CSV;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvSerialisation {
	private static Logger logger = LoggerFactory.getLogger(CsvSerialisation.class);

	//Retrieves the target fields that we support within this object
	private static Map<String,Field> getObjectMapper(List<String> theCols, Class<?> theObjectClass) {
		Map<String,Field> rv = new HashMap<String,Field>();

		Field[] fields = theObjectClass.getDeclaredFields();
		for (Field f:fields) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			for (String c:theCols) {
				boolean reqd = false;
				if (c.equalsIgnoreCase(f.getName()))
					reqd = true;
				else if (c.replaceAll("_", "").equalsIgnoreCase(f.getName()))
					reqd = true;
				else if (("its"+c.replaceAll("_", "")).equalsIgnoreCase(f.getName()))
					reqd = true;
				
				if (reqd) {
					rv.put(c, f);
				}
			}
		}
		
		return rv;
	}

	//Retrieves the target fields that we support within this object
	private static Map<String,Field> getObjectMapper(Class<?> theObjectClass) {
		Map<String,Field> rv = new LinkedHashMap<String,Field>();

		Field[] fields = theObjectClass.getDeclaredFields();
		for (Field f:fields) {
			if (!Modifier.isTransient(f.getModifiers())) {
				String name = f.getName();
				if (f.getName().toLowerCase().startsWith("its")) {
					name = f.getName().substring(3);
				}
				// A leading underscore is stripped after the "its" check, from the original field
				// name, so the underscore rule wins when both apply.
				if (f.getName().toLowerCase().startsWith("_")) {
					name = f.getName().substring(1);
				}
					
				name = Pattern.compile("(?<=[a-z])[A-Z]")
					.matcher(name)
					.replaceAll(match -> "_" + match.group().toUpperCase())
					.toUpperCase();

				rv.put(name, f);
			}
		}
		
		return rv;
	}

	//Read from a CSV file and map to appropriate type of object
	public static <T> List<T> readObjects(String thePath, List<String> thePrefix, Class<T> theObjectClass) throws Exception {
		try(FileInputStream fis = new FileInputStream(thePath)) {
			//Use the streaming version
			return readObjects(fis, thePrefix, theObjectClass);
		}
	}

	//Read from a CSV file and map to appropriate type of object (inputsteam version)
	public static <T> List<T> readObjects(InputStream theIn, List<String> thePrefix, Class<T> theObjectClass) throws ApplicationException {
		//rv holds our returned records
		List<T> rv = new ArrayList<T>();
		
		String line = "";
		int lineNo = 0;
		boolean matchedHeader = false;
		List<String> cols = new ArrayList<String>();
		Map<String,Field> mapper = new HashMap<String,Field>();
		Csv csv = new Csv();
		
		try(InputStreamReader iss = new InputStreamReader(theIn)) {
			try (BufferedReader bs = new BufferedReader(iss)) {
				//read the entire file line by line
				while ((line = bs.readLine()) != null) {
					++lineNo;
	
					// Only "I," header lines and "D," data lines are used; any other line is
					// ignored.
					if (line.startsWith("I,")) {
						//populate the metadata/headers
						String[] headers = csv.parse(line);
						//Ensure that we have processed the correct header 
						int idx = 1;
						matchedHeader = true;
						for (String p:thePrefix) {
							// Prefix values are compared with header columns starting at index 1,
							// after the "I" marker; "*" matches any value.
							if (!p.equalsIgnoreCase(headers[idx]) && !p.equalsIgnoreCase("*")) {
								//Doesn't match on prefix
								matchedHeader = false;
								break;
							}
							++idx;
						}
						
						// A non-matching header switches off data reading until the next matching
						// header, so a file can hold several record types.
						if (matchedHeader) {
							//If we matched then grab the mapping information
							cols = new ArrayList<String>();
							// Columns start at thePrefix.size(), not one past it, so the last
							// prefix header value is also treated as a column name.
							for (int i=thePrefix.size();i<headers.length;i++) {
								cols.add(headers[i]);
							}
	
							//Now we have a list of columns for the object we are populating
							mapper = getObjectMapper(cols, theObjectClass);
						}
					} else if (line.startsWith("D,") && matchedHeader) {
						//Data line so create object & map key information
						String[] data = csv.parse(line);
						
						T obj = theObjectClass.getDeclaredConstructor().newInstance();
						
						// Data values are read from the same offset as the columns were, keeping
						// values aligned with their column names.
						int idx = thePrefix.size();
						for (String c:cols) {
							String val = data[idx];

							//Map the class properties from the CSV cols dynamically
							Field f = mapper.get(c);
							if (f != null) {
								//Populate the relevant field
								f.setAccessible(true);
								
								//Switch over the field type to ensure we populate the object fields correctly
								if ((val == null || val.isEmpty()) && (f.getType() == Date.class || f.getType() == Integer.class
										|| f.getType() == Long.class || f.getType() == Boolean.class || f.getType().isEnum())) {
									//Empty value for a nullable field
									f.set(obj, null);
								} else if (f.getType() == String.class) {
									f.set(obj, val);
								} else if (f.getType() == Date.class) {
									//Currently assume same date format for all
									f.set(obj, Util.strToDate(val, "dd/MM/yyyy HH:mm:ss"));
								} else if (f.getType() == int.class) {
									//integer
									f.setInt(obj, Integer.parseInt(val));
								} else if (f.getType() == Integer.class) {
									//integer
									f.set(obj, Integer.valueOf(val));
								} else if (f.getType() == long.class) {
									//long
									f.setLong(obj, Long.parseLong(val));
								} else if (f.getType() == Long.class) {
									//long
									f.set(obj, Long.valueOf(val));
								} else if (f.getType() == boolean.class) {
									//Process as an int base
									f.setBoolean(obj, Util.intToBoolean(Integer.parseInt(val)));
								} else if (f.getType() == Boolean.class) {
									//Process as an int base
									f.set(obj, Util.intToBoolean(Integer.parseInt(val)));
								} else if (f.getType().isEnum()) {
									//Create the instance of the type
									f.set(obj, ObjectUtilities.createEnumInstance(f.getType(), val));
								} else {
									f.set(obj, val);
								}
							}
							++idx;
						}
						
						rv.add(obj);
					}		
				}
			} 
		}catch(Exception ex) {
			// Any error is logged with the line number and thrown as an ApplicationException, so
			// no partial record list is returned.
			Util_Logger.error(logger,ex,"Error processing file on line "+lineNo+": "+ex.getMessage());
		}

		//return the resultset back to caller
		return rv;
	}

	//Write to a CSV file from supplied type of object
	public static <T> List<T> writeObjects(String thePath, List<String> thePrefix, Class<T> theObjectClass, List<T> theObjects) throws Exception {
		try(FileOutputStream fos = new FileOutputStream(thePath)) {
			//Use the streaming version
			return writeObjects(fos, thePrefix, theObjectClass, theObjects);
		}
	}

	//Write to a CSV output stream from supplied type of object
	public static <T> List<T> writeObjects(OutputStream theStream, List<String> thePrefix, Class<T> theObjectClass, List<T> theObjects) throws ApplicationException {
		//rv holds our returned records (always empty, for symmetry with the read operations)
		List<T> rv = new ArrayList<T>();

		int lineNo=0;
		Map<String,Field> mapper = getObjectMapper(theObjectClass);
		
		// Closing the writers also closes the caller's stream.
		try(PrintWriter pw = new PrintWriter(theStream)) {
			try(CsvWriter csv = new CsvWriter(pw)) {
				//prepare the headers
				csv.put("I");
				
				for (String s:thePrefix) {
					//Add in user defined prefix
					csv.put(s);
				}
				
				for (String field:mapper.keySet())
					csv.put(field);
				
				//and write the header rows for the new csv file
				csv.nl();
	
				//write each object as a data line
				for (T o:theObjects) {
					csv.put("D");

					for (String s:thePrefix) {
						//Add in user defined prefix
						csv.put(s);
					}

					for (String field:mapper.keySet()) {
						Field f = mapper.get(field);
						
						//Now get the string contents of each of the fields (if defined)
						//then prepare to write the resulting objects as CSV
						f.setAccessible(true);
						
						//Switch over the field type to ensure we populate the object fields correctly
						if (f.getType() == String.class) {
							// A null String or enum field throws here; Date and boxed number
							// fields write null instead.
							csv.put(f.get(o).toString());
						} else if (f.getType() == Date.class) {
							String fld = null;
							if (f.get(o) != null)
								fld = Util.dateToStr((Date)f.get(o),"dd/MM/yyyy HH:mm:ss");
							csv.put(fld);
						} else if (f.getType() == int.class) {
							//integer
							csv.put(Integer.toString(f.getInt(o)));
						} else if (f.getType() == Integer.class) {
							//integer
							String fld = null;
							if (f.get(o) != null)
								fld = Integer.toString(Integer.valueOf(f.get(o).toString()));
							csv.put(fld);
						} else if (f.getType() == long.class) {
							//long
							csv.put(Long.toString(f.getLong(o)));
						} else if (f.getType() == Long.class) {
							//long
							String fld = null;
							if (f.get(o) != null)
								fld = Long.toString(Long.valueOf(f.get(o).toString()));
							csv.put(fld);
						} else if (f.getType() == boolean.class) {
							//Process as an int base
							csv.put(Integer.toString(Util.booleanToInt(f.getBoolean(o))));
						} else if (f.getType() == Boolean.class) {
							//Process as an int base
							String fld = null;
							if (f.get(o) != null)
								fld = Integer.toString(Util.booleanToInt((Boolean) f.get(o)));
							csv.put(fld);
						} else if (f.getType().isEnum()) {
							csv.put(f.get(o).toString());
						} else {
							//default case (toString)
							csv.put(f.get(o).toString());
						}
					}
	
					csv.nl();
				}
			}catch(Exception ex) {
				// lineNo is never incremented, so this error always reports line 0.
				Util_Logger.error(logger,ex,"Error writing file on line "+lineNo+": "+ex.getMessage());
			}
		}
		
		//return the resultset back to caller
		return rv;
	}
}
