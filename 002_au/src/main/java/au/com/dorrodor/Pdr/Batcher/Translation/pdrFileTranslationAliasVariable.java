/*
 * Copies up to ten source expressions into event parameters on the file, each under a configured
 * variable name, and passes the file through unchanged. The constructor registers numbered options
 * v1..v10, p1..p10 and d1..d10 (long names variable1, source1, default1 and so on), and
 * parseParams fills them. translateFile then drives translateFileAction, which resolves each
 * present source through the base class and stores it on the file. Only p1 is required, and
 * getDescription reads the same options raw, without resolving them.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This translator will alias an event variable.
 *
 * It supports up to 10 variables, each with an optional default value.
 *
 */
public class pdrFileTranslationAliasVariable extends pdrFileTranslationBase implements pdrFileTranslationInt {

    /**
     * Upper bound for the numbered option sets; the loops below run from 1 to NO_PARAMS inclusive.
     */
    private final static int NO_PARAMS = 10;
    private final static String PARAM_VARIABLE = "variable";
    private final static String PARAM_SOURCE = "source";
    private final static String PARAM_DEFAULT = "default";

    public pdrFileTranslationAliasVariable() {
        super("ALIAS_VARIABLE");

        for (int i = 1; i <= NO_PARAMS; i++) {
            super.registerParam("v" + i, PARAM_VARIABLE + i, false, "The variable name");
            super.registerParam("p" + i, PARAM_SOURCE + i, (i == 1), "The source variable expression to be evaluated");
            super.registerParam("d" + i, PARAM_DEFAULT + i, false, "The default value if the variable expression does not resolve to a value");
        }
    }

    @Override
    public boolean acceptFile(fsFileInfo theFile) {
        return true;
    }

    @Override
    public boolean getChangesPayload() {
        return false;
    }

    private void processVarList (fsFileInfo theFile) throws Exception {
        for (int i = 1; i <= NO_PARAMS; i++) {
            // A slot is used only when its source option is given; the variable and default
            // options of a slot without a source are ignored.
            if (hasParam(PARAM_SOURCE + i)) {
                aliasVariable v = new aliasVariable();
                v.Name = getParam(PARAM_VARIABLE + i);

                if (hasParam(PARAM_DEFAULT + i)) {
                    v.DefaultValue = getParam(PARAM_DEFAULT + i);
                }

                // getParam resolves ${property} and {token} forms. If resolution throws, the
                // default takes over; with no default the error propagates and the translation of
                // this file fails.
                try {
                    v.Value = getParam(PARAM_SOURCE + i);
                }
                catch (Exception ex) {
                    if (Util.isBlank(v.DefaultValue)) {
                        throw ex;
                    }

                    // A default of NULL, in any letter case, means leave the variable unset rather
                    // than store that text; e.g. d2=null with an unresolvable p2 adds nothing for
                    // slot 2.
                    if (v.DefaultValue.equalsIgnoreCase("NULL")) {
                        v.Value = null;
                    }
                    else {
                        v.Value = v.DefaultValue;
                    }
                }

                // A source that resolves to null is skipped as well, so no parameter is added for
                // that slot.
                if (v.Value != null) {
                    theFile.addEventParameter(v.Name, v.Value);
                }
            }
        }
    }

    @Override
    protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
        processVarList(theFile);

        List<fsFileInfo> theFileList = new ArrayList<>();
        theFileList.add(theFile);

        return theFileList;
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();

        try {
            List<aliasVariable> VarList = new ArrayList<>();
            for (int i = 1; i <= NO_PARAMS; i++) {
                aliasVariable v = new aliasVariable();

                if (hasParam(PARAM_SOURCE + i)) {
                    v.Name = getParamRaw(PARAM_VARIABLE + i);
                    v.Source = getParamRaw(PARAM_SOURCE + i);

                    if (hasParam(PARAM_DEFAULT + i)) {
                        v.DefaultValue = getParamRaw(PARAM_DEFAULT + i);
                    }

                    VarList.add(v);
                }
            }

            // The plural heading is used only for two or more slots; zero or one gives the
            // singular form, followed by an HTML list that may be empty.
            if (VarList.size() > 1) {
                sb.append("Alias Variables:");
            }
            else {
                sb.append("Alias Variable:");
            }
            sb.append("<ul>");
            for (aliasVariable v : VarList) {
                sb.append("<li>");
                sb.append("Set " + v.Name + " to " + v.Source);

                if (!Util.isBlank(v.DefaultValue)) {
                    sb.append(" (default="+v.DefaultValue+")");
                }

                sb.append("</li>");
            }
            sb.append("</ul>");
        }
        catch (Exception ex) {
            sb.append("Alias Variables: error building description: ");
            sb.append(ex.getMessage());
        }

        return sb.toString();
    }

}
