// Stand-in for AndEngine's HUD: a scene that stays put on the camera (here simply a Scene).
package org.andengine.engine.camera.hud;

import org.andengine.entity.scene.Scene;

public class HUD extends Scene {
}
