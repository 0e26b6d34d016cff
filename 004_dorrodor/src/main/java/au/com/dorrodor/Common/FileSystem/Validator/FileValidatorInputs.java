/*
 * The files a validator passes on, and an optional temporary directory that is deleted afterwards.
 */
package au.com.dorrodor.Common.FileSystem.Validator;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FileValidatorInputs {

	public List<File> Files = new ArrayList<File>();

	public Path tempDir;
}
