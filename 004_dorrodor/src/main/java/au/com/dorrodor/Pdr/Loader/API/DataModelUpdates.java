/*
 * Carries data model installation details. The type, version and change notice fields are public;
 * the other fields are private, and only some are exposed through getters.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

public class DataModelUpdates {
	private  Date InstallationDate;

	public String DataModelType;
	public String DataModelVersion;
	public String ChangeNotice;
	/**
	 * The two version fields are transient, so serialisers that honour the transient modifier skip
	 * them.
	 */
	@SuppressWarnings("unused")
	private transient String MMSDMVersion;
	@SuppressWarnings("unused")
	private transient String GASDMVersion;
	@SuppressWarnings("unused")
	private String InstallType;
	@SuppressWarnings("unused")
	private String ScriptVersion;
	@SuppressWarnings("unused")
	private String NEMChangeNotice;
	@SuppressWarnings("unused")
	private String GasChangeNotice;
	@SuppressWarnings("unused")
	private String ProjectTitle;
	@SuppressWarnings("unused")
	private String Username;
	@SuppressWarnings("unused")
	private String Status;

	/**
	 * @return the mMSDMVersion
	 */
	public String getMMSDMVersion() {
		return MMSDMVersion;
	}

	/**
	 * @return the gASDMVersion
	 */
	public String getGASDMVersion() {
		return GASDMVersion;
	}

	/**
	 * @return the installationDate
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Method is consumed by trusted code")
	public Date getInstallationDate() {
		return InstallationDate;
	}

	/**
	 * @return the nEMChangeNotice
	 */
	public String getNEMChangeNotice() {
		return NEMChangeNotice;
	}

	/**
	 * @return the gasChangeNotice
	 */
	public String getGasChangeNotice() {
		return GasChangeNotice;
	}

}
