package au.com.dorrodor.Common.FileSystem.GraphQL;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Configuration file parser for GraphQL service definition
 */
@XStreamAlias("GraphQL")
public class fsGraphQLConfig {

    // The Data Source ID associated with this GraphQL set
    public String DataSourceId;

    /**
     * Null when the XML has no reports; getReport then always throws.
     */
    public List<fsGraphQLReport> Reports;

    @XStreamAlias("Report")
    @SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC",
            justification = "Cannot be a static class")
    public class fsGraphQLReport {
        @XStreamAsAttribute
        public String Id;

        @XStreamAsAttribute
        public String OperationName;

        @XStreamAsAttribute
        public String Filename;

        public String Query;

        // Optional transformation to apply to the JSON returned from the GraphQL endpoint
        public String Transform;
    }

    /**
     * Lookup the definition in the config for a specific GraphQL report
     *
     * @param theReportId The ID of the GraphQL report to use
     * @return Details of the report definition
     * @throws Exception
     */
    public fsGraphQLReport getReport(String theReportId) throws Exception {

        fsGraphQLReport aResult = null;

        if (Reports != null) {
            for (fsGraphQLReport aReport : Reports) {
                // Matching ignores case and the first match wins. A report with a null Id throws
                // NullPointerException here.
                if (aReport.Id.equalsIgnoreCase(theReportId)) {
                    aResult = aReport;
                    break;
                }
            }
        }

        if (aResult == null) {
            throw new Exception("Unable to fetch GraphQL report definition [" + theReportId + "]");
        }

        return aResult;
    }
}
