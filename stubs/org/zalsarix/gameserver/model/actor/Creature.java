package org.zalsarix.gameserver.model.actor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zalsarix.gameserver.model.skill.Skill;

/**
 * Stand-in of the game server's creature: HP and MP are plain numbers, effects are kept as skill -> who gave it.
 */
public class Creature
{
	private final int objectId;
	private final Map<Skill, Creature> effects = new LinkedHashMap<>();
	private double currentHp = getMaxHp();
	private double currentMp = getMaxMp();
	
	public Creature(int objectId)
	{
		this.objectId = objectId;
	}
	
	public int getObjectId()
	{
		return objectId;
	}
	
	public int getMaxHp()
	{
		return 1000;
	}
	
	public int getMaxMp()
	{
		return 500;
	}
	
	public double getCurrentHp()
	{
		return currentHp;
	}
	
	public double getCurrentMp()
	{
		return currentMp;
	}
	
	public void setCurrentHpMp(double hp, double mp)
	{
		currentHp = hp;
		currentMp = mp;
	}
	
	public Map<Skill, Creature> getEffects()
	{
		return effects;
	}
	
	public void stopAllEffects()
	{
		effects.clear();
	}
}
