package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides row-level filtering for rejecting rows containing duplicate data values.
 *
 * The class ensures each row contains at least one distinct data value. It is based on a CSV file in which rows
 * are arranged in PeriodId groups, each of which sparsely defines data values if the value hasn't changed from
 * the previous PeriodId.
 *
 * The class will compare each row's values with the saved row and will reject the row if the sparse primary key
 * and all data values (other than PeriodId and PeriodTo) are equal. The first row is cached rather than written,
 * and the final row is always written.
 */
public class pdrRowFilterSparseData extends pdrRowFilterInt {

    private static Logger logger = LoggerFactory.getLogger(pdrRowFilterSparseData.class);

    private int itsPeriodIdIdx;
    private int itsPeriodIdToIdx;

    private List<DbHandlerField> itsPKColumns;
    private List<Integer> itsSparsePKColumns;

    private String[] itsPrevColumns;
    private String[] itsCurrentColumns;

    /**
     * Constructor
     */
    public pdrRowFilterSparseData() {
    }

    @Override
    /**
     * Called to register the target table for the report loader task
     */
    public void registerReportRecord(Connection conn, pdrReportRecord theReportRecord) throws Exception {

        // Primary-key names come from the destination table's metadata; registerColumns matches
        // them against the file's column names, so this must run first.
        DbHandler dbHandler = DbManager.getDbHandler();
        List<String> pkList = dbHandler.getPkList(conn, theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable());
        Map<String, DbHandlerField> columnList = dbHandler.getColumnList(conn, theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable());

        // Populate list of primary key columns.
        itsPKColumns = new ArrayList<>();
        for(String s: pkList) {
            // A key name absent from the column map adds null here, and registerColumns would then
            // fail on getFieldName.
            DbHandlerField field = columnList.get(s);
            itsPKColumns.add(field);
        }
    }

    @Override
    /**
     * Called to register the columns defined in the input file
     * <p>
     * param1 : Name of PeriodId column
     * param2 : Name of PeriodTo column (optional)
     */
    public void registerColumns(Connection conn, String[] theCsvFileColumns, String[] theCsvFileMappedColumns) throws Exception {

        // Find the PeriodIdIdx
        itsPeriodIdIdx = -1;
        itsPeriodIdToIdx = -1;
        itsSparsePKColumns = null;
        if (!Util.isBlank(getParam1())) {
            for (int i = 0; i < theCsvFileColumns.length; i++) {
                // No break, so with duplicate header names the last matching column wins.
                if (theCsvFileColumns[i].equalsIgnoreCase(getParam1()))
                    itsPeriodIdIdx = i;
            }

            // With no primary key the sparse list stays null, so no row ever counts as a repeat
            // and every row after the first is written.
            if (itsPKColumns.size() > 0) {
                itsSparsePKColumns = new ArrayList<>();
                for (DbHandlerField field : itsPKColumns) {
                    for (int i = 0; i < theCsvFileColumns.length; i++) {
                        // PeriodId is left out of the sparse key because it changes on every
                        // group; the other key columns mark where one series ends and the next
                        // starts.
                        if (theCsvFileColumns[i].equalsIgnoreCase(field.getFieldName()) && !field.getFieldName().equalsIgnoreCase(getParam1()))
                            itsSparsePKColumns.add(i);
                    }
                }
            }

            // Find the PeriodToIdx (if required)
            if (!Util.isBlank(getParam2())) {
                for (int i = 0; i < theCsvFileColumns.length; i++) {
                    if (theCsvFileColumns[i].equalsIgnoreCase(getParam2()))
                        itsPeriodIdToIdx = i;
                }
            }
        }
    }

    private boolean dataValuesMatch(String d1, String d2) {
        return Util.noNull(d1).equalsIgnoreCase(Util.noNull(d2));
    }

