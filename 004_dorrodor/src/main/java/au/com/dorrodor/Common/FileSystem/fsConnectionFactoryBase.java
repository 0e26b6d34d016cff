/*
 * Base connection factory that keeps data source configs in a map keyed by Name. It also keeps a
 * running flag, which start, stop and setIsRunning all write. The pool hooks do nothing here;
 * subclasses supply the directional getConnection and the web auth provider.
 */
package au.com.dorrodor.Common.FileSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class fsConnectionFactoryBase extends fsFactoryBase implements fsConnectionFactoryInt {

	private String itsMode;
	private Map<String, DataSourceConfigBase> itsConfig;
	private boolean isRunning = false;
	
	public fsConnectionFactoryBase(String theMode) {
		itsMode = theMode;
		itsConfig = new HashMap<String, DataSourceConfigBase>();
	}

	public void addConfig(DataSourceConfigBase theConfig) {
		// A config with the same Name replaces the earlier one.
		itsConfig.put(theConfig.Name, theConfig);
	}

	public List<DataSourceConfigBase> getConfig() {
		// Returns a new list, so changing it leaves the map untouched.
		return new ArrayList<DataSourceConfigBase>(itsConfig.values());
	}

	public DataSourceConfigBase getConfig(String theId) {
		return itsConfig.get(theId);
	}
	
	public boolean getIsRunning() {
		return isRunning;
	}
	
	public void setIsRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	
    @Override
	public void start() {
		isRunning = true;
	}

    @Override
	public void stop() {
		isRunning = false;
	}
	
	@Override
	public fsConnectionInt getConnection(String theId) throws Exception {
	    // Delegates to the two-argument overload with a null direction.
	    return getConnection(theId, null);
	}

	@Override
	public boolean getIsActive() {
		// Active once at least one config has been added.
		return (itsConfig.size() > 0);
	}

	@Override
	public String getName() {
		return itsMode;
	}
	
	// The methods below are overidden/specialised by subclasses that support connection pools
	@Override
	public void freeConnection(fsConnectionInt theConnection) {
		return;
	}
	@Override
	public void resetPool(String theId) {
		return;
	}
	@Override
	public void resetPool() {
		return;
	}

}
