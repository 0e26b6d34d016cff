/*
 * One identity event row in the user events table. IdentityProviderBase.recordUserEvent fills it
 * from the token and request headers and upserts it, and getUserEvents maps rows back into it.
 */
package au.com.dorrodor.Common.Authentication;

import java.util.Date;

public class IdentityEventAudit {
	
	private String UserId;
	private Date   EventDate;
	/**
	 * Holds the name of an IdentityEventTypeEnum constant, such as "LOGIN".
	 */
	private String EventType;
	private String SourceIPAddress;
	private String BrowserType;
	/**
	 * Holds the token's roles joined by commas, such as "A,B", or "" when there are none.
	 */
	private String UserRoles;
	private String EventDetails;
	
	
	public String getUserId() {
		return UserId;
	}
	public void setUserId(String userId) {
		UserId = userId;
	}
	public Date getEventDate() {
		return EventDate;
	}
	/**
	 * Despite the parameter name, this stores the date of any event type.
	 */
	public void setEventDate(Date loginDate) {
		this.EventDate = loginDate;
	}
	public String getEventType() {
		return EventType;
	}
	public void setEventType(String eventType) {
		EventType = eventType;
	}
	public String getSourceIPAddress() {
		return SourceIPAddress;
	}
	public void setSourceIPAddress(String sourceIPAddress) {
		SourceIPAddress = sourceIPAddress;
	}
	public String getBrowserType() {
		return BrowserType;
	}
	public void setBrowserType(String browserType) {
		BrowserType = browserType;
	}
	public String getUserRoles() {
		return UserRoles;
	}
	public void setUserRoles(String userRoles) {
		UserRoles = userRoles;
	}
	public String getEventDetails() {
		return EventDetails;
	}
	public void setEventDetails(String eventDetails) {
		EventDetails = eventDetails;
	}		
}