    //
    // populateColumnsForWrite
    //
    // Fills 'theColumns' with the saved row (itsCurrentColumns) and, if a PeriodTo column is defined,
    // sets PeriodTo to the PeriodId of itsPrevColumns.
    //
    private void populateColumnsForWrite(String[] theColumns) {
        // Update 'theColumns' with values from itsCurrentColumns
        for (int i = 0; i < itsCurrentColumns.length; i++)
            theColumns[i] = itsCurrentColumns[i];
        // PeriodTo of the saved row is set to the PeriodId of the row just before the current one,
        // the last period in which the saved values still held.
        if (itsPeriodIdToIdx >= 0)
            theColumns[itsPeriodIdToIdx] = new String(itsPrevColumns[itsPeriodIdIdx]);
    }

    @SuppressFBWarnings(
            value = "EI_EXPOSE_REP2",
            justification = "Method is consumed by trusted code")
    @Override
    /**
     * Called for each row read from the input file.
     */
    public boolean getRowValid(String[] theColumns, Connection conn, DbHandler theDb, pdrLoaderTask theTask, boolean finalRow) throws ApplicationException {

        boolean valid = true;

        // If no PeriodId column is defined then we can't filter any rows
        if (itsPeriodIdIdx >= 0) {
            // Make a copy of the columns for storage into itsPrevColumns
            String[] copy = theColumns.clone();
            // itsPrevColumns is the row read just before this one; itsCurrentColumns is the saved
            // row that is still waiting to be written.
            if (itsPrevColumns != null) {

                // Check the sparse primary-key fields if they are defined.
                // If we haven't got any sparse fields to check then we always
                // write the records (i.e. partition is [PeriodId+SparseFields])
                boolean sparseMatch = false;
                // Without sparse key columns sparseMatch stays false, so each row closes the saved
                // row and is written.
                if (itsSparsePKColumns != null) {
                    sparseMatch = true;
                    for (int intValue : itsSparsePKColumns) {
                        if (!dataValuesMatch(theColumns[intValue], itsPrevColumns[intValue]))
                            sparseMatch = false;
                    }
                }

                if (sparseMatch) {
                    // Match all fields except PeriodId and PeriodTo now that the sparse PK fields match.
                    boolean allMatch = true;
                    // Values are checked against the saved row, not the previous row, so a run of
                    // unchanged rows collapses into one output row.
                    for (int col = 0; col < theColumns.length; col++) {
                        boolean include = (col != itsPeriodIdIdx);
                        if (itsPeriodIdToIdx >= 0)  include = include && (col != itsPeriodIdToIdx);

                        if (include) {
                            if (!dataValuesMatch(theColumns[col], itsCurrentColumns[col]))
                                allMatch = false;
                        }
                    }

                    // If all fields matched then reject this row
                    valid = !allMatch;
                    // Here theColumns is overwritten with the saved row, so the caller writes a
                    // row one step behind the input; the incoming row is held back until it is
                    // closed.
                    if (valid) {
                        // Write the saved row in place of the current row.
                        populateColumnsForWrite(theColumns);

                        // Current row becomes the saved row.
                        itsCurrentColumns = copy.clone();
                    }
                } else {
                    // At least part of the PK has changed so we shouldn't reject the row.
                    // Write the saved row in place of the current row.
                    populateColumnsForWrite(theColumns);

                    // When we're not rejecting the row, current row becomes the saved row .. at the
                    // original value of theColumns.
                    itsCurrentColumns = copy.clone();

                    // Writing the row is forced here because a change in the key ends the previous
                    // series whatever its values.
                    valid = true;
                }

                // Current row becomes the previous row.
                itsPrevColumns = copy.clone();
            } else {
                // This is the first row of the file
                itsCurrentColumns = theColumns;
                // The first row is held back and not written; both references point at the
                // caller's array, which later steps copy instead of keeping.
                itsPrevColumns = theColumns;
                valid = false;
            }

            // Final row processing
            if (finalRow) {
                // On the last row the saved row is written with PeriodTo set to the last row's own
                // PeriodId. When the last row changes a value or starts a new series, the saved row
                // it closed is overwritten here and never written.
                itsPrevColumns = copy;
                populateColumnsForWrite(theColumns);
                valid = true;
            }
        }

        // The result is always true when no PeriodId column was found, so the filter then passes
        // every row through unchanged.
        return valid;
    }


    @Override
    /**
     * Schema filters not used by this class
     */
    public String getRowSqlCriteria() { return null; }

}
