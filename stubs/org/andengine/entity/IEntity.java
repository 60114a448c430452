// Stand-in for AndEngine's IEntity: a node of the scene tree (position, size, rotation, scale,
// visibility, children, update). Nothing is drawn.
package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;

public interface IEntity extends IUpdateHandler {
	public float getX();

	public float getY();

	public void setPosition(final float pX, final float pY);

	public float getWidth();

	public float getHeight();

	public float getWidthScaled();

	public float getHeightScaled();

	public float getRotation();

	public void setRotation(final float pRotation);

	public boolean isVisible();

	public void setVisible(final boolean pVisible);

	public boolean isIgnoreUpdate();

	public void setIgnoreUpdate(final boolean pIgnoreUpdate);

	public Object getUserData();

	public void setUserData(final Object pUserData);

	public IEntity getParent();

	public void setParent(final IEntity pParent);

	public boolean hasParent();

	public void attachChild(final IEntity pEntity);

	public boolean detachChild(final IEntity pEntity);

	public int getChildCount();

	public IEntity getChildByIndex(final int pIndex);

	/** Local point to scene point, through every parent. */
	public float[] convertLocalToSceneCoordinates(final float pX, final float pY);

	/** Scene point to this entity's local point, through every parent. */
	public float[] convertSceneToLocalCoordinates(final float pX, final float pY);
}
