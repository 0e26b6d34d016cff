/*
 * Joins a run of numbered source columns into one value. registerColumns keeps the source column
 * names, and getTransform finds columns named base1, base2 and so on, appending each value
 * followed by CRLF. registerColumns must run before getTransform, which reads the stored names.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxConcatenateParts extends pdrFieldTxInt {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxConcatenateParts.class);
    /**
     * Names parallel to each row: itsPdrColumns[i] names theColumns[i], so this array must be at
     * least as long as the row.
     */
    private String[] itsPdrColumns;

    public pdrFieldTxConcatenateParts() {
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) {
        itsPdrColumns = thePdrColumns;
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        // This line is outside the try block, so a null itsPdrColumns or an out-of-range index
        // reaches the caller.
        String baseColumn = itsPdrColumns[theColumnIdx];
        StringBuffer result = new StringBuffer("");
        String partColumn;
        boolean loop = true;

        try {
            int colno = 1;
            // If the name does not end in 1, the error is logged but the search still runs on the
            // whole name, so NOTE looks for NOTE1, NOTE2 and so on. NOTE11 strips to NOTE1 and
            // searches NOTE11, NOTE12 and so on.
            if (!baseColumn.endsWith("1"))
                Util_Logger.error(logger, "Base column for concatention (" + baseColumn + ") must start with column 1");
            else
                baseColumn = baseColumn.substring(0, baseColumn.length() - 1);

            // The loop stops at the first number with no matching name, so NOTE1, NOTE2, NOTE4
            // yields only parts 1 and 2. Duplicate names all append, and no match at all returns
            // an empty string.
            while (loop) {
                loop = false;
                partColumn = baseColumn + colno;
                for (int i = 0; i < theColumns.length; i++) {
                    if (itsPdrColumns[i].equalsIgnoreCase(partColumn)) {
                        result.append(theColumns[i]);
                        result.append("\r\n");
                        loop = true;
                    }
                }
                colno++;
            }
            Util_Logger.info(logger, "Successfully concatenated fields 1 to " + (colno - 1) + " for column " + baseColumn);
        } catch (Exception ex) {
            Util_Logger.error(logger, ex, "Error processing data transform for column " + theColumnIdx + ": " + ex.getMessage());
        }
        return result.toString();
    }
}
