/*
 * Supplies one database sequence value per loader task to a computed column. registerColumns draws
 * the value and caches it in the task's transform metadata under the sequence name from param1,
 * and getTransform repeats it on every row.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxDatabaseSequence extends pdrFieldTxInt {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDatabaseSequence.class);
    private Long itsSequenceValue;

    public boolean isComputed() {
        return true;
    }

    public pdrFieldTxDatabaseSequence() {
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) throws ApplicationException {
        DbHandler db = DbManager.getDbHandler();
        try {
            // A later registration in the same task that finds a stored value parses it instead of
            // drawing again, so columns naming the same sequence share one number.
            String key = theTask.getTransformMetaData(getParam1());
            if (Util.isBlank(key)) {
                itsSequenceValue = db.getSequence(conn, null, getParam1());
                theTask.setTransformMetaData(getParam1(), Long.toString(itsSequenceValue));
            } else
                itsSequenceValue = Long.parseLong(key);
        } catch (Exception ex) {
            // On failure, itsSequenceValue keeps its earlier value, which is null on a fresh
            // instance, and getTransform then returns an empty string.
            Util_Logger.error(logger, ex, "Unable to get next database sequence from [" + getParam1() + "] in transform: " + ex.getMessage());
        }
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        if (itsSequenceValue != null)
            return Long.toString(itsSequenceValue);
        else
            return "";
    }
}
