package org.zalsarix.gameserver.model.actor;

import org.zalsarix.gameserver.model.actor.templates.NpcTemplate;

/**
 * Stand-in of the game server's NPC: an object id and the template's id. Its own windows and commands are not rebuilt.
 */
public class Npc extends Creature
{
	private static int nextObjectId = 0x10000000;
	
	private final NpcTemplate template;
	
	public Npc(NpcTemplate template)
	{
		super(nextObjectId++);
		this.template = template;
	}
	
	public int getId()
	{
		return template.getId();
	}
	
	public String getHtmlPath(int npcId, int value, Player player)
	{
		return "data/html/default/" + npcId + ((value == 0) ? "" : ("-" + value)) + ".htm";
	}
	
	public void showChatWindow(Player player, int val)
	{
	}
	
	public void onBypassFeedback(Player player, String command)
	{
	}
}
