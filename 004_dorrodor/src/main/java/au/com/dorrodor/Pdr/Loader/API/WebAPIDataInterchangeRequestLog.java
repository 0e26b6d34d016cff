/*
 * Returns rows of PDR_REQUEST_LOG as a JSON list for a date window, newest first, optionally
 * narrowed by comma-separated request types and statuses. The GET handler fills in default dates
 * and opens a connection. loadData builds the SQL text and selects the rows into pdrRequestLog
 * objects, and the connection is freed afterwards. Each filter value is upper-cased, trimmed and
 * quoted by toSqlLiteral before it enters the SQL.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrRequestLog;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@WebPath("/api/data_interchange/requests/log")
public class WebAPIDataInterchangeRequestLog
{
	//----------------------------------------------------------------------------------------
 	// Methods
	//----------------------------------------------------------------------------------------
	@SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "User input variables are cleaned. No significant SQL injection risk")
	private List<pdrRequestLog> loadData(Connection conn, Date theStartDate, Date theEndDate, String theTypes, String theStatus) throws Exception
	{
		DbHandler tDbHandler = DbManager.getDbHandler();
		String 	tSchema 	= pdrConfigManager.getInstance().getDefaultManagementSchema();
	
		StringBuilder tSql = new StringBuilder();
		// BETWEEN includes both ends. The handler renders each date as a SQL literal for the
		// database in use.
		tSql.append("select * from ");
		tSql.append(tDbHandler.getTableReference(tSchema, "PDR_REQUEST_LOG"));
		tSql.append(" where REQUEST_DATE BETWEEN ");
		tSql.append(tDbHandler.getSqlDate(theStartDate));
		tSql.append(" and ");
		tSql.append(tDbHandler.getSqlDate(theEndDate));
	
		// If the requesting system is only interested in certain Request Types then add that to the WHERE clause
		if(!Util.isBlank(theTypes))
		{
			// Splits on commas. Blank items are skipped, so "a,,b" becomes 'A','B'.
			String[] tTypesTmp = Util.getColumns(theTypes,',');
			if(tTypesTmp!=null)
			{
				StringBuilder tTypesSb = new StringBuilder();
				for(String tItem: tTypesTmp)
				{
					if (!Util.isBlank(tItem))
					{
						if(tTypesSb.length() > 0)
						{
							tTypesSb.append(",");
						}
						// For example, " pending " becomes 'PENDING', and O'X becomes 'O''X'.
						tTypesSb.append(toSqlLiteral(tItem.toUpperCase().trim()));
					}
				}
				// If every item was blank, no IN clause is added and the filter does not apply.
				if(tTypesSb.length() > 0)
				{
					tSql.append(" AND REQUEST_TYPE IN (");
					tSql.append(tTypesSb);
					tSql.append(")");
				}
				
			}
		}
	
		// If the requesting system is only interested in certain Status values then add that to the WHERE clause
		if(!Util.isBlank(theStatus))
		{
			String[] tStatusTmp = Util.getColumns(theStatus,',');
			if(tStatusTmp!=null)
			{
				StringBuilder tStatusSb = new StringBuilder();
				for(String tItem: tStatusTmp)
				{
					if(!Util.isBlank(tItem))
					{
						if(tStatusSb.length() > 0)
						{
							tStatusSb.append(",");
						}
						tStatusSb.append(toSqlLiteral(tItem.toUpperCase().trim()));
					}
				}
				if(tStatusSb.length() > 0)
				{
					tSql.append(" AND STATUS IN (");
					tSql.append(tStatusSb);
					tSql.append(")");
				}
			}
		}
		
		// Newest requests come first.
		tSql.append(" order by ");
		tSql.append("REQUEST_DATE DESC");
	
		return DbManager.selectObjects(conn, pdrRequestLog.class, tSchema, "PDR_REQUEST_LOG", tSql.toString());	
	}
	
	//----------------------------------------------------------------------------------------
	private static String toSqlLiteral(String theValue)
	{
		// Doubles each single quote, following the SQL string literal rule, and wraps the result
		// in quotes: O'NEIL becomes 'O''NEIL'.
		return "'" + theValue.replace("'", "''") + "'";
	}
	
	//----------------------------------------------------------------------------------------
	@WebGET(Action =AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getDataInterchangeRequestLog(@WebParam(source = "startDate", validatorParam = WebParamValidationEnum.DATE) Date theStartDate
										,  @WebParam(source = "endDateTime", validatorParam = WebParamValidationEnum.DATE) Date theEndDate
										,  @WebParam(source = "statusFilter", validatorParam = WebParamValidationEnum.STR_COMMA_DELIMITED_LIST) String theStatus
										,  @WebParam(source = "typeFilter", validatorParam = WebParamValidationEnum.STR_COMMA_DELIMITED_LIST) String theTypes
										) throws Exception
	{
		// Set up the start and end dates we'll be reporting on
		if (theEndDate == null)
		{
			// With no end date given, the end defaults to midnight at the start of tomorrow, so
			// all of today falls inside the range.
			theEndDate = Util.dateTruncateTime(TimeManager.getCurrDate());
			theEndDate = Util.dateOffset(theEndDate, 1, Calendar.DATE);
		}
		else
		{
			// A supplied end day D is moved to D+1 so that rows later in day D still match the
			// BETWEEN.
			theEndDate = Util.dateOffset(theEndDate,1,Calendar.DATE);
		}
		
		// Default the start date to 5 days before the end date
		if (theStartDate == null)
		{
			// The start defaults to five days before the adjusted end, so an end of D+1 gives a
			// start of D-4.
			theStartDate = Util.dateOffset(theEndDate, -5, Calendar.DATE);
		}
		
		Connection conn 		= null;
		
		try
		{
			conn = DbManager.getDbConnection();
	
			// The finally block frees the connection even when loadData or the JSON conversion
			// throws.
			return JsonUtilities.listToJson(loadData(conn, theStartDate, theEndDate, theTypes, theStatus));
		}
		finally
		{
			DbManager.freeDbConnection(conn);
		}
	}

	//----------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------
// End
//----------------------------------------------------------------------------------------
