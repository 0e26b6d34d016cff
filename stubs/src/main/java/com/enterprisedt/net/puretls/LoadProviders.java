package com.enterprisedt.net.puretls;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the provider set-up of the commercial EnterpriseDT library (not served by any
 * registry): makes sure the BouncyCastle JCE provider is registered.
 */
public class LoadProviders
{
    public static synchronized void init()
    {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
