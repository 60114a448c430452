/*
 * Plain holder for one player's state: identity, time, position, velocity, angle, moving and
 * shield-upgrade flags.
 */
package com.jalrelin.spacedeathmatchrampage;

public class PositionData {
	public String userId;
	public String userName;
	public long timestamp;
	public float positionX;
	public float positionY;
	public float velocityX;
	public float velocityY;
	public float angle;
	public boolean moving;
	public boolean shieldUpg;
}
