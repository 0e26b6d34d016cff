/*
 * Builds a JSON throughput report for one system, application and instance over the window and
 * filters held by PerformanceHelperApplication. Raw performance records for the configured sources
 * are loaded from the database. The time axis is cut into contiguous slices at every job start and
 * at every job end plus one millisecond. Each job's size is spread over the slices it overlaps, in
 * proportion to the milliseconds overlapped. Each slice then gets a size-per-second throughput and
 * a running cumulative size.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebPath("/api/system/${system}/${application}/${instanceId}/throughput")
public class WebAPIApplicationThroughput extends WebAPIBaseClass {

    /**
     * One time slice, with inclusive start and end, a count of overlapping jobs and their prorated
     * size; fields are filled by getApplicationThroughput and read by JSON serialisation.
     */
    @SuppressFBWarnings(value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "SIC_INNER_SHOULD_BE_STATIC"})
    private class throughputSummaryRec {
        public Date StartDateTime;
        public Date EndDateTime;
        public int NoActiveJobs;
        public double TotalJobSize;
        public double ThroughPut;
        public double CumulativeJobSize;
    }

    /**
     * Root object serialised as the response; ThroughputData holds the slices in start order.
     */
    @SuppressFBWarnings(value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "SIC_INNER_SHOULD_BE_STATIC"})
    private class throughputSummaryReport {
        public Date StartDateTime;
        public Date EndDateTime;
        public int IgnoredRecords;
        public List<throughputSummaryRec> ThroughputData = new ArrayList<throughputSummaryRec>();
    }

    /**
     *
     * @return string containing API response based on the parameters supplied
     * @throws Exception
     */
    @WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    @SuppressFBWarnings(value = {"DLS_DEAD_LOCAL_STORE"}, justification = "apc object properties are consumed")
    public String getApplicationThroughput(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
                                           @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theApplication,
                                           @WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId,
                                           @WebParam(source = "installationId", mandatory = false, validatorParam = WebParamValidationEnum.POSITIVE) Integer theInstallationId) throws Exception {
        // Declared outside the try so the finally block can hand the connection back.
        Connection conn = null;

        // apc supplies the reporting window and every filter value passed to loadData; its
        // endDateTime also caps the slices built below.
        PerformanceHelperApplication apc = new PerformanceHelperApplication(this);

        pdrMonitorConfigManager cm = pdrMonitorConfigManager.getInstance();

        List<pdrMonitorSource> sources =
                cm.getSources(theSystem, theApplication, theInstanceId, theInstallationId);


        try {

            // Open a database connection to be used in later calls
            conn = DbManager.getDbConnection();


            // calculate the throughput via raw data
            getPerfDataRaw getRaw = new getPerfDataRaw();
            List<pdrPerformanceRec> data = getRaw.loadData(conn, sources, apc.startDateTime, apc.endDateTime,
                    apc.fileIDList, apc.filename, apc.jobType, apc.dataSource, apc.messageId,
                    apc.participantIdFrom, apc.participantIdTo, apc.transactionGroup,
                    apc.transactionPriority, apc.market);

            // --- START - throughput calculation ---
            throughputSummaryRec sr;

            // holds boundary list
            Map<Date, throughputSummaryRec> boundaryList = new HashMap<Date, throughputSummaryRec>();

            // holds filtered list of items to be included in calculation
            List<pdrPerformanceRec> filteredList = new ArrayList<pdrPerformanceRec>();

            // Counts records dropped for missing dates, non-positive size, or a start not before
            // the end; it is reported so the client can see excluded data.
            int ignoredRecords = 0;
            // Stays null only when no record passes the filters; then no slice exists, preRec
            // stays null and the check against it below is never reached.
            Date maxEndDateTime = null;

            // Loop through the data
            for(pdrPerformanceRec perf : data) {

                // Records failing these checks would give a zero or negative duration or nothing
                // to prorate, so they are skipped.
                if(perf.getStartDate() != null && perf.getEndDate() != null && perf.getJobSize() > 0) {

                    if (perf.getStartDate().before(perf.getEndDate())) {
                        // Record boundary start time (start date plus last end time + 1 milli second)
                        if (!boundaryList.containsKey(perf.getStartDate())) {
                            sr = new throughputSummaryRec();
                            sr.StartDateTime = perf.getStartDate();

                            boundaryList.put(sr.StartDateTime, sr);
                        }

                        // A job ending at 10:00:04.999 opens a slice at 10:00:05.000; the end
                        // slice is added only if it starts before the requested end, and the map
                        // keys stop duplicate slice starts.
                        Date endTimePlusOne = Util.dateOffset(perf.getEndDate(), 1, Calendar.MILLISECOND);

                        // Add boundary end time (last + 1 milli second)
                        if (endTimePlusOne.before(apc.endDateTime) && !boundaryList.containsKey(endTimePlusOne)) {
                            sr = new throughputSummaryRec();
                            sr.StartDateTime = endTimePlusOne;

                            boundaryList.put(sr.StartDateTime, sr);
                        }

                        // determine the latest end date time
                        if(maxEndDateTime == null) {
                            maxEndDateTime = perf.getEndDate();
                        } else {
                            if (perf.getEndDate().after(maxEndDateTime)) {
                                maxEndDateTime = perf.getEndDate();
                            }
                        }

                        // Add a record to the filtered list to be processed in the next step
                        filteredList.add(perf);
                    } else {
                        ignoredRecords++;
                    }
                } else {
                    ignoredRecords++;
                }

            }

            //sort boundary records by date and setup end date time
            List<throughputSummaryRec> boundaryListSorted = new ArrayList<>(boundaryList.values());
            // HashMap values have no order, so the slices are sorted by start; the keys are
            // unique, so no two slices share a start.
            Collections.sort(boundaryListSorted, new Comparator<throughputSummaryRec>() {
                @Override
                public int compare(throughputSummaryRec o1, throughputSummaryRec o2) {
                    return o1.StartDateTime.compareTo(o2.StartDateTime);
                }
            });

            // setup the boundaries
            throughputSummaryRec preRec = null;
            for (throughputSummaryRec boundary : boundaryListSorted) {
                if(preRec != null) {
                    // Each slice ends one millisecond before the next begins, giving inclusive,
                    // non-overlapping ranges with no gaps; the last slice is left for the step
                    // below.
                    preRec.EndDateTime = Util.dateOffset(boundary.StartDateTime, -1, Calendar.MILLISECOND);
                }

                // remember highest boundary endDateTime so it can be adjusted to not go over desired end date
                preRec = boundary;
            }

            // adjust last boundary end date if it is over desired end date time
            if(preRec != null) {
                // The last slice ends at the latest job end, but never after the requested end
                // date time.
                if(maxEndDateTime.before(apc.endDateTime)) {
                    preRec.EndDateTime = maxEndDateTime;
                } else {
                    preRec.EndDateTime = apc.endDateTime;
                }
            }

            // now have boundaries setup, process each entry in the performance list
            for(pdrPerformanceRec perf : filteredList) {

                for (throughputSummaryRec boundary : boundaryListSorted) {

                    // Durations are inclusive, so a job from 1000 ms to 4999 ms lasts 4000 ms; the
                    // +1 also keeps the divisor above zero.
                    double jobTotalTimeMS = perf.getEndDate().getTime() - perf.getStartDate().getTime() + 1;

                    // The overlap is the later of the two starts to the earlier of the two ends.
                    long rangeStart = Math.max(boundary.StartDateTime.getTime(), perf.getStartDate().getTime());
                    long rangeEnd = Math.min(boundary.EndDateTime.getTime(), perf.getEndDate().getTime());

                    // A zero or negative count means the job and the slice do not overlap, so the
                    // slice is left untouched.
                    long mills = rangeEnd - rangeStart + 1;

                    if (mills > 0) {
                        // A job of size 8000 lasting 4000 ms that overlaps a slice for 1000 ms
                        // adds 8000 * 1000 / 4000 = 2000 to that slice.
                        double jobSize = (double) perf.getJobSize() * mills / jobTotalTimeMS;

                        boundary.TotalJobSize += jobSize;
                        boundary.NoActiveJobs++;
                    }
                }

            }

            // finally the last step, calculate the throughput and cumulative job size
            double cumulativeJobSize = 0;
            for (throughputSummaryRec boundary : boundaryListSorted) {

                if(boundary.TotalJobSize > 0) {
                    // Inclusive slice length in seconds: a slice from 0 to 999 ms is 1.0 s, so a
                    // TotalJobSize of 2000 gives a ThroughPut of 2000 per second.
                    double sec = ((boundary.EndDateTime.getTime() - boundary.StartDateTime.getTime()) + 1) / 1000d;

                    boundary.ThroughPut = boundary.TotalJobSize / sec;

                    cumulativeJobSize += boundary.TotalJobSize;
                }

                // Slices with no job size keep a throughput of zero but still carry the running
                // total forward.
                boundary.CumulativeJobSize = cumulativeJobSize;
            }

            // --- END - throughput calculation ---

            throughputSummaryReport report = new throughputSummaryReport();

            // The report echoes the requested window rather than the slice range, which can end
            // earlier.
            report.StartDateTime = apc.startDateTime;
            report.EndDateTime = apc.endDateTime;
            report.IgnoredRecords = ignoredRecords;
            report.ThroughputData = boundaryListSorted;

            return JsonUtilities.toJson(report);
        } finally {
            // free db connection
            DbManager.freeDbConnection(conn);
        }
    }

}
