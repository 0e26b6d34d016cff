package au.com.dorrodor.Common.Certificate;

import au.com.dorrodor.Common.Authentication.KeyManager;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * The CertificateStoreConfig contains the XML definition for a certificate store that is used to access certificates<br/>
 * If a property is left blank then a default value is provided for it.<br/>
 * <pre>
 * 		&lt;CertificateStore&gt;
 * 		  &lt;KeyStoreFile&gt;
 * 			e.g. /cert.jceks
 *        &lt;/KeyStoreFile&gt;
 * 		  &lt;KeyStoreType&gt;&lt;---- optional element defaulting to PKCS12
 *        &lt;/KeyStoreType&gt;
 *        &lt;StorePassword&gt;&lt;---- optional element defaulting to KeyManager store password
 *        &lt;/StorePassword&gt;
 *        &lt;KeyPassword&gt;&lt;---- optional element defaulting to KeyManager store password
 *        &lt;/KeyPassword&gt;
 *        &lt;Protocol&gt;&lt;---- optional element defaulting to TLS
 *        &lt;/Protocol&gt;
 *        &lt;AlgorithmAlias&gt;&lt;---- optional elements defaulting to none
 *        &lt;/AlgorithmAlias&gt;
 *    	&lt;/CertificateStore&gt;
 * </pre>
 * AllowToCreate is not read from the XML, it defaults to false and is set internally when the store needs to be generated.
 */

@XStreamAlias("CertificateStore")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE",justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")

public class CertificateStoreConfig 
{
	/**
	 * Used when no Protocol is configured.
	 */
	public static final		String PROTOCOL_DEFAULT="TLS";

	public 	String	KeyStoreFile;
	public 	String	KeyStoreType;
	public 	String	StorePassword;
	public 	String	KeyPassword;
	public 	String	Protocol;
	/**
	 * Transient, so XStream never reads it and readResolve sets it to false.
	 */
	public transient Boolean AllowToCreate; // Default to false
	public	List<AlgorithmAliasConfig>	AlgorithmAlias;
	
	public CertificateStoreConfig() throws Exception
	{
		setDefaultValues();
	}

	/**
	 * Create config class with values populated, allowing the keystore to be created, with type PKCS12
	 * @param theFilename The keystore file
	 * @param theKeyPWD The key password
	 * @param theStorePWD The store password
	 * @throws Exception
	 */
	public CertificateStoreConfig(
			String theFilename,
			String theKeyPWD,
			String theStorePWD) throws Exception
	{
		AllowToCreate=true;
		KeyStoreFile=theFilename;
		StorePassword=theStorePWD;
		KeyPassword=theKeyPWD;
		KeyStoreType="PKCS12";
		Protocol=PROTOCOL_DEFAULT;
		AlgorithmAlias=new ArrayList<AlgorithmAliasConfig>();
	}
	
	/**
	 * Fills only null fields, so configured values are kept; passwords default to the KeyManager
	 * store password.
	 */
	public void setDefaultValues() throws Exception
	{
		if (KeyStoreType==null) KeyStoreType="PKCS12";
		if (StorePassword==null) StorePassword=KeyManager.getInstance().getKeyStorePassword();
		if (KeyPassword==null) KeyPassword=KeyManager.getInstance().getKeyStorePassword();
		if (Protocol==null) Protocol=PROTOCOL_DEFAULT;
		if (AllowToCreate==null) AllowToCreate=false;
		if (AlgorithmAlias==null) AlgorithmAlias=new ArrayList<AlgorithmAliasConfig>(); 
	}
	
	/**
	 * XStream bypasses the constructor, so defaults are applied after deserialising.
	 */
	protected Object readResolve() throws Exception
	{
		setDefaultValues();
		return this;
	}

}
