package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebParamException;
import au.com.dorrodor.Common.Web.WebParamValidationConfig;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Reads the query parameters of a data interchange request (data_interchange/performance,
 * performanceSummary, sla) into the fields the handlers and query helpers read.
 *
 * Query parameters: pdrBatcher and pdrLoader (the instance ids), pdrBatcherInstallationId and
 * pdrLoaderInstallationId (optional PDR_MONITOR_IDs), startDate and endDate (dd/MM/yyyy HH:mm:ss or
 * dd/MM/yyyy; the window defaults to today from midnight to midnight), reportingInterval (minutes,
 * default 60), aggregatedData and deltaData (true/false), fileIDList (comma list), filename,
 * confidentiality, SLAThreshold (default 1).
 *
 * Predicate values are bound as statement parameters, as in PerformanceHelperApplication.
 */
public class PerformanceHelperDataInterchange
{
	public String pdrBatcherInstance;
	public String pdrLoaderInstance;
	public Integer pdrBatcherInstallationId;
	public Integer pdrLoaderInstallationId;
	public boolean aggregatedData;
	public boolean deltaData;
	public Date startDateTime;
	public Date endDateTime;
	public int reportingInterval;
	public List<String> fileIDList;
	public String filename;
	public String confidentiality;
	public double SLAThreshold;

	public PerformanceHelperDataInterchange(WebAPIBaseClass theRequest) throws WebParamException
	{
		// Shares the pending values of PerformanceHelperApplication, so they are cleared here too.
		PerformanceHelperApplication.clearParameters();

		pdrBatcherInstance = PerformanceHelperApplication.getString(theRequest, "pdrBatcher", WebParamValidationEnum.STR_OBJECT_ID);
		pdrLoaderInstance = PerformanceHelperApplication.getString(theRequest, "pdrLoader", WebParamValidationEnum.STR_OBJECT_ID);
		// Both installation ids are optional and stay null when absent.
		pdrBatcherInstallationId = getPositive(theRequest, "pdrBatcherInstallationId");
		pdrLoaderInstallationId = getPositive(theRequest, "pdrLoaderInstallationId");

		startDateTime = PerformanceHelperApplication.getDate(theRequest, "startDate");
		endDateTime = PerformanceHelperApplication.getDate(theRequest, "endDate");
		// The same defaults as PerformanceHelperApplication: today from midnight, and an end one
		// day after the start.
		if (startDateTime == null)
			startDateTime = Util.dateTruncateTime(TimeManager.getCurrDate());
		if (endDateTime == null)
			endDateTime = Util.dateOffset(startDateTime, 1, Calendar.DATE);

		Integer interval = getPositive(theRequest, "reportingInterval");
		reportingInterval = (interval == null) ? 60 : interval;
		aggregatedData = PerformanceHelperApplication.getBoolean(theRequest, "aggregatedData");
		deltaData = PerformanceHelperApplication.getBoolean(theRequest, "deltaData");

		fileIDList = PerformanceHelperApplication.getList(theRequest, "fileIDList");
		filename = PerformanceHelperApplication.getString(theRequest, "filename", WebParamValidationEnum.STR_FILENAME);
		confidentiality = PerformanceHelperApplication.getString(theRequest, "confidentiality", WebParamValidationEnum.STR_OBJECT_ID);

		Double threshold = theRequest.getParam(new WebParamValidationConfig("SLAThreshold").setValidatorParam(WebParamValidationEnum.POSITIVE), Double.class);
		// An absent threshold gives 1; POSITIVE rejects zero and negative values.
		SLAThreshold = (threshold == null) ? 1 : threshold;
	}

	private static Integer getPositive(WebAPIBaseClass theRequest, String theName) throws WebParamException
	{
		return theRequest.getParam(new WebParamValidationConfig(theName).setValidatorParam(WebParamValidationEnum.POSITIVE), Integer.class);
	}

	/**
	 * @return the end to end configuration of the file id, or of the file id without its _LEGACY suffix
	 */
	public static pdrMonitorDataInterchangePerfSLA getPerformanceConf(String theFileId)
	{
		pdrMonitorConfigManager manager = pdrMonitorConfigManager.getInstance();
		pdrMonitorDataInterchangePerfSLA conf = manager.getPerfConfig(theFileId);
		// A file id such as "MTR_LEGACY" with no configuration of its own falls back to "MTR"; a
		// null id is passed on unchanged.
		if ((conf == null) && (theFileId != null) && theFileId.endsWith("_LEGACY"))
			conf = manager.getPerfConfig(theFileId.substring(0, theFileId.length() - "_LEGACY".length()));
		return conf;
	}

	/**
	 * Delegates, so predicates from either helper go into the same list and bind in one order.
	 */
	public static String buildSQLPredicate(String theColumn, List<String> theValues)
	{
		return PerformanceHelperApplication.buildSQLPredicate(theColumn, theValues);
	}

	public static String buildSQLPredicate(String theColumn, String theValue)
	{
		return PerformanceHelperApplication.buildSQLPredicate(theColumn, theValue);
	}

	public static void setParameters(PreparedStatement theStatement) throws SQLException
	{
		PerformanceHelperApplication.setParameters(theStatement);
	}
}
