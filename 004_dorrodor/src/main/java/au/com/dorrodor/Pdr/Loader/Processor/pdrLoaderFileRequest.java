/*
 * Handles .req request files through a pluggable handler. The info line picks a handler from
 * pdrLoaderRequestFactory by its third comma-separated field and gives it the columns without the
 * header. Each data line is split, stripped the same way and passed to that handler together with
 * the connection. Lines after an unknown request type are ignored.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileRequest extends pdrLoaderFileBaseDataCSV {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileRequest.class);

    private pdrLoaderRequestInt itsRequestHandler;

    @Override
    public List<String> getFileType() {
        return Arrays.asList(".req");
    }

    // request files have no data source
    public String getDataSource() {
        return null;
    }

    @Override
    public boolean loadsData() { return true; }

    @Override
    public boolean checkForPauseStatus() { return false; }

    @Override
    protected void processLineInfo(Connection conn, String theLine) throws Exception {
        // Reset first so that a failed lookup leaves the data lines ignored rather than sent to an
        // earlier handler.
        itsRequestHandler = null;

        // request only supported in comma delimited format
        String[] columns = Util.getColumns(theLine, ',');

        if (columns != null && columns.length > 0) {
            String requestType = columns[2];
            itsRequestHandler = pdrLoaderRequestFactory.getInstance().getHandler(requestType);

            if (itsRequestHandler == null) {
                Util_Logger.errorNoRaise(logger, "Unhandled request " + requestType + " detected");
            }
            else {
                itsRequestHandler.processColumns(stripHeader(columns));
            }
        }
    }

    @Override
    protected void processLineData(Connection conn, String theLine) throws Exception {
        // Null when the request type was unknown, in which case the line is skipped.
        if (itsRequestHandler != null) {
            // request only supported in comma delimited format
            String[] values = stripHeader(Util.getColumns(theLine, ','));
            itsRequestHandler.process(conn, values);
        }
    }
}
