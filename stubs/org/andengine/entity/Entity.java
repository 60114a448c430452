// Stand-in for AndEngine's Entity: position, size, rotation and scale (each about its own
// centre), visibility, alpha, user data, update handlers and children. Nothing is drawn.
// The game changes the tree from other threads while the update thread walks it, so the child
// and handler lists are copy-on-write lists and every walk goes over a snapshot.
package org.andengine.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.math.MathUtils;

public class Entity implements IEntity, ITouchArea {
	protected volatile float mX;
	protected volatile float mY;
	protected volatile float mWidth;
	protected volatile float mHeight;

	protected volatile float mRotation;
	protected volatile float mRotationCenterX;
	protected volatile float mRotationCenterY;

	protected volatile float mScaleX = 1;
	protected volatile float mScaleY = 1;
	protected volatile float mScaleCenterX;
	protected volatile float mScaleCenterY;

	protected volatile boolean mVisible = true;
	protected volatile boolean mIgnoreUpdate;
	protected volatile float mAlpha = 1;
	protected volatile Object mUserData;

	private volatile IEntity mParent;
	private final List<IEntity> mChildren = new CopyOnWriteArrayList<IEntity>();
	private final List<IUpdateHandler> mUpdateHandlers = new CopyOnWriteArrayList<IUpdateHandler>();

	public Entity() {
		this(0, 0);
	}

	public Entity(final float pX, final float pY) {
		// Fields are set directly: subclasses override setPosition and are not built yet.
		this.mX = pX;
		this.mY = pY;
	}

	// Position and size

	@Override
	public float getX() {
		return this.mX;
	}

	@Override
	public float getY() {
		return this.mY;
	}

