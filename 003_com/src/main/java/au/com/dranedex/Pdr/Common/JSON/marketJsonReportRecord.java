package au.com.dranedex.Pdr.Common.JSON;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 *
 ******************************************************************************
 *         marketJsonReportRecord <br>
 *         <br>
 *         <br>
 ******************************************************************************
 *
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "properties are exposed via listener interface")
public class marketJsonReportRecord
{
    /**
     * The Id of the report type.
     */
    public String Id;
    /**
     * The version of the report type.
     */
    public String Version;
    /**
     * The list of columns.
     */
    public List<MarketJsonColumn> Columns = new ArrayList<MarketJsonColumn>(); 
    
}
