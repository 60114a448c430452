package com.jalrelin.spacedeathmatchrampage;

/**
 * This class keeps the data of each laser fire event which is crucial for
 * replicating it in all players.
 * 
 * 
 */
public class FireData {
	/*
	 * The origin, angle and laser power of each fire event is sent along with
	 * the userid of the player who fired the laser.
	 */
	public float originX, originY, angle;
	/**
	 * Sent with every fire event along with the origin and angle.
	 */
	public boolean lsrUpg;
	/**
	 * Identify who fired, so every client can attribute the laser to that player.
	 */
	public String userId, userName;
}
