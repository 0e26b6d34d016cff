package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.PEMUtil;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Stores the trusted certificates used to validate the certificates provided
 * by the server during SSL negotiation. All certificates in the keystore
 * are trusted. 
 */
public class SSLFTPCertificateStore implements List
{
	/**
     * Logging
     */
    private static Logger logger = 
        Logger.getLogger("SSLFTPCertificateStore");
    
	/**
	 * Every element is an SSLFTPCertificate: add, addAll and set check through checkType. Changes
	 * made through iterator, listIterator or subList skip both that check and notifyListener.
	 */
	private Vector certificates = new Vector();
	private CertificateStoreListener listener;
	
	interface CertificateStoreListener {
		void onChange(SSLFTPCertificateStore certificateStore);
	}
	
	/**
	 * Create a new empty certificate store.
	 */
	public SSLFTPCertificateStore()
	{
	}
	
	/**
	 * Import certificates from a file. The file may be:
	 * <p>
	 * The proprietary Java KeyStore format
	 * <p>
	 * A standard PEM file. 
	 * @param filename filename to import certificates from.
	 * @throws FileNotFoundException if the file could not be found.
	 * @throws IOException if the file could not be accessed.
	 */
	public void importCertificates(String filename) 
	throws FileNotFoundException, IOException {
	    try
        {
		    // PEM or keystore?
		    if (isPemFile(filename))
		        importPEMFile(filename);
		    else
		        importKeyStore(filename);
        } 
	    catch (SSLFTPCertificateException ex) 
	    {
	    	String msg = "Failed to read certificates from file '" + filename + 
	    			"': " + ex.getMessage();
	    	logger.error(msg, ex);
	        // Only the message is carried into the IOException; the original exception goes to the
	        // log.
	        throw new IOException(msg);
        } 
	    catch (KeyStoreException ex) 
	    {
	    	String msg = "Failed to read certificates from file '" + filename + 
	    			"': " + ex.getMessage();
	    	logger.error(msg, ex);
	        throw new IOException(msg);
        }
	}
	
	/**
	 * Is a file in PEM format?
	 * @param filename file to check
	 * @return true if the file contains a PEM encoded certificate
	 * @throws FileNotFoundException if the file could not be found
	 */
	private boolean isPemFile(String filename) throws FileNotFoundException {
	    boolean isPem = false;
	    BufferedReader rdr = new BufferedReader(new FileReader(filename));
	    
	    try
        {
            // findObject scans for a CERTIFICATE block anywhere in the file. A read error counts
            // as "not PEM", which sends the file to the keystore loader.
            if (PEMUtil.findObject(rdr, "CERTIFICATE"))
                isPem = true;
        }
        catch (IOException ignore)
        {
        }
	    finally
	    {
	        if (rdr != null)
            {
                try
                {
                    rdr.close();
                }
                catch (IOException ignore)
                {
                }
            }
	    }
	    
	    return isPem;
	}
	
	/**
	 * Import certificates stored in PEM format.
	 * @param filename file to import certificates from.
	 * @throws FileNotFoundException if the file could not be found.
	 * @throws IOException if the file could not be accessed.
	 * @throws SSLFTPCertificateException if the certificates could not be read.
	 */
	public void importPEMFile(String filename) 
	throws FileNotFoundException, IOException, SSLFTPCertificateException 
	{
	    logger.debug("importPEMFile(" + filename + ")");
	    InputStream stream = new FileInputStream(filename);
	    importPEMFile(stream);
	    stream.close();
	}
	
	/**
	 * Import certificates stored in PEM format from a stream.
	 * @param stream stream to import certificates from.
	 * @throws IOException if the stream could not be accessed.
	 * @throws SSLFTPCertificateException if the certificates could not be read.
	 */
	public void importPEMFile(InputStream stream) 
	throws IOException, SSLFTPCertificateException 
	{
	    BufferedReader rdr = new BufferedReader(new InputStreamReader(stream));
	    byte[] certDER;
	    
	    while (true)
	    {
	        // Reading stops when no further CERTIFICATE block is found.
	        certDER = PEMUtil.loadObject(rdr, "CERTIFICATE");
	        if (certDER == null)
	            break;
	        
	        try
	        {
                // Added directly to the vector, so the listener fires once after the whole stream
                // rather than per certificate. A block that fails to decode is logged and skipped.
                certificates.add(new SSLFTPCertificate(certDER));
            }
            catch (SSLFTPCertificateException ex)
            {
                logger.warn("Failed to decode certificate: " + ex.getMessage());
            }
	    }
	    
	    // Fires even when no certificate was added.
	    notifyListener();
	}

