/*
 * Serves a read-only JSON endpoint returning a fixed list of the four transaction type names
 * offered for data interchange. No configuration or database is consulted.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Web API to retrieve 'transaction types' supported by data interchange process
 * 
 */
@WebPath("/api/data_interchange/transaction_types")
public class WebAPIDataInterchangeTransactionTypes
{

   /**
    * Retrieve data interchange transaction types
    *
    **/
   @WebGET(Action = AuthorisationActionEnum.READ)
   @WebContent(WebContent.MediaType.APPLICATION_JSON)
   public String getDataInterchangeTransactionTypes() throws Exception
   {
      // Names are added in a fixed order and the JSON array keeps that order, so callers see
      // INSERT first and DELETE-INSERT last.
      List<String> TransactionTypes = new ArrayList<String>();

      TransactionTypes.add("INSERT");
      TransactionTypes.add("INSERT-UPDATE");
      TransactionTypes.add("UPDATE-INSERT");
      TransactionTypes.add("DELETE-INSERT");

      return JsonUtilities.listToJson(TransactionTypes);
   }
}
