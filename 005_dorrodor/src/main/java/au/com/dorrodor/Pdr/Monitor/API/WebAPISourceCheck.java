/*
 * Admin-only checks on a monitored source's connection. Protocol reports what
 * pdrMonitorConfigManager.validateProtocol finds at a host and port, and Version runs
 * validateSource with a caller-supplied API key. Certificate re-runs the protocol probe and trusts
 * chosen certificates from it. Protocol and Certificate first look up a stored source by host and
 * port, and fall back to a bare source holding only those two values, so both also work for hosts
 * not yet saved.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Certificate.CertificateDetail;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.CertificateSummary;
import au.com.dorrodor.Common.Certificate.WebServerConnectivity;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

/**
 * <p>
 * This class implements the PDR Web API functions for checking pdrMonitorSource connectivity and certificates
 * </p>
 *
 */

@WebPath("/api/SourceCheck")
public class WebAPISourceCheck {
	

    @WebGET(AdminAccessOnly=true, Action=AuthorisationActionEnum.READ, Path="Protocol")
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getProtocol(
    		@WebParam(source="Hostname", mandatory=true, validatorParam=WebParamValidationEnum.STR_HOSTNAME)
    		String theHost,
            @WebParam(source="Port", mandatory=true, validatorParam=WebParamValidationEnum.POSITIVE)
    		int thePort
    ) throws Exception 
	{
		pdrMonitorConfigManager mgr = null;
		try {
			mgr = pdrMonitorConfigManager.getInstance();
			// A saved source with this host and port is used as stored, so its other settings
			// reach the probe; otherwise the new source below carries only Hostname and Port.
			pdrMonitorSource source = mgr.getSource(theHost, thePort);
			if (source == null) {
				source = new pdrMonitorSource();
				source.Hostname = theHost;
				source.Port = thePort;
			}
			return JsonUtilities.toJson(mgr.validateProtocol(source));
		}
		finally {
		}
	}

    @WebPOST(AdminAccessOnly=true, Action=AuthorisationActionEnum.WRITE, Path="Certificate")
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String trustCertificate(@WebParam(source="_body", mandatory=true, validator=WebParamValidatorTypeJSON.class) TrustSet ts) throws Exception {
        String theResult = null;
        pdrMonitorConfigManager mgr = null;
		try {
			mgr = pdrMonitorConfigManager.getInstance();
			pdrMonitorSource source = mgr.getSource(ts.Hostname, ts.Port);
			if (source == null) {
				source = new pdrMonitorSource();
				source.Hostname = ts.Hostname;
				source.Port = ts.Port;
			}
			// The certificates trusted below come only from this live probe; each
			// CertificateSummary in the request just picks one of them by serial number.
			WebServerConnectivity results = mgr.validateProtocol(source);
			StringBuilder code = new StringBuilder();
			code.append("Found no new certificates to trust");
			int count = 0;
	        if (ts.Certificates != null) {
	        	for (CertificateSummary sum : ts.Certificates) {
	        		for (CertificateDetail det : results.Certificates) {
	        			// Serial numbers match ignoring case, and every matching pair is trusted
	        			// and counted, so a summary matching two returned certificates adds two. A
	        			// parsed x509 Cert is used in preference to the PublicKey string.
	        			if (det.SerialNumber.equalsIgnoreCase(sum.SerialNumber)) {
	        				CertificateManager cm = CertificateManager.getInstance();
	        				if (det.Cert != null) {
	        					cm.addTrustedCertificate(sum.CommonName, det.Cert);
	        				}
	        				else if (Util.isNotBlank(det.PublicKey)) {
	        					cm.addTrustedCertificate(sum.CommonName, det.PublicKey);
	        				}
	        				else {
	        					// This lands in the catch below, so certificates trusted earlier
	        					// in the same loop stay trusted while the reply reports failure.
	        					throw new Exception ("Missing x509 certificate or PEM string");
	        				}
	        				count++;
	        			}
	        		}
	        	}
	        }
	        code.setLength(0);
	        // With two summaries of which one matches, count is 1 and the reply reads
	        // "Successfully trusted 1 new certificates"; a null Certificates list gives 0.
	        code.append("Successfully trusted ").append(count).append(" new certificates");
	        theResult =  code.toString();
		}
		catch (Exception e) {
        	theResult = "Failed to add certificate trusts: " + e.getMessage();
		}
		finally {
        }
		return theResult;
    }

    @WebGET(AdminAccessOnly=true, Action=AuthorisationActionEnum.READ, Path="Version")
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSourceCheckVersion(
    		@WebParam(source="Hostname", mandatory=true, validatorParam=WebParamValidationEnum.STR_HOSTNAME)
    		String theHost,
    		@WebParam(source="API_Key", mandatory=true, validatorParam=WebParamValidationEnum.STR_HEX_KEY)
    		String theAPIKey,
            @WebParam(source="Port", mandatory=true, validatorParam=WebParamValidationEnum.POSITIVE)
    		int thePort,
            @WebParam(source="Encrypted", mandatory=true, validatorParam=WebParamValidationEnum.BOOLEAN)
    		boolean isEncrypted
    ) throws Exception 
	{
		pdrMonitorConfigManager mgr = null;
		try {
			mgr = pdrMonitorConfigManager.getInstance();
			// Unlike Protocol, no stored source is looked up: the check uses only the request's
			// host, port, key and encryption flag, which Util.booleanToInt converts to the int
			// that IsHttps holds.
			pdrMonitorSource source = new pdrMonitorSource();
			source.Hostname = theHost;
			source.Port = thePort;
			source.API_Key = theAPIKey;
			source.IsHttps = Util.booleanToInt(isEncrypted);
			return JsonUtilities.toJson(mgr.validateSource(source));
		}
		finally {
		}
	}
}
