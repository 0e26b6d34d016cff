/*
 * Outcomes an fsProcessStatus can report; FAILED is its default.
 */
package au.com.dorrodor.Common.FileSystem;

public enum fsProcessStatusEnum
{
	SUCCESS,
	FAILED,
	SKIPPED,
	FIRE_AND_FORGET_REJECT
}
