/*
 * Pairs one private key alias with public key aliases; the constructor starts the list empty so
 * callers can add to it directly.
 */
package au.com.dorrodor.Common.Certificate;

import java.util.ArrayList;
import java.util.List;

public class CertificateKeyAliases
{
	public String		privateKey;
	public List<String>	publicKey;
	
	public CertificateKeyAliases()
	{
		publicKey=new ArrayList<>();
	}
}
