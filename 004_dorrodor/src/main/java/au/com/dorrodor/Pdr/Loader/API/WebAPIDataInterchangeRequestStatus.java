package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only endpoint returning daily request counts per group across a date range, together with
 * the sorted list of groups seen.
 */
@WebPath("/api/data_interchange/requests/status")
public class WebAPIDataInterchangeRequestStatus
	{
	//----------------------------------------------------------------------------------------
 	// Methods
	//----------------------------------------------------------------------------------------
	@WebGET(Action =AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getDataInterchangeRequestStatus(	@WebParam(source = "startDate", validatorParam = WebParamValidationEnum.DATE) Date theStartDate
										,  @WebParam(source = "endDateTime", validatorParam = WebParamValidationEnum.DATE) Date theEndDate
										,  @WebParam(source = "statusFilter", validatorParam = WebParamValidationEnum.STR_COMMA_DELIMITED_LIST) String theStatus
										,  @WebParam(source = "typeFilter", validatorParam = WebParamValidationEnum.STR_COMMA_DELIMITED_LIST) String theTypes
										, @WebParam(source = "recentLastMins", validatorParam = WebParamValidationEnum.POSITIVE, defaultValue = "60") int recentLastMins
										, @WebParam(source = "groupField", validatorParam = WebParamValidationEnum.STR_OBJECT_ID, defaultValue = "STATUS") String groupField
										) throws Exception
		{
		Connection conn 		= null;

		// Set up the start and end dates we'll be reporting on
	    if(theEndDate==null)
	    	{
	    	theEndDate = Util.dateTruncateTime(TimeManager.getCurrDate());
	    	theEndDate = Util.dateOffset(theEndDate, 1, Calendar.DATE);
	    	}
	    else
	    	{
	    	theEndDate = Util.dateOffset(theEndDate,1,Calendar.DATE);
	    	}
	    // Default the start date to 5 days before the end date
		if(theStartDate==null)
		{
			theStartDate = Util.dateOffset(theEndDate, -5, Calendar.DATE);
		}
		
		// define the cut off date for the recent requests of the recentLastMins parameter
		Date tRecentFromDate = Util.dateOffset(TimeManager.getCurrDate(), -recentLastMins, Calendar.MINUTE);
		
		List<diRequestStatus> tDiRequestStatuses = new ArrayList<diRequestStatus>();
		List<String> tGroups = new ArrayList<String>();
		
		// Database report on the data
		try
			{
			conn = DbManager.getDbConnection();
			
			// The tDateList will contain a block with each row filled in with the period we're interested, e.g. day. This
			// means that if there are requests and we want a row for each day in the period we can easily populate the data
			// by looping across the two lists when constructing the response

			Map<Date,diRequestStatus> tDateList = new HashMap<Date,diRequestStatus>();
			Date tIndexDate = theStartDate;
			// The loop runs do-while, so it always creates at least one day, even if the start
			// date is not before the end date. Days with no requests still appear in the output
			// with empty groups.
			do
				{
				diRequestStatus tReq = new diRequestStatus();
				tReq.RequestDate = tIndexDate;
				tDateList.put(tReq.RequestDate, tReq);
				
				// Then loop to next day
				tIndexDate = Util.dateOffset(tIndexDate, 1, Calendar.DATE);
				} while(tIndexDate.before(theEndDate));
			
			// Run the report to get the count of requests by requested date / group
			getDIRequestLoad tReport = new getDIRequestLoad();
			// 1440 is minutes per day, matching the one-day buckets in tDateList; the returned
			// RequestDate values must equal these keys or extra rows are created.
			List<diRequestReq> tLoadDataResult = tReport.loadData(conn, theStartDate, theEndDate, theStatus, theTypes, groupField, 1440);
			
			// Loop thru the SQL results and filter them into the correct row. All results are grouped by field {groupField}
			diRequestStatus tDiRequestStatus = null;
			diRequestReq tGroupReq = null;
			
			/**
			 * Populate a grouped request status by date. Each row of the result set
			 * will be the date / group / count of requests in that group
			 */
			for (diRequestReq tItem: tLoadDataResult)
				{
				tDiRequestStatus = tDateList.get(tItem.RequestDate);
				if (tDiRequestStatus==null)
					{
					// Not sure this will ever happen but catering for it just in case
					tDiRequestStatus = new diRequestStatus();
					tDiRequestStatus.RequestDate = tItem.RequestDate;
					tDateList.put(tDiRequestStatus.RequestDate, tDiRequestStatus);
					}
				
				// Add this group to the internal list
				tGroupReq = tDiRequestStatus.RequestGroups.get(tItem.ReqGroup);
				if (tGroupReq==null)
					{
					// The first item for a group is stored as the result object itself; later
					// items for that group are merged into it in place.
					tDiRequestStatus.RequestGroups.put(tItem.ReqGroup, tItem);
					}
				else
					{
					tGroupReq.ReqCount += tItem.ReqCount;

					// Merging keeps the latest non-null MaxRequestDate for the group.
					if(tGroupReq.MaxRequestDate == null)
					{
						tGroupReq.MaxRequestDate = tItem.MaxRequestDate;
					}
					else if(tItem.MaxRequestDate != null)
					{
						// Keep the most recent request date
						if(tItem.MaxRequestDate.after(tGroupReq.MaxRequestDate))
							tGroupReq.MaxRequestDate = tItem.MaxRequestDate;
					}
					
					
				}
				if(tGroups.contains(tItem.ReqGroup)==false)
					tGroups.add(tItem.ReqGroup);
			} // Ends FOR each tItem
			
			// Return data to the collection
			tDiRequestStatuses.addAll(tDateList.values());
				
			} // Ends TRY catch block
		finally
			{
			DbManager.freeDbConnection(conn);
			}
		
		/*
		 * All data is now collected into the diRequestStatuses structure. This gives the response
		 * to a client as all dates that have data. We should now sort this from the earliest to latest
		 * date if not already sorted
		 */
		tDiRequestStatuses.sort((diRequestStatus theRequest1, diRequestStatus theRequest2) -> 
		{
			return theRequest1.RequestDate.compareTo(theRequest2.RequestDate);
		});
		
		// Sort the groups
		tGroups.sort((String s1, String s2) -> 
		{
			return s1.compareTo(s2);
		});
		
		// Generate a response block with the date range and the data to JSON
		diRequestSummary tRequests = new diRequestSummary();
		tRequests.StartDate = theStartDate;
		// The returned EndDate is the adjusted one, one day after the requested end.
		tRequests.EndDate = theEndDate;
		tRequests.groupList = tGroups;
		tRequests.Data = tDiRequestStatuses;
		
		// Convert to Json and return
		return JsonUtilities.toJson(tRequests);
		}
	
	//----------------------------------------------------------------------------------------
	}
	
	
	
//----------------------------------------------------------------------------------------
// End
//----------------------------------------------------------------------------------------
