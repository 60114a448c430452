// Stand-in for AndEngine's BaseOnScreenControl: a HUD scene holding a control base sprite and a
// knob sprite. The base is the scene's touch area, with binding on down and move so a drag keeps
// reaching it. A touch on the base sets the value from the local point:
// value = (local - half size) / half size on each axis, clamped to [-1, 1], and the knob moves to
// match; the end (up/cancel) of that touch puts the value back to 0, 0. Every
// timeBetweenUpdates seconds of the update thread's time the listener gets onControlChange with
// the current value, also 0, 0 while untouched.
package org.andengine.engine.camera.hud.controls;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public abstract class BaseOnScreenControl extends HUD {
	private final Camera mCamera;
	private final Sprite mControlBase;
	private final Sprite mControlKnob;
	private final float mTimeBetweenUpdates;
	private final IOnScreenControlListener mOnScreenControlListener;

	private volatile float mControlValueX;
	private volatile float mControlValueY;
	private float mSecondsSinceLastUpdate;

	public BaseOnScreenControl(final float pX, final float pY, final Camera pCamera, final ITextureRegion pControlBaseTextureRegion, final ITextureRegion pControlKnobTextureRegion, final float pTimeBetweenUpdates, final VertexBufferObjectManager pVertexBufferObjectManager, final IOnScreenControlListener pOnScreenControlListener) {
		this.mCamera = pCamera;
		this.mTimeBetweenUpdates = pTimeBetweenUpdates;
		this.mOnScreenControlListener = pOnScreenControlListener;

		this.mControlBase = new Sprite(pX, pY, pControlBaseTextureRegion, pVertexBufferObjectManager) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				return BaseOnScreenControl.this.onHandleControlBaseTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		};
		this.mControlKnob = new Sprite(0, 0, pControlKnobTextureRegion, pVertexBufferObjectManager);

		this.attachChild(this.mControlBase);
		this.attachChild(this.mControlKnob);
		this.registerTouchArea(this.mControlBase);
		this.setTouchAreaBindingOnActionDownEnabled(true);
		this.setTouchAreaBindingOnActionMoveEnabled(true);

		this.refreshControlKnobPosition();
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public Sprite getControlBase() {
		return this.mControlBase;
	}

	public Sprite getControlKnob() {
		return this.mControlKnob;
	}

	public IOnScreenControlListener getOnScreenControlListener() {
		return this.mOnScreenControlListener;
	}

	public float getControlValueX() {
		return this.mControlValueX;
	}

	public float getControlValueY() {
		return this.mControlValueY;
	}

	protected boolean onHandleControlBaseTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		if (pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel()) {
			this.onUpdateControlKnob(0, 0);
		} else {
			final float halfWidth = this.mControlBase.getWidth() * 0.5f;
			final float halfHeight = this.mControlBase.getHeight() * 0.5f;
			this.onUpdateControlKnob(clamp((pTouchAreaLocalX - halfWidth) / halfWidth), clamp((pTouchAreaLocalY - halfHeight) / halfHeight));
		}
		return true;
	}

	private static float clamp(final float pValue) {
		return Math.max(-1, Math.min(1, pValue));
	}

	/** Sets the value and moves the knob's centre to base centre + value * half the scaled base size. */
	protected void onUpdateControlKnob(final float pValueX, final float pValueY) {
		this.mControlValueX = pValueX;
		this.mControlValueY = pValueY;
		this.refreshControlKnobPosition();
	}

	public void refreshControlKnobPosition() {
		final Sprite base = this.mControlBase;
		final Sprite knob = this.mControlKnob;
		final float[] baseCenter = base.convertLocalToSceneCoordinates(base.getWidth() * 0.5f, base.getHeight() * 0.5f);
		final float knobCenterX = baseCenter[0] + this.mControlValueX * base.getWidthScaled() * 0.5f;
		final float knobCenterY = baseCenter[1] + this.mControlValueY * base.getHeightScaled() * 0.5f;
		knob.setPosition(knobCenterX - knob.getWidth() * 0.5f, knobCenterY - knob.getHeight() * 0.5f);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		this.mSecondsSinceLastUpdate += pSecondsElapsed;
		if (this.mSecondsSinceLastUpdate >= this.mTimeBetweenUpdates) {
			this.mSecondsSinceLastUpdate -= this.mTimeBetweenUpdates;
			if (this.mSecondsSinceLastUpdate >= this.mTimeBetweenUpdates) {
				// A long tick gives one call, not a burst.
				this.mSecondsSinceLastUpdate = 0;
			}
			this.mOnScreenControlListener.onControlChange(this, this.mControlValueX, this.mControlValueY);
		}
	}

	public static interface IOnScreenControlListener {
		public void onControlChange(final BaseOnScreenControl pBaseOnScreenControl, final float pValueX, final float pValueY);
	}
}
