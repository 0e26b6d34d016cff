package au.com.dorrodor.Common.Network;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IP address checks for the web server's host allow and deny lists.
 */
public final class IPUtilities {

	private IPUtilities() {
	}

	/**
	 * True when the host address matches the pattern: a network in CIDR form ("10.1.0.0/16"), a
	 * wildcard mask ("192.168.1.*") or a single address or host name.
	 */
	public static boolean checkIPAddress(String theHost, String thePattern) throws UnknownHostException {
		if (Util.isBlank(theHost) || Util.isBlank(thePattern))
			return false;
		String aPattern = thePattern.trim();

		// Wildcard masks are matched against the host text as given, without a lookup, so a host
		// name never matches an address mask.
		if (aPattern.indexOf('*') >= 0 || aPattern.indexOf('?') >= 0)
			return Util.wildCardMatch(aPattern, theHost.trim());

		// A host name is resolved, which may block; an unknown host throws UnknownHostException.
		byte[] aHost = InetAddress.getByName(theHost.trim()).getAddress();
		int aSlash = aPattern.indexOf('/');
		byte[] aNetwork = InetAddress.getByName(aSlash < 0 ? aPattern : aPattern.substring(0, aSlash)).getAddress();
		// An IPv4 host never matches an IPv6 pattern, or the reverse.
		if (aHost.length != aNetwork.length)
			return false;
		int aBits = aSlash < 0 ? aHost.length * 8 : Integer.parseInt(aPattern.substring(aSlash + 1).trim());

		for (int i = 0; i < aHost.length && aBits > 0; i++, aBits -= 8) {
			// For a partial byte only the top bits count, e.g. /20 leaves 4 bits in the third
			// byte: (0xFF << 4) & 0xFF = 0xF0. /0 matches every address of the same family.
			int aMask = aBits >= 8 ? 0xFF : (0xFF << (8 - aBits)) & 0xFF;
			if ((aHost[i] & aMask) != (aNetwork[i] & aMask))
				return false;
		}
		return true;
	}
}
