package org.zalsarix.gameserver.model.actor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zalsarix.gameserver.model.itemcontainer.PlayerInventory;
import org.zalsarix.gameserver.model.variables.PlayerVariables;
import org.zalsarix.gameserver.network.serverpackets.NpcHtmlMessage;

/**
 * Stand-in of the game server's player: keeps its variables, items, summons, CP and, in order, the windows and messages it is sent.
 */
public class Player extends Creature
{
	private final PlayerVariables variables = new PlayerVariables();
	private final PlayerInventory inventory = new PlayerInventory();
	private final Map<Integer, Summon> servitors = new LinkedHashMap<>();
	private final List<String> sent = new ArrayList<>();
	private Summon pet;
	private double currentCp = getMaxCp();
	
	public Player(int objectId)
	{
		super(objectId);
	}
	
	public PlayerVariables getVariables()
	{
		return variables;
	}
	
	public PlayerInventory getInventory()
	{
		return inventory;
	}
	
	public Summon getPet()
	{
		return pet;
	}
	
	public void setPet(Summon pet)
	{
		this.pet = pet;
	}
	
	public Map<Integer, Summon> getServitors()
	{
		return servitors;
	}
	
	// Премиум-аккаунт оплачивается на сервере: стенд всегда отвечает "нет".
	public boolean hasPremiumStatus()
	{
		return false;
	}
	
	public boolean destroyItemByItemId(String process, int itemId, long count, Object reference, boolean sendMessage)
	{
		if (inventory.getInventoryItemCount(itemId, -1) < count)
		{
			return false;
		}
		inventory.addItem(itemId, -count);
		if (sendMessage)
		{
			sendMessage("Исчез предмет " + itemId + " (" + count + " шт.)");
		}
		return true;
	}
	
	public int getMaxCp()
	{
		return 800;
	}
	
	public double getCurrentCp()
	{
		return currentCp;
	}
	
	public void setCurrentCp(double cp)
	{
		currentCp = cp;
	}
	
	public void sendMessage(String text)
	{
		sent.add(text);
	}
	
	public void sendPacket(NpcHtmlMessage html)
	{
		sent.add(html.getHtml());
	}
	
	public List<String> getSent()
	{
		return sent;
	}
}
