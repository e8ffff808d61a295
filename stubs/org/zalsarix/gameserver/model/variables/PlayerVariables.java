package org.zalsarix.gameserver.model.variables;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the game server's player variables: values kept by name, read back as text or numbers.
 */
public class PlayerVariables
{
	private final Map<String, String> values = new HashMap<>();
	
	public void set(String name, Object value)
	{
		values.put(name, String.valueOf(value));
	}
	
	public String getString(String name, String defaultValue)
	{
		return values.getOrDefault(name, defaultValue);
	}
	
	public int getInt(String name, int defaultValue)
	{
		return values.containsKey(name) ? Integer.parseInt(values.get(name)) : defaultValue;
	}
	
	public long getLong(String name, long defaultValue)
	{
		return values.containsKey(name) ? Long.parseLong(values.get(name)) : defaultValue;
	}
}
