/*
 * XStream-annotated holder mapped to the Authentication element, carrying lists of identity
 * principals and roles; both lists start empty, never null.
 */
package au.com.dorrodor.Common.Authentication;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Authentication")
class authXMLConfig {
	public List<IdentityPrincipal> Users = new ArrayList<IdentityPrincipal>();
	public List<IdentityRole> Roles = new ArrayList<IdentityRole>();
}
