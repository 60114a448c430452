/*
 * Shows an options screen where the player drags the on-screen stick knob and fire button to new
 * spots and toggles sound and music, keeping the choices in the "spacePreferences" shared
 * preferences. onCreateResources loads every texture and the click sound first. onCreateScene then
 * builds the scene from them, reading stored positions and flags or falling back to defaults and
 * MainActivity's static values. The toggle callbacks only flip fields of this activity;
 * resetControls restores default positions and re-reads the stored flags, while only saveControls
 * writes preferences and copies the flags into MainActivity before the save button finishes the
 * activity. Losing window focus stops the shared music unless save or back caused it.
 */
package com.jalrelin.spacedeathmatchrampage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.bitmap.BitmapTexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.ui.activity.SimpleBaseGameActivity;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.adt.io.in.IInputStreamOpener;
import org.andengine.util.color.Color;

public class OptionsActivity extends SimpleBaseGameActivity {

	/**
	 * Set at the end of onCreateScene; onWindowFocusChanged does nothing until then, so focus
	 * changes during startup never stop the music.
	 */
	private boolean sceneCreated = false;

	/**
	 * Mark that the activity is closing through the save button or the back key, in which case
	 * losing window focus must not stop the music.
	 */
	private boolean savePressed = false, backPressed = false;

	/**
	 * Copied from MainActivity once when this class is initialised, so every layout on this screen
	 * uses the same virtual camera size as MainActivity.
	 */
	private static int CAMERA_WIDTH = MainActivity.CAMERA_WIDTH;
	private static int CAMERA_HEIGHT = MainActivity.CAMERA_HEIGHT;

	private ITextureRegion backgroundTexture, buttonHTexture, buttonTexture,
			saveTexture, logoTexture, knobTexture, fireButtonTexture,
			resetTexture, sqButtonTexture, sqButtonHighlightedTexture,
			speakerTexture, muteTexture, musicTexture, noMusicTexture;

	private Scene scene;

	private Sprite knobSprite, fireButton;

	/**
	 * Working copies of the sound and music flags; the toggle buttons change only these, and they
	 * reach preferences and MainActivity only in saveControls.
	 */
	private boolean playSounds, playMusic;

	private UIButton soundButton, musicButton;

	private Camera mCamera;

	private Sound buttonSound;

	/**
	 * Stays null unless ads are enabled in onSetContentView, which is why onDestroy checks it
	 * before destroying.
	 */
	private AdView adView;

	/**
	 * Fixed landscape with a ratio policy that keeps the camera's aspect ratio when fitting the
	 * screen; multi-touch lets both controls be dragged at the same time, and music and sound
	 * support are switched on in the engine.
	 */
	public EngineOptions onCreateEngineOptions() {
		mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);

