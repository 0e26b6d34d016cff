package au.com.dorrodor.Common.Jobs;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Lock manager settings: the engine (LockManager.LOCK_ENGINE_INTERNAL or LOCK_ENGINE_DISTRIBUTED)
 * and whether a higher priority task asks lower priority ones to yield.
 */
@XStreamAlias("LockManager")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class LockManagerConfig {

	/**
	 * XStream uses the field names as XML element names, so renaming a field breaks existing
	 * configuration files.
	 */
	public String LockEngine = LockManager.LOCK_ENGINE_INTERNAL;
	public boolean PriorityBumpEnabled = true;
}
