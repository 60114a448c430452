/*
 * Runs the game's main menu on AndEngine. onCreate loads the sound and music settings, and the
 * engine then asks for its options, resources and scene. The scene shows a background, a logo and
 * three buttons, and each button starts another activity. The public static fields hold settings
 * and flags that other code can read or change. The looping menu music is controlled by onResume,
 * the window-focus handler and the startingScreen flag, so opening a menu screen keeps it playing
 * while leaving the app pauses it.
 */
package com.jalrelin.spacedeathmatchrampage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.bitmap.BitmapTexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.ui.activity.SimpleBaseGameActivity;
import org.andengine.util.adt.io.in.IInputStreamOpener;

/**
 * The main menu: Play, Options and Store, with the menu music. Holds the settings that every
 * screen reads.
 */
public class MainActivity extends SimpleBaseGameActivity {
	public static final int CAMERA_WIDTH = 800;
	public static final int CAMERA_HEIGHT = 480;

	public static final String APPLICATION_ID = "YOUR_APPLICATION_ID";

	/**
	 * Switch on to let the player's ship fly and fire by itself.
	 */
	public static boolean TEST_DRONE_MODE = false;

	public static boolean ENABLE_ADS = true;
	public static boolean ALLOW_IAB = true;

	public static boolean hasLaserUpgrade = false;
	public static boolean hasShieldUpgrade = false;

	public static boolean playSounds = true;
	public static boolean playMusic = true;

	/**
	 * Set by the other screens once their scene is up; the menu clears it on return.
	 */
	public static boolean menuRunOnce = false;

	public static String adsPrice = "$0.99";
	public static String cannonsPrice = "$1.99";
	public static String shieldsPrice = "$1.99";

	public static MainActivity mainActivityS;

	private Camera mCamera;
	private ITextureRegion backgroundTexture, logoTexture, buttonTexture, buttonHTexture,
			playTexture, optionsTexture, storeTexture;
	private Sound buttonSound;
	private Music menuMusic;

	/**
	 * Set when a menu button starts a screen, so that losing focus to it keeps the music playing.
	 */
	private boolean startingScreen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the static reference exists before the engine's own
		// creation steps run.
		mainActivityS = this;
		SharedPreferences settings = getSharedPreferences("spacePreferences", MODE_PRIVATE);
		// The current static values serve as defaults, so both stay true until a value has been
		// stored under these keys.
		playSounds = settings.getBoolean("playSounds", playSounds);
		playMusic = settings.getBoolean("playMusic", playMusic);
		// Called after the settings load, so playMusic already holds the stored choice when
		// onCreateScene reaches startMusicPlaying.
		super.onCreate(savedInstanceState);
	}

	@Override
	public EngineOptions onCreateEngineOptions() {
		mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		// RatioResolutionPolicy keeps the 800 by 480 aspect ratio on any screen size; the first
		// argument asks for full screen.
		EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED,
				new RatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT), mCamera);
		// The engine needs these flags to create the music and sound managers that
		// onCreateResources loads into.
		engineOptions.getAudioOptions().setNeedsMusic(true);
		engineOptions.getAudioOptions().setNeedsSound(true);
		return engineOptions;
	}

	@Override
	protected void onCreateResources() {
		backgroundTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/stars_bg.png"));
		logoTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/logo_full.png"));
		buttonTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/button.png"));
		buttonHTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/buttonH.png"));
		playTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/play_word.png"));
		optionsTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/options_word.png"));
		storeTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/store_word.png"));
		// If an audio file fails to load, the rest of the menu still works, because both music
		// helpers check menuMusic for null.
		try {
			buttonSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "mfx/click.ogg");
			menuMusic = MusicFactory.createMusicFromAsset(mEngine.getMusicManager(), this, "mfx/menu_music.ogg");
			menuMusic.setLooping(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Scene onCreateScene() {
		Scene scene = new Scene();
		Sprite backgroundSprite = new Sprite(0, 0, backgroundTexture, getVertexBufferObjectManager());
		backgroundSprite.setWidth(CAMERA_WIDTH);
		backgroundSprite.setHeight(CAMERA_HEIGHT);
		scene.attachChild(backgroundSprite);
		Sprite logo = new Sprite(0, 0, logoTexture, getVertexBufferObjectManager());
		// Centers the logo horizontally: a logo 300 pixels wide goes to x = 400 - 150 = 250, 50
		// pixels from the top.
		logo.setPosition(CAMERA_WIDTH / 2 - logo.getWidth() / 2, 50);
		scene.attachChild(logo);

		// Buttons sit 80 pixels apart at y 200, 280 and 360; Play also passes the user name
		// "Pilot" as an extra.
		addMenuButton(scene, playTexture, 200, new Intent(this, GameFinder.class).putExtra("userName", "Pilot"));
		addMenuButton(scene, optionsTexture, 280, new Intent(this, OptionsActivity.class));
		addMenuButton(scene, storeTexture, 360, new Intent(this, StoreActivity.class));

		startMusicPlaying();
		return scene;
	}

	private void addMenuButton(Scene scene, ITextureRegion wordTexture, float y, final Intent intent) {
		UIButton button = new UIButton(0, y, buttonTexture, getVertexBufferObjectManager(),
				buttonHTexture, wordTexture, scene, buttonSound, buttonSound);
		// The x given to the constructor is replaced once the button's width is known, centering
		// it the same way as the logo.
		button.setPosition(CAMERA_WIDTH / 2 - button.getWidth() / 2, y);
		button.setButtonUpCallback(new UIButton.ButtonUpCallback() {
			@Override
			public void buttonUp() {
				// Set before startActivity, because the new screen takes focus and
				// onWindowFocusChanged would otherwise pause the music.
				startingScreen = true;
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning here clears both flags, so a later focus loss, such as leaving the app, pauses
		// the music again.
		menuRunOnce = false;
		startingScreen = false;
		// Rechecks playMusic, so a change made while another screen was shown takes effect on
		// return.
		if (playMusic) {
			startMusicPlaying();
		} else {
			stopMusicPlaying();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Any focus loss other than starting a screen, such as leaving the app, stops the music.
		if (!hasFocus && !startingScreen) {
			stopMusicPlaying();
		}
	}

	private void startMusicPlaying() {
		// Does nothing when the music failed to load, is switched off or is already playing, so a
		// second call never restarts the track.
		if (menuMusic != null && playMusic && !menuMusic.isPlaying()) {
			menuMusic.play();
		}
	}

	public void stopMusicPlaying() {
		if (menuMusic != null && menuMusic.isPlaying()) {
			// Pauses rather than stops, so the next play continues the track from where it was.
			menuMusic.pause();
		}
	}

	/**
	 * Builds a bitmap texture that opens the named file from the app's assets, then loads it
	 * through the texture manager.
	 */
	private ITexture LoadTexture(final String textureName) {
		ITexture texture = null;
		try {
			texture = new BitmapTexture(getTextureManager(), new IInputStreamOpener() {
				@Override
				public InputStream open() throws IOException {
					return getAssets().open(textureName);
				}
			});
			texture.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return texture;
	}
}
