package org.zalsarix.gameserver.network.serverpackets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.zalsarix.gameserver.model.actor.Player;

/**
 * Stand-in of the game server's NPC window packet: the file's text with its placeholders replaced.
 */
public class NpcHtmlMessage
{
	private String html = "";
	
	public NpcHtmlMessage(int npcObjId)
	{
	}
	
	public void setFile(Player player, String path)
	{
		try
		{
			html = Files.readString(Path.of(path));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
	
	public void replace(String pattern, String value)
	{
		html = html.replace(pattern, value);
	}
	
	public void replace(String pattern, int value)
	{
		replace(pattern, String.valueOf(value));
	}
	
	public String getHtml()
	{
		return html;
	}
}
