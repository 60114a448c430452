/*
 * Result values of the channel creation calls; FAILED is also returned when there is no
 * connection.
 */
package com.jalrelin;

public enum ChannelCreationResponse {
	OK,
	FAILED,
	EXISTS
}
