/*
 * Market configuration with an added reconciliation point in time.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Pdr.Loader.Config.pdrMarketConfig;

import java.util.Date;

class MarketStatus extends pdrMarketConfig 
{
	public Date		ReconciliationPointInTime;		
}
