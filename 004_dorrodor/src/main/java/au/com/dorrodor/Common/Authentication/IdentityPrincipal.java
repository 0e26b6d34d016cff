/*
 * A user row from the users table, written to XML as a User element, together with the roles
 * granted to it.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.JSON.JsonExclude;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XStreamAlias("User")
public class IdentityPrincipal  {
    @XStreamAlias("UserId")
    @XStreamAsAttribute
    public String User_Id;
    /**
     * Excluded from JSON output, but still written as an XML attribute.
     */
    @XStreamAsAttribute
    @JsonExclude
    public String Password;
    @XStreamAlias("IsActive")
    @XStreamAsAttribute
    public int    Is_Active;
    public Date   CreationDate;
    public Date   PasswordChangedDate;
    /**
     * loadData fills this from the grants table; createUser turns each entry into a grant row.
     */
    public List<IdentityRole> Roles = new ArrayList<IdentityRole>();
}
