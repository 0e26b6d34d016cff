package com.enterprisedt.net.ftp;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Stand-in for the file name filter of the commercial EnterpriseDT library (not served by any
 * registry), used by the in-tree RecursiveOperations: accepts names matching a wildcard, where
 * '*' stands for any run of characters and '?' for one character. Directories may be set to
 * pass whatever their name, so that a recursive operation still descends into them.
 */
public class WildcardFilter implements FileFilter
{
    private final Pattern pattern;

    private boolean directoriesAlwaysMatch = false;

    /**
     * @param wildcard the wildcard, e.g. "*.csv"
     */
    public WildcardFilter(String wildcard)
    {
        StringBuilder regex = new StringBuilder();
        for (char c : wildcard.toCharArray())
        {
            if (c == '*')
                regex.append(".*");
            else if (c == '?')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        pattern = Pattern.compile(regex.toString());
    }

    /**
     * @param directoriesAlwaysMatch true to accept every directory
     */
    public void setDirectoriesAlwaysMatch(boolean directoriesAlwaysMatch)
    {
        this.directoriesAlwaysMatch = directoriesAlwaysMatch;
    }

    public boolean accept(File file)
    {
        return (directoriesAlwaysMatch && file.isDirectory()) || pattern.matcher(file.getName()).matches();
    }
}
