// Stand-in for AndEngine's AnalogOnScreenControl: the analog stick (see BaseOnScreenControl).
// The knob goes back to the centre at once when released rather than gliding at the
// auto-centre speed, and no click detection is done (AndEngine's is off by default).
package org.andengine.engine.camera.hud.controls;

import org.andengine.engine.camera.Camera;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnalogOnScreenControl extends BaseOnScreenControl {
	private final float mAutoCenterSpeed;

	public AnalogOnScreenControl(final float pX, final float pY, final Camera pCamera, final ITextureRegion pControlBaseTextureRegion, final ITextureRegion pControlKnobTextureRegion, final float pTimeBetweenUpdates, final float pAutoCenterSpeed, final VertexBufferObjectManager pVertexBufferObjectManager, final IAnalogOnScreenControlListener pAnalogOnScreenControlListener) {
		super(pX, pY, pCamera, pControlBaseTextureRegion, pControlKnobTextureRegion, pTimeBetweenUpdates, pVertexBufferObjectManager, pAnalogOnScreenControlListener);
		this.mAutoCenterSpeed = pAutoCenterSpeed;
	}

	public float getAutoCenterSpeed() {
		return this.mAutoCenterSpeed;
	}

	@Override
	public IAnalogOnScreenControlListener getOnScreenControlListener() {
		return (IAnalogOnScreenControlListener) super.getOnScreenControlListener();
	}

	public static interface IAnalogOnScreenControlListener extends IOnScreenControlListener {
		public void onControlClick(final AnalogOnScreenControl pAnalogOnScreenControl);
	}
}
