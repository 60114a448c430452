// Stand-in for AndEngine's PhysicsConnectorManager: the connectors of a PhysicsWorld.
package org.andengine.extension.physics.box2d;

import com.badlogic.gdx.physics.box2d.Body;

import java.util.concurrent.CopyOnWriteArrayList;

import org.andengine.entity.IEntity;

public class PhysicsConnectorManager extends CopyOnWriteArrayList<PhysicsConnector> {
	private static final long serialVersionUID = 1L;

	public void onUpdate(final float pSecondsElapsed) {
		for (final PhysicsConnector physicsConnector : this) {
			physicsConnector.onUpdate(pSecondsElapsed);
		}
	}

	public PhysicsConnector findPhysicsConnectorByShape(final IEntity pShape) {
		for (final PhysicsConnector physicsConnector : this) {
			if (physicsConnector.getShape() == pShape) {
				return physicsConnector;
			}
		}
		return null;
	}

	public Body findBodyByShape(final IEntity pShape) {
		final PhysicsConnector physicsConnector = this.findPhysicsConnectorByShape(pShape);
		return (physicsConnector != null) ? physicsConnector.getBody() : null;
	}
}
