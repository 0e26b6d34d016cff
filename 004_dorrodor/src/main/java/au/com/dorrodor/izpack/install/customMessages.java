package au.com.dorrodor.izpack.install;

import com.izforge.izpack.api.data.LocaleDatabase;
import com.izforge.izpack.api.resource.Messages;

/**
 * Installer messages (id to text) that are added to the installer's own messages at run time.
 */
public class customMessages extends LocaleDatabase
{
  private static final long serialVersionUID = 1L;

  public customMessages()
  {
    // The cast picks the Messages overload for the null argument; these messages have no parent
    // and no locale.
    super((Messages) null, null);
  }
}
