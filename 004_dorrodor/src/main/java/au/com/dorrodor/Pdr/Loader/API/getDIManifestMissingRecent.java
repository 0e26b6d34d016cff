/*
 * Returns, as JSON, up to 100 rows of the manifest log in the management schema whose status is
 * neither RECONCILE nor SUCCESS, highest event queue id first. The query tail is built as a
 * string, then ordered and capped by the database handler. DbManager.selectObjects runs it and
 * maps the rows onto pdrManifestRec.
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

class getDIManifestMissingRecent {

	/**
	 * Holds the row list so that the JSON is an object carrying the list rather than a bare array.
	 */
	@SuppressFBWarnings(value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "SIC_INNER_SHOULD_BE_STATIC"})
    private class diManifestStatusWrapper {
		public List<pdrManifestRec> Manifest;
	}
	
	/**
	 * The caller supplies the connection, and this method does not close it. The schema is read
	 * from configuration on each call.
	 */
	@SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification="Prepared statement uses only internal variables. No user suplied data is included. No material SQL injection risk")
	public String loadData(Connection theConn) throws Exception {
		DbHandler db = DbManager.getDbHandler();
		String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();
		
		// Main query
		StringBuilder sb = new StringBuilder();
		// The fragment starts after the select keyword. getSqlRowLimited combines it with the
		// ordering column and the 100-row cap.
		sb.append(" * ");
		sb.append(" from ");
		sb.append(db.getTableReference(schema, "PDR_MANIFEST_LOG"));
		sb.append(" WHERE STATUS NOT IN ('");
		sb.append("RECONCILE");
		sb.append("','");
		sb.append("SUCCESS");
		sb.append("')");
		String endOfQuery = db.getSqlRowLimited(sb.toString(), "EVENT_QUEUE_ID DESC", 100);
		
		diManifestStatusWrapper rv = new diManifestStatusWrapper();

		rv.Manifest = DbManager.selectObjects(theConn, pdrManifestRec.class, schema, "PDR_MANIFEST_LOG", endOfQuery);
		
		return JsonUtilities.toJson(rv);
	
	}
	
}
