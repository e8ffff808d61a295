package org.zalsarix.commons.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in of the game server's database factory: hands on to MariaDB.
 * Settings: -Ddb.url, -Ddb.user, -Ddb.password (defaults: the gameserver database on this machine).
 */
public class DatabaseFactory
{
	public static Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/gameserver"), System.getProperty("db.user", "gameserver"), System.getProperty("db.password", "gameserver"));
	}
}
