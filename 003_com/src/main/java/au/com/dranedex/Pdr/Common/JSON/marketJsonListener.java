package au.com.dranedex.Pdr.Common.JSON;

import java.util.Map;

/**
 *
 ******************************************************************************
 *         marketJsonListener <br>
 *         <br>
 *         <br>
 ******************************************************************************
 *
 */
public interface marketJsonListener
{
    //
    //=========================================================================
    //==                       PUBLIC METHODS                                ==   
    //=========================================================================
    //
    
    // Called with the name value pairs of the header
    void processHeader(Map<String , String> theData) throws Exception;
    
    // Called with the name value pairs of one report data row
    void processData(marketJsonReportRecord theReport, Map<String , String> theData) throws Exception;

    // Called once per report before its first data row
    void processInfo(marketJsonReportRecord theReport) throws Exception;
}
