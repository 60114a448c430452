/*
 * A Box2D-backed sprite that is either the local player's ship or a remote enemy ship. The player
 * ship is steered through changeDirection, which pushes forces into its body. Each frame,
 * onManagedUpdate wraps the player ship around the screen edges, sizes its health bar, and about
 * every 0.1 s broadcasts a PositionData when the pose differs from the last one sent. Enemy ships
 * get poses through positionUpdate, which only stores them; the next onManagedUpdate writes them
 * to the body. setShipPhysics must run before any update or steering, and the player ship needs
 * setHealthSprite before its first update.
 */
package com.jalrelin.spacedeathmatchrampage;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.jalrelin.Jalrelin;

import java.util.Random;

import org.andengine.audio.sound.Sound;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.math.MathUtils;

import static org.andengine.extension.physics.box2d.util.constants.PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

public class Ship extends Sprite {

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Variables
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private Body physicsBody;
	/**
	 * Force scale per unit of input, e.g. x = 0.5 gives 250 along x, or 1250 when braking against
	 * the current velocity.
	 */
	private float thrust = 500;

	// Exhaust
	private float exhaustTimerInterval = .1f;
	/**
	 * With these values the flicker flips the sign of the height difference every 0.1 s, so the
	 * exhaust height alternates 14, 16, 14 and so on.
	 */
	private float exhaustTimer = 0;
	private float exhaustOriginalHeight = 15;
	private float exhaustFlickerHeightDiff = 1;

	// Networking
	private String userId;
	private String userName;
	private boolean moving = false;
	private String roomName;

	// For position updating
	private float positionUpdateTimerInterval = .1f;
	private float positionUpdateTimer = 0;

	// for network dead reckoning
	private int interpolationBacktime = 200;

	private PositionData[] posDataStates = new PositionData[20];
	private int timeStampCount = 0;
	private float shipAngle;
	private float shipX;
	private float shipY;
	private float shipVelocityX;
	private float shipVelocityY;
	private boolean updateShipPosition;

	private float health = 100;
	/**
	 * Denominator of the health bar width; setShieldUpg raises both this and health to 200 on the
	 * player ship.
	 */
	private float healthOriginal = health;
	private Sprite healthSprite;
	private float healthOriginalSize;

	/**
	 * Each sent update replaces this, so sendPositionUpdate always compares against the most
	 * recent broadcast.
	 */
	private PositionData previousPositionData = new PositionData();

	private boolean playerDead = false;

	// player only
	private boolean isPlayerShip = false;
	private boolean thrustSoundPlaying = false;
	private Sound playerThrustSound;
	private Sprite exhaustSprite;

	// drone test
	private float droneTimer = -100;
	private float droneX = .3f;
	private float droneY = .5f;

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public Ship(boolean playership, float pX, float pY, float pWidth, float pHeight, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, ITextureRegion exhaustTexture, String usrId, String usrName, String roomName) {
		super(pX, pY, pWidth, pHeight, pTextureRegion, pVertexBufferObjectManager);

		this.isPlayerShip = playership;

		// Set user data
		if (isPlayerShip) {
			setUserData("player");
		} else {
			setUserData("enemy");
		}

		// exhaust sprite
		exhaustSprite = new Sprite(0, 0, 6, 15, exhaustTexture, this.getVertexBufferObjectManager());
		// Child coordinates are relative to the ship, so the exhaust sits roughly centred and
		// overlaps the ship's bottom edge by 2 px.
		exhaustSprite.setPosition(pWidth / 2 - 3.5f, pHeight - 2);
		exhaustSprite.setVisible(false);

		attachChild(exhaustSprite);

		this.userId = usrId;
		this.userName = usrName;
		this.roomName = roomName;

		// Rotation and scale pivot on the sprite centre, matching the body, which rotates about
		// its centre.
		this.setRotationCenter(this.getWidth() / 2, this.getHeight() / 2);
		this.setScaleCenter(this.getWidth() / 2, this.getHeight() / 2);
	}

	/**
	 * Enemy ships also show the shield sprite but keep 100 health; only the player ship gets 200.
	 */
	public void setShieldUpg(ITextureRegion texture) {
		Sprite shield = new Sprite(-3, -1, texture, getVertexBufferObjectManager());
		this.attachChild(shield);

		if (this.isPlayerShip) {
			health = 200;
			healthOriginal = health;
		}

	}

	public void setShipPhysics(PhysicsWorld physicsWorld) {
		// Density 100, elasticity 0, friction 10, and sensor set, so Box2D reports contacts but
		// produces no collision response.
		final FixtureDef objectFixtureDef = PhysicsFactory.createFixtureDef(100, 0, 10, true);
		BodyDef.BodyType bBody = BodyDef.BodyType.DynamicBody;

		physicsBody = PhysicsFactory.createBoxBody(physicsWorld, this, bBody, objectFixtureDef);
		physicsBody.setUserData(this);

		// The connector copies body position to the sprite but not rotation, which is why the
		// sprite's rotation is set by hand wherever the angle changes.
		physicsWorld.registerPhysicsConnector(new PhysicsConnector(this, physicsBody, true, false));
	}

