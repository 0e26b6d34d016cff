/*
 * Holds a list of pdrLoggerRecAck records in a single public field and has no behaviour of its
 * own.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Pdr.Common.Monitor.pdrLoggerRecAck;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

@SuppressFBWarnings(value = {"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD","SIC_INNER_SHOULD_BE_STATIC"})
class logMessageAckSet {
  public List<pdrLoggerRecAck> list;
}
