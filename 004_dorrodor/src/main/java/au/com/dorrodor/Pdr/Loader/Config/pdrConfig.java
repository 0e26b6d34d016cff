/*
 * Central configuration container holding six String-keyed maps of report and market settings,
 * each starting as an empty ConcurrentHashMap. Getters hand out the stored map itself and setters
 * swap the whole reference, so code sharing one pdrConfig instance sees every entry added through
 * a getter and every map installed through a setter.
 */
package au.com.dorrodor.Pdr.Loader.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Getters return the internal maps rather than copies, which is the exposure this annotation
 * suppresses for the static analyser.
 */
@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(value="EI_EXPOSE_REP", justification="Configuration is consumed by trusted code")
public class pdrConfig {
    // Config section
    private Map<String, pdrMarketConfig> MarketConfig = new ConcurrentHashMap();
    private Map<String, pdrReportTypeConfig> ReportTypeConfig = new ConcurrentHashMap();
    /**
     * Two-level lookup: the outer key selects an inner map, which is then searched by its own key
     * for a pdrReportRecord.
     */
    private Map<String, Map<String,pdrReportRecord>> ReportRecordConfig = new ConcurrentHashMap();
    private Map<String, pdrReportRowFilter> RowFilter = new ConcurrentHashMap();
    private Map<String, pdrReportColumnTransform> ColumnTransforms = new ConcurrentHashMap();
    private Map<String, pdrReportAuditSummary> ReportAuditSummary = new ConcurrentHashMap();

        /**
         * Returns the live map, so a put or remove by the caller changes this configuration for
         * every other holder of it.
         */
        public Map<String, pdrReportTypeConfig> getReportTypeConfig() {
            return ReportTypeConfig;
        }

        /**
         * Stores the given map as is, including null, which the getter would then return; a map
         * that is not a ConcurrentHashMap drops the thread-safe default.
         */
        public void setReportTypeConfig(Map<String, pdrReportTypeConfig> ReportTypeConfig) {
            this.ReportTypeConfig = ReportTypeConfig;
        }

        public Map<String, Map<String, pdrReportRecord>> getReportRecordConfig() {
            return ReportRecordConfig;
        }

        public void setReportRecordConfig(Map<String, Map<String, pdrReportRecord>> ReportRecordConfig) {
            this.ReportRecordConfig = ReportRecordConfig;
        }

        public Map<String, pdrReportRowFilter> getRowFilter() {
            return RowFilter;
        }

        public void setRowFilter(Map<String, pdrReportRowFilter> RowFilter) {
            this.RowFilter = RowFilter;
        }

        public Map<String, pdrReportColumnTransform> getColumnTransforms() {
            return ColumnTransforms;
        }

        public void setColumnTransforms(Map<String, pdrReportColumnTransform> ColumnTransforms) {
            this.ColumnTransforms = ColumnTransforms;
        }


        public Map<String, au.com.dorrodor.Pdr.Loader.Config.pdrMarketConfig> getMarketConfig() {
            return MarketConfig;
        }

        /**
         * Same replace-by-reference rule as the other setters applies to the market settings.
         */
        public void setMarketConfig(Map<String, au.com.dorrodor.Pdr.Loader.Config.pdrMarketConfig> MarketConfig) {
            this.MarketConfig = MarketConfig;
        }

        public Map<String, au.com.dorrodor.Pdr.Loader.Config.pdrReportAuditSummary> getReportAuditSummary() {
            return ReportAuditSummary;
        }

        public void setReportAuditSummary(Map<String, au.com.dorrodor.Pdr.Loader.Config.pdrReportAuditSummary> ReportAuditSummary) {
            this.ReportAuditSummary = ReportAuditSummary;
        }

         
}
