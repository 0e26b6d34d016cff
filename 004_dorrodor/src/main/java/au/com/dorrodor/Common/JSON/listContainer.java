package au.com.dorrodor.Common.JSON;

import java.util.List;

/**
 * Wraps a list so that it is written as {"list": [...]}.
 */
public class listContainer<T>
{
	/**
	 * The field name is the JSON key, so renaming it changes the written form.
	 */
	public List<T> list;
}
