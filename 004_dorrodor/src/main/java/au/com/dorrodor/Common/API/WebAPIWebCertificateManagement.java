/*
 * Serves the admin-only certificate endpoints under /api/web/certificates: a GET that lists
 * certificates as JSON and a POST to delete that removes them by alias. The list call picks its
 * source from the StoreType parameter. SERVER builds a CertificateUtilities over the web server's
 * HTTPS store config, and CLIENT asks the CertificateManager singleton. Deletion always goes
 * through the CertificateManager singleton, whatever store the certificates were listed from.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Certificate.CertificateDetail;
import au.com.dorrodor.Common.Certificate.CertificateList;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Certificate.CertificateUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebServerManager;

@WebPath("/api/web/certificates")
public class WebAPIWebCertificateManagement {

	/**
	 * Return certificate summary list
	 *
	 * @return Certificate list as JSON
	 */
	@WebGET(Action = AuthorisationActionEnum.READ, AdminAccessOnly = true)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getCertificateList(@WebParam(source = "StoreType", mandatory = false, defaultValue = "SERVER", validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theStoreType) throws Exception
	{
		CertificateList rq = new CertificateList();
		// The match ignores case, so "server" also works. Any value other than SERVER or CLIENT
		// leaves Certificates at the new list's initial value rather than raising an error.
		if (theStoreType.equalsIgnoreCase("SERVER")) {
			CertificateStoreConfig aCertificateStore = WebServerManager.getInstance().getConfig().HTTPS;
			CertificateUtilities serverCerts = new CertificateUtilities();
			serverCerts.setCertStoreConfig(aCertificateStore);
			rq.Certificates = serverCerts.getCertificateList();
		}
		else if (theStoreType.equalsIgnoreCase("CLIENT")) {
			rq.Certificates = CertificateManager.getInstance().getCertificateList();			
		}
		
		return JsonUtilities.toJson(rq);
	}

	/**
	 * Remove the certificates from the store
	 *
	 * @return Result message
	 */
	@WebPOST(Action = AuthorisationActionEnum.WRITE, Path = "delete", AdminAccessOnly = true)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String removeCertificates(
		@WebParam(source = "_body", mandatory = true, validator = WebParamValidatorTypeJSON.class) DeleteSet theParams) throws Exception
	{
		String result = null;
		try {
			int deletedCount = 0;
			// A null body or a null Certificates array removes nothing and still reports success,
			// as "Successfully removed [0] certificates".
			if (theParams != null && theParams.Certificates != null) {
				
				// Remove each certificate
				CertificateManager certStore = CertificateManager.getInstance();
				for (CertificateDetail cert : theParams.Certificates) {
					certStore.removeCertificate(cert.Alias);
					// The count rises only after removeCertificate returns. If a removal throws
					// partway through, the certificates already removed stay removed.
					deletedCount++;
				}
			}
			// Return success
			result = "Successfully removed [" + deletedCount + "] certificates"; 
		} catch (Exception e) {
			// Errors become the returned message instead of propagating, so a failure still
			// reaches the caller as a normal response string.
			result = "Failed to remove certificates: " + e.getMessage(); 
		}
		
		return result;		
	}	
}
