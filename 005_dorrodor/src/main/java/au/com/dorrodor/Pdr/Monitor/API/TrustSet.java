package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Certificate.CertificateSummary;

import java.util.List;

/**
 * The body of POST /api/SourceCheck/Certificate: the server and the certificates (by serial number) to trust
 */
public class TrustSet
{
	public String Hostname;
	/**
	 * An int, so a body without Port leaves it 0.
	 */
	public int Port;
	public List<CertificateSummary> Certificates;
}
