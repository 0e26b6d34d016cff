package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ApplicationException;

import java.util.Date;

/**
 * Receives the value of one key type from KeyManager when it is registered and whenever the key
 * file changes that key.
 */
public interface KeyListenerInt {

	/**
	 * The listener receives only keys of the type returned here.
	 */
	KeyTypeEnum getKeyType();

	void updatedKey(String theKeyValue, Date theModifiedDate) throws ApplicationException;
}
