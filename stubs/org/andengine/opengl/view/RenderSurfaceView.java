// Stand-in for AndEngine's RenderSurfaceView: a plain View (nothing is drawn) that turns each
// touch into TouchEvents in camera coordinates (x * camera width / view width, likewise y; the
// view point as is while the view has no size) and hands them to the engine. DOWN and
// POINTER_DOWN give ACTION_DOWN and UP and POINTER_UP give ACTION_UP for the pointer concerned;
// MOVE gives ACTION_MOVE and CANCEL gives ACTION_CANCEL for every pointer.
package org.andengine.opengl.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.input.touch.TouchEvent;

public class RenderSurfaceView extends View {
	private Engine mEngine;
	private IRendererListener mRendererListener;

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
	}

	public void setRenderer(final Engine pEngine, final IRendererListener pRendererListener) {
		this.mEngine = pEngine;
		this.mRendererListener = pRendererListener;
	}

	public Engine getEngine() {
		return this.mEngine;
	}

	public IRendererListener getRendererListener() {
		return this.mRendererListener;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pMotionEvent) {
		if (this.mEngine == null) {
			return false;
		}
		switch (pMotionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				this.dispatch(pMotionEvent, pMotionEvent.getActionIndex(), TouchEvent.ACTION_DOWN);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				this.dispatch(pMotionEvent, pMotionEvent.getActionIndex(), TouchEvent.ACTION_UP);
				return true;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < pMotionEvent.getPointerCount(); i++) {
					this.dispatch(pMotionEvent, i, TouchEvent.ACTION_MOVE);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0; i < pMotionEvent.getPointerCount(); i++) {
					this.dispatch(pMotionEvent, i, TouchEvent.ACTION_CANCEL);
				}
				return true;
			default:
				return false;
		}
	}

	private void dispatch(final MotionEvent pMotionEvent, final int pPointerIndex, final int pAction) {
		final Camera camera = this.mEngine.getCamera();
		float x = pMotionEvent.getX(pPointerIndex);
		float y = pMotionEvent.getY(pPointerIndex);
		if (this.getWidth() > 0 && this.getHeight() > 0) {
			x = camera.getXMin() + x * camera.getWidth() / this.getWidth();
			y = camera.getYMin() + y * camera.getHeight() / this.getHeight();
		}
		this.mEngine.onTouchEvent(TouchEvent.obtain(x, y, pAction, pMotionEvent.getPointerId(pPointerIndex), pMotionEvent));
	}
}
