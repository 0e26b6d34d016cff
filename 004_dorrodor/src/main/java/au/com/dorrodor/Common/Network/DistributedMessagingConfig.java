package au.com.dorrodor.Common.Network;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Distributed messaging settings: the cluster name (messaging is on when it is set) and an optional
 * Hazelcast XML or YAML configuration file.
 */
@XStreamAlias("DistributedMessaging")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class DistributedMessagingConfig {

	/**
	 * XStream uses these field names as element names in configuration files.
	 */
	public String ClusterName;
	public String ConfigFile;
}
