package org.zalsarix.gameserver.model.itemcontainer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the game server's inventory: item counts by item id (enchant levels are not kept).
 */
public class PlayerInventory
{
	private final Map<Integer, Long> items = new HashMap<>();
	
	public void addItem(int itemId, long count)
	{
		items.merge(itemId, count, Long::sum);
	}
	
	public long getInventoryItemCount(int itemId, int enchantLevel)
	{
		return items.getOrDefault(itemId, 0L);
	}
}
