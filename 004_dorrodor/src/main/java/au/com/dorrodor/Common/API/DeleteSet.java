package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Certificate.CertificateDetail;

import java.util.List;

/**
 * The JSON body of a certificate removal request.
 */
public class DeleteSet {
	/**
	 * The certificates to remove, one entry per certificate.
	 */
	public List<CertificateDetail> Certificates;
}
