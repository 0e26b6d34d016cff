/*
 * Either signs a payload file or checks a signature against it, using certificates looked up by
 * alias in CertificateManager. Exactly one of the sign and validate flags must be given, which the
 * required option group enforces. Signing stores "algorithm;signature" in an event parameter, or
 * with the zip flag writes a JSON signature file and zips it together with the payload. Validation
 * takes the signature from that event parameter, or for a .zip input unpacks it to a temporary
 * directory and reads the algorithm and signature from the bundled JSON file, then verifies
 * against one or more aliases. Failures are logged instead of thrown.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFileTranslationDigitalSignature extends pdrFileTranslationBase implements pdrFileTranslationInt {

    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationDigitalSignature.class);

    private final static String PARAM_ALIAS = "alias";
    private final static String PARAM_ALGORITHM = "algorithm";
    private final static String PARAM_VARIABLE = "variable";
    private final static String PARAM_ZIP = "zip";

    private final static String OPTION_SIGN = "sign";
    private final static String OPTION_VALIDATE = "validate";

    private final static String DEFAULT_ALGORTIHM = "SHA256withRSA";
    private final static String DEFAULT_VARIABLE = "signature";

    public pdrFileTranslationDigitalSignature() {
        super("SIGNATURE");

        registerParam("n", PARAM_ALIAS, true, "The certificate name/alias");
        registerParam("a", PARAM_ALGORITHM, false, "The signing algorithm to use. Default [" + DEFAULT_ALGORTIHM + "]");
        registerParam("v", PARAM_VARIABLE, false, "The variable for the signature. Default [" + DEFAULT_VARIABLE + "]");
        registerOption("z", PARAM_ZIP, "Set this flag to create a zip file with payload and a certificate file");

        registerOption("s", OPTION_SIGN, "Set this flag to generate a digital signature");
        registerOption("val", OPTION_VALIDATE, "Set this flag to validate a digital signature");
        registerOptionGroup(List.of(OPTION_SIGN, OPTION_VALIDATE));
    }

    @Override
    public boolean acceptFile(fsFileInfo theFile) {
        return true;
    }

    @Override
    public boolean getChangesPayload() {
        return false;
    }

    /**
     * The field names define the JSON keys of the signature file: algorithm, keyId and value.
     */
    class DigitalSignature {
        public String algorithm;
        public String keyId;
        public String value;
    }

    /**
     * Wraps the signature under a top-level 'signature' key; the same shape is written when
     * signing and read back when validating a zip.
     */
    class DigitalSignatureWrapper {
        public DigitalSignature signature;

        public DigitalSignatureWrapper() {
            signature = new DigitalSignature();
        }
    }

    @Override
    protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
        List<fsFileInfo> result = new ArrayList<>();
        Path tempDir = null;

        try {
            String Alias = getParam(PARAM_ALIAS);
            // Unresolvable optional values fall back to SHA256withRSA and the variable name
            // 'signature'.
            String Algorithm = getParam(PARAM_ALGORITHM, DEFAULT_ALGORTIHM);
            String Variable = getParam(PARAM_VARIABLE, DEFAULT_VARIABLE);
            boolean zip = hasParam(PARAM_ZIP);

            boolean sign = hasParam(OPTION_SIGN);
            boolean validate = hasParam(OPTION_VALIDATE);

            String PayloadPath = theWorkingDirectory + "/" + theFile.getFilename();

            // Applying the signature ?
            if (sign) {
                String signature = CertificateManager.getInstance().calculateSignature(Alias, Algorithm, PayloadPath);

                if (!zip) {
                    // The value is the algorithm and the encoded signature joined by a semicolon,
                    // e.g. 'SHA256withRSA;' followed by the signature.
                    theFile.addEventParameter(Variable, Algorithm + ";" + signature);
                    result.add(theFile);
                }
                else {
                    // Create a zip file with the payload and the signature file
                    String sigPath = theWorkingDirectory + "/" + theFile.getName() + ".signature.json";
                    DigitalSignatureWrapper jsonContainer = new DigitalSignatureWrapper();
                    jsonContainer.signature.algorithm = Algorithm;
                    jsonContainer.signature.keyId = Alias;
                    jsonContainer.signature.value = signature;
                    String jsonString = JsonUtilities.toJson(jsonContainer);
                    Files.write(Path.of(sigPath), jsonString.getBytes());

                    // Zip the payload and signature
                    List<String> entries = new ArrayList<>();
                    entries.add(PayloadPath);
                    entries.add(sigPath);

                    String zipPath = theWorkingDirectory + "/" + theFile.getName() + ".zip";
                    ZipUtilities.zip(zipPath, entries, true, true);

                    File zipFile = new File(zipPath);
                    // The returned record is a copy of the input pointed at the zip, so later
                    // translators receive the zip rather than the bare payload.
                    fsFileInfo f = new fsFileInfo(theFile);
                    f.setFileParameters(zipFile);
                    result.add(f);
                }
            }
            // Validating the signature ?
            else if (validate) {
                String signatureFilePath = PayloadPath;
                // For non-zip input the signature comes from this event parameter; if it is blank,
                // validation fails below with 'Missing digital signature'.
                String encodedSignature = theFile.getEventParameter(Variable);

                // Are we working with a zip file?
                if (theFile.getExtension().equalsIgnoreCase("zip")) {
                    // Unzipped files go to a fresh temp directory that the finally block removes,
                    // also when validation throws.
                    tempDir = Files.createTempDirectory("pdrBatcher_");
                    List<String> zipContents = ZipUtilities.unzip(PayloadPath, true, tempDir.toString());

                    // Exactly two entries are accepted: the payload and the signature file.
                    if (zipContents.size() != 2)
                        throw new Exception("Detected invalid zip file with [" + zipContents.size() + "] entries, expected 2");

                    // Must include the payload and a DigitalSignatureWrapper
                    DigitalSignatureWrapper dsw = null;
                    for (String file : zipContents) {

                        // Matched case-insensitively on the input's name plus '.signature.json';
                        // whichever entry does not match is taken as the payload to verify.
                        if (file.toLowerCase().endsWith(theFile.getName().toLowerCase() + ".signature.json")) {
                            try {
                                dsw = JsonUtilities.getObjectFromFile(file, DigitalSignatureWrapper.class);
                                Algorithm = dsw.signature.algorithm;
                                // The algorithm from the signature file overrides the algorithm
                                // parameter for this verification.
                                encodedSignature= dsw.signature.value;
                            }
                            catch (Exception ex) {
                                // The parse error is replaced by a fixed message without the
                                // original cause.
                                throw new Exception("Invalid signature file");
                            }
                        }
                        else {
                            // Must be the payload
                            signatureFilePath = file;
                        }
                    }

                    if (dsw == null)
                        throw new Exception("Missing signature file");
                }

                if (Util.isBlank(encodedSignature))
                    throw new Exception("Missing digital signature");

                // The alias parameter may hold a comma separated list of aliases
                List<String> aliasList = Util.getList(Alias, ',');
                CertificateManager.getInstance().verifySignature(aliasList, Algorithm, signatureFilePath, encodedSignature);
                // The original input record, not an unzipped copy, is passed on once
                // verifySignature returns without throwing.
                result.add(theFile);
            }
        }
        catch (Exception ex) {
            // Errors do not propagate: every result.add above is the last step of its branch, so a
            // failed sign or validation returns an empty list.
            Util_Logger.error(logger, ex, "Error processing digital signature translation: " + ex.getMessage());
        }
        finally {
            if (tempDir != null) {
                FileUtils.deleteDirectory(tempDir.toFile());
            }
        }

        return result;
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();

        // Any configuration without the sign flag is described as validation.
        if (hasParam(OPTION_SIGN)) {
            sb.append("Digitally Sign:\n");
            sb.append("Cert alias : " + getParamRaw(PARAM_ALIAS) + "\n");
            sb.append("Algorithm  : " + getParamRaw(PARAM_ALGORITHM, DEFAULT_ALGORTIHM) + "\n");
            sb.append("Variable   : " + getParamRaw(PARAM_VARIABLE, DEFAULT_VARIABLE) + "\n");
            sb.append("Create zip : " + (hasParam(PARAM_ZIP) ? "Yes":"No"));
        }
        else {
            sb.append("Validate Signature:\n");
            sb.append("Cert alias : " + getParamRaw(PARAM_ALIAS) + "\n");
        }

        return sb.toString();
    }
}
