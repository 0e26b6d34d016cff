/*
 * Holds the details of one manifest request for a market as public fields, with no behaviour of
 * its own.
 */
package au.com.dorrodor.Pdr.Loader.Config;

import java.util.Date;

@SuppressWarnings("squid:S1104")
public class pdrManifestRequest {

    public String Market;
    public long pdrRequestId;
    public Date ManifestStartDatetime;
    public Date ManifestEndDatetime;
    public String Status;
    public Date StatusDate;
    public String ErrorMessage;
}
