package org.zalsarix.gameserver.data.xml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.zalsarix.gameserver.model.skill.Skill;

/**
 * Stand-in of the game server's skill data: reads stubs/skills.txt (id;highest level;name), the highest level of each skill.
 */
public class SkillData
{
	private static final SkillData INSTANCE = new SkillData();
	
	private final Map<Integer, Skill> skills = new HashMap<>();
	
	private SkillData()
	{
		try
		{
			for (String line : Files.readAllLines(Path.of("stubs/skills.txt")))
			{
				final String[] f = line.split(";");
				if (f.length == 3)
				{
					skills.put(Integer.parseInt(f[0]), new Skill(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2]));
				}
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
	
	public static SkillData getInstance()
	{
		return INSTANCE;
	}
	
	public int getMaxLevel(int skillId)
	{
		final Skill skill = skills.get(skillId);
		return (skill == null) ? 0 : skill.getLevel();
	}
	
	public Skill getSkill(int skillId, int level)
	{
		final Skill skill = skills.get(skillId);
		return ((skill != null) && (skill.getLevel() == level)) ? skill : null;
	}
}
