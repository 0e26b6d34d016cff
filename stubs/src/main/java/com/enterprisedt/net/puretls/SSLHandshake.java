package com.enterprisedt.net.puretls;

import org.bouncycastle.tls.ProtocolVersion;

/**
 * Stand-in for the handshake helper of the commercial EnterpriseDT library (not served by any
 * registry): maps the library's version numbers (wire format, e.g. 0x0303 for TLS 1.2) to
 * BouncyCastle's protocol versions.
 */
public class SSLHandshake
{
    /**
     * @param version version number, major byte then minor byte
     * @return the protocol version, or null if it is not SSL 3.0 or TLS 1.0 to 1.3
     */
    public static ProtocolVersion getBCProtocolVersion(int version)
    {
        switch (version)
        {
            case 0x0300: return ProtocolVersion.SSLv3;
            case 0x0301: return ProtocolVersion.TLSv10;
            case 0x0302: return ProtocolVersion.TLSv11;
            case 0x0303: return ProtocolVersion.TLSv12;
            case 0x0304: return ProtocolVersion.TLSv13;
            default: return null;
        }
    }
}
