/*
 * Keeps one process-wide cache of table metadata and of table-to-class mappers, each held in a
 * concurrent map. getMapper builds a mapper from the cached metadata, loading that metadata
 * through getMetadata on a cache miss, and pairs each table column with a field of the model class
 * or its superclasses. clearCache empties both maps, so the next lookups reload from the database.
 * getCacheFlushDate tells callers when that last happened.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meta-data manager (singleton) caching table meta-data and table mappers
 */
public class DbHandlerMetadataManager
{
    private static Logger logger = LoggerFactory.getLogger(DbHandlerMetadataManager.class);
    /**
     * Metadata keyed by schema and table joined with an underscore, for example schema "S" and
     * table "T" give "S_T".
     */
    private ConcurrentMap<String, DbHandlerMetadata> itsObjects;
    private Date itsCacheFlushDate;
    /**
     * Mappers keyed by schema, table and class name joined with colons, so one table can have a
     * separate mapper per model class.
     */
    private ConcurrentMap<String, DbTableMapper> itsMappers;

    // implemented as singleton
    private DbHandlerMetadataManager()
    {
        itsCacheFlushDate = new Date();
        itsObjects = new ConcurrentHashMap<String, DbHandlerMetadata>();
        itsMappers = new ConcurrentHashMap<String, DbTableMapper>();
    }

    /**
     * The holder class is initialised on the first getInstance call, and the JVM runs that
     * initialisation once, so the instance is created lazily without locking.
     */
    private static class SingletonHolder
    {
        private static DbHandlerMetadataManager instance = new DbHandlerMetadataManager();
    }

    /**
     * Get object instance
     */
    public static DbHandlerMetadataManager getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Flush metadata cache
     */
    public void clearCache()
    {
        itsObjects.clear();
        itsMappers.clear();
        // The flush date is replaced after the clear. Mapper entries in itsMappers are cleared
        // here too.
        itsCacheFlushDate = new Date();
        Util_Logger.info(logger, "Flushed database structure cache");
    }

    /**
     * Date last cache flush occurred
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Method is consumed by trusted code")
    public Date getCacheFlushDate()
    {
        // Returns the stored Date object itself, not a copy.
        return itsCacheFlushDate;
    }

    /**
     * Get the meta-data associated with a table
     */
    @SuppressFBWarnings(value = "RV_RETURN_VALUE_OF_PUTIFABSENT_IGNORED", justification = "No material impact to functionality")
    public DbHandlerMetadata getMetadata(final Connection conn, final DbHandler theDb, final String theSchema, final String theTable) throws ApplicationException
    {
        DbHandlerMetadata df = null;
        final String mapkey = theSchema + "_" + theTable;

        try
        {
            df = itsObjects.get(mapkey);
            // Two threads that miss at the same time may both load the metadata. putIfAbsent keeps
            // the first entry stored, but each caller gets the object it built.
            if (df == null)
            {
                df = new DbHandlerMetadata(theSchema, theTable);
                df.getDbMetaData(conn, theDb);
                itsObjects.putIfAbsent(mapkey, df);
            }
        }
        catch (Exception e)
        {
            // The error is logged, not rethrown, and df is returned as it stood, which is null if
            // construction failed.
            Util_Logger.error(logger, e,"Error loading meta-data for key " + mapkey + ": " + e.getMessage());
        }

        return df;
    }

    private List<Field> getAllModelFields(Class<?> aClass)
    {
        List<Field> fields = new ArrayList<Field>();
        do
        {
            // Fields are collected subclass first, so a subclass field is matched before a
            // superclass field with the same name.
            Collections.addAll(fields, aClass.getDeclaredFields());
            aClass = aClass.getSuperclass();
        } while (aClass != null);
        return fields;
    }

    /**
     * Return Metadata Mapper
     */
    public DbTableMapper getMapper(final Connection conn, final Class<?> theClass, final String theSchema, final String theTable) throws ApplicationException
    {
        DbTableMapper df = null;
        final String mapkey = theSchema + ":" + theTable + ":" + theClass.getName();

        // check if mapper exists for combination of table name(s) and class
        df = itsMappers.get(mapkey);

        if (df == null)
        {
            // load meta-data for object
            final DbHandlerMetadata md = getMetadata(conn, DbManager.getDbHandler(), theSchema, theTable);

            if (md != null)
            {
                // map loaded meta-data to class object
                df = new DbTableMapper();
                df.TableName = theTable;
                df.ClassName = theClass;

                // get list of fields from Class and all super types
                final List<Field> fields = getAllModelFields(theClass);

                // iterate through table columns and find matching class properties
                for (Map.Entry<String, DbHandlerField> entry : md.getColumnList().entrySet())
                {
                    final DbTableMapperColumn dm = new DbTableMapperColumn();
                    dm.ColumnName = entry.getKey();

                    final String cn = entry.getKey();
                    dm.Definition = entry.getValue();

                    // also map column with underscores removed (if any)
                    final String cns = cn.replace("_", "");

                    for (Field f : fields)
                    {
                        String pn = f.getName();

                        // A DbColumnMapping annotation replaces the field name as the name that is
                        // compared with the column.
                        DbColumnMapping modelAnn = f.getAnnotation(DbColumnMapping.class);
                        if (modelAnn != null)
                            pn = modelAnn.value();

                        if (pn.equalsIgnoreCase(cn))
                        {
                            dm.objectProperty = f;
                            // Made accessible so private model fields can be read and written
                            // through this mapper later.
                            f.setAccessible(true);
                            break;
                        }
                        else if (pn.equalsIgnoreCase(cns))
                        {
                            dm.objectProperty = f;
                            f.setAccessible(true);
                            break;
                        }
                    }

                    // Columns with no matching field are left out of the mapper.
                    if (dm.objectProperty != null)
                        df.Columns.put(dm.ColumnName, dm);
                }

                // put, not putIfAbsent, so a mapper built concurrently for the same key replaces
                // the earlier one.
                itsMappers.put(mapkey, df);
            }
        }

        return df;
    }

}
