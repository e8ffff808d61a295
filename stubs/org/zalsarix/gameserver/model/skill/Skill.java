package org.zalsarix.gameserver.model.skill;

import org.zalsarix.gameserver.model.actor.Creature;

/**
 * Stand-in of the game server's skill: its effect is kept on the effected creature, with who gave it.
 */
public class Skill
{
	private final int id;
	private final int level;
	private final String name;
	
	public Skill(int id, int level, String name)
	{
		this.id = id;
		this.level = level;
		this.name = name;
	}
	
	public int getId()
	{
		return id;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void applyEffects(Creature effector, Creature effected)
	{
		effected.getEffects().put(this, effector);
	}
}
