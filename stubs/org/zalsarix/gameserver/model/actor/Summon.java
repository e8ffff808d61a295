package org.zalsarix.gameserver.model.actor;

/**
 * Stand-in of the game server's pet or servitor.
 */
public class Summon extends Creature
{
	public Summon(int objectId)
	{
		super(objectId);
	}
}
