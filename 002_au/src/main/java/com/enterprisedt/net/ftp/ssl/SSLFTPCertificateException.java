package com.enterprisedt.net.ftp.ssl;

import org.bouncycastle.asn1.x509.Certificate;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

/**
 * Exception type thrown when there is an error with the certificates provided by 
 * the server. 
 */
public class SSLFTPCertificateException extends SSLFTPException {

	/**
	 * Holds only SSLFTPCertificate instances, which printCertificates relies on when it casts each
	 * element.
	 */
	private Vector certificateList = new Vector();
	
	/**
	 * Construct certificate exception with a message describing the exception.
	 * @param message description of exception.
	 */
	public SSLFTPCertificateException(String message) {
		super(message);
	}

	/**
	 * Construct certificate exception with a message describing the exception,
	 * and a vector of certificates.
	 * @param message description of exception.
	 * @param certificates certificates related to the exception.
	 */
	public SSLFTPCertificateException(String message, Vector certificates) {
		super(message);
		
		// Each element is converted to SSLFTPCertificate, or skipped with a warning on stderr when
		// it is neither supported type.
		for (Iterator iterator = certificates.iterator(); iterator.hasNext();) {
			Object obj = iterator.next();
			
			if(obj instanceof SSLFTPCertificate){
				certificateList.add(obj);
			} else if (obj instanceof Certificate) {
				try {
					// A Bouncy Castle certificate that cannot be read makes the exception
					// constructor throw Error instead.
					certificateList.add(new SSLFTPCertificate(
							(Certificate) obj));
				} catch (Exception ex) {
					throw new Error(ex.getMessage());
				}
			} else {
				System.err.println("Warning: Unknown certificate type: " + 
						obj.getClass().getName());
			}
		}
	}

	/**
	 * Get the exception message.
	 * @return exception message.
	 */
	public String getMessage()
	{
		// The hint is appended only when certificates were attached, so the plain message is
		// unchanged otherwise.
		if (certificateList.size() > 0) {
			return super.getMessage() + 
				" (use SSLFTPCertificateException.printCertificates to view certificates.)";
		} else {
			return super.getMessage();
		}
	}

	/**
	 * Return the vector of certificates which caused the problem.
	 * @return vector of SSLFTPCertificate.
	 */
	public Vector getCertificates()
	{
		return certificateList;
	}
	
	/**
	 * Print the certificates which caused the problem to STDERR.
	 *
	 */
	public void printCertificates()
	{
		printCertificates(System.err);
	}
	
	/**
	 * Print the certificates which caused the problem to the given 
	 * stream.
	 */
	public void printCertificates(PrintStream pStr) 
	{
		try
		{
		    // Each certificate is written through writePEM(OutputStream). The first IOException
		    // stops the loop, and its stack trace goes to the same stream.
		    for (int i = 0; i < certificateList.size(); i++) {
				((SSLFTPCertificate)certificateList.
						elementAt(i)).writePEM(pStr);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace(pStr);
		}
	}
	
	/**
	 * Print the certificates which caused the problem to the given 
	 * writer.
	 */
	public void printCertificates(PrintWriter pWriter) 
	{
		try
		{
		    for (int i = 0; i < certificateList.size(); i++) {
				((SSLFTPCertificate)certificateList.
						elementAt(i)).writePEM(pWriter);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace(pWriter);
		}
	}
}
