/*
 * Accepts files whose names, ignoring case, start with the instance id and end with an underscore,
 * the file type and .xml; for example, id node1 with type perf accepts NODE1_a_PERF.XML.
 */
package au.com.dorrodor.Pdr.Common.Monitor;

import java.io.File;
import java.io.FileFilter;

class perfFileFilter implements FileFilter {
    private String fileType;
    private String InstanceId;

    public perfFileFilter(String theInstanceId, String theFileType) {
        InstanceId = theInstanceId;
        fileType = theFileType;
    }

    @Override
    public boolean accept(File file) {
        String suffix = "_" + fileType + ".xml";
        return ((file.getName().toLowerCase().startsWith(InstanceId.toLowerCase())) && (file.getName().toLowerCase().endsWith(suffix.toLowerCase())));
    }
}
