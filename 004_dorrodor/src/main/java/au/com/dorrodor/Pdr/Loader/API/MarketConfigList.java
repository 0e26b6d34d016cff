/*
 * Holds a list of market statuses, created empty by the constructor.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class MarketConfigList
{
	List<MarketStatus>	Markets;
	
	MarketConfigList()  
	{
		Markets = new ArrayList<MarketStatus>();
	}
}
