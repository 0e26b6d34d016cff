/*
 * Holds one protocol's event source configurations keyed by name and reports itself active once
 * any is added. Subclasses build notification instances from them through createInstance; the
 * lifecycle methods here do nothing.
 */
package au.com.dorrodor.Common.FileSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class fsEventNotificationFactoryBase extends fsFactoryBase implements fsEventNotificationFactoryInt
{
  private String itsProtocol;
	private Map<String, EventSourceConfigBase> itsConfig;

  public fsEventNotificationFactoryBase(String theProtocol)
  {
    itsProtocol = theProtocol;
		itsConfig = new HashMap<String, EventSourceConfigBase>();
  }   
    
  @Override
  public void addConfig(EventSourceConfigBase theConfig)
  {
    // A config whose Name matches an existing one replaces it.
    itsConfig.put(theConfig.Name, theConfig);
  }

  @Override
  public List<EventSourceConfigBase> getConfig()
  {
    // A new list on each call, in HashMap order, so callers can change it without touching the
    // stored configs.
    return new ArrayList<EventSourceConfigBase>(itsConfig.values());
  }
  
  
  @Override
  public String getName()
  {
    return itsProtocol;
  }
    
  @Override
  public boolean getIsActive()
  {
		return itsConfig.size() > 0;
  }

	public void start()
	{
		// Base impl currently a no-op
	}

	public void stop()
	{
		// Base impl currently a no-op
	}

	public boolean getIsRunning()
	{
		// Base impl currently a no-op
		return false;
	}

	public void setIsRunning(boolean isRunning)
	{
		// Base impl currently a no-op
	}

}
