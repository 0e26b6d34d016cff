/*
 * Contract for connection factories. They register data source configs by id, hand out and free
 * connections per id and direction, and reset pools. They also track running state and build a web
 * auth provider from a config.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Web.WebClientAuthInt;

import java.util.List;

public interface fsConnectionFactoryInt {

	public String getName();
	
    public void addConfig(DataSourceConfigBase theConfig);
    public List<DataSourceConfigBase> getConfig();
	public DataSourceConfigBase getConfig(String theId);
	
	public fsConnectionInt getConnection(String theId) throws Exception;
	/**
	 * Direction may be null, as the one-argument form in the base factory passes.
	 */
	public fsConnectionInt getConnection(String theId, String theDirection) throws Exception;
	public void freeConnection(fsConnectionInt theConnection);
	public void resetPool(String theId);
	public void resetPool();

	public void start();
	public void stop();
	
	public boolean getIsRunning();
	public void setIsRunning(boolean isRunning);
	public boolean getIsActive();

    public WebClientAuthInt getWebAuthProvider(fsConfigBase theSourceConfig, String theConfigPrefix, String theId) throws Exception;

}
