/*
 * Contract for a protocol's event notification factory: collect configs, report whether any exist,
 * build a notification per config, and supply a web auth provider.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Web.WebClientAuthInt;

import java.util.List;

public interface fsEventNotificationFactoryInt
{
  String getName();
  fsEventNotificationInt createInstance(EventSourceConfigBase theConfig) throws Exception;
  void addConfig(EventSourceConfigBase theConfig);
  List<EventSourceConfigBase> getConfig();
  boolean getIsActive();
  WebClientAuthInt getWebAuthProvider(fsConfigBase config, String theBaseURL, String theScope) throws Exception;
}
