/*
 * Two client roles a connection can take: producer or consumer.
 */
package au.com.dorrodor.Common.FileSystem;

public enum fsConnectionClientTypeEnum {

	PRODUCER,
	CONSUMER;

}
