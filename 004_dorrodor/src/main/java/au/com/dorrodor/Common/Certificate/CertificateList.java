package au.com.dorrodor.Common.Certificate;

import java.util.List;

/**
 * A list of certificates, the body of the web certificate list API.
 */
public class CertificateList
{
	/**
	 * Not initialised, so it is null until a list is assigned.
	 */
	public List<CertificateDetail>	Certificates;
}