	/**
	 * Converts the sender's top-left pixel position to a body-centre position in meters, e.g. x
	 * 100 with width 32 at 32 px per meter gives (100 + 16) / 32 = 3.625.
	 */
	public void positionUpdate(PositionData data) {
		
		if (!playerDead) {
			shipAngle = data.angle;
			shipX = (data.positionX + getWidth() / 2) / PIXEL_TO_METER_RATIO_DEFAULT;
			shipY = (data.positionY + getHeight() / 2) / PIXEL_TO_METER_RATIO_DEFAULT;
			shipVelocityX = data.velocityX;
			shipVelocityY = data.velocityY;
			updateShipPosition = true;
			moving = data.moving;
		}
	}

	public void changeDirection(float x, float y) {

		if (!playerDead) {
			// Inputs within 0.2 on both axes count as released and brake the ship instead.
			if (Math.abs(x) > .2f || Math.abs(y) > .2f) {
				// if going over 0 x, break 5 times harder to make it a bit more
				// responsive

				float forceMultiplierY = thrust;
				float forceMultiplierX = thrust;

				// A negative product means the input opposes motion on that axis, e.g. velocity x
				// 2 and input -0.6 give -1.2, so the force is -0.6 * 2500 = -1500.
				if (physicsBody.getLinearVelocity().x * x < 0) {
					forceMultiplierX = thrust * 5;
				}

				if (physicsBody.getLinearVelocity().y * y < 0) {
					forceMultiplierY = thrust * 5;
				}
				moving = true;

				physicsBody.applyForce(x * forceMultiplierX, y * forceMultiplierY, physicsBody.getWorldCenter().x, physicsBody.getWorldCenter().y, true);
			} else {
				// emulate friction by pushing against the current velocity
				Vector2 vel = physicsBody.getLinearVelocity();
				vel.x = -vel.x * 200;
				vel.y = -vel.y * 200;
				physicsBody.applyForce(vel, physicsBody.getWorldCenter(), true);
				moving = false;
			}

			// Facing changes only when both axes are non-zero; atan2(x, -y) gives 0 degrees for
			// straight up in y-down screen space and 45 degrees for (0.5, -0.5).
			if (x != 0 && y != 0) {
				float angleRad = (float) Math.atan2(x, -y);
				float angle = MathUtils.radToDeg(angleRad);

				this.setRotation(angle);
				physicsBody.setTransform(physicsBody.getWorldCenter(), angleRad);
			}
		}
	}

