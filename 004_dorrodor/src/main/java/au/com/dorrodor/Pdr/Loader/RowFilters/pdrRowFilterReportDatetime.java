/*
 * Last-changed filter fixed to REPORT_DATETIME, ignoring param 1 for the column name.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

public class pdrRowFilterReportDatetime extends pdrRowFilterLastChanged {
    public pdrRowFilterReportDatetime(){
    }

    @Override
    public String getTimestampColumn(){
        return "REPORT_DATETIME";
    }
}
