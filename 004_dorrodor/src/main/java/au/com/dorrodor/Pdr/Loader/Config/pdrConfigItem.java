/*
 * Immutable-style record of one named parameter with its description, group and value, all plain
 * strings.
 */
package au.com.dorrodor.Pdr.Loader.Config;

public class pdrConfigItem          
{
	private String param_name;
	private String description;
        private String param_group;
	private String param_value;

	/**
	 * No setters exist, so an item built here keeps all four fields null.
	 */
	public pdrConfigItem()      
        {
        }
            
        public pdrConfigItem(String param_name, String description, String param_group, String param_value) 
        {
            this.param_name=param_name;
            this.description=description;
            this.param_group=param_group;
            this.param_value=param_value;           
        }
	//getters
	public String getParamName() {
		return param_name;
	}


	public String getDescription() {
		return description;
	}

        /**
         * Private, so the group can be read only inside this class.
         */
        private String getParamGroup() {
		return param_group;
	}

	public String getParamValue() {
		return param_value;
	}

}