	public void setPlayerThrustSound(Sound thSound) {
		playerThrustSound = thSound;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {

		// test
		if (MainActivity.TEST_DRONE_MODE && isPlayerShip) {
			if (droneTimer == -100) {
				 Random r = new Random();
				 int roll = r.nextInt(100);
				 droneX = r.nextFloat() * .5f + .3f;
				 if (roll % 2 == 0)
				 droneX *= -1;
				
				 roll = r.nextInt(100);
				 droneY = r.nextFloat() * .5f + .3f;
				 if (roll % 2 == 0)
				 droneY *= -1;
				
				 droneTimer = r.nextInt(1) + 1;
			} else if (droneTimer > 0) {
				changeDirection(droneX, droneY);
				droneTimer -= pSecondsElapsed;
			} else {
				changeDirection(0, 0);
				droneTimer = -100;
			}
		}

		if (!playerDead) {
			// wrap around
			if (isPlayerShip) {
				// Both sprite and body are moved because the connector rewrites the sprite
				// position from the body each step; the body takes its centre in meters.
				if (getX() > MainActivity.CAMERA_WIDTH + 1) {
					setPosition(10 , getY());
					physicsBody.setTransform((10 + getWidth() / 2) / PIXEL_TO_METER_RATIO_DEFAULT , (getY() + getHeight() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, MathUtils.degToRad(getRotation()));
				} else if (getX() <= -16) {
					setPosition(MainActivity.CAMERA_WIDTH - 10, getY());
					physicsBody.setTransform((MainActivity.CAMERA_WIDTH - 10f + getWidth() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, (getY() + getHeight() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, MathUtils.degToRad(getRotation()));
				}

				if (getY() > MainActivity.CAMERA_HEIGHT + 1) {
					setPosition(getX(), 0);
					physicsBody.setTransform((getX() + getWidth() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, (getHeight() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, MathUtils.degToRad(getRotation()));
				} else if (getY() <= -16) {
					setPosition(getX(), MainActivity.CAMERA_HEIGHT - 10);
					physicsBody.setTransform((getX() + getWidth() / 2) / PIXEL_TO_METER_RATIO_DEFAULT , (MainActivity.CAMERA_HEIGHT - 10f + getHeight() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, MathUtils.degToRad(getRotation()));
				}

				// Width scales linearly with remaining health, e.g. full size 100 and health 150
				// of 200 give 75.
				float healthSizeValue = healthOriginalSize * health / healthOriginal;
				healthSprite.setWidth(healthSizeValue);
			}

			// The stored remote pose is applied here, on the update thread, and then cleared so it
			// is written only once.
			if (updateShipPosition) {
				
				this.setRotation(shipAngle);
				physicsBody.setTransform(shipX, shipY, MathUtils.degToRad(shipAngle));
				physicsBody.setLinearVelocity(shipVelocityX, shipVelocityY);
				updateShipPosition = false;
			}

			// exhaust flickering
			if (moving) {
				// thrustSoundPlaying keeps the looping sound from restarting every frame; stop
				// runs on every frame without movement.
				if (isPlayerShip && playerThrustSound != null)
					if (MainActivity.playSounds)
						if (!thrustSoundPlaying) {
							playerThrustSound.setLooping(true);
							playerThrustSound.play();
							thrustSoundPlaying = true;
						}
				exhaustSprite.setVisible(true);
				if (exhaustTimer < exhaustTimerInterval)
					exhaustTimer += pSecondsElapsed;
				else {
					exhaustFlickerHeightDiff *= -1;
					exhaustSprite.setHeight(exhaustOriginalHeight + exhaustFlickerHeightDiff);
					exhaustTimer = 0;
				}
			} else {
				exhaustSprite.setVisible(false);
				if (isPlayerShip && playerThrustSound != null) {					
					playerThrustSound.stop();
					thrustSoundPlaying = false;
				}
			}

			if (isPlayerShip) {
				// send player update if time threshold is reached
				if (positionUpdateTimer < positionUpdateTimerInterval)
					positionUpdateTimer += pSecondsElapsed;
				else {

					if (!playerDead) {
						sendPositionUpdate();
					}
					positionUpdateTimer = 0;
				}
			}
		}
	}

	/**
	 * Example: health 100, a hit of 60 leaves 40, then a hit of 50 leaves -10 and marks the ship
	 * dead. The broadcast runs on every call while playerDead is set, not just the one that kills.
	 */
	public void shipHit(float hitpoints, String hitter) {
		if (!playerDead) {
			health -= hitpoints;
			if (health <= 0) {
				playerDead = true;
			}
		}

		if (playerDead) {
			ShipDiedData sd = new ShipDiedData();
			sd.attackerId = hitter;
			sd.shipId = userId;
			Jalrelin.broadcastToChannel(sd, roomName, "enemyDied");
		}
	}

	public boolean isPlayerDead() {
		return this.playerDead;
	}

	public float getHealth() {
		return health;
	}

	/**
	 * The sprite's current width is taken as the full-health width, so it must be set while the
	 * bar is full.
	 */
	public void setHealthSprite(Sprite sp) {
		this.healthSprite = sp;
		this.healthOriginalSize = sp.getWidth();
	}

	public Body getPhysicsBody() {
		return this.physicsBody;
	}

	private void sendPositionUpdate() {
		PositionData posData = getPositionUpdateObject();
		// Only angle, position and velocity are compared, so a change in moving alone does not
		// trigger a send.
		if (!isPositionDataObjectsEqual(posData, previousPositionData)) {
			// send object
			Jalrelin.broadcastToChannel(posData, roomName, "shipPosition");
			previousPositionData = posData;
		}
	}

	private PositionData getPositionUpdateObject() {
		PositionData ret = new PositionData();

		ret.angle = getRotation();
		ret.positionX = getX();
		ret.positionY = getY();
		ret.velocityX = physicsBody.getLinearVelocity().x;
		ret.velocityY = physicsBody.getLinearVelocity().y;
		ret.userId = this.userId;
		ret.userName = this.userName;
		ret.timestamp = Jalrelin.getTick();

		ret.moving = moving;
		// The shield flag comes from static MainActivity state rather than from this ship.
		ret.shieldUpg = MainActivity.hasShieldUpgrade;

		return ret;
	}

	/**
	 * Uses exact float equality, so any tiny drift in the physics values counts as a change.
	 */
	private boolean isPositionDataObjectsEqual(PositionData obj1, PositionData obj2) {
		boolean retVal = true;
		if (obj1.angle != obj2.angle) {
			retVal = false;
		} else if (obj1.positionX != obj2.positionX) {
			retVal = false;
		} else if (obj1.positionY != obj2.positionY) {
			retVal = false;
		} else if (obj1.velocityX != obj2.velocityX) {
			retVal = false;
		} else if (obj1.velocityY != obj2.velocityY) {
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Linear interpolation: percent 0 gives start and 1 gives end, e.g. (0,0) to (10,4) at 0.25
	 * gives (2.5,1).
	 */
	private static Vector2 Vector2Lerp(Vector2 start, Vector2 end, float percent) {
		Vector2 vec = new Vector2();
		vec.x = start.x + (end.x - start.x) * percent;
		vec.y = start.y + (end.y - start.y) * percent;
		return vec;
	}
}
