package com.enterprisedt.net.ftp.ssl;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import com.enterprisedt.net.puretls.PEMUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

/**
 * Represents an X509 certificate, either used during SSL negotiation
 * with the FTP server, or in the SSLFTPCertificateStore used to verify
 * a server.
 */
public class SSLFTPCertificate 
{

	/**
	 * Represents an x500 style distinguished name as used in x509
	 * certificates.
	 */
	public static class DistinguishedName
	{
	    private byte[] der;
		private String commonName;
		private String organisationName;
		private String organisationalUnit;
		private String locality;
		private String state;
		private String country;
		
		/**
		 * Create a new distinguished name from an X500 name.
		 * @param dn the X500 name.
		 * @throws SSLFTPException on failure to read the name.
		 */
		private DistinguishedName(X500Name dn) throws SSLFTPException 
		{
		    // get der encoding
		    if (dn == null)
		        return;
		    try
		    {
		        // A null name leaves der and every field null, so getDER and each getter then
		        // return null.
		        der = dn.getEncoded("DER");
		    }
		    catch (IOException ex)
		    {
		        throw new SSLFTPException(
		                "Failed to parse distinguished name: " + 
		                ex.getMessage());
		    }
		    RDN rdns[];
		    
		    // Common Name
		    rdns = dn.getRDNs(BCStyle.CN);
		    if (rdns != null && rdns.length > 0)
		    {
		        // Only the first RDN of each attribute type is kept, so a second CN or OU in the
		        // name is ignored.
		        commonName = firstValue(rdns[0]);
		    }
		    rdns = dn.getRDNs(BCStyle.O);
		    if (rdns != null && rdns.length > 0)
		    {
		        organisationName = firstValue(rdns[0]);
		    }
		    rdns = dn.getRDNs(BCStyle.OU);
		    if (rdns != null && rdns.length > 0)
		    {
		        organisationalUnit = firstValue(rdns[0]);
		    }
		    rdns = dn.getRDNs(BCStyle.L);
		    if (rdns != null && rdns.length > 0)
		    {
		        locality = firstValue(rdns[0]);
		    }
		    rdns = dn.getRDNs(BCStyle.ST);
		    if (rdns != null && rdns.length > 0)
		    {
		        state = firstValue(rdns[0]);
		    }
		    rdns = dn.getRDNs(BCStyle.C);
		    if (rdns != null && rdns.length > 0)
		    {
		        country = firstValue(rdns[0]);
		    }
		}

		/**
		 * Returns null when the RDN holds no attribute. For a multi-valued RDN only its first
		 * attribute is read.
		 */
		private String firstValue(RDN rdn)
		{
		    if (rdn == null || rdn.getFirst() == null)
		        return null;
		    else
		        return rdn.getFirst().getValue().toString();
		}
		
		/**
		 * Returns the held array itself, so changes by the caller alter this name's encoding.
		 */
		public byte[] getDER()
		{
		    return der;
		}
		
		/**
		 * The country name
		 * @return country name.
		 */
		public String getCountry() 
		{
			return country;
		}

		/**
		 * The locality name (e.g. city)
		 * @return locality name.
		 */
		public String getLocality() 
		{
			return locality;
		}

		/**
		 * The organisational unit
		 * @return organisational unit.
		 */
		public String getOrganisationalUnit() 
		{
			return organisationalUnit;
		}

		/**
		 * The organisation name
		 * @return organisation name.
		 */
		public String getOrganisationName() 
		{
			return organisationName;
		}

		/**
		 * The state.
		 * @return state.
		 */
		public String getState() 
		{
			return state;
		}

		/**
		 * The common name.
		 * @return common name.
		 */
		public String getCommonName() 
		{
			return commonName;
		}		
	}

	/**
	 * Represents an extension to the X509 certificate.
	 */
	public static class CertificateExtension
	{
		private ASN1ObjectIdentifier oid;
		private boolean critical;
		private byte[] value;
		
		private CertificateExtension(Extension ext)
		{
			oid = ext.getExtnId();
			critical = ext.isCritical();
			// These are the contents of the extnValue OCTET STRING, i.e. the DER encoding of the
			// extension's inner value, not the OCTET STRING wrapper.
			value = ext.getExtnValue().getOctets();
		}
		
		/**
		 * Is this extension critical?
		 * @return if extension is critical.
		 */
		public boolean isCritical() 
		{
			return critical;
		}
		
		/**
		 * Get the OID for this certificate extension.
		 * @return DER encoded OID for this extension.
		 */
		public byte[] getOID()
		{
		    try
		    {
		        // The encoding includes the OID tag and length bytes, not only the arcs. Returns
		        // null if encoding fails.
		        return oid.getEncoded();
		    }
		    catch (IOException ex)
		    {
		        return null;
		    }
		}

