/*
 * Holds one prerequisite SQL statement read from XML: the element text becomes SQL, and the
 * Database attribute names the database it targets. isRelevant accepts any provider when no
 * database is set, and otherwise only the matching one.
 */
package au.com.dorrodor.Pdr.Database.Config;

import au.com.dorrodor.Pdr.Database.Providers.DbProviderInt;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@XStreamAlias("SQL")
@XStreamConverter(value = ToAttributedValueConverter.class, strings = {"SQL"})
@SuppressFBWarnings(
	value   = { "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" },
	justification = "Fields are populated by XML serialisation" 
)
public class DBSQL
{				
	@XStreamAlias("Database")
	public String DatabaseStr;
	// Not read from XML directly; ConfigManager fills it from DatabaseStr while post-processing.
	public DatabaseType Database;
	public String SQL;
	
	public boolean isRelevant(DbProviderInt theDatabase)
	{
		boolean result = false;
		
		if (Database == null)
		{
			result = true;
		}
		else
		{
			if (Database == theDatabase.getId())
			{
				result = true;
			}
		}
		
		return result;
	}
}
