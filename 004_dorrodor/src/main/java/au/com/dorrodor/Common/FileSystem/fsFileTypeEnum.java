/*
 * Marks an fsFileInfo path as either a file or a directory.
 */
package au.com.dorrodor.Common.FileSystem;

public enum fsFileTypeEnum
{
	FILE,
   DIRECTORY;
}
