/*
 * Plain holder for one install pack's name and its description.
 */
package au.com.dorrodor.Pdr.Database.Config;

public class InstallPack
{
	public String Name;
	public String Description;
}
