/*
 * Generic callback through which delivered data of type T reaches the caller.
 */
package com.jalrelin;

public interface IRTData<T> {
	public void incomingData(T data);
}
