/*
 * Produces an aseXMLDocumentInfo for a file that is either plain aseXML or a zip holding it. A zip
 * is unpacked into the holding directory and only its first extracted file is parsed. Every
 * extracted file is deleted afterwards.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class xmlTransactionFileParser {

	private String itsHoldingDir;
	private String itsDataSource;

	//----------------------------------------------------------------
	public xmlTransactionFileParser(String theDataSource, String theHoldingDir) {
		itsDataSource   = theDataSource;
		itsHoldingDir = theHoldingDir;
	}

	//----------------------------------------------------------------
	public aseXMLDocumentInfo Parse(String theFile) throws IOException {
		aseXMLDocumentInfo xInfo = new aseXMLDocumentInfo();
		
		// The extension check ignores case, so "a.Zip" is treated as an archive.
		boolean isZip = theFile.toUpperCase().endsWith(".ZIP");
		
		List<String> files = new ArrayList<String>();
		
		if (isZip) {
			try {
				files = ZipUtilities.unzip(theFile, true, itsHoldingDir);
			} catch (Exception e) {
				// If unzipping fails the list stays empty, so nothing is parsed and the result
				// stays invalid with this message.
				xInfo.setErrorMessage(String.format("Unable to unzip file [%s]", theFile));
			}
		} else {
			files.add(theFile);
		}

		aseXMLDocumentParser parser = new aseXMLDocumentParser(itsDataSource);

		if (files.size() > 0) parser.parser(files.get(0),xInfo);
		
		if (isZip) {
			// clean up temp files
			for (String file : files){
				FileUtilities.deleteFile(file);
			}
		}
		
		return xInfo;
	}
}
