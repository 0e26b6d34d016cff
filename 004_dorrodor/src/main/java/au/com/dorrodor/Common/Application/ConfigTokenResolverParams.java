package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * Class for parameters for resolving configuration strings with tokens to produce configuration strings.
 * 
 * Use this class instead of overloading the ConfigTokenResolver.process method, which will be used
 * for simple string resolution.
 *
 * Chained parameter method style makes it convenient to setup required parameters.
 *
 */
public class ConfigTokenResolverParams {

	private String Text;
	private Map<String, String> ParameterList;
	private boolean MaskOutput;
	
	public ConfigTokenResolverParams(String theText) {
		this.Text = theText;
		// Keys are stored without regard to case, so a later putAll overwrites an earlier entry
		// whose key differs only in case.
		this.ParameterList = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		this.MaskOutput = false;
	}
	
	public ConfigTokenResolverParams addFile(fsFileInfo theFile){
		if (theFile!=null)
			this.ParameterList.putAll(theFile.getParameterList());
		return this;
	}

	public ConfigTokenResolverParams addParameters(Map<String, String> theParameterList) {
		if (theParameterList!=null)
			this.ParameterList.putAll(theParameterList);
		return this;
	}

	/**
	 * Despite the name, this only turns on masking of resolved values in debug logs; it does not
	 * change the log level.
	 */
	public ConfigTokenResolverParams setLogAtTrace() {
		this.MaskOutput = true;
		return this;
	}

	public String getText() {
		return this.Text;
	}
	
	public Map<String, String> getParameterList() {
		return this.ParameterList;
	}

	public boolean getMaskOutput() {
		return this.MaskOutput;
	}
}
