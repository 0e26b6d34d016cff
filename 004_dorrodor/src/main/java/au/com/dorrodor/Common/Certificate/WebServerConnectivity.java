package au.com.dorrodor.Common.Certificate;

import java.util.List;

/**
 * Whether a server port is listening, and the certificates its TLS handshake presented.
 */
public class WebServerConnectivity
{
	public boolean					PortIsActive;
	/**
	 * Not initialised here, so it stays null until assigned.
	 */
	public List<CertificateDetail>	Certificates;
}
