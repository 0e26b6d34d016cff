package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

/**
 * Replaces the HMAC key of this application with the hex key posted as the request body (the
 * Monitor's key cycling). The key file is rewritten and the web server takes the new key through
 * its key listener.
 */
@WebPath("/api/web/hmackey")
public class WebAPIWebHMACKeyManagement
{
    /**
     * Only admins may call it, as a WRITE action; the mandatory body must pass hex key validation
     * before this method runs.
     */
    @WebPOST(AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String updateHMACKey(@WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.STR_HEX_KEY) String theNewKey) throws Exception
    {
        // The success text is returned only if updateHMACKey did not throw.
        KeyManager.getInstance().updateHMACKey(theNewKey);
        return "Successfully updated HMAC key";
    }
}
