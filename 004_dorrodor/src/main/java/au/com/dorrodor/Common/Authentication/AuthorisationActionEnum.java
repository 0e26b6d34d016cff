package au.com.dorrodor.Common.Authentication;

/**
 * The action a web API method performs, handed to the authorisation provider to resolve the roles
 * that may perform it.
 */
public enum AuthorisationActionEnum {
	/**
	 * These names appear in web method annotations, so renaming one breaks those methods.
	 */
	READ,
	WRITE,
	DELETE
}
