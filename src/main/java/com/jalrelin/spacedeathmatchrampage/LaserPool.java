package com.jalrelin.spacedeathmatchrampage;

import org.andengine.entity.scene.Scene;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.pool.GenericPool;

/**
 * Laser objects are pooled using the Generic Pool class as the events where a
 * laser needs to be removed are often. This way we don't have to reallocate
 * memory constantly in the engine.
 * 
 * 
 */
public class LaserPool extends GenericPool<Laser> {
	private ITextureRegion mTextureRegion;
	private VertexBufferObjectManager vertexBufferObjectManager;
	private PhysicsWorld physicsWorld;
	private Scene scene;

	public LaserPool(ITextureRegion tRegion,
			VertexBufferObjectManager vrtxBufferObjectManager, PhysicsWorld ph,
			Scene sc) {
		this.mTextureRegion = tRegion;
		this.vertexBufferObjectManager = vrtxBufferObjectManager;
		this.physicsWorld = ph;
		this.scene = sc;
	}

	@Override
	protected Laser onAllocatePoolItem() {
		final Laser lsr = new Laser(0, 0, this.mTextureRegion.getWidth(),
				this.mTextureRegion.getHeight(), this.mTextureRegion,
				this.vertexBufferObjectManager);

		FireData empty = new FireData();
		lsr.setupPhysics(physicsWorld, empty);

		// Attached to the scene once and kept there. It is hidden and skips updates until
		// obtained.
		this.scene.attachChild(lsr);
		lsr.setIgnoreUpdate(true);
		lsr.setVisible(false);

		return lsr;
	}

	@Override
	protected void onHandleRecycleItem(final Laser pLaser) {
		pLaser.setIgnoreUpdate(true);
		pLaser.setVisible(false);
		// Reset so a reused laser starts a fresh removal timer and can be tagged again.
		pLaser.taggedForRemoval = false;
		pLaser.removeTimer = 0;
		pLaser.getPhysicsBody().setActive(false);
	}

	@Override
	protected void onHandleObtainItem(Laser pLaser) {
		// Obtaining only re-arms the pool link and the body. The caller must make the laser
		// visible and updating.
		pLaser.setRecyclePool(this);
		pLaser.getPhysicsBody().setActive(true);
	}
}
