package au.com.dorrodor.Common.Certificate;

/**
 * Identifies a certificate by its common name and serial number.
 */
public class CertificateSummary
{
	/**
	 * Both values are plain text and are not checked or normalised here.
	 */
	public String		CommonName;
	public String		SerialNumber;
}
