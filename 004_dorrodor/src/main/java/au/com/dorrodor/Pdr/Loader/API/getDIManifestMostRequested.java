/*
 * Returns, as JSON, up to 100 manifest log rows with the highest request counts, leaving out rows
 * where the count is null. The query tail is ordered and capped by the database handler, and the
 * rows are mapped onto pdrManifestRec through DbManager.selectObjects.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrManifestRec;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.List;

class getDIManifestMostRequested {

	/**
	 * Wrapper so that the row list is serialised inside an object.
	 */
	@SuppressFBWarnings(value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "SIC_INNER_SHOULD_BE_STATIC"})
    private class diManifestStatusWrapper {
		public List<pdrManifestRec> Manifest;
	}
	

	
	public String loadData(Connection theConn) throws Exception {
		DbHandler db = DbManager.getDbHandler();
		String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();
		
		// Main query
		StringBuilder sb = new StringBuilder();
		sb.append(" * ");
		sb.append(" from ");
		sb.append(db.getTableReference(schema, "PDR_MANIFEST_LOG"));
		// Null counts are excluded here because databases differ in where they place nulls in a
		// descending sort.
		sb.append(" WHERE REQUEST_COUNT is NOT NULL");
		String endOfQuery = db.getSqlRowLimited(sb.toString(), "REQUEST_COUNT DESC", 100);
		
		diManifestStatusWrapper rv = new diManifestStatusWrapper();
		rv.Manifest = DbManager.selectObjects(theConn, pdrManifestRec.class, schema, "PDR_MANIFEST_LOG", endOfQuery);
		
		return JsonUtilities.toJson(rv);
	}
	
}
