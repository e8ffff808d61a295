package org.zalsarix.gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.zalsarix.gameserver.model.actor.Creature;
import org.zalsarix.gameserver.model.actor.Player;
import org.zalsarix.gameserver.model.actor.Summon;
import org.zalsarix.gameserver.model.actor.instance.Buffer;
import org.zalsarix.gameserver.model.actor.templates.NpcTemplate;

/**
 * Stand-in of the game server's start: loads the Buffer NPC, logs in one player and passes each line typed
 * on standard input to the NPC as the client's click would. The stand-in's admin lines:
 * //summon (a pet), //servitor, //unsummon, //give <itemId> <count>.
 */
public class GameServer
{
	private static final int BUFFER_NPC_ID = 50000;
	private static final int PLAYER_OBJECT_ID = 268480001;
	private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);
	
	public static void main(String[] args) throws IOException
	{
		final Buffer npc = new Buffer(new NpcTemplate(BUFFER_NPC_ID));
		final Player player = new Player(PLAYER_OBJECT_ID);
		player.setCurrentHpMp(300, 100);
		player.setCurrentCp(50);
		npc.showChatWindow(player, 0);
		print(player);
		
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			final String[] parts = line.trim().split("\\s+");
			switch (parts[0])
			{
				case "":
					continue;
				case "//summon":
					player.setPet(new Summon(PLAYER_OBJECT_ID + 1));
					break;
				case "//servitor":
					player.getServitors().put(PLAYER_OBJECT_ID + 2, new Summon(PLAYER_OBJECT_ID + 2));
					break;
				case "//unsummon":
					player.setPet(null);
					player.getServitors().clear();
					break;
				case "//give":
					player.getInventory().addItem(Integer.parseInt(parts[1]), Long.parseLong(parts[2]));
					break;
				default:
					npc.onBypassFeedback(player, line);
			}
			print(player);
		}
	}
	
	private static void print(Player player)
	{
		player.getSent().forEach(OUT::println);
		player.getSent().clear();
		print("Игрок (CP " + player.getCurrentCp() + "/" + player.getMaxCp() + ")", player);
		if (player.getPet() != null)
		{
			print("Питомец", player.getPet());
		}
		player.getServitors().values().forEach(s -> print("Слуга", s));
	}
	
	private static void print(String who, Creature creature)
	{
		OUT.println("== " + who + ": HP " + creature.getCurrentHp() + "/" + creature.getMaxHp() + ", MP " + creature.getCurrentMp() + "/" + creature.getMaxMp());
		creature.getEffects().forEach((skill, effector) -> OUT.println("  эффект " + skill.getId() + " " + skill.getName() + " ур. " + skill.getLevel() + ((effector == creature) ? " (сам на себя)" : "")));
	}
}
