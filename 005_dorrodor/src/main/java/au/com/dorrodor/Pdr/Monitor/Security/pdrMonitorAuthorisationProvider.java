/*
 * Maps the monitored-system grants held by the shared pdrMonitorConfigManager onto authorisation
 * roles. getRoleList collects the role of every grant on every system; resolveRole picks the roles
 * whose grant on one named system allows the requested action. resolveRolesToContext builds the
 * per-session JSON context. It first sets the administrator flag, then keeps only roles that
 * AuthenticationManager reports as active. Next it merges the view and configure rights of active
 * systems per system id, and finally marks which systems have batcher or loader sources.
 */
package au.com.dorrodor.Pdr.Monitor.Security;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.AuthorisationProviderInt;
import au.com.dorrodor.Common.Authentication.IdentityRole;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSystemGrants;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class pdrMonitorAuthorisationProvider implements AuthorisationProviderInt {

    @Override
    public List<String> getRoleList() {
        // Roles are added as found, with no de-duplication, so a role granted on two systems
        // appears twice; systems without grants add nothing.
        List<String> retVal = new ArrayList<>();
        for (pdrMonitorSystem aSystem : pdrMonitorConfigManager.getInstance().getSystems()) {
            if (aSystem.Grants != null) {
                for (pdrMonitorSystemGrants aGrant : aSystem.Grants) {
                    retVal.add(aGrant.Role_Id);
                }
            }
        }
        return retVal;
    }
    
    @SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", 
        justification = "retVal variable is used")
    @Override
    public List<String> resolveRole(String theContext, AuthorisationActionEnum theAction) throws Exception {
        List<String> retVal = new ArrayList<>();
        
        // An unknown context or a system with no grants leaves the result empty, which callers see
        // as no role being allowed.
        pdrMonitorSystem aSystem = pdrMonitorConfigManager.getInstance().getSystem(theContext);
        
        if ((aSystem != null)&&(aSystem.Grants != null)) {
            for (pdrMonitorSystemGrants aGrant : aSystem.Grants) {
                // READ needs view rights, while WRITE and DELETE both need configure rights; any
                // other action adds no role.
                if (theAction == AuthorisationActionEnum.READ) {
                    if (aGrant.canView()) {
                        retVal.add(aGrant.Role_Id);
                    }
                } else if (theAction == AuthorisationActionEnum.WRITE) {
                    if (aGrant.canConfigure()) {
                        retVal.add(aGrant.Role_Id);
                    }
                } else if (theAction == AuthorisationActionEnum.DELETE) {
                    if (aGrant.canConfigure()) {
                        retVal.add(aGrant.Role_Id);
                    }
                }
            }
        }

        return retVal;
    }
    
    /**
     * Reuses the inherited System_Id, Can_View and Can_Configure fields so the merged rights
     * serialise alongside the two source flags.
     */
    @SuppressFBWarnings(value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "SIC_INNER_SHOULD_BE_STATIC"})
    private class SystemsContext extends pdrMonitorSystemGrants {
        public boolean hasBatcher = false;
        public boolean hasLoader = false;
    }
    
    @SuppressWarnings("unused")
    @SuppressFBWarnings(value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "SIC_INNER_SHOULD_BE_STATIC"})
    private class Context {
        public String SessionKey;
        public String Username;
        public boolean IsAdministrator = false;
        public List<SystemsContext> Systems = new ArrayList<>();
    }
    
    @SuppressWarnings("unused")
    @SuppressFBWarnings(value = {"UC_USELESS_OBJECT", "DM_STRING_CTOR", "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
    @Override
    public String resolveRolesToContext(String theSessionKey, String theUsername, String theAdminRole, List<String> theRoles) 
            throws Exception { 
        Context aContext = new Context();
        aContext.SessionKey = theSessionKey;
        aContext.Username = theUsername;
        
        List<IdentityRole> activeIdRoleList = 
            AuthenticationManager.getInstance().getRoles();

        pdrMonitorConfigManager aConfigMgr = pdrMonitorConfigManager.getInstance();

        /* Resolve roles to systems */
        Map<String, SystemsContext> systemGrants = new HashMap<>();

        // The admin flag must be known before the grant loop, because an administrator takes every
        // viewable or configurable grant on active systems, not just grants naming their own
        // roles. For example, roles ["ADMIN","OPS"] with admin role "admin" set the flag through
        // the case-insensitive match.
        for (String aRole : theRoles) {
            if (aRole.equalsIgnoreCase(theAdminRole)) {
                aContext.IsAdministrator = true;
            }
        }
        
        for (String aRole : theRoles) {
            /* Check if role is suspended */
            boolean isActive = false;
            // A role absent from the identity list stays inactive; if several entries match, the
            // last one decides. An administrator still needs at least one active role, or no
            // system is added.
            for (IdentityRole aIdRole : activeIdRoleList) {
                if (aIdRole.Role_Id.equalsIgnoreCase(aRole)) {
                    isActive = aIdRole.getIsActive();
                }
            }
            
            if (isActive) {
                for (pdrMonitorSystem aSystem : aConfigMgr.getSystems()) {
                    if ((Util.intToBoolean(aSystem.Is_Active))&&(aSystem.Grants != null)) {
                        for (pdrMonitorSystemGrants aSystemGrant : aSystem.Grants) {
                            if ((aSystemGrant.canView())||(aSystemGrant.canConfigure())) {
                                if ((aSystemGrant.Role_Id.equalsIgnoreCase(aRole))||(aContext.IsAdministrator)) {
                                    // Entries are keyed by exact System_Id, so grants from several
                                    // roles on one system merge into one entry. Rights are only
                                    // ever raised to true, never cleared: a view-only grant plus a
                                    // configure grant yields both.
                                    SystemsContext aSysContext = systemGrants.get(aSystemGrant.System_Id);
                                    if (aSysContext == null) {
                                        aSysContext = new SystemsContext();
                                        aSysContext.System_Id = new String(aSystemGrant.System_Id);
                                        systemGrants.put(aSysContext.System_Id, aSysContext);
                                    }
                                    if (aSystemGrant.canConfigure()) {
                                        aSysContext.Can_Configure = Util.booleanToInt(true);
                                    } 
                                    if (aSystemGrant.canView()) {
                                        aSysContext.Can_View = Util.booleanToInt(true);
                                    } 
                                }
                            }
                        }
                    }
                }
            }
        }

        /* Determine if batcher and loader sources exist */
        List<pdrMonitorSource> sources = aConfigMgr.getSources();
        // Matching of source system ids and app names ignores case; a system with no matching
        // source keeps both flags false.
        for (SystemsContext systemGrant : systemGrants.values()) {
            for (pdrMonitorSource aSource : sources) {
                if (systemGrant.System_Id.equalsIgnoreCase(aSource.System_Id)) {
                    if (aSource.App_Name.equalsIgnoreCase("pdrBatcher")) {
                        systemGrant.hasBatcher = true;
                    } 
                    if (aSource.App_Name.equalsIgnoreCase("pdrLoader")) {
                        systemGrant.hasLoader = true;
                    }
                }
            }
        }

        // The list follows HashMap iteration order, not the order of systems in the configuration.
        aContext.Systems = new ArrayList<>(systemGrants.values());

        return JsonUtilities.toJson(aContext);
    }

}
