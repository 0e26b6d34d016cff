package com.enterprisedt.util.license;

/**
 * Stand-in for the licence holder of the commercial EnterpriseDT FTP library, which no registry
 * serves. It only keeps the owner and key that the application registers. Whether they are valid
 * is decided by the in-tree LicenseProperties and LicenseReader, which read them from here; the
 * clients (ProFTPClient, SSHFTPClient) run that check before they connect.
 */
public class License
{
    /** the product the registered details are for: this FTP library */
    private static final String PRODUCT = EDTProduct.EDTFTPJ_PRO.toString();

    private static String owner;

    private static String key;

    /**
     * Register the licence details used by every client created afterwards.
     *
     * @param licenseOwner the owner the licence was issued to
     * @param licenseKey the licence key
     */
    public static synchronized void setLicenseDetails(String licenseOwner, String licenseKey)
    {
        owner = licenseOwner;
        key = licenseKey;
    }

    /**
     * @return the registered owner, or null if none was registered
     */
    public static synchronized String getOwner()
    {
        return owner;
    }

    /**
     * @return the registered key, or null if none was registered
     */
    public static synchronized String getKey()
    {
        return key;
    }

    /**
     * @return the name of the product the details are for
     */
    public static String getProduct()
    {
        return PRODUCT;
    }
}
