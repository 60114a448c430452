package com.jalrelin.spacedeathmatchrampage;

// Small helper class for the networking
public class ShipDiedData {
	/**
	 * Sent as the "enemyDied" event; holds the hitter's id.
	 */
	public String attackerId;
	public String shipId;
}
