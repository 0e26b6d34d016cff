package com.enterprisedt.net.puretls.cert;

import java.util.Vector;

/**
 * <p>Title: CertificateVerifyException</p>
 * <p>Description: Exception thrown from CertificateVerifier</p>
 *
 */
public class CertificateVerifyException extends CertificateException 
{

  /**
   * list of certifcates that failed verification
   */
  private Vector certificates;
 
  /**
   * Constructor
   * @param exceptName message
   * @param certs certificates that failed verification
   */
  public CertificateVerifyException(String exceptName,Vector certs) 
  {
    super(exceptName);
    // A null list can be passed, and is for empty-chain and parse failures, so callers have to
    // check for null.
    this.certificates = certs;
  }

  /**
   * Constructor
   * @param exceptName message
   */
  public CertificateVerifyException(String exceptName)
  {
    // This constructor leaves the certificate list null.
    super(exceptName);
  }

  /**
   * Allow access to the certificate list
   * @return vector of certificates
   */
  public Vector getCertificates()
  {
    return certificates;
  }
}
