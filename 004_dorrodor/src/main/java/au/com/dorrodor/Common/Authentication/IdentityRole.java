/*
 * Holds one role assignment, which XStream writes as a Role element with RoleId and IsActive
 * attributes; the active flag is stored as an int and read back as a boolean.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Role")
public class IdentityRole {

    public IdentityRole()
    {}

    //role details
    @XStreamAsAttribute
    @XStreamAlias("RoleId")
    public String Role_Id;

    @XStreamAsAttribute
    @XStreamAlias("IsActive")
    public int Is_Active;

    public boolean getIsActive()
    {
        return Util.intToBoolean(Is_Active);
    }

}