	@Override
	public void setPosition(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	public void setPosition(final IEntity pOtherEntity) {
		this.setPosition(pOtherEntity.getX(), pOtherEntity.getY());
	}

	@Override
	public float getWidth() {
		return this.mWidth;
	}

	@Override
	public float getHeight() {
		return this.mHeight;
	}

	public void setWidth(final float pWidth) {
		this.mWidth = pWidth;
	}

	public void setHeight(final float pHeight) {
		this.mHeight = pHeight;
	}

	public void setSize(final float pWidth, final float pHeight) {
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	@Override
	public float getWidthScaled() {
		return this.mWidth * this.mScaleX;
	}

	@Override
	public float getHeightScaled() {
		return this.mHeight * this.mScaleY;
	}

	// Rotation (degrees, clockwise on screen) and scale

	@Override
	public float getRotation() {
		return this.mRotation;
	}

	@Override
	public void setRotation(final float pRotation) {
		this.mRotation = pRotation;
	}

	public float getRotationCenterX() {
		return this.mRotationCenterX;
	}

	public float getRotationCenterY() {
		return this.mRotationCenterY;
	}

	public void setRotationCenter(final float pRotationCenterX, final float pRotationCenterY) {
		this.mRotationCenterX = pRotationCenterX;
		this.mRotationCenterY = pRotationCenterY;
	}

	public float getScaleX() {
		return this.mScaleX;
	}

	public float getScaleY() {
		return this.mScaleY;
	}

	public void setScale(final float pScale) {
		this.mScaleX = pScale;
		this.mScaleY = pScale;
	}

	public void setScale(final float pScaleX, final float pScaleY) {
		this.mScaleX = pScaleX;
		this.mScaleY = pScaleY;
	}

	public float getScaleCenterX() {
		return this.mScaleCenterX;
	}

	public float getScaleCenterY() {
		return this.mScaleCenterY;
	}

	public void setScaleCenter(final float pScaleCenterX, final float pScaleCenterY) {
		this.mScaleCenterX = pScaleCenterX;
		this.mScaleCenterY = pScaleCenterY;
	}

	// Look and data

	@Override
	public boolean isVisible() {
		return this.mVisible;
	}

	@Override
	public void setVisible(final boolean pVisible) {
		this.mVisible = pVisible;
	}

	public float getAlpha() {
		return this.mAlpha;
	}

	public void setAlpha(final float pAlpha) {
		this.mAlpha = pAlpha;
	}

	@Override
	public Object getUserData() {
		return this.mUserData;
	}

	@Override
	public void setUserData(final Object pUserData) {
		this.mUserData = pUserData;
	}

	// Tree

	@Override
	public IEntity getParent() {
		return this.mParent;
	}

	@Override
	public void setParent(final IEntity pParent) {
		this.mParent = pParent;
	}

	@Override
	public boolean hasParent() {
		return this.mParent != null;
	}

	/** As in AndEngine, an entity that already has a parent can't be attached again. */
	@Override
	public void attachChild(final IEntity pEntity) {
		synchronized (this.mChildren) {
			if (pEntity.hasParent()) {
				throw new IllegalStateException("pEntity already has a parent: '" + pEntity.getClass().getSimpleName() + "'. New parent: '" + this.getClass().getSimpleName() + "'!");
			}
			this.mChildren.add(pEntity);
			// No onAttached call follows in this stub, unlike AndEngine, which calls it on the
			// child once its parent is set.
			pEntity.setParent(this);
		}
	}

	@Override
	public boolean detachChild(final IEntity pEntity) {
		synchronized (this.mChildren) {
			final boolean removed = this.mChildren.remove(pEntity);
			if (removed) {
				// No onDetached call follows in this stub, unlike AndEngine, which calls it on the
				// removed child.
				pEntity.setParent(null);
			}
			return removed;
		}
	}

	public boolean detachSelf() {
		final IEntity parent = this.mParent;
		return parent != null && parent.detachChild(this);
	}

	@Override
	public int getChildCount() {
		return this.mChildren.size();
	}

	@Override
	public IEntity getChildByIndex(final int pIndex) {
		return this.mChildren.get(pIndex);
	}

	// Update

	@Override
	public boolean isIgnoreUpdate() {
		return this.mIgnoreUpdate;
	}

	@Override
	public void setIgnoreUpdate(final boolean pIgnoreUpdate) {
		this.mIgnoreUpdate = pIgnoreUpdate;
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.add(pUpdateHandler);
	}

	public boolean unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		return this.mUpdateHandlers.remove(pUpdateHandler);
	}

	public void clearUpdateHandlers() {
		this.mUpdateHandlers.clear();
	}

	/** The stand-in has no entity modifiers, so there is nothing to clear. */
	public void clearEntityModifiers() {
	}

	@Override
	public final void onUpdate(final float pSecondsElapsed) {
		if (!this.mIgnoreUpdate) {
			this.onManagedUpdate(pSecondsElapsed);
		}
	}

	/** Runs this entity's update handlers, then updates its children. */
	protected void onManagedUpdate(final float pSecondsElapsed) {
		for (final IUpdateHandler updateHandler : this.mUpdateHandlers) {
			updateHandler.onUpdate(pSecondsElapsed);
		}
		for (final IEntity child : this.mChildren) {
			child.onUpdate(pSecondsElapsed);
		}
	}

	@Override
	public void reset() {
		// Only update handlers are reset in this stub; AndEngine's Entity.reset also restores the
		// starting position, rotation, scale, colour and visibility and resets the children.
		for (final IUpdateHandler updateHandler : this.mUpdateHandlers) {
			updateHandler.reset();
		}
	}

	// Coordinates: local -> parent is scale about the scale centre, then rotation about the
	// rotation centre, then translation by the position.

	@Override
	public float[] convertLocalToSceneCoordinates(final float pX, final float pY) {
		// A new array is returned on every call in this stub, whereas AndEngine hands back a
		// shared temporary array that the next call overwrites.
		float x = this.mScaleCenterX + (pX - this.mScaleCenterX) * this.mScaleX;
		float y = this.mScaleCenterY + (pY - this.mScaleCenterY) * this.mScaleY;
		final float rotation = this.mRotation;
		if (rotation != 0) {
			final float rad = MathUtils.degToRad(rotation);
			final float cos = (float) Math.cos(rad);
			final float sin = (float) Math.sin(rad);
			final float dx = x - this.mRotationCenterX;
			final float dy = y - this.mRotationCenterY;
			x = this.mRotationCenterX + dx * cos - dy * sin;
			y = this.mRotationCenterY + dx * sin + dy * cos;
		}
		x += this.mX;
		y += this.mY;
		final IEntity parent = this.mParent;
		if (parent != null) {
			return parent.convertLocalToSceneCoordinates(x, y);
		}
		return new float[] { x, y };
	}

	@Override
	public float[] convertSceneToLocalCoordinates(final float pX, final float pY) {
		final IEntity parent = this.mParent;
		final float[] parentPoint = (parent != null) ? parent.convertSceneToLocalCoordinates(pX, pY) : new float[] { pX, pY };
		float x = parentPoint[0] - this.mX;
		float y = parentPoint[1] - this.mY;
		final float rotation = this.mRotation;
		if (rotation != 0) {
			final float rad = MathUtils.degToRad(-rotation);
			final float cos = (float) Math.cos(rad);
			final float sin = (float) Math.sin(rad);
			final float dx = x - this.mRotationCenterX;
			final float dy = y - this.mRotationCenterY;
			x = this.mRotationCenterX + dx * cos - dy * sin;
			y = this.mRotationCenterY + dx * sin + dy * cos;
		}
		x = this.mScaleCenterX + (x - this.mScaleCenterX) / this.mScaleX;
		y = this.mScaleCenterY + (y - this.mScaleCenterY) / this.mScaleY;
		// A fresh array here too, where AndEngine reuses one temporary array across calls.
		return new float[] { x, y };
	}

	// Touch: an area covers its width and height, edges included, whether visible or not.

	@Override
	public boolean contains(final float pX, final float pY) {
		final float[] local = this.convertSceneToLocalCoordinates(pX, pY);
		return local[0] >= 0 && local[0] <= this.mWidth && local[1] >= 0 && local[1] <= this.mHeight;
	}

	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		return false;
	}
}
