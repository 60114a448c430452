/*
 * Finds a multiplayer room for the player and then launches GameActivity in it. onCreate builds a
 * short user id and connects to the Jalrelin real-time service, whose connection callback runs
 * findGame; findGame probes rooms, and gameFound updates the screen and shows the start button.
 * The AndEngine scene shows a "finding a game" message while the search runs. startGame creates
 * the room if needed, joins it and hands the room name, user id and user name to GameActivity. The
 * flags startingGame, backPressed and sceneCreated decide whether onStop shuts down real-time and
 * whether losing focus stops the menu music.
 */
package com.jalrelin.spacedeathmatchrampage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalrelin.Jalrelin;
import com.jalrelin.rt.IConnectionDrop;
import com.jalrelin.rt.IConnectionEstablished;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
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

public class GameFinder extends SimpleBaseGameActivity {
	private static float CAMERA_WIDTH = MainActivity.CAMERA_WIDTH;
	private static float CAMERA_HEIGHT = MainActivity.CAMERA_HEIGHT;
	/**
	 * Defaults to the first room and is overwritten by findGame with the room the search ends on.
	 */
	public static String gameRoomName = "room1";

	/**
	 * A room listing 1 to 4 users is joinable; a room with 5 or more is skipped and the search
	 * moves on.
	 */
	private final int MAX_USERS_PER_ROOM = 5;

	private String userName;
	private String userId;
	/**
	 * Stays null until findGame runs; null or empty afterwards means the chosen room must be
	 * created in startGame.
	 */
	private String[] channelUsers = null;

	private Sprite logo;
	private Text findGameText;

	private Scene scene;
	private Camera mCamera;

	private ITextureRegion backgroundTexture, buttonHTexture, buttonTexture,
			startTexture, logoTexture;
	private UIButton startButton;
	private Sound buttonSound;

	private boolean sceneCreated;
	/**
	 * Set once the game activity is launched so that onStop and onWindowFocusChanged leave the
	 * connection and music alone.
	 */
	private boolean startingGame = false;

	@Override
	public EngineOptions onCreateEngineOptions() {
		mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);

		// The ratio policy keeps the CAMERA_WIDTH:CAMERA_HEIGHT aspect on any screen size.
		final EngineOptions engineOptions = new EngineOptions(true,
				ScreenOrientation.LANDSCAPE_FIXED, new RatioResolutionPolicy(
						CAMERA_WIDTH, CAMERA_HEIGHT), mCamera);
		engineOptions.getTouchOptions().setNeedsMultiTouch(true);

		engineOptions.getAudioOptions().setNeedsMusic(true);
		engineOptions.getAudioOptions().setNeedsSound(true);

		return engineOptions;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (extras != null) {
			userName = extras.getString("userName");
		}

		// The id is the last four digits of the current millisecond time plus a number from 0 to
		// 99, so millis ending in 4821 with n = 7 give "48217".
		userId = String.valueOf(System.currentTimeMillis());
		userId = userId.substring(userId.length() - 4);
		Random r = new Random();
		int n = r.nextInt(100);
		userId = userId + n;

