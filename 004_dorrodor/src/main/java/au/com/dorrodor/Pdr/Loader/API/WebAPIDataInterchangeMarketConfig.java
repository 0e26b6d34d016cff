/*
 * Serves a read-only JSON list of all configured markets. Each market config is copied into a
 * MarketStatus, given the reconciled point in time that the recovery manager reports for that
 * market, and the list is sorted by market before it is serialised.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfig;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrMarketConfig;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrRecoveryManager;

@WebPath("/api/data_interchange/markets/config")
public class WebAPIDataInterchangeMarketConfig
	{
	
	//----------------------------------------------------------------------------------------
 	// Methods
	//----------------------------------------------------------------------------------------
	@WebGET(Action =AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getDataInterchangeMarketConfig() throws Exception
		{
		// Get the configuration details
		pdrConfig tConfig = pdrConfigManager.getInstance().getConfig();
		
		// Loop thru the configuration information and re-construct the JSON block
		MarketConfigList tList = new MarketConfigList();
		// The market map's own iteration order does not matter, because the list is sorted once it
		// has been built.
		for (pdrMarketConfig tMarketConfig:tConfig.getMarketConfig().values())
			{
			// Serialising and re-parsing copies the config's fields into a new MarketStatus
			// object, so the added point in time goes on the response object and not on the cached
			// config.
			MarketStatus tStatus = JsonUtilities.fromJson(JsonUtilities.toJson(tMarketConfig), MarketStatus.class);

			// Add the point in time to the structure
			tStatus.ReconciliationPointInTime = pdrRecoveryManager.getInstance().getReconciledPointInTime(tStatus.getMarket());
			
			tList.Markets.add(tStatus);
			}

		// Sorts with the natural ordering of the market value, so the response order stays the
		// same whatever order the config map iterates in.
		tList.Markets.sort((MarketStatus theMarket1, MarketStatus theMarket2) -> 
			{
			return theMarket1.getMarket().compareTo(theMarket2.getMarket());
			});
		
		// Convert to Json and return
		return JsonUtilities.toJson(tList);
		}
	
	//----------------------------------------------------------------------------------------
	}
	
	
	
//----------------------------------------------------------------------------------------
// End
//----------------------------------------------------------------------------------------
