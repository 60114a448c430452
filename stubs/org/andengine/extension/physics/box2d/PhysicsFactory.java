// Stand-in for AndEngine's PhysicsFactory: fixture definitions and box bodies the size of a
// shape (32 pixels a metre), centred on the shape's centre and turned by its rotation.
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;

import org.andengine.entity.IEntity;
import org.andengine.extension.physics.box2d.util.constants.PhysicsConstants;
import org.andengine.util.math.MathUtils;

public final class PhysicsFactory {
	private PhysicsFactory() {
	}

	public static FixtureDef createFixtureDef(final float pDensity, final float pElasticity, final float pFriction, final boolean pSensor) {
		final FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.density = pDensity;
		fixtureDef.restitution = pElasticity;
		fixtureDef.friction = pFriction;
		fixtureDef.isSensor = pSensor;
		return fixtureDef;
	}

	public static Body createBoxBody(final PhysicsWorld pPhysicsWorld, final IEntity pShape, final BodyType pBodyType, final FixtureDef pFixtureDef) {
		final float[] sceneCenter = pShape.convertLocalToSceneCoordinates(pShape.getWidth() * 0.5f, pShape.getHeight() * 0.5f);
		// Fixed at the 32 default in this stub. AndEngine's PhysicsFactory also has overloads that
		// take another pixel-to-metre ratio.
		final float ratio = PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

		final BodyDef boxBodyDef = new BodyDef();
		boxBodyDef.type = pBodyType;
		boxBodyDef.position.x = sceneCenter[0] / ratio;
		boxBodyDef.position.y = sceneCenter[1] / ratio;
		boxBodyDef.angle = MathUtils.degToRad(pShape.getRotation());

		final Body boxBody = pPhysicsWorld.createBody(boxBodyDef);

		final PolygonShape boxPoly = new PolygonShape();
		boxPoly.setAsBox(pShape.getWidthScaled() * 0.5f / ratio, pShape.getHeightScaled() * 0.5f / ratio);
		pFixtureDef.shape = boxPoly;
		boxBody.createFixture(pFixtureDef);
		pFixtureDef.shape = null;
		boxPoly.dispose();

		return boxBody;
	}
}
