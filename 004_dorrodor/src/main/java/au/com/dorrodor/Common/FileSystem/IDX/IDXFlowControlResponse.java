/*
 * Outer JSON wrapper; getFlowControlReport returns its data member.
 */
package au.com.dorrodor.Common.FileSystem.IDX;

public class IDXFlowControlResponse
{
    public IDXFlowControlReport data;
}