		/**
		 * Get the value for this certificate extension.
		 * @return DER encoded value for this extension.
		 */
		public byte[] getValue()
		{
		    return value;
		}
	}
	
	private Certificate certificate;
	private byte certDER[];
	private BigInteger serialNumber;
	private DistinguishedName subjectName;
	private DistinguishedName issuerName;
	private Date validFrom;
	private Date validUntil;
	private Vector extensions;
	
	/**
	 * Create a new SSL certificate from a parsed X509 certificate structure.
	 * @param cert the parsed certificate
	 * @throws SSLFTPCertificateException if the certificate could not be read
	 */
	SSLFTPCertificate(Certificate cert) throws SSLFTPCertificateException 
	{
		initialize(cert);
	}

	/**
	 * Create a new SSL certificate from the raw DER-encoded certificate
	 * @param cert the DER-encoded certificate
	 * @throws SSLFTPCertificateException if the certificate could not be parsed
	 */
	SSLFTPCertificate(byte[] cert) throws SSLFTPCertificateException 
	{
		try
        {
		    // Any exception from parsing, including runtime ones, is reported as
		    // SSLFTPCertificateException with the parser's message.
		    initialize(Certificate.getInstance(cert));
        }
        catch (Exception ex)
        {
            throw new SSLFTPCertificateException(
                    "Failed to parse certificate: " + ex.getMessage());
        }
	}
	
	/**
	 * Create a new SSL certificate from a standard Java certificate
	 * @param cert the Java certificate
	 * @throws SSLFTPCertificateException if the certificate could not be parsed
	 */
	public SSLFTPCertificate(java.security.cert.Certificate cert) 
	throws SSLFTPCertificateException 
	{
		try
		{
			// As above, but only the underlying message is kept.
			initialize(Certificate.getInstance(cert.getEncoded()));
		}
		catch (Exception ex)
		{
			throw new SSLFTPCertificateException(ex.getMessage());
		}
	}
	
	private void initialize(Certificate cert) 
	throws SSLFTPCertificateException 
	{
		try
		{
		    certificate = cert;
		    // certDER is taken once here; equals, writePEM and the store's export all work from
		    // these bytes.
		    certDER = certificate.getEncoded("DER");
		    serialNumber = certificate.getSerialNumber().getValue();
		    // A certificate without a subject or issuer leaves that name null, so callers such as
		    // toString must check for null.
		    if (certificate.getSubject() != null)
		    {
	            try
	            {
	                subjectName = new DistinguishedName(
	                        certificate.getSubject());
	            }
	            catch (SSLFTPException ex)
	            {
	                throw new SSLFTPCertificateException(
	                        "Certificate has invalid subject name: " + 
	                        ex.getMessage());
	            }
		    }
            if (certificate.getIssuer() != null)
	        {
	            try
	            {
	                issuerName = new DistinguishedName(
	                        certificate.getIssuer());
	            }
	            catch (SSLFTPException ex)
	            {
	                throw new SSLFTPCertificateException(
	                        "Certificate has invalid issuer name: " + 
	                        ex.getMessage());
	            }
	        }
		    validFrom = certificate.getStartDate().getDate();
		    validUntil = certificate.getEndDate().getDate();
	        // extensions is always set, even when the certificate has none, so getExtensions never
	        // returns null after construction. Entries follow the order of getExtensionOIDs.
	        extensions = new Vector();
		    Extensions exts = 
		        certificate.getTBSCertificate().getExtensions();
		    if (exts != null)
		    {
		        ASN1ObjectIdentifier oids[] = exts.getExtensionOIDs();
		        for (int i=0; i < oids.length; i++)
		        {
		            Extension ext = exts.getExtension(oids[i]);
		            extensions.add(new CertificateExtension(ext));
		        }
		    }
		}
        catch (IOException ex)
        {
            throw new SSLFTPCertificateException(
                    "Failed to initialize certificate: " + ex.getMessage());
        }
	}
	
	/**
	 * The raw certificate.
	 * @return raw certificate.
	 */
	Certificate getCertificate() {
		return certificate;
	}

	/**
	 * The certificate in DER encoded form.
	 * @return DER encoded certificate.
	 */
    public byte[] getCertDER()
    {
        return certDER;
    }
    
    /**
	 * The certificate extensions.
	 * @return vector of CertificateExtension.
	 */
	public Vector getExtensions() {
		return extensions;
	}

	/**
	 * The issuer of the certificate.
	 * @return issuer of the certificate.
	 */
	public DistinguishedName getIssuerName() {
		return issuerName;
	}

