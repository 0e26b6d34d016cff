package com.enterprisedt.util.license;

/**
 * Stand-in for the product identifiers of the commercial EnterpriseDT FTP library (not served by
 * any registry). A licence names its product; LicensePropertiesBase.checkLicence accepts it only
 * if it is one of the products the checking client allows.
 */
public class EDTProduct
{
    /** the FTP/FTPS/SFTP client library */
    public static final EDTProduct EDTFTPJ_PRO = new EDTProduct("edtFTPj/PRO");

    private static final EDTProduct[] PRODUCTS = { EDTFTPJ_PRO };

    private final String name;

    private EDTProduct(String name)
    {
        this.name = name;
    }

    /**
     * Look up a product by the name a licence gives.
     *
     * @param name product name
     * @return the product, or null if the name is null or unknown
     */
    public static EDTProduct getProduct(String name)
    {
        for (int i = 0; name != null && i < PRODUCTS.length; i++)
        {
            if (PRODUCTS[i].name.equalsIgnoreCase(name))
            {
                return PRODUCTS[i];
            }
        }
        return null;
    }

    public String toString()
    {
        return name;
    }
}