		final EngineOptions engineOptions = new EngineOptions(true,
				ScreenOrientation.LANDSCAPE_FIXED, new RatioResolutionPolicy(
						CAMERA_WIDTH, CAMERA_HEIGHT), mCamera);
		engineOptions.getTouchOptions().setNeedsMultiTouch(true);
		engineOptions.getAudioOptions().setNeedsMusic(true);
		engineOptions.getAudioOptions().setNeedsSound(true);
		return engineOptions;
	}

	@Override
	protected void onCreateResources() {
		// Each image becomes a region covering its whole texture; LoadTexture has already loaded
		// the texture, so the order among these lines does not matter.
		backgroundTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/stars_bg.png"));
		buttonHTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/buttonH.png"));
		buttonTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/button.png"));
		saveTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/save_word.png"));
		logoTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/logo_full.png"));
		knobTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/onscreen_control_base.png"));
		fireButtonTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/fireButton.png"));
		resetTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/reset_word.png"));
		sqButtonTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/sqButton.png"));
		sqButtonHighlightedTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/sqButtonHighlighted.png"));
		speakerTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/speakerWord.png"));
		muteTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/muteWord.png"));
		musicTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/music_word.png"));
		noMusicTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/nomusic_word.png"));

		// If the click sound cannot be created the stack trace is printed and buttonSound stays
		// null, and that null is what the buttons in onCreateScene receive.
		try{
			buttonSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "mfx/click.ogg");
		}catch (final IllegalStateException e){
			e.printStackTrace();
		}catch (final IOException e){
			e.printStackTrace();
		}

	}

	@Override	
	protected Scene onCreateScene() {
		scene = new Scene();
		
		MainActivity.menuRunOnce = true;

		// Get preferences
		SharedPreferences settings = getSharedPreferences("spacePreferences", Context.MODE_PRIVATE);

		// The background is stretched to exactly the camera size whatever the image size.
		Sprite backgroundSprite = new Sprite(0, 0, backgroundTexture, getVertexBufferObjectManager());

		backgroundSprite.setWidth(CAMERA_WIDTH);
		backgroundSprite.setHeight(CAMERA_HEIGHT);
		
		scene.attachChild(backgroundSprite);
		
		Sprite logo = new Sprite(0, 0, logoTexture, getVertexBufferObjectManager());
		// Centred horizontally, 50 pixels below the top edge.
		logo.setPosition((CAMERA_WIDTH/2) - (logo.getWidth()/2), 50);
		scene.attachChild(logo);

		// The 100,100 given here is replaced right after, once the button's own width and height
		// are known for centring.
		UIButton saveButton = new UIButton(100, 100, buttonTexture,
				getVertexBufferObjectManager(), buttonHTexture, saveTexture,
				scene, buttonSound, buttonSound);
		// Placed two button heights below the vertical centre; with a 60 pixel tall button the top
		// edge sits 120 pixels below the middle.
		saveButton
				.setPosition((CAMERA_WIDTH / 2) - (saveButton.getWidth() / 2),
						(CAMERA_HEIGHT / 2) + (saveButton.getHeight() * 2));

		// Saving must come before finish(), because saveControls sets savePressed and the focus
		// loss caused by finishing would otherwise stop the music.
		saveButton.setButtonUpCallback(new UIButton.ButtonUpCallback() {
			public void buttonUp() {
				saveControls();
				finish();
			}

		});

		UIButton resetButton = new UIButton(100, 100, buttonTexture,
				getVertexBufferObjectManager(), buttonHTexture, resetTexture,
				scene, buttonSound, buttonSound);
		// Its top edge is one button height above the vertical centre, so its bottom edge sits on
		// the centre line.
		resetButton.setPosition((CAMERA_WIDTH / 2)
				- (resetButton.getWidth() / 2),
				(CAMERA_HEIGHT / 2) - resetButton.getHeight());
		resetButton.setButtonUpCallback(new UIButton.ButtonUpCallback() {
			public void buttonUp() {
				resetControls();
			}
		});

		// Create the Sound Toggle Button
		// The stored preference decides which word the button shows
		playSounds = settings.getBoolean("playSounds", MainActivity.playSounds);
		soundButton = new UIButton(100, 100, sqButtonTexture,
				getVertexBufferObjectManager(), sqButtonHighlightedTexture,
				speakerTexture, scene, buttonSound, buttonSound);
		// The sound and music buttons share the reset button's row, the sound one two widths in
		// from the right edge and the music one a width in from the left, so each keeps one button
		// width of margin.
		soundButton.setPosition(CAMERA_WIDTH - soundButton.getWidth() * 2,
				resetButton.getY());
		// A stored false shows the mute word from the start so the label matches the flag.
		if (playSounds == false)
			soundButton.changeWord(muteTexture);
		soundButton.setButtonUpCallback(new UIButton.ButtonUpCallback() {
			public void buttonUp() {
				// Only the field and the label change here; nothing is stored until the save
				// button is released.
				playSounds = !playSounds;
				if (playSounds)
					soundButton.changeWord(speakerTexture);
				else
					soundButton.changeWord(muteTexture);
			}
		});

		playMusic = settings.getBoolean("playMusic", MainActivity.playMusic);
		musicButton = new UIButton(100, 100, sqButtonTexture,
				getVertexBufferObjectManager(), sqButtonHighlightedTexture,
				musicTexture, scene, buttonSound, buttonSound);
		musicButton.setPosition(musicButton.getWidth(), resetButton.getY());
		if (playMusic == false)
			musicButton.changeWord(noMusicTexture);
		musicButton.setButtonUpCallback(new UIButton.ButtonUpCallback() {
			public void buttonUp() {
				playMusic = !playMusic;
				if (playMusic)
					musicButton.changeWord(musicTexture);
				else
					musicButton.changeWord(noMusicTexture);
			}
		});

		// Create the Stick Knob
		knobSprite = new Sprite(100, 100, knobTexture,
				getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				// Centres the knob on the finger; returning true consumes the event so no other
				// touch area handles it.
				setPosition(pSceneTouchEvent.getX() - this.getWidth() / 2,
						pSceneTouchEvent.getY() - this.getHeight() / 2);
				return true;
			}
		};
		// Scaling by 1.25 around local point (0, 128) keeps the sprite's left edge and that local
		// height in place while the knob grows by a quarter around them.
		knobSprite.setScaleCenter(0, 128);
		knobSprite.setScale(1.25f);
		// Without stored values the knob starts in the bottom-left corner, its unscaled texture
		// height above the bottom edge; resetControls uses the same default.
		float knobX = settings.getFloat("playerKnobX", 0);
		float knobY = settings.getFloat("playerKnobY", CAMERA_HEIGHT
				- knobTexture.getHeight());
		knobSprite.setPosition(knobX, knobY);
		scene.attachChild(knobSprite);
		scene.registerTouchArea(knobSprite);

		// Create the Fire Button
		fireButton = new Sprite(100, 100, fireButtonTexture,
				getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX,
					final float pTouchAreaLocalY) {
				// Same drag rule as the knob: the button's centre follows the finger.
				setPosition(pSceneTouchEvent.getX() - this.getWidth() / 2,
						pSceneTouchEvent.getY() - this.getHeight() / 2);
				return true;
			}
		};
		// Forced to 91 by 91 whatever the image size; the default placement here and in
		// resetControls both rely on this size.
		fireButton.setWidth(91);
		fireButton.setHeight(91);
		
		// Default spot is 1.5 × 91 = 136.5 pixels in from the right and bottom edges, leaving 45.5
		// pixels of margin past the button.
		float fireButtonX = CAMERA_WIDTH - fireButton.getWidth()*1.5f;
		float fireButtonY = CAMERA_HEIGHT - fireButton.getHeight()*1.5f;
		
		// These key strings, including their letter case, must match the ones written in
		// saveControls or saved positions will not be found.
		fireButtonX = settings.getFloat("playerfireButtonX", fireButtonX);
		fireButtonY = settings.getFloat("playerFireButtonY", fireButtonY);
		fireButton.setPosition(fireButtonX, fireButtonY);
		scene.registerTouchArea(fireButton);
		scene.attachChild(fireButton);

		// Binding keeps delivering move events to the area where the touch went down, so a fast
		// drag that outruns the sprite still moves it.
		scene.setTouchAreaBindingOnActionDownEnabled(true);
		scene.setTouchAreaBindingOnActionMoveEnabled(true);

		// Check touch areas front to back so the fire button is touched before the knob
		scene.setOnAreaTouchTraversalFrontToBack();

		// A 256 by 256 atlas for an 18 point bold white font, used only by the hint text below.
		final ITexture scoreFontTexture = new BitmapTextureAtlas(
				this.getTextureManager(), 256, 256, TextureOptions.BILINEAR);
		final Font scoreFont = new Font(this.getFontManager(),
				scoreFontTexture, Typeface.create(Typeface.DEFAULT,
						Typeface.BOLD), 18, true, Color.WHITE);
		scoreFont.load();

		Text message = new Text(100, 300, scoreFont,
				"Drag the controls to change their position",
				getVertexBufferObjectManager());
		message.setHorizontalAlign(HorizontalAlign.CENTER);
		// Centred horizontally and resting on the bottom edge of the camera.
		message.setPosition((CAMERA_WIDTH / 2) - (message.getWidth() / 2),
				CAMERA_HEIGHT - message.getHeight());
		scene.attachChild(message);

		sceneCreated = true;
		return scene;
	}

	/**
	 * Moves both controls back to their defaults without storing them, and reloads the sound and
	 * music flags from preferences, discarding toggles made since the last save; the labels are
	 * redrawn to match.
	 */
	private void resetControls() {
		// Reset the knob to the left bottom corner
		knobSprite.setPosition(0, CAMERA_HEIGHT - knobTexture.getHeight());

		// Same 136.5 pixel inset as the default in onCreateScene, using the 91 pixel size set
		// there.
		float fireButtonX = CAMERA_WIDTH - fireButton.getWidth()*1.5f;
		float fireButtonY = CAMERA_HEIGHT - fireButton.getHeight()*1.5f;
		
		fireButton.setPosition(fireButtonX, fireButtonY);
		
		SharedPreferences settings = getSharedPreferences("spacePreferences",
				Context.MODE_PRIVATE);
		playSounds = settings.getBoolean("playSounds", MainActivity.playSounds);
		if (playSounds)
			soundButton.changeWord(speakerTexture);
		else
			soundButton.changeWord(muteTexture);
		playMusic = settings.getBoolean("playMusic", MainActivity.playMusic);
		if (playMusic)
			musicButton.changeWord(musicTexture);
		else
			musicButton.changeWord(noMusicTexture);
	}

	/**
	 * Writes both controls' top-left positions and the two flags in one batch; apply() updates the
	 * in-memory preferences at once and writes to disk in the background.
	 */
	private void saveControls() {

		// Add the controls positions to the preferences
		SharedPreferences settings = getSharedPreferences("spacePreferences",
				Context.MODE_PRIVATE);

		Editor editor = settings.edit();
		editor.putFloat("playerfireButtonX", fireButton.getX());
		editor.putFloat("playerFireButtonY", fireButton.getY());
		editor.putFloat("playerKnobX", knobSprite.getX());
		editor.putFloat("playerKnobY", knobSprite.getY());
		editor.putBoolean("playSounds", playSounds);
		editor.putBoolean("playMusic", playMusic);
		editor.apply(); 
		// Readjust the static variables with the new settings
		MainActivity.playSounds = playSounds;
		MainActivity.playMusic = playMusic;

		// Avoid stopping music on activity finish
		savePressed = true;
	}

	/**
	 * Opens the asset only when BitmapTexture asks for a stream, then loads it with load(); if
	 * reading fails the trace is printed and null is returned.
	 */
	private ITexture LoadTexture(final String textureName){
		ITexture texture = null;
		try{
			texture = new BitmapTexture(this.getTextureManager(), new IInputStreamOpener(){
				public InputStream open() throws IOException {
					return getAssets().open(textureName);
				}
			});
			texture.load();
		}catch (IOException e){
			e.printStackTrace();
		}
		return texture;
	}

	@Override
	protected void onSetContentView(){
		// Without ads the engine's own content view is used; with ads the render surface is built
		// here by hand, because super.onSetContentView() is skipped on this path.
		if (MainActivity.ENABLE_ADS){
			// A FrameLayout holds the render surface view and the AdView
	        final FrameLayout frameLayout = new FrameLayout(this);
	        final FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	        /* Creating the AdView. */
	        adView = new AdView(this);
	        adView.setAdUnitId("YOUR_AD_UNIT_ID");
	        adView.setAdSize(AdSize.BANNER);
	        adView.refreshDrawableState();
	        	        
	        // Make the adView visible
	        adView.setVisibility(View.VISIBLE);

	        /* Setting the layout parameters for the AdMob AdView.  */
	        final FrameLayout.LayoutParams adViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	        // 50 density-independent pixels turned into real pixels for this screen, e.g. 100
	        // pixels at a density of 2.0.
	        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()); 
	        adViewLayoutParams.topMargin = px; //Add 50DP from top margin
	        
	        /** Start loading ads asynchronously */
	        AdRequest adRequest = new AdRequest.Builder()
	        .build();
	        adView.loadAd(adRequest);

	        /* Add the AndEngine render surface view. */
	        this.mRenderSurfaceView = new RenderSurfaceView(this);
	        this.mRenderSurfaceView.setRenderer(this.mEngine, this);

	        final FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) createSurfaceViewLayoutParams());
	        frameLayout.addView(this.mRenderSurfaceView, surfaceViewLayoutParams);
	        // The AdView is added after the render surface, so it is drawn on top of the game
	        // view.
	        frameLayout.addView(adView, adViewLayoutParams);
	        this.setContentView(frameLayout, frameLayoutLayoutParams);
		}
		else{ 
			super.onSetContentView();
		 }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus is also lost when the activity closes, so save and back presses are excluded to
		// leave the music running through those exits.
		if (sceneCreated) {
			if (hasFocus == false && savePressed == false && backPressed==false)
				MainActivity.mainActivityS.stopMusicPlaying();
		}
	}

	public void onBackPressed() {
		// Set before the superclass handles the key, so the focus change that follows already sees
		// it.
		backPressed = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onStart(){
	    super.onStart();
	    // Start the Flurry session
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null)
			adView.destroy();
	}

	@Override
	protected void onStop(){
	    // Ends the analytics session started in onStart before the activity stops.
	    FlurryAgent.onEndSession(this);
	    super.onStop();
	}
}
