package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebParamException;
import au.com.dorrodor.Common.Web.WebParamValidationConfig;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Reads the query parameters of an application performance request (performance, performancedetail,
 * performancestats, throughput) into the fields the handlers and query helpers read.
 *
 * Query parameters (each optional): startDate, endDate and clickDate (dd/MM/yyyy HH:mm:ss or dd/MM/yyyy;
 * the window defaults to today from midnight to midnight), reportingInterval (minutes, default 60),
 * aggregatedData (true/false), fileIDList and groupByList (comma lists), filename, jobType, dataSource,
 * messageId, participantIdFrom, participantIdTo, transactionGroup, transactionPriority, market.
 *
 * The filter values never enter the SQL text: buildSQLPredicate writes a placeholder for each value and
 * keeps the value for this thread, and setParameters binds the kept values, in order, to the statement
 * that runs the query.
 */
public class PerformanceHelperApplication
{
	/** The columns of PDR_MONITOR_PERFORMANCE a statistics report may group by (their names go into the SQL) */
	static final Set<String> GROUP_BY_COLUMNS = Set.of("FILE_ID", "FILE_EXTENSION", "JOB_TYPE", "DATA_SOURCE", "HUB_DATA_SOURCE",
			"THREAD_ID", "CONFIDENTIALITY", "PARTICIPANT_ID_FROM", "PARTICIPANT_ID_TO", "TRANSACTION_GROUP", "TRANSACTION_PRIORITY", "MARKET");

	/** The predicate values written as placeholders by buildSQLPredicate and not yet bound */
	private static final ThreadLocal<List<String>> PENDING_VALUES = ThreadLocal.withInitial(ArrayList::new);

	public boolean aggregatedData;
	public Date startDateTime;
	public Date endDateTime;
	public Date clickDateTime;
	public int reportingInterval;
	public List<String> fileIDList;
	public List<String> groupByList;
	public String filename;
	public String jobType;
	public String dataSource;
	public String messageId;
	public String participantIdFrom;
	public String participantIdTo;
	public String transactionGroup;
	public String transactionPriority;
	public String market;

	/**
	 * The constructor reads the raw query parameters; an invalid value throws WebParamException
	 * before any handler query is built.
	 */
	public PerformanceHelperApplication(WebAPIBaseClass theRequest) throws WebParamException
	{
		// Values left on this thread by a query that was built and not run would otherwise be
		// bound to the next statement.
		clearParameters();

		startDateTime = getDate(theRequest, "startDate");
		endDateTime = getDate(theRequest, "endDate");
		clickDateTime = getDate(theRequest, "clickDate");
		// Start defaults before end, because a missing end is derived from the start: a start of
		// 14:00 gives an end of 14:00 the next day.
		if (startDateTime == null)
			startDateTime = Util.dateTruncateTime(TimeManager.getCurrDate());
		if (endDateTime == null)
			endDateTime = Util.dateOffset(startDateTime, 1, Calendar.DATE);

		Integer interval = theRequest.getParam(new WebParamValidationConfig("reportingInterval").setValidatorParam(WebParamValidationEnum.POSITIVE), Integer.class);
		// An absent interval gives 60; POSITIVE rejects zero and negative values.
		reportingInterval = (interval == null) ? 60 : interval;
		aggregatedData = getBoolean(theRequest, "aggregatedData");

		fileIDList = getList(theRequest, "fileIDList");
		groupByList = new ArrayList<String>();
		for (String column : getList(theRequest, "groupByList"))
		{
			// Names are upper-cased before the check and kept that way, so "file_id" is accepted;
			// they go into the SQL text, so any name outside GROUP_BY_COLUMNS fails the whole
			// request.
			if (!GROUP_BY_COLUMNS.contains(column.toUpperCase()))
				throw new WebParamException("Invalid groupByList column [" + column + "], aborting request");
			groupByList.add(column.toUpperCase());
		}

		filename = getString(theRequest, "filename", WebParamValidationEnum.STR_FILENAME);
		jobType = getString(theRequest, "jobType", WebParamValidationEnum.STR_OBJECT_ID);
		dataSource = getString(theRequest, "dataSource", WebParamValidationEnum.STR_OBJECT_ID);
		messageId = getString(theRequest, "messageId", WebParamValidationEnum.STR_OBJECT_ID);
		participantIdFrom = getString(theRequest, "participantIdFrom", WebParamValidationEnum.STR_OBJECT_ID);
		participantIdTo = getString(theRequest, "participantIdTo", WebParamValidationEnum.STR_OBJECT_ID);
		transactionGroup = getString(theRequest, "transactionGroup", WebParamValidationEnum.STR_OBJECT_ID);
		transactionPriority = getString(theRequest, "transactionPriority", WebParamValidationEnum.STR_OBJECT_ID);
		market = getString(theRequest, "market", WebParamValidationEnum.STR_OBJECT_ID);
	}

