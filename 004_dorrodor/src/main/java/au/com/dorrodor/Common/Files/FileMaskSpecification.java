package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Java.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Include and exclude file masks with a mask mode, as read from the *_inc, *_exc and *_mask_mode
 * settings of the Batcher and Loader threads, the purge jobs and the configuration API.
 *
 * Each mask is a comma separated list of wildcard patterns (e.g. "*.csv,*.zip"), matched against
 * the file name ignoring case. A blank include mask includes every name, a blank exclude mask
 * excludes none.
 * <ul>
 * <li>EXCLUSIVE (the default): a name is accepted when it matches the include mask and does not
 * match the exclude mask, so the exclude mask wins where both match.</li>
 * <li>INCLUSIVE: a name is accepted when it matches the include mask or does not match the
 * exclude mask, so the include mask wins where both match.</li>
 * </ul>
 */
public class FileMaskSpecification
{
	public static final String MODE_EXCLUSIVE = "EXCLUSIVE";
	public static final String MODE_INCLUSIVE = "INCLUSIVE";

	private List<String> itsIncludeMasks = new ArrayList<String>();
	private List<String> itsExcludeMasks = new ArrayList<String>();
	private String itsMode = MODE_EXCLUSIVE;

	public void setIncludeFileMask(String theMask)
	{
		// Replaces the earlier list rather than adding to it.
		itsIncludeMasks = splitMask(theMask);
	}

	public void setExcludeFileMask(String theMask)
	{
		itsExcludeMasks = splitMask(theMask);
	}

	/**
	 * A blank mode keeps EXCLUSIVE; any value other than EXCLUSIVE or INCLUSIVE is refused.
	 */
	public void setFileMaskMode(String theMode)
	{
		if (Util.isBlank(theMode))
		{
			itsMode = MODE_EXCLUSIVE;
		}
		else if (theMode.trim().equalsIgnoreCase(MODE_EXCLUSIVE) || theMode.trim().equalsIgnoreCase(MODE_INCLUSIVE))
		{
			// Stored upper case so the equals checks in checkFileMask and getDirectoryListFileMask
			// match exactly.
			itsMode = theMode.trim().toUpperCase();
		}
		else
		{
			throw new IllegalArgumentException("Unsupported file mask mode [" + theMode + "], expected " + MODE_EXCLUSIVE + " or " + MODE_INCLUSIVE);
		}
	}

	public boolean checkFileMask(String theFilename)
	{
		// A null filename matches no mask, so it passes EXCLUSIVE only with an empty include list,
		// and always passes INCLUSIVE.
		boolean included = itsIncludeMasks.isEmpty() || matchesAny(itsIncludeMasks, theFilename);
		boolean excluded = matchesAny(itsExcludeMasks, theFilename);

		if (MODE_INCLUSIVE.equals(itsMode))
		{
			// An empty include list adds nothing here, so a name then passes only by missing every
			// exclude mask. E.g. include "*.csv", exclude "*": "a.csv" passes, "a.txt" fails.
			return (!itsIncludeMasks.isEmpty() && included) || !excluded;
		}
		// E.g. include "*.csv", exclude "old*": "new.csv" passes, "old1.csv" fails.
		return included && !excluded;
	}

	/**
	 * The mask a server may apply to its directory listing: the single include mask in EXCLUSIVE
	 * mode, otherwise null (list everything). Listed files are still passed through
	 * checkFileMask.
	 */
	public String getDirectoryListFileMask()
	{
		// A listing can carry only one mask, and INCLUSIVE may accept names outside the include
		// mask, so every other case lists everything.
		if (MODE_EXCLUSIVE.equals(itsMode) && itsIncludeMasks.size() == 1)
		{
			return itsIncludeMasks.get(0);
		}
		return null;
	}

	public String getMaskDescriptionForLog()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("files matching [").append(itsIncludeMasks.isEmpty() ? "*" : String.join(",", itsIncludeMasks)).append("]");
		if (!itsExcludeMasks.isEmpty())
		{
			sb.append(" excluding [").append(String.join(",", itsExcludeMasks)).append("]");
		}
		sb.append(" (").append(itsMode).append(")");
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return getMaskDescriptionForLog();
	}

	private static List<String> splitMask(String theMask)
	{
		// Blank entries are dropped and the rest trimmed: " *.csv, ,*.zip" gives ["*.csv",
		// "*.zip"]; a blank mask gives an empty list.
		List<String> masks = new ArrayList<String>();
		if (!Util.isBlank(theMask))
		{
			for (String mask : Util.getColumns(theMask, ','))
			{
				if (!Util.isBlank(mask))
				{
					masks.add(mask.trim());
				}
			}
		}
		return masks;
	}

	private static boolean matchesAny(List<String> theMasks, String theFilename)
	{
		if (theFilename != null)
		{
			for (String mask : theMasks)
			{
				// Both sides upper-cased so matching ignores case.
				if (Util.wildCardMatch(mask.toUpperCase(), theFilename.toUpperCase()))
				{
					return true;
				}
			}
		}
		return false;
	}
}
