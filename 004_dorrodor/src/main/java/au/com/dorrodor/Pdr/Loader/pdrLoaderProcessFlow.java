/*
 * Builds the two nodes that represent the loader and its database in a process flow. The loader
 * node is fixed. The database node's label is built from the current DbHandler's connection
 * parameters, one labelled line per field.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Database.DatabaseConnParams;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowShapeEnum;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowStyleEnum;

/**
 * Builds the process flow nodes for the loader and its database
 */
public class pdrLoaderProcessFlow  {
	/** build loader node */
	public ProcessFlowNode getLoaderNode() {
		return new ProcessFlowNode("pdrLoader", ProcessFlowShapeEnum.rect, "pdrLoader", ProcessFlowStyleEnum.PROCESS);
	}
	
	/** build database node*/
	public ProcessFlowNode getDatabaseNode() {
		// The values are read on each call, so the label reflects the handler active at that
		// moment.
		DatabaseConnParams t_params = DbManager.getDbHandler().getDatabaseConnParams();
		
		StringBuilder t_builder = new StringBuilder();
		
		t_builder.append("Database : ");
		t_builder.append(t_params.DbType);
		
		// Blank fields are left out of the label. For example, host "db1" with a blank port and
		// name gives just "Database : <type>" and "Host : db1" on two lines.
		if (! Util.isBlank(t_params.Host)) {
			t_builder.append("\n");
			t_builder.append("Host : ");
			t_builder.append(t_params.Host);			
		}
		
		if (! Util.isBlank(t_params.Port)) {
			t_builder.append("\n");
			t_builder.append("Port : ");
			t_builder.append(t_params.Port);			
		}
		
		if (! Util.isBlank(t_params.DbName)) {
			t_builder.append("\n");
			t_builder.append("DB Name : ");
			t_builder.append(t_params.DbName);			
		}
		
		// The id "DB" is fixed, so every call returns a node with the same identity and only the
		// label differs.
		return new ProcessFlowNode("DB", ProcessFlowShapeEnum.database, t_builder.toString(), ProcessFlowStyleEnum.PROCESS);
	}	
}