	/** A date with a time (dd/MM/yyyy HH:mm:ss), or a day (dd/MM/yyyy) */
	static Date getDate(WebAPIBaseClass theRequest, String theName) throws WebParamException
	{
		String value = getString(theRequest, theName, WebParamValidationEnum.PASSTHROUGH);
		// The raw value is read once only to pick the format: a space means date and time,
		// anything else a day.
		WebParamValidationEnum format = ((value != null) && value.trim().contains(" ")) ? WebParamValidationEnum.DATETIME : WebParamValidationEnum.DATE;
		return theRequest.getParam(new WebParamValidationConfig(theName).setValidatorParam(format), Date.class);
	}

	static String getString(WebAPIBaseClass theRequest, String theName, WebParamValidationEnum theValidation) throws WebParamException
	{
		return theRequest.getParam(new WebParamValidationConfig(theName).setValidatorParam(theValidation), String.class);
	}

	static boolean getBoolean(WebAPIBaseClass theRequest, String theName) throws WebParamException
	{
		return theRequest.getParam(new WebParamValidationConfig(theName).setValidatorParam(WebParamValidationEnum.BOOLEAN), Boolean.class);
	}

	/** A comma separated list, an empty (modifiable) list when absent */
	static List<String> getList(WebAPIBaseClass theRequest, String theName) throws WebParamException
	{
		List<String> result = new ArrayList<String>();
		// Items are trimmed and blank ones dropped, so "a, ,b " gives [a, b].
		for (String item : Util.getList(getString(theRequest, theName, WebParamValidationEnum.STR_COMMA_DELIMITED_LIST), ','))
		{
			if (!Util.isBlank(item))
				result.add(item.trim());
		}
		return result;
	}

	/**
	 * @return " and COLUMN in (?,?,..)" for the values of the list, or an empty string for no values
	 */
	public static String buildSQLPredicate(String theColumn, List<String> theValues)
	{
		// No values gives no predicate and adds nothing to bind.
		if ((theValues == null) || theValues.isEmpty())
			return "";
		if (theValues.size() == 1)
			return buildSQLPredicate(theColumn, theValues.get(0));

		// The column name goes into the text as given; only the values become placeholders, so
		// callers must pass fixed column names.
		StringBuilder predicate = new StringBuilder(" and ").append(theColumn).append(" in (");
		String separator = "";
		for (String value : theValues)
		{
			predicate.append(separator).append("?");
			// Values are kept in placeholder order. setParameters binds by position, so predicates
			// must be appended to the SQL in the order they were built.
			PENDING_VALUES.get().add(value);
			separator = ",";
		}
		return predicate.append(")").toString();
	}

	/**
	 * @return " and COLUMN = ?" for the value, or an empty string for a blank value
	 */
	public static String buildSQLPredicate(String theColumn, String theValue)
	{
		if (Util.isBlank(theValue))
			return "";
		PENDING_VALUES.get().add(theValue);
		return " and " + theColumn + " = ?";
	}

	/** Forgets predicate values left by a query that was built and not run */
	static void clearParameters()
	{
		PENDING_VALUES.get().clear();
	}

	/**
	 * Binds the values of the predicates built on this thread since the last call, in the order they were
	 * built, and forgets them (a DbQuerySetParams for DbManager.selectObjects)
	 */
	public static void setParameters(PreparedStatement theStatement) throws SQLException
	{
		// Every value is bound as a string, from index 1.
		List<String> values = PENDING_VALUES.get();
		try
		{
			for (int i = 0; i < values.size(); i++)
				theStatement.setString(i + 1, values.get(i));
		}
		finally
		{
			// Cleared even when a bind fails, so stale values never reach the next query on this
			// thread.
			values.clear();
		}
	}
}
