package au.com.dorrodor.Common.Certificate;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * The details of one certificate, as listed from a keystore or fetched from a server. The
 * certificate object itself is not serialised to JSON; PublicKey carries it as PEM.
 */
public class CertificateDetail
{
	public String		Alias;
	public String		CommonName;
	public String		Issuer;
	public String		SerialNumber;
	public String		Thumbprint;
	public String		Algorithm;
	public Date			ValidFrom;
	public Date			ValidTo;
	public boolean		IsTrusted;
	public String		SubjectAlternativeNames;
	public String		PublicKey;
	/**
	 * transient also leaves it out of Java serialisation, so a deserialised copy has a null Cert.
	 */
	public transient X509Certificate	Cert;
}
