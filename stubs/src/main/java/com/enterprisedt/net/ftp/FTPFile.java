package com.enterprisedt.net.ftp;

import java.util.Date;

/**
 * Replaces the FTPFile class of edtFTPj 1.5.3 (Maven Central), which lacks setChildren, called by
 * the in-tree RecursiveOperations. Same name and package, so the build's copy is used in place of
 * the jar's (the program's own classes come first on the class path). It holds the members that
 * the jar's own classes (the listing parsers of its FTPClient) and this project's code call.
 */
public class FTPFile
{
    private final int type;

    private final String raw;

    private final String name;

    private final long size;

    private boolean isDir;

    private final Date lastModified;

    private boolean isLink;

    private int linkCount;

    private String linkedName;

    /**
     * Owner, group, permissions and link data are stored, but unlike edtFTPj's FTPFile no getter
     * here reads them back.
     */
    private String owner;

    private String group;

    private String permissions;

    private FTPFile[] children;

    /**
     * @param type listing format the entry was parsed from
     * @param raw the listing line
     * @param name file name
     * @param size size in bytes
     * @param isDir true for a directory
     * @param lastModified last modified time, may be null
     */
    public FTPFile(int type, String raw, String name, long size, boolean isDir, Date lastModified)
    {
        this.type = type;
        this.raw = raw;
        this.name = name;
        this.size = size;
        this.isDir = isDir;
        this.lastModified = lastModified;
    }

    public String getName()
    {
        return name;
    }

    public long size()
    {
        return size;
    }

    public boolean isDir()
    {
        return isDir;
    }

    public Date lastModified()
    {
        return lastModified;
    }

    public void setLink(boolean isLink)
    {
        this.isLink = isLink;
    }

    public void setLinkCount(int linkCount)
    {
        this.linkCount = linkCount;
    }

    public void setLinkedName(String linkedName)
    {
        this.linkedName = linkedName;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public void setPermissions(String permissions)
    {
        this.permissions = permissions;
    }

    /**
     * @param children the entries of this directory, as a recursive listing finds them
     */
    public void setChildren(FTPFile[] children)
    {
        this.children = children;
    }

    public String toString()
    {
        return raw != null ? raw : name;
    }
}
