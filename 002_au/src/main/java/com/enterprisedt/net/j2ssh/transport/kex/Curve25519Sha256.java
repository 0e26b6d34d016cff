package com.enterprisedt.net.j2ssh.transport.kex;

import com.enterprisedt.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.enterprisedt.bouncycastle.crypto.agreement.X25519Agreement;
import com.enterprisedt.bouncycastle.crypto.generators.X25519KeyPairGenerator;
import com.enterprisedt.bouncycastle.crypto.params.X25519KeyGenerationParameters;
import com.enterprisedt.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import com.enterprisedt.bouncycastle.crypto.params.X25519PublicKeyParameters;
import com.enterprisedt.net.j2ssh.SshException;
import com.enterprisedt.net.j2ssh.util.Hash;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * Implementation of curve25519-sha256 Diffie-Hellman (DH) key exchange algorithm.
 */
public class Curve25519Sha256 extends SshKeyExchange {

    private static Logger log = Logger
        .getLogger("Curve25519Sha256");

    public static final String KEY_EXCHANGE_NAME = "curve25519-sha256";

    /** libssh uses different names **/
	public static final String KEY_EXCHANGE_NAME_LIBSSH = 
		"curve25519-sha256@libssh.org";


    /* 
     * Used to calculate exchange hash value
     */
    private String clientId;
    private String serverId;
    private byte[] clientKexInit;
    private byte[] serverKexInit;
    private byte[] clientPublicKey; // client public key
    private byte[] serverPublicKey; // server public key

    /* (non-Javadoc)
	 * @see com.enterprisedt.net.j2ssh.transport.kex.SshKeyExchange#getHash()
	 */
	@Override
    public Hash getHash() throws NoSuchAlgorithmException, NoSuchProviderException {
		// A new Hash per call, so each exchange hashes from a clean state.
		return new Hash("SHA-256");
	}
    
    /* (non-Javadoc)
	 * @see com.enterprisedt.net.j2ssh.transport.kex.SshKeyExchange#onInit()
	 */
	@Override
    protected void onInit() throws IOException {
	}
    
    /* (non-Javadoc)
     * @see com.enterprisedt.net.j2ssh.transport.kex.SshKeyExchange#performClientExchange(String, String, byte[], byte[])
     */
    @Override
    public void performClientExchange(String clientId, String serverId,
        byte[] clientKexInit, byte[] serverKexInit) throws IOException {

        log.info("Starting client side curve25519-sha256 key exchange.");
        this.clientId = clientId;
        this.serverId = serverId;
        this.clientKexInit = clientKexInit;
        this.serverKexInit = serverKexInit;
        
        // Register the ecdh message ids
        messageStore.registerMessage(30, SshMsgKexECDhInit.class);
        // Ids 30 and 31 are the ECDH init and reply message numbers. They must be registered
        // before the reply is read, or readMessage cannot decode message 31.
        messageStore.registerMessage(31, SshMsgKexECDhReply.class);
        transport.addMessageStore(messageStore);
        
        // Generate client private key and public key
		X25519KeyPairGenerator kpGen = new X25519KeyPairGenerator();
		// A fresh ephemeral key pair is made for every exchange and never reused.
		kpGen.init(new X25519KeyGenerationParameters(new SecureRandom() ));

		AsymmetricCipherKeyPair ackp = kpGen.generateKeyPair ();

		X25519PublicKeyParameters  localPuk = (X25519PublicKeyParameters) ackp.getPublic();
		X25519PrivateKeyParameters localPrk = (X25519PrivateKeyParameters) ackp.getPrivate();
		
		// get encoded key value as bytes to send to server
		clientPublicKey = localPuk.getEncoded();

        // Create and send ECDHE message initialization message 
        SshMsgKexECDhInit msgInit = new SshMsgKexECDhInit(clientPublicKey);

        try {
            transport.sendMessage(msgInit, this);
        }
        catch (SshException e) {
            // The cause is dropped, so only this message reaches the caller.
            throw new KeyExchangeException(
                "Failed to send key exchange initialization message");
        }

        // Read the ECDHE reply message
        SshMsgKexECDhReply msgECDhReply = (SshMsgKexECDhReply) transport
            .readMessage(new int[] { 31 });

        // hostKey and signature are kept for the caller to verify against exchangeHash. Nothing
        // here checks them.
        hostKey = msgECDhReply.getHostKey();
        signature = msgECDhReply.getSignature();
        // server's public key, returned in reply
        serverPublicKey = msgECDhReply.getQS();

        if (log.isEnabledFor(Level.ALL)) {
            log.log(Level.ALL, msgECDhReply.toString(), null);
        }

        // Calculate the shared secret
        X25519PublicKeyParameters remotePub = new X25519PublicKeyParameters(serverPublicKey, 0);
        X25519Agreement agreement = new X25519Agreement();
		agreement.init(localPrk);

        // generate shared secret in the format of a large byte array
		byte[] output = new byte[32]; // X25519 shared secrets are always 32 bytes
        agreement.calculateAgreement(remotePub, output,  0);
        
        // Reject an all-zero shared secret
        boolean all0 = true;
        for (int i = 0; i < output.length; i++) {
        	if (output[i] != 0) {
        		all0 = false;
        		break;
        	}
        }
        if (all0) {
            throw new KeyExchangeException(
                    "X25519 shared secret is zero");        	
        }
        
        // encode the secret as a positive, big integer into J2SSH's format
        secret = new BigInteger(1, output);
        
        // Must run after secret, hostKey and both public keys are set, since every one of them is
        // hashed.
        calculateExchangeHash();
    }

    /**
     * Hashes, in this fixed order, the client and server identification strings, both KEXINIT
     * payloads, the server host key, the client and server X25519 public keys and the shared
     * secret. Both peers must feed identical bytes in the same order, or the exchange hash differs
     * and the host key signature will not verify.
     */
    protected void calculateExchangeHash() throws KeyExchangeException {
        try {
            log.debug("calculateExchangeHash()");
            Hash digest = getHash();
            digest.putString(clientId);
            digest.putString(serverId);
            // Each byte array is prefixed with its 32-bit length, SSH string style, so field
            // boundaries stay unambiguous.
            digest.putInt(clientKexInit.length);
            digest.putBytes(clientKexInit);
            digest.putInt(serverKexInit.length);
            digest.putBytes(serverKexInit);
            digest.putInt(hostKey.length);
            digest.putBytes(hostKey);
            digest.putInt(clientPublicKey.length);
            digest.putBytes(clientPublicKey);
            digest.putInt(serverPublicKey.length);
            digest.putBytes(serverPublicKey);            
            // putBigInteger writes the secret as an mpint, so leading zero bytes of the 32-byte
            // output are dropped from the hashed encoding.
            digest.putBigInteger(secret);
            exchangeHash = digest.doFinal();

        } catch (NoSuchProviderException e) {
            throw new KeyExchangeException(
                "SHA-256 algorithm not supported");
        } catch (NoSuchAlgorithmException e) {
            throw new KeyExchangeException(
                "SHA-256 algorithm not supported");
        }
    }

}
