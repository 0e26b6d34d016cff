/*
 * Holds one market's settings. The database provider reads it from PDR_MARKET_CONFIG and keys it
 * by market name. It also carries a heartbeat time that XStream does not serialise.
 */
package au.com.dorrodor.Pdr.Loader.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

/** Class contains configuration data for a market   */
@XStreamAlias("Market")
@SuppressFBWarnings(value = {"EI_EXPOSE_REP"},
		              justification = "Configuration is consumed by trusted code")
public class pdrMarketConfig
{
// The fields are volatile, so a value set by one thread is seen by other threads without locking.
private volatile String Market;

//Not set in configuration
@XStreamOmitField
private volatile Date HeartbeatDateTime;
private volatile Integer DataFeedTimeout;

public String getMarket()
{
	return Market;
}
public void setMarket(String itsMarket)
{
	Market = itsMarket;
}
// Returns the stored Date itself, so a caller who changes it changes this object.
public Date getHeartbeatDateTime()
{
	return HeartbeatDateTime;
}
public void setHeartbeatDateTime(Date itsHeartbeatDateTime)
{
	HeartbeatDateTime = itsHeartbeatDateTime;
}
public Integer getDataFeedTimeout()
{
	return DataFeedTimeout;
}
public void setDataFeedTimeout(Integer itsDataFeedTimeout)
{
	DataFeedTimeout = itsDataFeedTimeout;
}

}
