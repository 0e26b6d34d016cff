/*
 * Decodes a Base64 source field into text. registerColumns has nothing to prepare, so getTransform
 * works from the current row alone.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxBase64Decode extends pdrFieldTxInt {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxBase64Decode.class);

    public pdrFieldTxBase64Decode() {
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) {
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        String result = null;
        try {
            // getBytes and the String constructor both use the platform default charset. A null
            // value or an index outside theColumns throws into the catch below, which logs it and
            // leaves null as the result.
            result = new String(Base64.decodeBase64(theColumns[theColumnIdx].getBytes()));
        } catch (Exception ex) {
            Util_Logger.error(logger, ex, "Error processing data transform for " + theColumns[theColumnIdx] + ": " + ex.getMessage());
        }
        return result;
    }
}
