/*
 * Holds GraphQL settings that XStream maps to XML elements named by the aliases: a data source id,
 * an event message timeout, and events that each carry an id, a notification message and reports
 * whose query and transform are child elements.
 */
package au.com.dorrodor.Common.FileSystem;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

@XStreamAlias("GraphQL")
public class fsGraphQLConfig {

	public String DataSourceId;
	public Integer EventMessageTimeoutSecs;

	public List<fsGraphQLEvent> Events;

	@XStreamAlias("Event")
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
	public class fsGraphQLEvent {
		/**
		 * Read from and written as attributes of the Event element, not as child elements.
		 */
		@XStreamAsAttribute
		public String Id;

		@XStreamAsAttribute
		public String NotificationMessage;

		public List<fsGraphQLReport> Reports;
	}

	@XStreamAlias("Report")
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
	public class fsGraphQLReport {
		@XStreamAsAttribute
		public String Id;

		@XStreamAsAttribute
		public String OperationName;

		@XStreamAsAttribute
		public String Filename;

		public String Query;
		public String Transform;

	}
}
