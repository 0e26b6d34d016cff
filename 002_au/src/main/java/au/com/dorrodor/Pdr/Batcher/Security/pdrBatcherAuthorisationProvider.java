/*
 * Derives authorisation roles from the registered batcher handlers. Only handlers whose scheduling
 * mode is API (case-insensitive) and whose service name is not blank contribute roles. resolveRole
 * keeps only the handlers whose service name matches the context id, while getRoleList gathers
 * roles from every such handler. Neither method removes duplicate role names.
 */
package au.com.dorrodor.Pdr.Batcher.Security;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.AuthorisationProviderInt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

import java.util.ArrayList;
import java.util.List;

public class pdrBatcherAuthorisationProvider implements AuthorisationProviderInt
{
	@Override
	public List<String> resolveRole(String contextId, AuthorisationActionEnum action) throws Exception
	{
		List<String> roles = new ArrayList<String>();
		java.util.Collection<pdrBatcherHandlerInt> handlers = pdrBatcherHandlerManager.getInstance().getHandlers();
		for (pdrBatcherHandlerInt handler : handlers)
		{
			// This is API mode
			if (handler.getSchedulingMode().equalsIgnoreCase("API"))
			{
				// This handler has service name configuration
				if (!Util.isBlank(handler.getServiceName()))
				{
					if (handler.getServiceName().equalsIgnoreCase(contextId))
					{
						// Several handlers may share one service name, so their role lists are
						// appended in handler order.
						roles.addAll(handler.getServiceRoles());
					}
				}
			}
		}
		return roles;
	}
	
	@Override
	public String resolveRolesToContext(String token, String username, String adminRole, List<String> roles) throws Exception 
	{
		// No context is derived from the token, user or roles; callers always get null.
		return null;
	}
	
	@Override
	public List<String> getRoleList()
	{
		List<String> roles = new ArrayList<String>();
		java.util.Collection<pdrBatcherHandlerInt> handlers = pdrBatcherHandlerManager.getInstance().getHandlers();
		for (pdrBatcherHandlerInt handler : handlers)
		{
			// This is API mode
			if (handler.getSchedulingMode().equalsIgnoreCase("API"))
			{
				// This handler has service name configuration
				if (!Util.isBlank(handler.getServiceName()))
				{
					roles.addAll(handler.getServiceRoles());
				}
			}
		}
		return roles;
	}
}
