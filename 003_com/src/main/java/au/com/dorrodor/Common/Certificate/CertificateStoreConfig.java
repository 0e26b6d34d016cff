/*
 * Holds keystore settings (file, type, passwords, protocol) that XStream maps to a
 * CertificateStore element, with defaults filled in on construction.
 */
package au.com.dorrodor.Common.Certificate;

import au.com.dorrodor.Common.Cryptography.Crypt;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@XStreamAlias("CertificateStore")
@SuppressFBWarnings(value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification = "Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class CertificateStoreConfig {
  public static final String PROTOCOL_DEFAULT = "TLS";

  public String KeyStoreFile;
  public String KeyStoreType;
  public String StorePassword;
  public String KeyPassword;
  public String Protocol;
  /**
   * Being transient keeps this runtime flag out of XStream serialisation.
   */
  public transient boolean AllowToCreate;

  public CertificateStoreConfig() {
    setDefaultValues();
  }

  /**
   * Fills only fields that are still null, so a second call keeps values already set;
   * AllowToCreate is reset to false every time.
   */
  public void setDefaultValues() {
    if (KeyStoreType == null) {
      KeyStoreType = "PKCS12";
    }
    if (StorePassword == null) {
      // Each password defaults to whatever Crypt.getSeed returns.
      StorePassword = Crypt.getInstance().getSeed();
    }
    if (KeyPassword == null) {
      KeyPassword = Crypt.getInstance().getSeed();
    }
    if (Protocol == null) {
      Protocol = PROTOCOL_DEFAULT;
    }
    AllowToCreate = false;
  }
}