	/**
	 * Serial number.
	 * @return serial number.
	 */
	public BigInteger getSerial() {
		return serialNumber;
	}

	/**
	 * The subject the certificate is issued to.
	 * @return subject name.
	 */
	public DistinguishedName getSubjectName() {
		return subjectName;
	}

	/**
	 * The date after which the certificate is no longer valid.
	 * @return certificate valid until date.
	 */
	public Date getValidityNotAfter() {
		return validUntil;
	}

	/**
	 * The date before which the certificate is not yet valid.
	 * @return certificate valid from date
	 */
	public Date getValidityNotBefore() {
		return validFrom;
	}

	/**
	 * Write this certificate in PEM format to the given output stream.
	 * @param outStr stream to write certificate to.
	 * @throws IOException if the certificate could not be written.
	 */
	public void writePEM(OutputStream outStr) throws IOException
	{
		// OutputStreamWriter here uses the platform default charset. PEM output is ASCII, so the
		// bytes are the same under any ASCII-compatible default.
		writePEM(new BufferedWriter(new OutputStreamWriter(outStr)));
	}
	
	/**
	 * Write this certificate in PEM format to the given writer
	 * 
	 * @param writer writer to write the certificate to
	 * @throws IOException if the certificate could not be written.
	 */
	public void writePEM(Writer writer) throws IOException 
	{
		// writers
		BufferedWriter buffWriter = writer instanceof BufferedWriter ? 
				(BufferedWriter)writer : new BufferedWriter(writer);

		// write PEM format
		PEMUtil.writeObject(certDER, "CERTIFICATE", buffWriter);
	}


	/**
	 * Underline string with a specified number of '='
	 * @param num length of string
	 * @return underlining
	 */
	private String underline(int num)
	{
		// Produces one '=' per character, e.g. an organisation name "Acme" gets "====".
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < num; i++)
		{
			str.append("=");
		}
		return str.toString();
	}
	
	/**
	 * Output suitable for display to users of the API.
	 */
	public String toString() {
		return toString(false);
	}
	
	/**
	 * Output suitable for display to users of the API.
	 * @param includeHeader include organisation name as a heading.
	 * @return display string.
	 */
	public String toString(boolean includeHeader) {
		StringBuffer str = new StringBuffer();
				
		// some certificates don't have a subject name
		if (subjectName == null) {
			// With no subject there is nothing to print, so even the validity dates and serial are
			// left out.
			return "Certificate: [No subject name]";
		}
		
		// With a header the organisation name becomes the title, and the "Org Name" line is not
		// printed. If the name is absent, no organisation line appears at all.
		if (includeHeader) {
			String orgName = subjectName.getOrganisationName();
			if (orgName != null) {
				str.append(orgName + "\n");
				str.append(underline(orgName.length()) + "\n");
			}
		}
		else if (subjectName.getOrganisationName() != null) {
			str.append("  Org Name = " + subjectName.getOrganisationName() + 
					"\n");
		}
		if (subjectName.getOrganisationalUnit() != null) {
			str.append("  Org Unit = " + subjectName.getOrganisationalUnit() + 
					"\n");
		}
		if (subjectName.getCountry() != null) {
			str.append("  Country  = " + subjectName.getCountry() + "\n");
		}
		if (subjectName.getState() != null) {
			str.append("  State    = " + subjectName.getState() + "\n");
		}
		if (subjectName.getLocality() != null) {
			str.append("  Locality = " + subjectName.getLocality() + "\n");
		}
		if (subjectName.getCommonName() != null) {
			str.append("  CN       = " + subjectName.getCommonName() + "\n");
		}
		if (getValidityNotBefore() != null) {
			str.append("  Valid from  " + 
					getValidityNotBefore().toString() + "\n");
		}
		if (getValidityNotAfter() != null) {
			str.append("  Valid until " + 
					getValidityNotAfter().toString() + "\n");
		}
		if (getSerial() != null) {
			// The serial line has no trailing newline; exportPEMFile adds one after the whole
			// string.
			str.append("  Serial = " + getSerial().toString());
		}
			
		return str.toString();
	}
	
	/**
	 * @see Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
	    // Equality is byte-for-byte on the DER encoding, so two certificates with the same fields
	    // but different encodings are not equal. A null argument fails the instanceof test and
	    // gives false.
	    if (!(obj instanceof SSLFTPCertificate))
	        return false;
	    
	    SSLFTPCertificate cert = (SSLFTPCertificate)obj;
	    if (certDER.length != cert.certDER.length)
	        return false;
	    else
	    {
	        for (int i=0; i < certDER.length; i++)
	        {
	            if (certDER[i] != cert.certDER[i])
	                return false;
	        }
	        return true;
	    }
	}
	
}
