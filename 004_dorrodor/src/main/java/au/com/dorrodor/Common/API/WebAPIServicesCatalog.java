/*
 * Renders a public HTML page describing every GET and POST method registered with the
 * WebServerManager's handlers, preceded by the application name and version. getServicesCatalog
 * gathers one catalog item per registered method through buildAPIDetail and optionally sorts them
 * by a caller-supplied list of columns. It then writes a header row and one table row per item
 * using the addHeader and addData cell helpers.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHandlerAPIWrapper;
import au.com.dorrodor.Common.Web.WebHandlerAPIWrapperMethod;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebSecurityAuthenticationEnum;
import au.com.dorrodor.Common.Web.WebServerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@WebPath("/api/webservices")
public class WebAPIServicesCatalog
{
    /**
     * Writes a two-row table of application name and version read from ApplicationManager. It
     * appends into the caller's builder, so it must be called between the page's opening and
     * closing tags.
     */
    private void addApplicationSummary(StringBuilder sb)
    {
        
        sb.append("<TABLE>");
        
        sb.append("<TR>");
        addData(sb, "Application:");
        addData(sb, ApplicationManager.getInstance().getApplication().getAppName());
        sb.append("</TR>");
        
        sb.append("<TR>");
        addData(sb, "Version:");
        addData(sb, ApplicationManager.getInstance().getApplication().getAppVersion());
        sb.append("</TR>");
                
        sb.append("</TABLE>");
    }
    
    /**
     * Header and data cells both pass the text through Util.noNull before wrapping it in TH or TD
     * tags.
     */
    private void addHeader(StringBuilder sb, String theText)
    {
        sb.append("<TH>");
        sb.append(Util.noNull(theText));
        sb.append("</TH>");
    }

    
    private void addData(StringBuilder sb, String theText)
    {
        sb.append("<TD>");
        sb.append(Util.noNull(theText));
        sb.append("</TD>");
    }
    
    /**
     * Produces one catalog item for each method the wrapper registers under the given HTTP verb; a
     * null method list yields an empty result.
     */
    private List<WebAPIServicesCatalogItem> buildAPIDetail(WebHandlerAPIWrapper theAPI, String theMethod)
    {
        List<WebAPIServicesCatalogItem> aResult = new ArrayList<>();
        List<WebHandlerAPIWrapperMethod> aList = theAPI.getMethods(theMethod);
        if (aList != null)
        {
            for (WebHandlerAPIWrapperMethod apim : aList)
            {
                WebAPIServicesCatalogItem aie = new WebAPIServicesCatalogItem();
                aie.Path = apim.path;
                aie.Method = theMethod;
                if (apim.urlPathParamNames != null && apim.urlPathParamNames.size() > 0)
                    aie.Parameters = String.join(",", apim.urlPathParamNames.values().toString());
                aie.Authentication = apim.auth.name();
                aie.AuthContext = apim.AuthContext;
                aie.Action = apim.action.name();
                aie.ContentType = apim.contentType;
                aie.AdminAccessOnly = apim.AdminAccessOnly;
                aie.HandlerClass = apim.clazz.getName();
                aie.HandlerMethod = apim.method.getName();
                aie.returnCode = apim.returnCode;
                
                aResult.add(aie);
            }
        }
    
        return aResult;
    }


    /**
     * Public GET; the optional sort parameter is a comma-delimited list of column names.
     */
    @WebGET(Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.PUBLIC)
    @WebContent(WebContent.MediaType.TEXT_HTML)
    public String getServicesCatalog(@WebParam(source = "sort", mandatory=false, validatorParam = WebParamValidationEnum.STR_COMMA_DELIMITED_LIST) String theSortOrder) throws Exception
    {
        String json = null;

        List<WebAPIServicesCatalogItem> aList = new ArrayList<>();
        // Each handler contributes its GET items and then its POST items, which is the order shown
        // when no sort is given.
        for (WebHandlerAPIWrapper wrapper : WebServerManager.getInstance().getHandlers())
        {
            aList.addAll(buildAPIDetail(wrapper, "GET"));
            aList.addAll(buildAPIDetail(wrapper, "POST"));
        }

        if (!Util.isBlank(theSortOrder))
        {
            // Collections.sort is stable, so items equal on every requested column keep the
            // collection order built above.
            Collections.sort(aList, new Comparator<WebAPIServicesCatalogItem>()
            {
                @Override
                public int compare(WebAPIServicesCatalogItem api1, WebAPIServicesCatalogItem api2)
                {
                    int aResult = 0;
                    
                    // Columns are matched case-insensitively and compared in the order given until
                    // one differs; unrecognised names are skipped. For example, sort=path,method
                    // on two items at the same path compares GET with POST and places GET first.
                    // The list is split again on every comparison.
                    String[] cols = Util.getColumns(theSortOrder, ',');
                    for (String col : cols)
                    {
                        if (col.equalsIgnoreCase("HandlerClass"))
                            aResult = api1.HandlerClass.compareTo(api2.HandlerClass);
                        else if (col.equalsIgnoreCase("HandlerMethod"))
                            aResult = api1.HandlerMethod.compareTo(api2.HandlerMethod);
                        else if (col.equalsIgnoreCase("Path"))
                            aResult = api1.Path.compareTo(api2.Path);
                        else if (col.equalsIgnoreCase("Method"))
                            aResult = api1.Method.compareTo(api2.Method);
                        
                        if (aResult != 0)
                            break;
                    }
                    
                    return aResult;
                }
            });
        }
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("<HTML>");
        sb.append("<BODY>");
        
        sb.append("Web Service API summary");
        sb.append("<BR/>");
        sb.append("<BR/>");
        
        addApplicationSummary(sb);
        
        sb.append("<BR/>");
        
        sb.append("<TABLE>");
        
        // Header cells must stay in the same order as the addData calls in the row loop, or
        // columns will be mislabelled.
        sb.append("<TR>");
        
        addHeader(sb, "Path");
        addHeader(sb, "Method");
        addHeader(sb, "Parameters");
        addHeader(sb, "Authentication");
        addHeader(sb, "Auth Context");
        addHeader(sb, "Action");
        addHeader(sb, "Content Type");
        addHeader(sb, "Admin Access only");
        addHeader(sb, "Handler Class");
        addHeader(sb, "Handler Method");
        
        sb.append("</TR>");
        
        for (WebAPIServicesCatalogItem ie : aList)
        {
            sb.append("<TR>");

            addData(sb, ie.Path);
            addData(sb, ie.Method);
            addData(sb, ie.Parameters);
            addData(sb, ie.Authentication);
            addData(sb, ie.AuthContext);
            addData(sb, ie.Action);
            addData(sb, ie.ContentType);
            // AdminAccessOnly is shown as the text true or false.
            addData(sb, Boolean.valueOf(ie.AdminAccessOnly).toString());
            addData(sb, ie.HandlerClass);
            addData(sb, ie.HandlerMethod);
            
            sb.append("</TR>");
        }

        sb.append("</TABLE>");
        
        sb.append("</BODY>");
        sb.append("</HTML>");

        
        // The HTML string is returned as built, with the TEXT_HTML content type declared on the
        // method.
        json = sb.toString();
        
        return json;
    }    
}
