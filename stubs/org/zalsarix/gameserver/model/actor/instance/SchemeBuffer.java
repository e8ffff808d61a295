package org.zalsarix.gameserver.model.actor.instance;

import org.zalsarix.gameserver.model.actor.Npc;
import org.zalsarix.gameserver.model.actor.templates.NpcTemplate;

/**
 * Stand-in of the game server's scheme buffer NPC, the parent of Buffer: the server's own scheme commands are not rebuilt.
 */
public class SchemeBuffer extends Npc
{
	public SchemeBuffer(NpcTemplate template)
	{
		super(template);
	}
}
