/*
 * Parses PuTTY-style private key text into raw public and private blobs, then rebuilds a plain
 * SSH-encoded key pair from them. getKeyBlobs skips to the line starting with the concrete format
 * type and stores each "Name: value" header in the shared headers map. It then joins base64 public
 * lines until Private-Lines or the key derivation header, reads any further v3 headers, and joins
 * private lines up to Private-MAC. The parse leaves its results in pubBlob, privBlob, isCipher and
 * headers for later steps. readKeyPair combines a public blob with an already decrypted private
 * blob into one encoding.
 */
package com.enterprisedt.net.j2ssh.transport.publickey;

import com.enterprisedt.bouncycastle.crypto.params.ECPublicKeyParameters;
import com.enterprisedt.net.j2ssh.io.ByteArrayReader;
import com.enterprisedt.net.j2ssh.io.ByteArrayWriter;
import com.enterprisedt.net.j2ssh.transport.publickey.ecdsa.SshEcdsaNistpPublicKey;
import com.enterprisedt.net.j2ssh.util.Base64;
import com.enterprisedt.net.puretls.LoadProviders;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public abstract class PuTTYPrivateKeyFormat
implements SshPrivateKeyFormat {

  private static Logger logger = Logger.getLogger("PuTTYPrivateKeyFormat");

  protected static String ENCRYPTION_HEADER ="Encryption";
  protected static String COMMENT_HEADER = "Comment";
  protected static String PRIVATE_LINES = "Private-Lines";
  protected static String MAC_HEADER = "Private-MAC";
  
  /**
   * getKeyBlobs adds entries here without clearing the map, so a header from an earlier parse
   * stays unless a later parse overwrites it.
   */
  protected Map headers = new HashMap();

  protected byte[] pubBlob;
  protected byte[] privBlob;

  /**
   * The parse only ever sets this to true, and only when the Encryption header is exactly
   * "aes256-cbc".
   */
  protected boolean isCipher = false;

  public PuTTYPrivateKeyFormat() {

  }

  public abstract String getFormatType();
  
  protected void getKeyBlobs(byte[] formattedKey) throws InvalidSshKeyException {

    BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
        formattedKey)));

    String line;
    String pubKey = "";
    String privKey = "";

    try {
      while (true) {
        line = reader.readLine();

        if (line == null) {
          throw new InvalidSshKeyException("Incorrect file format!");
        }

        // The matching line is kept in line and becomes the first header handled by the next loop.
        if (line.startsWith(this.getFormatType())) {
          break;
        }

      }

      while (true) {
        // A line with no ": ", or one starting with it, ends the header block, and line then holds
        // the first base64 line.
        int ptr = line.indexOf(": ");

        // We have arrived at the base64 text, break out of this loop
        if (ptr <= 0) {
          break;
        }

        // Check for trailing '\'
        while (line.endsWith("\\")) {
          // Joining only appends text, so ptr, found before the join, still marks the separator.
          String start = line.substring(0, line.length() - 1);
          String end = reader.readLine();
          if(end==null)
            throw new InvalidSshKeyException("Incorrect file format!"); 
          line = start + end;
        }

        String key = line.substring(0, ptr);
        String value = line.substring(ptr + 2);

        headers.put(key, value);

        line = reader.readLine();
        if(line==null)
          throw new InvalidSshKeyException("Incorrect file format!");
      }

      boolean isV3 = false;
      
      while (true) {

        // On the first pass line is the base64 line that ended the header loop, so it is appended
        // before the next read.
        pubKey += line;
        
        line = reader.readLine();

        if (line == null) {
          throw new InvalidSshKeyException("Invalid file format!");
        }

        // Private-Lines marks the end of the public lines in the older layout, and the key
        // derivation header marks it in v3; neither header line goes into pubKey.
        if(line.startsWith(PRIVATE_LINES)
            || line.startsWith(PuTTYPrivateKeyFormat3.KEY_DERIVATION)) {
          
          int ptr = line.indexOf(": ");
          String key = line.substring(0, ptr);
          String value = line.substring(ptr + 2);

          headers.put(key, value);
          
          if(key.equals(PuTTYPrivateKeyFormat3.KEY_DERIVATION)) {
            isV3 = true;
          }
          
          break;
        }
      
      }

      // Decoding waits until every public line has been joined, because one base64 value can span
      // several lines.
      pubBlob = Base64.decode(pubKey);

      // a v3 file has further headers up to Private-Lines
      if(isV3) {
        // This loop stops after storing Private-Lines, so the next read starts at the private
        // base64 text.
        while (true) {        
          line = reader.readLine();        
          if (line == null) {
            throw new InvalidSshKeyException("Incorrect file format!");
          }        
          int ptr = line.indexOf(": ");        
          // We have arrived at the base64 text, break out of this loop
          if (ptr <= 0) {
            break;
          }        
          // Check for trailing '\'
          while (line.endsWith("\\")) {
            String start = line.substring(0, line.length() - 1);
            String end = reader.readLine();
            if(end==null)
              throw new InvalidSshKeyException("Incorrect file format!"); 
            line = start + end;
          }        
          String key = line.substring(0, ptr);
          String value = line.substring(ptr + 2);        
          headers.put(key, value);
          
          if(key.equals(PRIVATE_LINES)) {
            break;
          }
        }
      }
      

      while (true) {

        // The Private-Lines count is not used; private lines are collected until a line starting
        // with Private-MAC.
        line = reader.readLine();

        if (line == null) {
          throw new InvalidSshKeyException("Invalid file format!");
        }
        
        if (line.startsWith(MAC_HEADER)) {
          int ptr = line.indexOf(": ");

          String key = line.substring(0, ptr);
          String value = line.substring(ptr + 2);

          headers.put(key, value);

          break;
        }
        privKey += line;
      }

      privBlob = Base64.decode(privKey);
      
      // Only the exact value "aes256-cbc" marks the key as encrypted; for example, "none" or a
      // missing header leaves isCipher unchanged.
      if ("aes256-cbc".equals(headers.get(ENCRYPTION_HEADER))) {
        isCipher = true;
      }
      
    }
    catch (IOException ex) {
      // Read errors from the in-memory reader are rethrown as invalid-key errors.
      throw new InvalidSshKeyException(ex);
    }

  }
  
  /**
   * Reconstruct simple OpenSSH format keys from PuTTY keyblobs
   * 
   * @param pubBlob
   * @param decryptedPrivBlob
   * @param algName
   * @return
   * @throws IOException
   */
   protected byte[] readKeyPair(byte[] pubBlob, byte[] decryptedPrivBlob, String algName) throws IOException {

     ByteArrayReader pub = new ByteArrayReader(pubBlob);
     ByteArrayReader priv = new ByteArrayReader(decryptedPrivBlob);
     
     BigInteger p, q, g, n, e, x, d;
     
     ByteArrayWriter writer = new ByteArrayWriter();
     
     // For DSA the public blob's leading name string is skipped, then p, q and g are read, and x
     // is the first value of the private blob. An algorithm name matching no branch leaves the
     // writer empty, so an empty array is returned.
     if("ssh-dss".equals(algName)) {
       
       pub.readString();
       
       p = pub.readBigInteger();
       q = pub.readBigInteger();
       g = pub.readBigInteger();

       x = priv.readBigInteger();
       
       writer.writeString("ssh-dss");
       writer.writeBigInteger(p);
       writer.writeBigInteger(q);
       writer.writeBigInteger(g);
       writer.writeBigInteger(x);
       
     } 
     
     else if("ssh-rsa".equals(algName)) {
       
       // For RSA the public blob gives e then n, and the private blob starts with d; the output
       // keeps the order e, n, d.
       pub.readString();
       
       e = pub.readBigInteger();
       n = pub.readBigInteger();
       d = priv.readBigInteger();
       
       writer.writeString("ssh-rsa");
       writer.writeBigInteger(e);
       writer.writeBigInteger(n);
       writer.writeBigInteger(d);
       
     } 
     
     else if("ecdsa-sha2-nistp256".equals(algName) ||
             "ecdsa-sha2-nistp384".equals(algName) ||
             "ecdsa-sha2-nistp521".equals(algName)) {
       
       // The curve and public point come from fully decoding the public blob, not from reading it
       // field by field.
       SshEcdsaNistpPublicKey pk = (SshEcdsaNistpPublicKey)SshKeyPairFactory.decodePublicKey(pubBlob);       
       ECPublicKeyParameters pkp = pk.getPublicKeyParameters();
       
       byte[] b = priv.readBinaryString();
       // Signum 1 makes the scalar unsigned, so the single byte 0xFF gives 255 rather than -1.
       BigInteger value = new BigInteger(1, b);
       
       writer.writeString( algName );
       writer.writeString( pk.getCurveName() );
       // The point is written uncompressed (getEncoded(false)), after the curve name.
       writer.writeBinaryString(pkp.getQ().getEncoded(false));
       writer.writeBigInteger( value );      
     }
     
     return writer.toByteArray();
     
   }

   public boolean isFormatted(byte[] formattedKey) {
    // The check is a plain substring search over the whole input, decoded with the platform
    // default charset.
    String key = new String(formattedKey);

    // require the format type and the MAC header
    if (key.indexOf(this.getFormatType()) < 0
        || key.indexOf(MAC_HEADER) <= 0) {
      return false;
    }

    return true;
  }

  public boolean isPassphraseProtected(byte[] formattedKey) {
    try {
      // This parse refills the shared fields as a side effect, and any parse failure yields false
      // through the IOException catch.
      getKeyBlobs(formattedKey);
    } catch (IOException ex1) {
      return false;
    }

    if (!"aes256-cbc".equals(headers.get(ENCRYPTION_HEADER))) {

      return false;
    }

    return true;
  }

  /**
   * Decrypts the private key blob depending on the specific implementation
   * of the key format.
   * 
   * @param encoded
   * @param passphrase
   * @throws InvalidSshKeyException
   */
  public abstract byte[] decryptKeyblob(byte[] encoded, String passphrase)
      throws InvalidSshKeyException;

  /**
   * Encryption is not supported for this key format.
   * 
   * @param keyblob
   * @param passphrase
   * @throws InvalidSshKeyException always
   */
  public byte[] encryptKeyblob(byte[] keyblob, String passphrase)
      throws InvalidSshKeyException {
    
    throw new InvalidSshKeyException("encryptKeyblob() not implemented");
  
  }
  
  /**
   * Returns true if this key format supports the algorithm, otherwise false.
   * 
   * @param algorithm
   * @return boolean
   */
  public boolean supportsAlgorithm(String algorithm) {
    // Every algorithm name is accepted here, with no check.
    return true;
  }

  public String toString() {
    return this.getFormatType();
  }

  public static void main(String[] args) {
    try { 
      // Providers are loaded before parsing, and the file named by the first argument is read with
      // a null passphrase; IOException messages are only logged at debug level.
      LoadProviders.init();
      SshPrivateKeyFile file = SshPrivateKeyFile.parse(new File(args[0]));
      file.getKeyBlob(null);
    } catch (IOException e) {
      logger.debug(e.getMessage());
    }
  }
}
