package au.com.dorrodor.Common.DataVault;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The data vaults of the application, searched in this order:
 * <pre>
 * 		&lt;DataVaults&gt;
 * 		  &lt;DataVault&gt;&lt;Name&gt;...&lt;/Name&gt;&lt;Provider&gt;PROPERTIES_FILE&lt;/Provider&gt;&lt;Reference&gt;...&lt;/Reference&gt;&lt;/DataVault&gt;
 * 		&lt;/DataVaults&gt;
 * </pre>
 */
@XStreamAlias("DataVaults")
public class DataVaultConfig {

    /**
     * DataVault elements sit directly under DataVaults with no wrapping list element; their order
     * is kept and is the search order.
     */
    @XStreamImplicit
    public List<DataVault> DataVaults = new ArrayList<DataVault>();
}
