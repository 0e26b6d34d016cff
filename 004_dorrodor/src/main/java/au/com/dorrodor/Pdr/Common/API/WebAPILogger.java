package au.com.dorrodor.Pdr.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Common.Monitor.pdrLoggerRec;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 *
 * Class WebAPILogger is the REST interface to process logging data requests
 */
@WebPath("/api/logger")
public class WebAPILogger
{
	/**
	 * Method to return the monitoring log recs
	 * 
	 * @param theFilter controls whether only unacknowledged records are to be displayed - default is all
	 * 
	 * @return the current log recs
	 * 
	 * @throws Exception 
	 * 
	 */
	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getMonitorLogs(
    		@WebParam(source = "ackFilter", mandatory = false, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) final String theFilter,
    		@WebParam(source = "startDate", mandatory = false, validatorParam = WebParamValidationEnum.DATE) final Date theStartDate,
    		@WebParam(source = "endDate", mandatory = false, validatorParam = WebParamValidationEnum.DATE) final Date theEndDate)
    			throws Exception
    {
		// Get a copy of the logging recs so that the caller is no way related to the underlying source and won't
		// be subject to any concurrency issues
		List<pdrLoggerRec> myLogRecs = List.copyOf(pdrMonitorManager.getInstance().getCurrentLogRecs());
		
		List<pdrLoggerRec> myFiltered = new ArrayList<pdrLoggerRec>();
		
		for (pdrLoggerRec myRec : myLogRecs)
		{
			boolean isMatched = true; // assume all records are matched
			
			// The filter is checked per record, so an invalid filter only throws if at least one
			// record exists; with no records an empty list is returned.
			if (!Util.isBlank(theFilter))
			{
				if (theFilter.equalsIgnoreCase("Unacknowledged"))
				{
					isMatched = !myRec.isAcknowledged();
				} else if (theFilter.equalsIgnoreCase("Acknowledged"))
				{
					isMatched = myRec.isAcknowledged();
				} else if (!theFilter.equalsIgnoreCase("All"))
				{
					throw new Exception("Invalid logging filter [" + theFilter + "]");
				}
			}
			
			if (theStartDate != null)
			{
				// Records exactly at the start date are kept, since only those strictly before it
				// are dropped.
				if (myRec.getEventDate().before(theStartDate))
				{
					isMatched = false;
				}
			}
			
			if (theEndDate != null)
			{
				// The end date is pushed forward one day so records during the end day itself are
				// kept, e.g. endDate 10 March keeps events up to midnight starting 11 March.
				Date myEndDate = Util.dateOffset(theEndDate, 1, Calendar.DATE);
				if (myRec.getEventDate().after(myEndDate))
				{
					isMatched = false;
				}
			}
			
			if (isMatched)
			{
				myFiltered.add(myRec);
			}
		}
		
		// Sort logger into descending date order
		Collections.sort(myFiltered, (m1,m2) -> m2.getEventDate().compareTo(m1.getEventDate()));
		
		return JsonUtilities.toJson(myFiltered);
    }
}