		connectToJalrelin();
	}

	/**
	 * Set only by onBackPressed; it stops the drop callback from showing its error dialog and
	 * keeps onWindowFocusChanged from stopping the music while the user leaves.
	 */
	boolean backPressed = false;

	/**
	 * On first use, init runs, both callbacks are registered and real-time is enabled, and the
	 * search starts when the connection is established. If real-time is already on, the search is
	 * queued straight onto the engine's update thread.
	 */
	private void connectToJalrelin() {
		if (!Jalrelin.isRealTimeEnabled()) {
			Jalrelin.init(MainActivity.APPLICATION_ID);
			Jalrelin.setConnectionEstablishedCallback(new IConnectionEstablished() {
				
				@Override
				public void connectionEstablished() {
					findGame();
				}
			});
			Jalrelin.setConnectionDropCallback(new IConnectionDrop() {
				
				@Override
				public void connectionDrop() {
					// A drop caused by the user backing out needs no dialog, so real-time is only
					// disabled and the error shown when back was not pressed.
					if (!backPressed) {
						Jalrelin.disableRealTime();
						// The dialog is a UI widget, so it has to be built on the UI thread rather
						// than on the thread that reports the drop.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								final AlertDialog.Builder alert = new AlertDialog.Builder(GameFinder.this);
								alert.setTitle("Connection error");
				                alert.setMessage("Could not connect to the game server!\nPlease ensure you are connected to the Internet and try again.");
				                alert.setCancelable(false);
				                
				                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                        Jalrelin.disableRealTime();
				                        finish();
				                    }
				                });
				                // Showing a dialog on an activity that is already finishing would
				                // fail, so it is skipped in that case.
				                if (!isFinishing()) {
				                	alert.show();
				                }
							}
						});
					}
				}
			});
			
			Jalrelin.enableRealTime(userId);
		} else {
			runOnUpdateThread(new Runnable() {

				@Override
				public void run() {
					findGame();
				}
			});
		}
	}

	@Override
	protected void onCreateResources() {
		// Loads the textures for the interface.
		this.backgroundTexture = TextureRegionFactory
				.extractFromTexture(this.LoadTexture("gfx/stars_bg.png"));
		this.buttonHTexture = TextureRegionFactory
				.extractFromTexture(this.LoadTexture("gfx/buttonH.png"));
		this.buttonTexture = TextureRegionFactory
				.extractFromTexture(this.LoadTexture("gfx/button.png"));
		this.startTexture = TextureRegionFactory
				.extractFromTexture(this.LoadTexture("gfx/start_words.png"));
		this.logoTexture = TextureRegionFactory
				.extractFromTexture(this.LoadTexture("gfx/logo_full.png"));

		// Load game sounds.
		try {
			buttonSound = SoundFactory.createSoundFromAsset(
					this.mEngine.getSoundManager(), this, "mfx/click.ogg");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Scene onCreateScene() {
		// This is the main scene for our game. Here we create every object
		// required for
		// our game to function.
		this.scene = new Scene();

		// Sets a flag shared through MainActivity before the menu content is built.
		MainActivity.menuRunOnce = true;

		// Display the background of the menu.
		Sprite backgroundSprite = new Sprite(0, 0, this.backgroundTexture,
				this.getVertexBufferObjectManager());

		backgroundSprite.setWidth(CAMERA_WIDTH);
		backgroundSprite.setHeight(CAMERA_HEIGHT);

		this.scene.attachChild(backgroundSprite);

		// Display the logo image in the menu.
		logo = new Sprite(0, 0, this.logoTexture,
				this.getVertexBufferObjectManager());
		// Centers the logo horizontally, 50 pixels from the top.
		logo.setPosition(CAMERA_WIDTH / 2 - logo.getWidth() / 2, 50);

		this.scene.attachChild(logo);

		// Create the start button.
		startButton = new UIButton(100, 100, this.buttonTexture,
				this.getVertexBufferObjectManager(), this.buttonHTexture,
				this.startTexture, this.scene, buttonSound, buttonSound);
		// The button stays hidden until gameFound reveals it, so the player cannot start before a
		// room has been picked.
		startButton.setButtonVisible(false);

		startButton.setPosition(
				CAMERA_WIDTH / 2 - startButton.getWidth() / 2,
				CAMERA_HEIGHT / 2 + startButton.getHeight() / 2);

		startButton.setButtonUpCallback(new UIButton.ButtonUpCallback() {

			@Override
			public void buttonUp() {
				startGame();
			}
		});

		
		// Text that shows the state of the game search.
		final ITexture scoreFontTexture = new BitmapTextureAtlas(
				this.getTextureManager(), 256, 256, TextureOptions.BILINEAR);

		Font scoreFont = new Font(this.getFontManager(), scoreFontTexture,
				Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 24, true,
				Color.WHITE);

		scoreFont.load();

		// The capacity of 1000 characters lets later setText calls from gameFound swap in longer
		// messages.
		findGameText = new Text(100, 300, scoreFont,
				"Please wait...\nFinding a game to join.", 1000,
				this.getVertexBufferObjectManager());
		findGameText.setHorizontalAlign(HorizontalAlign.CENTER);
		// Centers the text under the logo with a 20 pixel gap; gameFound repeats this after
		// changing the text, because the width changes.
		findGameText.setPosition(CAMERA_WIDTH / 2 - findGameText.getWidth() / 2,
				logo.getY() + logo.getHeight() + 20);

		this.scene.attachChild(findGameText);

		// Load a second, smaller font.
		final ITexture usersFontTexture = new BitmapTextureAtlas(
				this.getTextureManager(), 256, 256, TextureOptions.BILINEAR);

		Font usersFont = new Font(this.getFontManager(), usersFontTexture,
				Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 16, true,
				Color.WHITE);

		usersFont.load();

		// Lets onStop and onWindowFocusChanged act only after the scene's objects exist.
		sceneCreated = true;

		return this.scene;
	}

	/**
	 * Coarse-to-fine search. Full rooms advance by the current step (200, then 100, 50, 25, 1).
	 * Each empty room moves back one jump and narrows the step, and the fourth empty one takes
	 * effect once the step is 1. The next empty room is taken, and the stage flags never reset. A
	 * null lookup ends the search on its room. Example with rooms 1-3 full: 1, 201, 101, 51, 26, 1,
	 * 2, 3, then room4 is chosen empty.
	 */
	private void findGame() {
		// Every probe is a blocking getChannelUsersSync call, so the loop makes one network round
		// trip per room it visits.
		boolean usersChannelSet = false;
		int channelSearch = 200;
		int roomNum = 1;

		boolean formerSearch2 = false;
		boolean formerSearch3 = false;
		boolean formerSearch4 = false;
		boolean formerSearch5 = false;

		while (!usersChannelSet) {
			String roomName = "room" + roomNum;

			// Get the users counted in this room.
			String[] channelUsersStr = Jalrelin.getChannelUsersSync(roomName);

			// If there are users in the room, check if it's full.
			if (channelUsersStr != null && channelUsersStr.length > 0) {
				// If it's not full, set this room as ours.
				if (channelUsersStr.length < MAX_USERS_PER_ROOM) {
					usersChannelSet = true;

					channelUsers = channelUsersStr;
					gameRoomName = roomName;
				}
			} else if (channelUsersStr != null && channelUsersStr.length == 0) {
				// An empty room narrows the search step; after the finest step
				// the empty room is used.
				if (formerSearch5) {
					usersChannelSet = true;

					channelUsers = channelUsersStr;
					gameRoomName = roomName;
				} else if (formerSearch4) {
					formerSearch5 = true;
					// The extra 1 offsets the roomNum += 1 at the end of the loop. In the
					// documented example, 26 - 26 = 0, then 0 + 1 = 1, so the fine scan starts
					// again at room 1.
					roomNum -= (channelSearch + 1);
					channelSearch = 1;
				} else if (formerSearch3) {
					formerSearch4 = true;
					roomNum -= channelSearch;
					channelSearch = 25;
				} else if (formerSearch2) {
					formerSearch3 = true;
					roomNum -= channelSearch;
					channelSearch = 50;
				} else {
					formerSearch2 = true;

					// The guard keeps the room number from going below 1 when the very first room
					// is empty. roomNum 1 is not greater than 200, so it stays at 1 and the next
					// probe is room 101.
					if (roomNum > channelSearch) {
						roomNum -= channelSearch;
					}
					channelSearch = 100;
				}
			} else {
				// No lookup result (the connection failed): the search ends on this room, which
				// startGame creates.
				usersChannelSet = true;

				channelUsers = channelUsersStr;
				gameRoomName = roomName;
			}
			// Runs even after a room is chosen, but the loop ends at once, so gameRoomName keeps
			// the chosen room.
			roomNum += channelSearch;
		}

		// Called on whichever thread ran findGame, which is why gameFound posts its scene changes
		// to the update thread.
		gameFound();
	}

	private void gameFound() {
		runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Refresh the find game text set the start button visible.
				if (channelUsers != null && channelUsers.length > 0) {
					findGameText.setText("Game found.\nPress start to fight!");
				} else {
					findGameText
							.setText("No slots are currently available.\nStart a game and wait for other players.");
				}

				findGameText.setPosition(
						CAMERA_WIDTH / 2 - findGameText.getWidth() / 2,
						logo.getY() + logo.getHeight() + 20);

				startButton.setButtonVisible(true);
			}
		});

		// Log the room search with the room name.
		Map<String, String> gameParams = new HashMap<String, String>();
		gameParams.put("Room", gameRoomName);
		FlurryAgent.logEvent("Game_Found", gameParams);
	}

	private void startGame() {
		// The room is created when the lookup returned null or found it empty; a room with users
		// is only joined.
		if (channelUsers != null) {
			if (channelUsers.length == 0) {
				Jalrelin.createPublicChannel(gameRoomName);
			}
		} else {
			Jalrelin.createPublicChannel(gameRoomName);
		}
		Jalrelin.joinChannel(gameRoomName);

		Intent intent = new Intent(this, GameActivity.class);
		intent.putExtra("roomName", gameRoomName);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		startActivity(intent);
		// Set after startActivity so that the onStop which follows this activity being covered
		// keeps real-time enabled for GameActivity.
		startingGame = true;
	}

	/**
	 * Builds and loads a bitmap texture from an asset path. The result is null if the asset cannot
	 * be opened.
	 */
	private ITexture LoadTexture(final String textureName) {
		ITexture texture = null;
		try {
			texture = new BitmapTexture(this.getTextureManager(),
					new IInputStreamOpener() {
						@Override
						public InputStream open() throws IOException {
							return getAssets().open(textureName);
						}
					});

			texture.load();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return texture;
	}

	@Override
	protected void onSetContentView() {
		// With ads on, the render surface and a banner are stacked by hand in a FrameLayout
		// instead of using the default content view.
		if (MainActivity.ENABLE_ADS) {
			final FrameLayout frameLayout = new FrameLayout(this);
			final FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			AdView adView = new AdView(this);

			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			adView.setAdSize(AdSize.BANNER);

			adView.refreshDrawableState();
			adView.setVisibility(View.VISIBLE);

			final FrameLayout.LayoutParams adViewLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

			// Converts 50 density-independent pixels to real pixels; on a screen with density 2.0
			// this gives 100.
			int px = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
							.getDisplayMetrics());
			adViewLayoutParams.topMargin = px;

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			// The renderer is attached here because super.onSetContentView, which would normally
			// create the surface, is not called on this path.
			this.mRenderSurfaceView = new RenderSurfaceView(this);
			this.mRenderSurfaceView.setRenderer(this.mEngine, this);

			final FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(
					SimpleBaseGameActivity.createSurfaceViewLayoutParams());

			frameLayout.addView(this.mRenderSurfaceView,
					surfaceViewLayoutParams);
			frameLayout.addView(adView, adViewLayoutParams);

			this.setContentView(frameLayout, frameLayoutLayoutParams);

		} else {
			super.onSetContentView();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onBackPressed() {
		backPressed = true;
		
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		// Real-time is shut down only if the scene was built and no game is being launched, so a
		// running search or lobby is not left connected in the background.
		if (sceneCreated && !startingGame) {
			Jalrelin.disableRealTime();
		}
		FlurryAgent.onEndSession(this);
		super.onStop();
		// The activity always finishes when it stops, so returning to it means a new search.
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Music is stopped only when focus is lost for some other reason than starting the game or
		// pressing back, such as another app coming to the front.
		if (sceneCreated && !hasFocus && !startingGame && !backPressed) {
			MainActivity.mainActivityS.stopMusicPlaying();
		}
	}
}
