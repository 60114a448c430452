/*
 * Builds a pressable menu button from three stacked sprites on one scene: a highlight image, the
 * base image and a word image. The constructor attaches all three and registers the button for
 * touches. onAreaTouched swaps the base for the highlight while a finger is down, plays the
 * optional sounds when the global sound flag is on, and fires the down and up callbacks. Dragging
 * outside the button cancels the pending release action, and setButtonVisible(false) makes the
 * button ignore touches.
 */
package com.jalrelin.spacedeathmatchrampage;

import org.andengine.audio.sound.Sound;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class UIButton extends Sprite{
	
	private Sprite wordSprite;
	private Sprite highlightedSprite;
	private ITextureRegion highlightedTexture;
	private ITextureRegion wordTexture;
	private Scene scene;
	/**
	 * Set by setButtonVisible(false); while true, touches are reported as handled but change
	 * nothing.
	 */
	private boolean buttonInvisible = false;
	
	private ButtonDownCallback btnDownClb;
	private ButtonUpCallback btnUpClb;
	private Sound buttonDownSound;
	private Sound buttonUpSound;
// ======================================================
// interfaces
// ======================================================
	public interface ButtonUpCallback{
		public void buttonUp();
	}// button press Callback interface
	
	public interface ButtonDownCallback{
		public void buttonDown();
	}// button press Callback interface
// ======================================================
// Constructor
// ======================================================
	public UIButton(float pX, float pY, ITextureRegion pTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager,
			ITextureRegion highlightedTexture, ITextureRegion wordTexture,
			Scene scene, Sound buttonDownSound, Sound buttonUpSound) {
		super(pX, pY, pTextureRegion.getWidth(), pTextureRegion.getHeight(), pTextureRegion, pVertexBufferObjectManager);
		
		this.highlightedTexture = highlightedTexture;
		this.scene = scene;
		// The highlight starts at the button's position and is moved there again on each press,
		// because setPosition moves only the word sprite.
		highlightedSprite = new Sprite(this.getX(), this.getY(), this.highlightedTexture,
				this.getVertexBufferObjectManager());
		// hidden until the button is pressed
		highlightedSprite.setVisible(false);
		// Attach order sets drawing order: highlight first, then the button, then the word sprite
		// on top of both.
		this.scene.attachChild(highlightedSprite);
		
		this.wordTexture = wordTexture;
		this.scene.attachChild(this);
		this.wordSprite = new Sprite(this.getX(), this.getY(), wordTexture,
				this.getVertexBufferObjectManager());
		this.scene.attachChild(wordSprite);
		
		this.scene.registerTouchArea(this);
		
		// Keeps move and up events going to this area after the finger leaves it, so the move
		// branch can see the exit and cancel the release.
		this.scene.setTouchAreaBindingOnActionMoveEnabled(true);
		
		this.buttonDownSound = buttonDownSound;
		this.buttonUpSound = buttonUpSound;
		
	}// Constructor
	
	// ======================================================
	// button text toggling
	// ======================================================
	
	public void changeWord(ITextureRegion wordTexture)
	{
		// The replacement is attached last, so it still draws above the button, and it takes the
		// button's current position.
		this.scene.detachChild(wordSprite);
		this.wordSprite = new Sprite(this.getX(), this.getY(), wordTexture,
				this.getVertexBufferObjectManager());
		this.scene.attachChild(wordSprite);
	}// change word
	
// ======================================================
// button removal cleanup
// ======================================================
	
	public void prepareForDetach()
	{
		// Only stops touch handling; the three sprites stay attached, and the getters below give
		// the caller the two extra sprites to detach.
		this.scene.unregisterTouchArea(this);
	}
// ======================================================
// button callbacks
// ======================================================
	public void setButtonDownCallback(ButtonDownCallback clb)
	{
		this.btnDownClb = clb;
	}
	
	public void setButtonUpCallback(ButtonUpCallback clb)
	{
		this.btnUpClb = clb;
	}
// ======================================================
// access and visual changes
// ======================================================
	@Override
	public void setPosition(float x, float y)
	{
		super.setPosition(x, y);
		this.wordSprite.setPosition(x,y);
	}
	
	public void setButtonVisible(boolean visibility)
	{
		this.setVisible(visibility);
		this.wordSprite.setVisible(visibility);
		// The highlight is hidden in either case, so any press being shown ends.
		this.highlightedSprite.setVisible(false);
		this.buttonInvisible = !visibility;
	}
	// ======================================================
	// touch area overides and button functions
	// ======================================================
	boolean lockAction = false;
	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
			float pTouchAreaLocalX, float pTouchAreaLocalY) {
		
		// Returning true still consumes the event, so a hidden button also keeps the touch from
		// other areas.
		if(this.buttonInvisible)
			return true;
		
		if(pSceneTouchEvent.isActionDown())
		{
			this.setVisible(false);
			this.highlightedSprite.setVisible(true);
			this.highlightedSprite.setPosition(this.getX(), this.getY());
			this.lockAction = false;
			
			if(MainActivity.playSounds && this.buttonDownSound != null)
				this.buttonDownSound.play();
			
			if(this.btnDownClb != null)
				this.btnDownClb.buttonDown();
			
		}
		else if(pSceneTouchEvent.isActionUp())
		{
			this.setVisible(true);
			this.highlightedSprite.setVisible(false);
			
			// lockAction is set by a move outside the bounds and cleared only on the next down, so
			// dragging off and back in still releases without sound or callback.
			if(!this.lockAction)
			{
				if(MainActivity.playSounds && this.buttonUpSound != null)
					this.buttonUpSound.play();
				
				if(this.btnUpClb != null)
					this.btnUpClb.buttonUp();
				
			}
			
			
		}
		else if(pSceneTouchEvent.isActionMove())
		{
			
			if(this.isActionOutside(pTouchAreaLocalX, pTouchAreaLocalY))
			{
				this.setVisible(true);
				this.highlightedSprite.setVisible(false);
				this.lockAction = true;
			}
			
		}
		return true;
	}// onAreaTouched
	
	// ======================================================
	// for the attach/detach
	// ======================================================
	
	public Sprite getHighlightedSprite()
	{
		return this.highlightedSprite;
	}//getHighlightedSprite
	
	public Sprite getWordSprite()
	{
		return this.wordSprite;
	}//getWordSprite()
	// ======================================================
	// control override to check for button rect
	// ======================================================
	protected boolean isActionOutside(final float pX, final float pY) {
		// Coordinates are local to the button, and the edges count as inside: with width 100, x =
		// 100 is inside while x = 100.5 or x = -1 is outside.
		return pX < 0 || pX > this.getWidth() || pY < 0
				|| pY > this.getHeight();
	}// isActionOutside
	
	
}// UIButton
