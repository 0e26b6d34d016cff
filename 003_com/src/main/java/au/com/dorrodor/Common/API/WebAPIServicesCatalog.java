/*
 * Serves a public GET at /api/webservices that renders an HTML page describing the application and
 * the web APIs registered with the WebServer. getServicesCatalog writes the page start and a name
 * and version table. It then writes one table with eight header cells and, for each handler, the
 * rows for its GET methods followed by its POST methods. All cells go through addHeader or
 * addData, which pass the text through Util.noNull and wrap it in TH or TD tags. The cell order in
 * buildAPIDetail must therefore match the header order to keep the columns aligned.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHandlerAPIWrapper;
import au.com.dorrodor.Common.Web.WebHandlerAPIWrapperMethod;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebSecurityAuthenticationEnum;
import au.com.dorrodor.Common.Web.WebServer;

import java.util.List;

@WebPath("/api/webservices")
public class WebAPIServicesCatalog {

    /**
     * Builds a separate two-row table whose name and version come from the ApplicationManager
     * singleton's current application.
     */
    private void addApplicationSummary(StringBuilder theBuffer) {
        theBuffer.append("<TABLE>");
        theBuffer.append("<TR>");
        addData(theBuffer, "Application:");
        addData(theBuffer, ApplicationManager.getInstance().getApplication().getAppName());
        theBuffer.append("</TR>");

        theBuffer.append("<TR>");
        addData(theBuffer, "Version:");
        addData(theBuffer, ApplicationManager.getInstance().getApplication().getAppVersion());
        theBuffer.append("</TR>");

        theBuffer.append("</TABLE>");
    }

    /**
     * Emits one header cell; text passes through Util.noNull before it is appended.
     */
    private void addHeader(StringBuilder theBuffer, String theText) {
        theBuffer.append("<TH>");
        theBuffer.append(Util.noNull(theText));
        theBuffer.append("</TH>");
    }

    /**
     * Emits one data cell. Null values such as an absent parameter list still produce a TD, which
     * keeps the row's column count at eight.
     */
    private void addData(StringBuilder theBuffer, String theText) {
        theBuffer.append("<TD>");
        theBuffer.append(Util.noNull(theText));
        theBuffer.append("</TD>");
    }

    /**
     * Writes one row per method the wrapper holds under the given HTTP method name; a null list
     * writes no rows. The second cell repeats theAPIMethod, so GET and POST rows can be told
     * apart.
     */
    private void buildAPIDetail(StringBuilder theBuffer, WebHandlerAPIWrapper theAPIWrapper, String theAPIMethod) {

        List<WebHandlerAPIWrapperMethod> apiList = theAPIWrapper.getMethods(theAPIMethod);
        if (apiList != null) {
            for (WebHandlerAPIWrapperMethod wMethod : apiList) {
                theBuffer.append("<TR>");

                addData(theBuffer, wMethod.path);
                addData(theBuffer, theAPIMethod);

                // A null or empty parameter map gives an empty cell. Otherwise the map values'
                // collection text is used, so names a and b show as "[a, b]". String.join over
                // that one string returns it unchanged.
                if (wMethod.urlPathParamNames == null)
                    addData(theBuffer, null);
                else if (wMethod.urlPathParamNames.size() == 0)
                    addData(theBuffer, null);
                else
                    addData(theBuffer, String.join(",", wMethod.urlPathParamNames.values().toString()));

                // The remaining cells follow the header order: authentication name, auth context,
                // action name, content type, then the admin flag as "true" or "false".
                addData(theBuffer, wMethod.auth.name());
                addData(theBuffer, wMethod.AuthContext);
                addData(theBuffer, wMethod.action.name());
                addData(theBuffer, wMethod.contentType);
                addData(theBuffer, Boolean.valueOf(wMethod.AdminAccessOnly).toString());

                theBuffer.append("</TR>");
            }
        }
    }

    /**
     * PUBLIC authentication means the catalog can be read without a token.
     */
    @WebGET(Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.PUBLIC)
    @WebContent(WebContent.MediaType.TEXT_HTML)
    public String getServicesCatalog() throws Exception {

        StringBuilder htmlContent = new StringBuilder();

        htmlContent.append("<HTML>");
        htmlContent.append("<BODY>");

        htmlContent.append("Web Service API summary");

        htmlContent.append("<BR/>");
        htmlContent.append("<BR/>");
        addApplicationSummary(htmlContent);

        htmlContent.append("<BR/>");
        htmlContent.append("<TABLE>");
        htmlContent.append("<TR>");
        addHeader(htmlContent, "Path");
        addHeader(htmlContent, "Method");
        addHeader(htmlContent, "Parameters");
        addHeader(htmlContent, "Authentication");
        addHeader(htmlContent, "Auth Context");
        addHeader(htmlContent, "Action");
        addHeader(htmlContent, "Content Type");
        addHeader(htmlContent, "Admin Access only");
        htmlContent.append("</TR>");

        // Each handler is processed GET then POST, so one handler's rows stay together and the
        // rows follow the order getHandlers returns.
        for ( WebHandlerAPIWrapper apiWrapper : WebServer.getInstance().getHandlers()) {

            buildAPIDetail(htmlContent, apiWrapper, "GET");
            buildAPIDetail(htmlContent, apiWrapper, "POST");
        }

        htmlContent.append("</TABLE>");

        htmlContent.append("</BODY>");
        htmlContent.append("</HTML>");

        return htmlContent.toString();
    }

}
