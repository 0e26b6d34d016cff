/*
 * Serves a GET at /api/web/certificates that lists the certificates held in the web server's HTTPS
 * certificate store as JSON. Each call configures a new CertificateUtilities with that store
 * config, wraps the returned list in a CertificateList and serialises it.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Certificate.CertificateList;
import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Certificate.CertificateUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebServer;

@WebPath("/api/web/certificates")
public class WebAPIWebCertificateList {

    /**
     * No Authentication attribute is given, so the WebGET default applies, unlike the endpoints
     * marked PUBLIC.
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getCertificateList() throws Exception {

        CertificateStoreConfig certStoreConfig = WebServer.getInstance().getConfig().HTTPS;

        CertificateUtilities certUtils = new CertificateUtilities();
        // The store config is set before the list is requested, so the utilities are pointed at
        // the HTTPS store.
        certUtils.setCertStoreConfig(certStoreConfig);

        CertificateList certificateList = new CertificateList();
        certificateList.Certificates = certUtils.getCertificateList();

        return JsonUtilities.toJson(certificateList);
    }
}
