package com.jalrelin.spacedeathmatchrampage;

import android.util.FloatMath;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.math.MathUtils;

import static org.andengine.extension.physics.box2d.util.constants.PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

/**
 * 
 * The {@code Laser} class is used as a way of depicting the lasers in the
 * game. This class is also using the methods of pooling lasers in a queue so
 * that we don't constantly allocate and deallocate laser memory.
 * 
 * 
 */
public class Laser extends Sprite {
	// These variables are used so that we can recycle them without having the
	// constant need of creation, this increases performance since memory isn't
	// constantly
	// allocated and deallocated.
	private LaserPool poolToBeRecycled;

	private String userId;
	private boolean isPlayers;

	private Body physicsBody;
	/**
	 * Density 1, no elasticity or friction, sensor: contacts are reported but bodies don't bounce
	 * off it.
	 */
	private final FixtureDef laserFixture = PhysicsFactory.createFixtureDef(1,
			0, 0, true);

	private final float laserSpeed = 60;
	private final float distanceToRemove = 400;

	public float hitpoints = 5;

	/**
	 * Distance is checked at most every 0.2 s. At 60 m/s and 32 px/m a laser moves about 384 px in
	 * that time, so it can pass 400 px before removal.
	 */
	private float removeTimerInterval = 0.2f;
	public float removeTimer = 0;

	public boolean taggedForRemoval = false;

	private Vector2 startingPos;

	public Laser(float pX, float pY, float pWidth, float pHeight,
			ITextureRegion pTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTextureRegion,
				pVertexBufferObjectManager);
	}

	public void setLaserMetadata(boolean isPlayers, String userId) {
		this.isPlayers = isPlayers;
		this.userId = userId;

		if (this.isPlayers) {
			// The sprite's user data tags the laser as the local player's or an enemy's.
			this.setUserData("playerLaser");
		} else {
			this.setUserData("enemyLaser");
		}
	}

	public void setRecyclePool(LaserPool recyclePool) {
		this.poolToBeRecycled = recyclePool;
	}

	public void setupPhysics(PhysicsWorld physicsWorld, FireData data) {
		physicsBody = PhysicsFactory.createBoxBody(physicsWorld, this,
				BodyDef.BodyType.DynamicBody, laserFixture);

		physicsBody.setUserData(this);

		// Syncs position only, not rotation. setAllPosition sets the sprite rotation itself.
		physicsWorld.registerPhysicsConnector(new PhysicsConnector(this,
				physicsBody, true, false));
	}

	public void fireLaser(FireData data) {
		// Stored as a top-left corner to match getX/getY in removeBasedOnDistance. It must be set
		// before the first distance check.
		startingPos = new Vector2(data.originX - this.getWidth() * .5f,
				data.originY - this.getHeight() * .5f);

		// Set the laser's forward velocity from the fire angle.
		Vector2 fireForce = new Vector2(laserSpeed
				* FloatMath.cos(MathUtils.degToRad(data.angle - 90)), laserSpeed
				* FloatMath.sin(MathUtils.degToRad(data.angle - 90)));
		physicsBody.setLinearVelocity(fireForce);
	}

	public String getOwner() {
		return userId;
	}

	public Body getPhysicsBody() {
		return physicsBody;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		if (removeTimer < removeTimerInterval) {
			removeTimer += pSecondsElapsed;
		} else {
			// The flag and the cleared pool reference keep a laser from being recycled twice
			// before it is obtained again.
			if (this.removeBasedOnDistance() && !taggedForRemoval) {
				taggedForRemoval = true;
				this.setIgnoreUpdate(true);
				physicsBody.setActive(false);
				if (poolToBeRecycled != null) {
					poolToBeRecycled.recyclePoolItem(this);
					poolToBeRecycled = null;
				}
			}

			removeTimer = 0;
		}
	}

	public void setAllPosition(Vector2 pos, float rot) {
		this.setRotation(rot);

		this.setPosition(pos.x, pos.y);
		// Pixels to physics meters (32 pixels per meter).
		this.physicsBody.setTransform(pos.x / PIXEL_TO_METER_RATIO_DEFAULT,
				pos.y / PIXEL_TO_METER_RATIO_DEFAULT, 0);
		this.physicsBody.setTransform(this.physicsBody.getPosition(),
				MathUtils.degToRad(rot));
	}

	public boolean removeBasedOnDistance() {
		boolean retVal = false;

		// If the distance is above the threshold specified then return true and
		// dispose the laser.
		if (distanceBetweenVectors(startingPos.x, startingPos.y, this.getX(),
				this.getY()) >= distanceToRemove) {
			retVal = true;
		}

		return retVal;
	}

	public static float distanceBetweenVectors(final float pX1,
			final float pY1, final float pX2, final float pY2) {
		final float dX = pX2 - pX1;
		final float dY = pY2 - pY1;
		return FloatMath.sqrt(dX * dX + dY * dY);
	}
}
