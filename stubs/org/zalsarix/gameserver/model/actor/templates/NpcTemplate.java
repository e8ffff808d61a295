package org.zalsarix.gameserver.model.actor.templates;

/**
 * Stand-in of the game server's NPC template: only the NPC's id.
 */
public class NpcTemplate
{
	private final int id;
	
	public NpcTemplate(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}
}