	/**
	 * Exports the certificates in this certificate store in the PEM format 
	 * to the file specified
	 * 
	 * @param filename - the file to save the certificates to in the PEM format.
	 * @throws IOException
	 */
	public void exportPEMFile(String filename) throws IOException
	{
		OutputStream outStream = new FileOutputStream(filename);
		exportPEMFile(outStream);
		outStream.close();
	}

	/**
     * Exports the certificates in this certificate store in the PEM format 
     * to the stream specified
     * 
     * @param outStream - the stream to write the certificates to.
     * @throws IOException
     */
    public void exportPEMFile(OutputStream outStream) throws IOException
    {
        // create a buffered writer using the default character encoding
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream));

        // write each certificate with a descriptive header
        for (Iterator iterator = iterator(); iterator.hasNext();)
        {
        	SSLFTPCertificate cert = (SSLFTPCertificate)iterator.next();
        	
            // Each PEM block is preceded by a readable summary of the subject. PEM readers skip
            // text outside the BEGIN/END lines.
            writer.write(cert.toString(true) + "\n");
            cert.writePEM(writer);        

			writer.write("\n");
        }
        // Closing the writer also closes the caller's stream.
        writer.close();
    }
    
	/**
	 * Import a key store object.
	 * @param keyStore keystore to import certificates from.
	 * @throws KeyStoreException if the keystore has not been loaded.
	 * @throws SSLFTPCertificateException if the keystore contains invalid
	 * certificates.
	 */
	public void importKeyStore(KeyStore keyStore) 
	throws KeyStoreException, SSLFTPCertificateException 
	{
	    Enumeration aliases = keyStore.aliases();

	    while (aliases.hasMoreElements()) {
	        String alias = (String) aliases.nextElement();

	        Certificate cert = keyStore.getCertificate(alias);

	        try {
	            // add() fires the listener once per certificate. An alias without a certificate
	            // yields null, and the constructor's failure is caught and logged like any bad
	            // entry.
	            add(new SSLFTPCertificate(cert));
	        } catch (Exception ex) {
	            logger.warn("Failed to load certificate from store: "
	                    + ex.getMessage());
	        }
	    }
	}

	/**
	 * Import certificates from a Java KeyStore file. All certificates 
	 * contained by the keystore are imported.
	 * @param keystoreFile java keystore containing certificates to import.
	 * @param password used to verify the integrity of the key store.
	 * @throws KeyStoreException if the certificates contained in the
	 * keystore were invalid.
	 * @throws IOException if the file could not be accessed.
	 * @throws SSLFTPCertificateException if the certificates contained in the
	 * keystore were invalid.
	 */
	public void importKeyStore(String keystoreFile, String password) 
	throws KeyStoreException, IOException, SSLFTPCertificateException 
	{
	    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
	    InputStream in = new FileInputStream(keystoreFile);
	    // A null password loads the keystore without checking its integrity.
	    char[] passphrase = (password != null) ? password.toCharArray() : null;

	    try 
	    {
	        store.load(in, passphrase);
	        importKeyStore(store);
	    } 
	    catch (NoSuchAlgorithmException ex) 
	    {
	        throw new SSLFTPCertificateException(ex.getMessage());
	    } 
	    catch (CertificateException ex) 
	    {
	        throw new SSLFTPCertificateException(ex.getMessage());
	    }
	    finally
	    {
	    	in.close();
	    }
	}

	/**
	 * Import certificates from a Java KeyStore file. All certificates 
	 * contained by the keystore are imported.
	 * @param keystoreFile java keystore containing certificates to import.
	 * @throws KeyStoreException if the certificates contained in the
	 * keystore were invalid.
	 * @throws IOException if the file could not be accessed.
	 * @throws SSLFTPCertificateException if the certificates contained in the
	 * keystore were invalid.
	 */
	public void importKeyStore(String keystoreFile) 
	throws KeyStoreException, IOException, SSLFTPCertificateException 
	{
	    importKeyStore(keystoreFile, null);
	}

	/**
	 * Export the stores certificates to a Java KeyStore.
	 * @param store - the KeyStore to export to. It should already have been
	 * loaded, even if with a null input stream.
	 * @throws CertificateException	if the certificate could not be stored in the KeyStore.
	 * @throws KeyStoreException if certificate could not be loaded.
	 */
	public void exportKeyStore(KeyStore store) 
	throws CertificateException, KeyStoreException 
	{
		// Each certificate is turned into PEM and parsed again by the X.509 factory to obtain a
		// java.security.cert.Certificate.
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		Vector usedAliases = new Vector();
        
		for (Iterator iterator = iterator(); iterator.hasNext();) 
        {
			SSLFTPCertificate cert = (SSLFTPCertificate)iterator.next();
			
        	try {
        		ByteArrayOutputStream out = new ByteArrayOutputStream();
        		cert.writePEM(out);
        		
        		out.close();
				byte[] certificateBytes = out.toByteArray();
				ByteArrayInputStream in = new ByteArrayInputStream(certificateBytes);
				
				java.security.cert.Certificate certificate = factory.generateCertificate(in);
				
				// suggest alias using common name. If not found, name it after the organisation
				String alias = cert.getSubjectName().getCommonName();
				if (alias == null) {
					alias = cert.getSubjectName().getOrganisationName();
				}
				if (alias == null) {
					alias = "certificate";
				}
				String baseAlias = alias;
				for (int i = 2; usedAliases.contains(alias.toLowerCase()); i++) {
					alias = baseAlias + " (" + i + ")";
				}
				usedAliases.add(alias.toLowerCase());
	        		            
				store.setCertificateEntry(alias, certificate);
				
				in.close();
			} 
        	catch (IOException e) {
				logger.error("Error while exporting to KeyStore", e);
			}
		}
	}
	
	/**
	 * Import certificates from the default keystore. If overridden with the
	 * system property <code>javax.net.ssl.trustStore</code>, then that key 
	 * store is used. 
	 * @throws KeyStoreException if the certificates contained in the
	 * keystore were invalid.
	 * @throws IOException if the file could not be accessed.
	 * @throws SSLFTPException if the certificates contained in the
	 * keystore were invalid.
	 */
	public void importDefaultKeyStore() 
	throws KeyStoreException, IOException, SSLFTPException
	{
	    // First try loading the TrustStore
        String filename = System.getProperty("javax.net.ssl.trustStore");

        // An explicit trust store and its password take precedence. Otherwise jssecacerts is
        // preferred over cacerts, and both are loaded without a password.
        if (filename != null) 
        {
            String password = System.getProperty("javax.net.ssl.trustStorePassword");
            importKeyStore(filename, password);
        } 
        else 
        {
            // Otherwise assume we'll be using the jssecacerts or cacerts object
            File jssecacerts = new File(System.getProperty("java.home")
                    + "/lib/security/jssecacerts");
            if (jssecacerts.exists()) 
            {
                importKeyStore(jssecacerts.getPath());
            } 
            else 
            {
                importKeyStore(System.getProperty("java.home") + "/lib/security/cacerts");
            }
        }
	}
	
	/**
	 * Check type to be added to Collection.
	 * 
	 * @param obj
	 *            the object to be added to the Collection.
	 * @throws an
	 *             ArrayStoreException if the object is not an instance of
	 *             SSLFTPCertificate.
	 */
	private void checkType(Object obj)
	{
		if (!(obj instanceof SSLFTPCertificate))
		{
			// A null argument fails the instanceof test and then throws NullPointerException from
			// getClass.
			throw new ArrayStoreException("Cannot add an instance of "
					+ obj.getClass().toString() + " to a " + 
					SSLFTPCertificateStore.class.toString() + " - must be "
					+ SSLFTPCertificate.class.toString());
		}
	}
	
	public void add(int index, Object o) {
		checkType(o);
		
		certificates.add(index, o);
		notifyListener();
	}

	public boolean add(Object o) {
		checkType(o);
		
		certificates.add(o);
		notifyListener();
		return true;
	}

	/**
	 * Every element is checked before any is added, so a rejected collection leaves the store
	 * unchanged.
	 */
	public boolean addAll(Collection c) {
		for (Iterator iterator = c.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			checkType(object);
		}
		certificates.addAll(c);
		notifyListener();
		return true;
	}

	public boolean addAll(int index, Collection c) {
		for (Iterator iterator = c.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			checkType(object);
		}
		certificates.addAll(index, c);
		notifyListener();
		return true;
	}

	public void clear() {
		certificates.clear();
		notifyListener();
	}

	public boolean contains(Object obj) {
		// Unlike List.contains, an argument of another type throws ArrayStoreException instead of
		// returning false. Matching uses DER equality.
		checkType(obj);
		
		SSLFTPCertificate cert = (SSLFTPCertificate)obj;
		
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			SSLFTPCertificate certificate = (SSLFTPCertificate) iterator.next();
			
			if(certificate.equals(cert)){
				return true;
			}
		}

		return false;
	}

	public boolean containsAll(Collection c) {
		for (Iterator iterator = c.iterator(); iterator.hasNext();) {
			// Elements of another type throw ClassCastException here.
			SSLFTPCertificate cert = (SSLFTPCertificate) iterator.next();
			if(!contains(cert))
			{
				return false;
			}
		}
		return true;
	}

	public Object get(int index) {
		return certificates.get(index);
	}
	
	public SSLFTPCertificate getCertificate(int index) {
		return (SSLFTPCertificate)certificates.get(index);
	}

	public int indexOf(Object obj) {
		// Vector.indexOf uses equals, so this finds a certificate with the same DER encoding, not
		// only the same instance.
		return certificates.indexOf(obj);
	}

	public int lastIndexOf(Object obj) {
		return certificates.lastIndexOf(obj);
	}

	public boolean isEmpty() {
		return certificates.isEmpty();
	}

	public Iterator iterator() {
		return certificates.iterator();
	}

	public ListIterator listIterator() {
		return certificates.listIterator();
	}

	public ListIterator listIterator(int index) {
		return certificates.listIterator(index);
	}

	public Object remove(int index) {
		Object o = certificates.remove(index);
		// Vector.remove(int) throws for a bad index, and checkType keeps nulls out, so the
		// listener fires on every successful removal.
		if (o != null) {
			notifyListener();
		}
		return o;
	}

	public SSLFTPCertificate removeCertificate(int index) {
		SSLFTPCertificate o = (SSLFTPCertificate)certificates.remove(index);
		if (o != null) {
			notifyListener();
		}
		return o;
	}

	public boolean remove(Object obj) {
		boolean removed = certificates.remove(obj);
		if (removed) {
			notifyListener();
		}
		return removed;
	}

	public boolean removeAll(Collection c) {
		boolean removed = certificates.removeAll(c);
		if (removed) {
			notifyListener();
		}
		return removed;
	}

	public boolean retainAll(Collection c) {
		boolean changed = certificates.retainAll(c);
		if (changed) {
			notifyListener();
		}
		return changed;
	}

	public Object set(int index, Object element) {
		checkType(element);

		Object old = certificates.set(index, element);
		// As with remove, a successful replacement always notifies because stored elements are
		// never null.
		if (old != null) {
			notifyListener();
		}
		return old;
	}

	public int size() {
		return certificates.size();
	}

	public List subList(int fromIndex, int toIndex) {
		// The sublist is a live view of the vector. Changes through it skip type checks and
		// listener notification.
		return certificates.subList(fromIndex, toIndex);
	}

	public Object[] toArray() {
		return certificates.toArray();
	}

	public Object[] toArray(Object[] a) {
		return certificates.toArray(a);
	}
	
	public SSLFTPCertificate[] toCertificateArray() {
		SSLFTPCertificate[] certArray = new SSLFTPCertificate[size()];
		for (int i = 0; i < size(); i++) {
			certArray[i] = this.getCertificate(i);
		}
		return certArray;
	}
	
	/**
	 * Set the listener for additions and removals from the store.
	 * Only one listener can be registered.
	 * @param listener listener.
	 */
	void setListener(CertificateStoreListener listener)
	{
		// Replaces any earlier listener; null stops notifications.
		this.listener = listener;
	}
	
	/**
	 * Notify the callback that certificates have been added or removed.
	 *
	 */
	void notifyListener() {
		if (listener != null) {
			listener.onChange(this);
		}
	}
	
    /**
     * Get the certificates store as a vector of raw
     * Bouncy Castle Certificate objects
     * 
     * @return Vector
     */
    Vector getRawCertificates()
    {
    	Vector rawCertificates = new Vector();
    	for (Iterator iterator = iterator(); iterator.hasNext();) {
			SSLFTPCertificate cert = (SSLFTPCertificate) iterator.next();
			// Returns a new vector of the Bouncy Castle objects the certificates were built from.
			rawCertificates.add(cert.getCertificate());
		}
    	return rawCertificates;
    }
}
