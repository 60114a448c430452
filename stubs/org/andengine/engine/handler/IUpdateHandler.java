// Stand-in for AndEngine's IUpdateHandler: called on the update thread with the seconds since
// the last tick.
package org.andengine.engine.handler;

public interface IUpdateHandler {
	public void onUpdate(final float pSecondsElapsed);

	public void reset();
}
