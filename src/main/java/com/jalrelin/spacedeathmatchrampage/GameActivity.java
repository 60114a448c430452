/*
 * Runs one multiplayer space-shooter match on an AndEngine scene driven by a Box2D physics world.
 * It builds the local ship, joystick, fire button and HUD, and mirrors other players' ships from
 * messages on the room's Jalrelin channel. Every incoming message and every local shot is posted
 * to the update thread before it touches enemyShips, the laser pools or the scene. The contact
 * listener applies enemy-laser hits to the local ship, and a death runs gameOver, a game-over
 * overlay, a one-second countdown and respawnPlayer. Frag and death totals persist in shared
 * preferences and go to a score server whose reply can show a rank-up notice; the exit dialog, a
 * dropped connection and onStop all leave through gameExit.
 */
package com.jalrelin.spacedeathmatchrampage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.jalrelin.Jalrelin;
import com.jalrelin.IRTData;
import com.jalrelin.rt.IConnectionDrop;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.controls.AnalogOnScreenControl;
import org.andengine.engine.camera.hud.controls.BaseOnScreenControl;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.util.FPSLogger;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.bitmap.BitmapTexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.ui.activity.SimpleBaseGameActivity;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.adt.io.in.IInputStreamOpener;
import org.andengine.util.color.Color;
import org.andengine.util.math.MathUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * SimpleBaseGameActivity calls onCreateEngineOptions, onCreateResources and onCreateScene in that
 * order, so every texture and sound field is filled before the scene code reads it.
 */
public class GameActivity extends SimpleBaseGameActivity {
    /**
     * Copied from MainActivity when the class loads; the camera, the background size and every
     * centre or edge placement below are computed from these two values.
     */
    public static int CAMERA_WIDTH = MainActivity.CAMERA_WIDTH;
    public static int CAMERA_HEIGHT = MainActivity.CAMERA_HEIGHT;
    private Camera mCamera;
    private ITextureRegion backgroundTexture;
    private ITextureRegion playerSpriteTexture;
    private ITextureRegion enemySpriteTexture;
    private ITextureRegion fireButtonTexture;
    private ITextureRegion fireButtonPressedTexture;
    private ITextureRegion playerFire;
    private ITextureRegion enemyFire;
    private ITextureRegion exhaustTexture;
    private ITextureRegion healthShipTexture;
    private ITextureRegion healthTexture;
    private ITextureRegion playerShieldUpgTexture;
    private ITextureRegion enemyShieldUpgTexture;
    private ITextureRegion rankUpTexture;
    private ITextureRegion blackBgTexture;
    private ITextureRegion gameOverLabel;
    private ITextureRegion buttonHTexture;
    private ITextureRegion buttonTexture;
    private ITextureRegion respawnTexture;
    /**
     * A fresh Ship is put here on every respawn; on death the previous instance is detached and
     * its body destroyed through removeSpriteAndBody.
     */
    private Ship playerShip;
    /**
     * Set by the contact listener when the local ship dies and cleared as the last step of
     * respawnPlayer; while it is true, neither the fire button nor the drone timer fires.
     */
    private boolean playerDead = false;
    private PhysicsWorld physicsWorld;
    /**
     * Remote players' ships, keyed by their user id; the shown code adds and removes entries only
     * inside runOnUpdateThread runnables.
     */
    private ArrayList<Ship> enemyShips;
    private AnalogOnScreenControl analogOnScreenControl;
    private BitmapTextureAtlas mOnScreenControlTexture;
    private ITextureRegion mOnScreenControlBaseTextureRegion;
    private ITextureRegion mOnScreenControlKnobTextureRegion;
    private SharedPreferences settings;
    private BuildableBitmapTextureAtlas mBitmapTextureAtlas;
    private BuildableBitmapTextureAtlas implosionTextureAtlas;
    private TiledTextureRegion explosionTextureRegion;
    private TiledTextureRegion implosionTextureRegion;
    private Sprite fireButton;
    private Sprite fireButtonH;
    private LaserPool playerLaserPool;
    private LaserPool enemyLaserPool;
    /**
     * frags and deaths count this match only, while totalFrags and totalDeaths are reloaded from
     * preferences in onResume and written back on every change.
     */
    private int frags = 0;
    private int totalFrags;
    private int deaths = 0;
    private int totalDeaths;
    private Sprite healthSprite;
    private Text playerFragsText;
    /**
     * Stays -1 until the first score reply arrives; a lower rank number counts as better, because
     * submitScore treats a drop in the number as a rank-up.
     */
    private int previousRank = -1;
    private RankNotification rankUpSprite;
    private Timer droneFireTimer;
    private String userId;
    private String roomName;
    private String userName;
    private AdView adView;
    private Scene scene;
    private boolean sceneCreated = false;
    /**
     * backPressed and showingDialog only feed onWindowFocusChanged, which stops the music on focus
     * loss unless one of them is set.
     */
    private boolean backPressed = false;
    private boolean showingDialog = false;
    /**
     * Holds the id of a remote ship whose creation has been queued, and is reset once the ship
     * exists; while it holds an id, position messages from other unknown users do not start a
     * second creation.
     */
    private String addingUserId = "";
    private Sound laserSound;
    private Sound playerThrustSound;
    private Sound implosionSound;
    private Sound explosionSound;
    private Sound buttonSound;
    /**
     * Start value of the respawn countdown. With 3, the timer shows 3, 2, 1 and 0 at one-second
     * ticks and respawns on the tick that drops the value to -1, about three seconds after the
     * countdown starts.
     */
    private int respawnTimerSeconds = 3;
    /**
     * Decremented on a java.util.Timer thread, not on the update thread.
     */
    private int respawnTimer;

    /**
     * Reads the session data passed by the starting Intent and installs the connection-drop
     * handler before any scene exists. When there are no extras, userId, roomName and userName
     * stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        if (extras != null) {
            userId = extras.getString("userId");
            roomName = extras.getString("roomName");
            userName = extras.getString("userName");
            // GameFinder.gameRoomName wins whenever it differs from the extra, and the extras must
            // then carry a non-null roomName for equals to run.
            if (!roomName.equals(GameFinder.gameRoomName)) {
                roomName = GameFinder.gameRoomName;
            }
        }

        enemyShips = new ArrayList<Ship>();

        // The same preferences file holds the control layout keys, the frag and death totals and
        // the score submit id.
        settings = getSharedPreferences("spacePreferences", MODE_PRIVATE);

        // The callback can arrive on a non-UI thread, so the dialog is built through
        // runOnUiThread. It is skipped when the activity is already finishing, and it cannot be
        // cancelled, so OK and gameExit are the only way out.
        Jalrelin.setConnectionDropCallback(new IConnectionDrop() {
            @Override
            public void connectionDrop() {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(GameActivity.this);
                            alert.setTitle("Connection lost");
                            alert.setMessage("Connection to server lost!\nPlease ensure you are connected to the Internet and try again.");
                            alert.setCancelable(false);
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    gameExit();
                                }

                            });

                            alert.show();
                        }
                    });
                }

            }
        });
    }

    /**
     * Totals are reloaded on each resume so a new match continues the saved counts. sceneCreated
     * is cleared here and set to true only at the end of onCreateScene, and onStop calls gameExit
     * only while it is true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        totalFrags = settings.getInt("totalFrags", 0);
        totalDeaths = settings.getInt("totalDeaths", 0);
        sceneCreated = false;
    }


    @Override
    public EngineOptions onCreateEngineOptions() {
        // The camera covers exactly the logical resolution. RatioResolutionPolicy scales that area
        // to the screen while keeping its aspect ratio.
        mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
        EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED, new RatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT), mCamera);

        // Enable multi-touch support so we can have joystick in one place and fire button on the other.
        engineOptions.getTouchOptions().setNeedsMultiTouch(true);

        // Sound support must be enabled here, or the SoundFactory calls in onCreateResources have
        // no sound manager to work with.
        engineOptions.getAudioOptions().setNeedsSound(true);
        engineOptions.getAudioOptions().setNeedsMusic(true);
        return engineOptions;
    }

    /**
     * Loads every asset once per activity. Most images get a texture of their own through
     * LoadTexture, with a region covering the whole texture; only the joystick and the two tiled
     * sheets share atlases.
     */
    @Override
    protected void onCreateResources() {
        backgroundTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/stars_bg.png"));
        playerSpriteTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/playerShip.png"));
        enemySpriteTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/enemyShip.png"));
        fireButtonTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/fireButton.png"));
        fireButtonPressedTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/fireButtonPressed.png"));
        playerFire = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/playerFire.png"));
        enemyFire = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/enemyFire.png"));
        exhaustTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/exhaust.png"));
        healthShipTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/healthShip.png"));
        healthTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/health.png"));
        playerShieldUpgTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/playerShieldUpg.png"));
        enemyShieldUpgTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/enemyShieldUpg.png"));
        rankUpTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/rankUp.png"));

        // The 256x128 atlas holds the joystick base at x 0 and the knob at x 128, so each image
        // has to fit inside a 128x128 cell.
        this.mOnScreenControlTexture = new BitmapTextureAtlas(this.getTextureManager(), 256, 128, TextureOptions.BILINEAR);
        this.mOnScreenControlBaseTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mOnScreenControlTexture, this, "gfx/onscreen_control_base.png", 0, 0);
        this.mOnScreenControlKnobTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.mOnScreenControlTexture, this, "gfx/onscreen_control_knob.png", 128, 0);
        this.mOnScreenControlTexture.load();

        // The two tiled sheets get separate 1024x512 buildable atlases. Each sheet is cut into 10
        // columns and 5 rows, giving 50 frames that addExplosion and addImplosion play.
        this.mBitmapTextureAtlas = new BuildableBitmapTextureAtlas(this.getTextureManager(), 1024, 512, TextureOptions.DEFAULT);
        this.implosionTextureAtlas = new BuildableBitmapTextureAtlas(this.getTextureManager(), 1024, 512, TextureOptions.DEFAULT);
        this.explosionTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(this.mBitmapTextureAtlas, this, "gfx/shipExplosion.png", 10, 5);
        this.implosionTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(this.implosionTextureAtlas, this, "gfx/shipImplosion.png", 10, 5);
        try {
            // The Black Pawn builder packs the sources with 2 pixels between them. build must run
            // before load, and a failure is only printed while resource loading carries on.
            this.mBitmapTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 2, 0));
            this.mBitmapTextureAtlas.load();

            this.implosionTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 2, 0));
            this.implosionTextureAtlas.load();
        } catch (final ITextureAtlasBuilder.TextureAtlasBuilderException e) {
            e.printStackTrace();
        }

        respawnTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/respawn_word.png"));
        blackBgTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/blackbg.png"));
        gameOverLabel = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/gameOver_label.png"));
        buttonHTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/buttonH.png"));
        buttonTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/button.png"));

        // The loads stop at the first exception, so any sound after the failing file stays null;
        // shipFire checks laserSound for null before playing it.
        try {
            laserSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "mfx/laserSound.ogg");
            playerThrustSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "mfx/playerThrust.ogg");
            implosionSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "mfx/implosion.ogg");
            explosionSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "mfx/explosion.ogg");
            buttonSound = SoundFactory.createSoundFromAsset(mEngine.getSoundManager(), this, "mfx/click.ogg");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Logs the frame rate periodically from the engine's update loop.
        mEngine.registerUpdateHandler(new FPSLogger());
    }

    /**
     * Builds the scene in draw order: background, player ship, health HUD, joystick, fire button,
     * frags text and rank notice. Attach order decides what is drawn on top. The physics world,
     * contact listener, channel callbacks and laser pools are also set up here.
     */
    @Override
    protected Scene onCreateScene() {
        scene = new Scene();
        final Sprite backgroundSprite = new Sprite(0, 0, backgroundTexture, getVertexBufferObjectManager());
        backgroundSprite.setWidth(CAMERA_WIDTH);
        backgroundSprite.setHeight(CAMERA_HEIGHT);
        scene.attachChild(backgroundSprite);

        // Zero gravity suits top-down space flight, and the false flag keeps Box2D from putting
        // idle bodies to sleep.
        physicsWorld = new PhysicsWorld(new Vector2(0, 0), false);

        // The local ship starts at the screen centre. respawnPlayer repeats this exact
        // construction, so a change to one belongs in the other.
        playerShip = new Ship(true, CAMERA_WIDTH / 2, CAMERA_HEIGHT / 2, 30, 20, playerSpriteTexture, getVertexBufferObjectManager(), exhaustTexture, userId, userName, roomName);
        if (MainActivity.hasShieldUpgrade) {
            playerShip.setShieldUpg(playerShieldUpgTexture);
        }
        playerShip.setShipPhysics(physicsWorld);
        playerShip.setPlayerThrustSound(playerThrustSound);
        scene.attachChild(playerShip);
        // Plays the spawn animation and sound at the ship's position.
        addImplosion(playerShip.getX(), playerShip.getY());

        healthSprite = new Sprite(0, 0, healthTexture, getVertexBufferObjectManager());
        healthSprite.setPosition(CAMERA_WIDTH - healthSprite.getWidth(), 0);
        scene.attachChild(healthSprite);
        Sprite healthShip = new Sprite(0, 0, healthShipTexture, getVertexBufferObjectManager());
        healthShip.setPosition(CAMERA_WIDTH - healthSprite.getWidth() - healthShip.getWidth() / 2, 0);
        // Centres the bar vertically on the ship icon: y = icon height / 2 − bar height / 2. For
        // example, a 40-pixel icon and a 10-pixel bar give y 15.
        healthSprite.setPosition(CAMERA_WIDTH - healthSprite.getWidth(), healthShip.getHeight() / 2 - healthSprite.getHeight() / 2 + 0); // we want to put health in middle of ship
        scene.attachChild(healthShip);

        // The same health sprite is handed to every ship the player gets, including respawned
        // ones.
        playerShip.setHealthSprite(healthSprite);

        // Joystick placement comes from saved preferences, defaulting to the bottom-left corner: x
        // 0 and y = CAMERA_HEIGHT minus the base height.
        final float knobX = settings.getFloat("playerKnobX", 0);
        final float knobY = settings.getFloat("playerKnobY", (CAMERA_HEIGHT - this.mOnScreenControlBaseTextureRegion.getHeight()));
        // The control reports its value every 0.1 s. A touch of at most 200 ms counts as a click,
        // and onControlClick ignores clicks.
        this.analogOnScreenControl = new AnalogOnScreenControl(knobX, knobY, this.mCamera, this.mOnScreenControlBaseTextureRegion, this.mOnScreenControlKnobTextureRegion, 0.1f, 200, this.getVertexBufferObjectManager(), new AnalogOnScreenControl.IAnalogOnScreenControlListener() {
            @Override
            public void onControlChange(final BaseOnScreenControl pBaseOnScreenControl, final float pValueX, final float pValueY) {
                // In test drone mode the joystick is ignored, so the ship only turns through other
                // input.
                if (!(MainActivity.TEST_DRONE_MODE)) {
                    playerShip.changeDirection(pValueX, pValueY);
                }
            }

            @Override
            public void onControlClick(final AnalogOnScreenControl pAnalogOnScreenControl) {
            }
        });

        // Standard alpha blending is required for the 0.5 alpha below to make the base
        // see-through.
        this.analogOnScreenControl.getControlBase().setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        this.analogOnScreenControl.getControlBase().setAlpha(0.5f);
        // With the scale centre at (0, 128), the base's left edge and that y stay fixed while it
        // grows by 1.25, so a base anchored at the bottom-left grows up and right. The knob is
        // then scaled to match and re-centred.
        this.analogOnScreenControl.getControlBase().setScaleCenter(0, 128);
        this.analogOnScreenControl.getControlBase().setScale(1.25f);
        this.analogOnScreenControl.getControlKnob().setScale(1.25f);
        this.analogOnScreenControl.refreshControlKnobPosition();

        // As the child scene, the control is drawn above the main scene and gets touches first.
        scene.setChildScene(analogOnScreenControl);

        // Add physics
        scene.registerUpdateHandler(physicsWorld);

        addFireButton();

        // Collision handling only works once bodies carry Sprite user data, which the sprite-tag
        // checks below depend on.
        physicsWorld.setContactListener(createContactListener());

        ITexture scoreFontTexture = new BitmapTextureAtlas(getTextureManager(), 256, 256, TextureOptions.BILINEAR);
        Font scoreFont = new Font(getFontManager(), scoreFontTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 16, true, Color.WHITE);
        scoreFont.load();
        // A Text's character buffer is sized from its initial string. The 17-character placeholder
        // leaves room for "Frags: " plus up to ten digits, and setText then shows the real start
        // value.
        playerFragsText = new Text(100, 300, scoreFont, "Frags: 0123456789", getVertexBufferObjectManager());
        playerFragsText.setText("Frags: 0");
        playerFragsText.setPosition(0, 0);
        scene.attachChild(playerFragsText);

        // sceneCreated turns true only after the channel callbacks are registered, so onStop's
        // gameExit always has callbacks to remove.
        registerCallbacks();
        sceneCreated = true;

        FlurryAgent.logEvent("Game_Start");

        // Drone mode fires automatically once per second instead of waiting for the fire button.
        if (MainActivity.TEST_DRONE_MODE) {
            setupDroneFireTimer();
        }

        // The rank notice is attached after the HUD so it is drawn over it.
        addRankUpSprite();

        // There is one pool per laser texture. shipFire takes local shots from the player pool and
        // remote shots from the enemy pool.
        playerLaserPool = new LaserPool(playerFire, getVertexBufferObjectManager(), physicsWorld, scene);
        enemyLaserPool = new LaserPool(enemyFire, getVertexBufferObjectManager(), physicsWorld, scene);

        return scene;
    }

    /**
     * The pressed and unpressed images are two 91x91 sprites stacked at the same saved position,
     * and only one is visible at a time. Only the unpressed sprite is registered for touches.
     */
    private void addFireButton() {
        fireButtonH = new Sprite(100, 100, fireButtonPressedTexture, getVertexBufferObjectManager());
        fireButtonH.setWidth(91);
        fireButtonH.setHeight(91);
        fireButtonH.setAlpha(0.8f);
        // With nothing saved, the button sits 1.5 button sizes in from the bottom-right corner.
        // For example, x = CAMERA_WIDTH − 136.5 for a 91-pixel button.
        final float fireButtonX = settings.getFloat("playerfireButtonX", CAMERA_WIDTH - (float) (fireButtonH.getWidth() * 1.5));
        final float fireButtonY = settings.getFloat("playerFireButtonY", CAMERA_HEIGHT - (float) (fireButtonH.getHeight() * 1.5));
        fireButtonH.setPosition(fireButtonX, fireButtonY);
        fireButtonH.setVisible(false);
        scene.attachChild(fireButtonH);

        fireButton = new Sprite(100, 100, fireButtonTexture, getVertexBufferObjectManager()) {
            boolean lockAction = false;

            @Override
            public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
                // While the player is dead, touches are still consumed but do nothing.
                if (!playerDead) {
                    // Fires exactly once per press; holding the button does not repeat. The shot
                    // starts at the ship's centre and takes the ship's current rotation.
                    if (pSceneTouchEvent.isActionDown()) {
                        final FireData fireData = new FireData();
                        fireData.originX = playerShip.getX() + playerShip.getWidth() * 0.5f;
                        fireData.originY = playerShip.getY() + playerShip.getHeight() * 0.5f;
                        fireData.angle = playerShip.getRotation();
                        fireData.userId = GameActivity.this.userId;
                        fireData.userName = GameActivity.this.userName;
                        fireData.lsrUpg = MainActivity.hasLaserUpgrade;
                        // The local laser is spawned on the update thread, and the same FireData
                        // is broadcast so every peer spawns a matching enemy laser.
                        runOnUpdateThread(new Runnable() {
                            @Override
                            public void run() {
                                shipFire(true, fireData);
                            }
                        });
                        Jalrelin.broadcastToChannel(fireData, roomName, "shipFire");
                        // Swaps to the pressed image. The unpressed sprite stays registered and
                        // keeps receiving the move and up events through action-down binding.
                        setVisible(false);
                        fireButtonH.setVisible(true);
                        fireButtonH.setPosition(fireButtonX, fireButtonY);
                        lockAction = false;
                    } else if (pSceneTouchEvent.isActionUp()) {
                        setVisible(true);
                        fireButtonH.setVisible(false);
                    } else if (pSceneTouchEvent.isActionMove()) {
                        if (isActionOutside(pTouchAreaLocalX, pTouchAreaLocalY)) {
                            setVisible(true);
                            fireButtonH.setVisible(false);
                            lockAction = true;
                        }
                    }
                }
                // Always returns true so the scene treats every touch on the button as handled,
                // even while dead.
                return true;
            }

            // Takes coordinates local to the sprite, so the bounds run from 0 to its width and
            // height.
            protected boolean isActionOutside(final float pX, final float pY) {
                return pX < 0 || pX > this.getWidth() || pY < 0 || pY > this.getHeight();
            }
        };

        fireButton.setWidth(91);
        fireButton.setHeight(91);
        fireButton.setAlpha(0.8f);
        fireButton.setPosition(fireButtonX, fireButtonY);

        scene.attachChild(fireButton);
        scene.registerTouchArea(fireButton);
        // Binding on action down keeps move and up events going to the button after the finger
        // leaves it. Front-to-back traversal lets the topmost touch area get the touch first.
        scene.setTouchAreaBindingOnActionDownEnabled(true);
        scene.setOnAreaTouchTraversalFrontToBack();
    }

    /**
     * Builds two bold white fonts, 20 and 14 point, each on its own 256x256 atlas, and passes both
     * to the rank notice.
     */
    private void addRankUpSprite() {
        ITexture scoreFontTexture = new BitmapTextureAtlas(getTextureManager(), 256, 256, TextureOptions.BILINEAR);
        Font scoreFont = new Font(getFontManager(), scoreFontTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 20, true, Color.WHITE);
        scoreFont.load();

        scoreFontTexture = new BitmapTextureAtlas(getTextureManager(), 256, 256, TextureOptions.BILINEAR);
        Font scoreFont2 = new Font(getFontManager(), scoreFontTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 14, true, Color.WHITE);
        scoreFont2.load();
        rankUpSprite = new RankNotification(100, 100, rankUpTexture, getVertexBufferObjectManager(), scoreFont, scoreFont2);
        scene.attachChild(rankUpSprite);
    }

    /**
     * Runs on a java.util.Timer thread, starting after one second and repeating every second. It
     * builds the same FireData as a button press, posts the local shot to the update thread and
     * broadcasts it.
     */
    private void setupDroneFireTimer() {
        droneFireTimer = new Timer();
        droneFireTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (!playerDead) {
                            final FireData fireData = new FireData();
                            fireData.originX = playerShip.getX() + playerShip.getWidth() * 0.5f;
                            fireData.originY = playerShip.getY() + playerShip.getHeight() * 0.5f;
                            fireData.angle = playerShip.getRotation();
                            fireData.userId = GameActivity.this.userId;
                            fireData.userName = GameActivity.this.userName;
                            fireData.lsrUpg = MainActivity.hasLaserUpgrade;
                            runOnUpdateThread(new Runnable() {
                                @Override
                                public void run() {
                                    shipFire(true, fireData);
                                }
                            });
                            Jalrelin.broadcastToChannel(fireData, roomName, "shipFire");
                        }
                    }
                }, 1000, 1000);
    }

    /**
     * The timer exists only in drone mode and only after onCreateScene, hence both checks before
     * cancelling.
     */
    private void stopDroneTimer() {
        if (MainActivity.TEST_DRONE_MODE) {
            if (droneFireTimer != null)
                droneFireTimer.cancel();
        }
    }

    /**
     * Each handler only posts a runnable to the update thread, because the messages arrive off the
     * engine thread while enemyShips and the scene are touched only from update-thread runnables.
     */
    private void registerCallbacks() {
        // A position for a known user id updates that ship. An unknown id queues a new ship at the
        // reported position, angle and shield state.
        Jalrelin.registerChannelCallback(PositionData.class, "shipPosition", roomName, new IRTData<PositionData>() {
            @Override
            public void incomingData(final PositionData positionData) {
                runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean found = false;
                        for (int i = 0; i < enemyShips.size(); i++) {
                            Ship ship = enemyShips.get(i);
                            if (ship.getUserId().equals(positionData.userId)) {
                                ship.positionUpdate(positionData);
                                found = true;
                                break;
                            }
                        }
                        // While one creation is pending, addingUserId blocks new ones. A burst of
                        // messages from a newly joined player therefore creates one ship, and
                        // later messages find it in enemyShips.
                        if (!found && addingUserId.equals("")) {
                            addingUserId = positionData.userId;
                            // Add ship
                            runOnUpdateThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on a later update pass. The ship is added to enemyShips
                                    // before addingUserId is reset, so the next message for this
                                    // id finds it.
                                    Ship newEnemy = new Ship(false, positionData.positionX, positionData.positionY, 30, 20, enemySpriteTexture, getVertexBufferObjectManager(), exhaustTexture, positionData.userId, positionData.userName, roomName);
                                    if (positionData.shieldUpg) {
                                        newEnemy.setShieldUpg(enemyShieldUpgTexture);
                                    }
                                    newEnemy.setRotation(positionData.angle);
                                    newEnemy.setShipPhysics(physicsWorld);
                                    scene.attachChild(newEnemy);
                                    enemyShips.add(newEnemy);
                                    addImplosion(positionData.positionX, positionData.positionY);
                                    addingUserId = "";
                                }
                            });
                        }
                    }
                });
            }
        }, true);

        // Remote shots always go through shipFire with isPlayer false, so they come from the enemy
        // pool and count as enemy lasers in the contact checks.
        Jalrelin.registerChannelCallback(FireData.class, "shipFire", roomName, new IRTData<FireData>() {
            @Override
            public void incomingData(final FireData fireData) {
                runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        shipFire(false, fireData);
                    }
                });
            }
        }, true);

        // Removes every ship with the dead player's id, places an explosion, and destroys the
        // ship's body. A frag is credited only when the reported attacker is the local user.
        Jalrelin.registerChannelCallback(ShipDiedData.class, "enemyDied", roomName, new IRTData<ShipDiedData>() {
            @Override
            public void incomingData(final ShipDiedData sd) {
                runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        // The index advances only when nothing was removed, so an element that
                        // shifts into slot i after a removal is still checked.
                        for (int i = 0; i < enemyShips.size(); ) {
                            Ship enemyShip = enemyShips.get(i);
                            if (enemyShip.getUserId().equals(sd.shipId)) {
                                enemyShips.remove(i);
                                // Shifts the effect back by half the ship's size. addExplosion
                                // then shifts it by another 12 pixels.
                                addExplosion(enemyShip.getX() - enemyShip.getWidth() / 2, enemyShip.getY() - enemyShip.getHeight() / 2);
                                removeSpriteAndBody(enemyShip, enemyShip.getPhysicsBody());
                            } else {
                                i++;
                            }
                        }
                        // If player is the one who scored a frag
                        if (sd.attackerId.equals(userId)) {
                            addPlayerFrag();
                        }
                    }
                });
            }
        }, true);

        // Handles a player leaving the channel exactly like a death, except that nobody is
        // credited a frag.
        Jalrelin.registerChannelCallback(String.class, "JalrelinEvent_userLeftChannel", roomName, new IRTData<String>() {
            @Override
            public void incomingData(final String leftId) {
                runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < enemyShips.size(); ) {
                            Ship enemyShip = enemyShips.get(i);
                            if (enemyShip.getUserId().equals(leftId)) {
                                enemyShips.remove(i);
                                addExplosion(enemyShip.getX() - enemyShip.getWidth() / 2, enemyShip.getY() - enemyShip.getHeight() / 2);
                                removeSpriteAndBody(enemyShip, enemyShip.getPhysicsBody());
                            } else {
                                i++;
                            }
                        }
                    }
                });
            }
        }, true);
    }

    /**
     * Runs on the update thread from the enemyDied handler. It bumps both counters, refreshes the
     * HUD text and saves the total before any notification or score submission.
     */
    private void addPlayerFrag() {
        frags++;
        totalFrags++;
        playerFragsText.setText("Frags: " + frags);
        SharedPreferences.Editor edt = settings.edit();
        edt.putInt("totalFrags", totalFrags);
        edt.apply();
        // The first-blood notice keys on the lifetime total, while the milestone notices at 10,
        // 20, 50 and 100 key on this match's count.
        if (totalFrags == 1) {
            rankUpSprite.showNotification("First blood!", "You just scored your first frag!", "");
        }
        if (frags == 10) {
            rankUpSprite.showNotification("Ace coming up!", "Ten frags in one game!", "Keep it up pilot!");
        }
        if (frags == 20) {
            rankUpSprite.showNotification("You are getting good at this!", "20 frags in one game!", "Keep it up pilot!");
        }
        if (frags == 50) {
            rankUpSprite.showNotification("In the fifties!", "50 frags in one game!", "Keep it up pilot!");
        }
        if (frags == 100) {
            rankUpSprite.showNotification("To the hundrends!", "100 frags in one game!", "Keep it up pilot!");
        }
        submitScore(totalFrags, totalDeaths, true);
    }

    /**
     * Spawns one laser, or two with the laser upgrade, from the pool that matches isPlayer. The
     * sound plays on a short-lived thread, and the spawn is posted to the update thread because
     * pools and bodies belong to it.
     */
    private void shipFire(boolean isPlayer, final FireData data) {
        if (laserSound != null && MainActivity.playSounds) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    laserSound.play();
                }
            }).start();
        }

        runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                Laser secondaryLaser = null;
                if (data.lsrUpg) {
                    if (isPlayer) {
                        secondaryLaser = playerLaserPool.obtainPoolItem();
                    } else {
                        secondaryLaser = enemyLaserPool.obtainPoolItem();
                    }
                    // The owner id recorded here lets checkIfEnemyEnemyHit ignore a laser touching
                    // the ship that fired it.
                    secondaryLaser.setLaserMetadata(isPlayer, data.userId);
                }
                Laser laser;
                if (isPlayer) {
                    laser = playerLaserPool.obtainPoolItem();
                } else {
                    laser = enemyLaserPool.obtainPoolItem();
                }
                laser.setLaserMetadata(isPlayer, data.userId);
                float newOriginX = data.originX;
                float newOriginY = data.originY;
                if (data.lsrUpg) {
                    if (secondaryLaser != null) {
                        // The two upgraded lasers sit 7 units either side of the origin along the
                        // firing angle. For angle 0 the secondary is at originX + 7 and the main
                        // at originX − 7 with the same y; for angle 90 the offsets fall on y.
                        float newX = data.originX + (7.0f) * FloatMath.cos(MathUtils.degToRad(data.angle));
                        float newY = data.originY + (7.0f) * FloatMath.sin(MathUtils.degToRad(data.angle));
                        secondaryLaser.setAllPosition(new Vector2(newX, newY), data.angle);
                        secondaryLaser.setVisible(true);
                        secondaryLaser.setIgnoreUpdate(false);
                        secondaryLaser.fireLaser(data);
                        newOriginX = data.originX - (7.0f) * FloatMath.cos(MathUtils.degToRad(data.angle));
                        newOriginY = data.originY - (7.0f) * FloatMath.sin(MathUtils.degToRad(data.angle));
                    }
                }
                // Each pooled laser is hidden and ignored by updates while idle, so it is made
                // visible and updatable again before it fires.
                laser.setAllPosition(new Vector2(newOriginX, newOriginY), data.angle);
                laser.setVisible(true);
                laser.setIgnoreUpdate(false);
                laser.fireLaser(data);
            }
        });
    }

    /**
     * Clears the body's user data at once, so every later contact check for this body returns
     * false. The body is destroyed later on the update thread because Box2D refuses to destroy
     * bodies while it is stepping or inside contact callbacks.
     */
    private void removeSpriteAndBody(final Sprite sprite, final Body body) {
        body.setUserData(null);
        runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                sprite.setIgnoreUpdate(true);
                // The body is deactivated and its physics connector unregistered before
                // destroyBody, so nothing syncs the sprite to a destroyed body. The sprite is
                // detached last.
                body.setActive(false);
                physicsWorld.unregisterPhysicsConnector(physicsWorld.getPhysicsConnectorManager().findPhysicsConnectorByShape(sprite));
                physicsWorld.destroyBody(body);
                sprite.clearEntityModifiers();
                sprite.clearUpdateHandlers();
                scene.detachChild(sprite);
            }
        });
    }

    /**
     * A 50x50 one-shot explosion plays 30 ms per frame over the 50 frames of the sheet, about 1.5
     * s. It detaches itself on the update thread when it finishes.
     */
    private void addExplosion(final float x, final float y) {
        final AnimatedSprite explosion = new AnimatedSprite(x, y, this.explosionTextureRegion, this.getVertexBufferObjectManager());
        explosion.setWidth(50);
        explosion.setHeight(50);
        // Shifts the effect up and left by 12 pixels from the given point.
        explosion.setPosition(x - 12, y - 12);
        explosion.animate(30, false, new AnimatedSprite.IAnimationListener() {

            @Override
            public void onAnimationStarted(final AnimatedSprite pAnimatedSprite, final int pInitialLoopCount) {
            }

            @Override
            public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite, final int pRemainingLoopCount, final int pInitialLoopCount) {
            }

            @Override
            public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex) {
            }

            @Override
            public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
                runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        scene.detachChild(explosion);
                    }
                });
            }
        });
        scene.attachChild(explosion);
        if (MainActivity.playSounds) {
            explosionSound.play();
        }
    }

    /**
     * Plays frames 10 to 39 of the implosion sheet at 30 ms each, 30 frames in about 0.9 s. It
     * then detaches itself, and the sound plays once.
     */
    private void addImplosion(final float x, final float y) {
        final AnimatedSprite implosion = new AnimatedSprite(x, y, this.implosionTextureRegion, this.getVertexBufferObjectManager());
        implosion.setWidth(50);
        implosion.setHeight(50);
        implosion.setPosition(x - 12, y - 12);
        // The duration array needs exactly one entry per played frame, so its length is 39 − 10 +
        // 1 = 30.
        long[] l = new long[30];
        for (int i = 0; i < 30; i++) {
            l[i] = 30;
        }
        implosion.animate(l, 10, 39, false, new AnimatedSprite.IAnimationListener() {
            @Override
            public void onAnimationStarted(final AnimatedSprite pAnimatedSprite, final int pInitialLoopCount) {
            }

            @Override
            public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite, final int pRemainingLoopCount, final int pInitialLoopCount) {
            }

            @Override
            public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex) {
            }

            @Override
            public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
                runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        scene.detachChild(implosion);
                    }
                });
            }
        });
        scene.attachChild(implosion);
        if (MainActivity.playSounds) {
            implosionSound.play();
        }
    }

    // Physic World stuff .. mostly for collissions
    private ContactListener createContactListener() {
        // Only beginContact acts. Each fixture's body must carry a Sprite as user data, and that
        // Sprite's own user data is a tag string such as "player", "enemy", "playerLaser" or
        // "enemyLaser".
        return new ContactListener() {
            @Override
            public void beginContact(Contact contact) {
                final Fixture x1 = contact.getFixtureA();
                final Fixture x2 = contact.getFixtureB();
                if (x1.getBody() != null && x2.getBody() != null) {
                    // An enemy laser hitting the local ship deals the laser's hitpoints, credited
                    // to its owner, and the laser is removed.
                    if (checkIfPlayerHit(x1.getBody(), x2.getBody())) {
                        final Body laserBody = getBodyBasedOnName(x1.getBody(), x2.getBody(), "enemyLaser");
                        if (laserBody != null) {
                            final Laser lsr = (Laser) laserBody.getUserData();
                            if (lsr != null) {
                                playerShip.shipHit(lsr.hitpoints, lsr.getOwner());
                                removeSpriteAndBody(lsr, laserBody);
                                // On death, the ship's removal is queued before gameOver so the
                                // ship is gone before the overlay. gameOver is posted too, because
                                // this callback runs inside the physics step.
                                if (playerShip.isPlayerDead()) {
                                    playerDead = true;
                                    addExplosion(playerShip.getX(), playerShip.getY());
                                    removeSpriteAndBody(playerShip, playerShip.getPhysicsBody());
                                    runOnUpdateThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            gameOver();
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // A local laser hitting a remote ship is only removed here; no damage is
                    // applied to remote ships in this code.
                    if (checkIfEnemyHit(x1.getBody(), x2.getBody())) {
                        Body laserBody = getBodyBasedOnName(x1.getBody(), x2.getBody(), "playerLaser");
                        if (laserBody != null) {
                            Laser lsr = (Laser) laserBody.getUserData();
                            removeSpriteAndBody(lsr, laserBody);
                        }
                    }
                    // An enemy laser hitting a remote ship other than its owner is removed, so
                    // shots between other players vanish on contact here as well.
                    if (checkIfEnemyEnemyHit(x1.getBody(), x2.getBody())) {
                        final Body laserBody = getBodyBasedOnName(x1.getBody(), x2.getBody(), "enemyLaser");
                        if (laserBody != null) {
                            final Laser lsr = (Laser) laserBody.getUserData();
                            removeSpriteAndBody(lsr, laserBody);
                        }
                    }
                }
            }

            @Override
            public void endContact(Contact contact) {
            }

            @Override
            public void preSolve(Contact contact, Manifold oldManifold) {
            }

            @Override
            public void postSolve(Contact contact, ContactImpulse impulse) {
            }
        };
    }

    /**
     * True only for a local ship and an enemy laser, in either fixture order. Missing body or
     * sprite user data yields false, which is how bodies already passed to removeSpriteAndBody
     * drop out.
     */
    private boolean checkIfPlayerHit(Body b1, Body b2) {
        boolean retVal = false;
        if (b1.getUserData() == null || b2.getUserData() == null)
            return false;
        if (((Sprite) b1.getUserData()).getUserData() != null && ((Sprite) b1.getUserData()).getUserData().equals("player")) {
            if (((Sprite) b2.getUserData()).getUserData() != null && ((Sprite) b2.getUserData()).getUserData().equals("enemyLaser")) {
                retVal = true;
            }
        } else if (((Sprite) b2.getUserData()).getUserData() != null && ((Sprite) b2.getUserData()).getUserData().equals("player")) {
            if (((Sprite) b1.getUserData()).getUserData() != null && ((Sprite) b1.getUserData()).getUserData().equals("enemyLaser")) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Same pairing test for a remote ship and a local laser. Both orders count, and missing body
     * user data yields false.
     */
    private boolean checkIfEnemyHit(Body b1, Body b2) {
        boolean retVal = false;
        if (b1.getUserData() == null || b2.getUserData() == null)
            return false;
        if (((Sprite) b1.getUserData()).getUserData().equals("enemy")) {
            if (((Sprite) b2.getUserData()).getUserData().equals("playerLaser")) {
                retVal = true;
            }
        } else if (((Sprite) b2.getUserData()).getUserData().equals("enemy")) {
            if (((Sprite) b1.getUserData()).getUserData().equals("playerLaser")) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Also requires the laser's owner id to differ from the ship's user id, so a remote player's
     * own laser touching its own ship does not count.
     */
    private boolean checkIfEnemyEnemyHit(Body b1, Body b2) {
        boolean retVal = false;
        if (b1.getUserData() == null || b2.getUserData() == null)
            return false;
        if (((Sprite) b1.getUserData()).getUserData().equals("enemy")) {
            if (((Sprite) b2.getUserData()).getUserData().equals("enemyLaser")) {
                Ship s = (Ship) b1.getUserData();
                Laser lsr = (Laser) b2.getUserData();
                if (lsr != null && s != null && (!s.getUserId().equals(lsr.getOwner()))) {
                    retVal = true;
                }
            }
        } else if (((Sprite) b2.getUserData()).getUserData().equals("enemy")) {
            if (((Sprite) b1.getUserData()).getUserData().equals("enemyLaser")) {
                Ship s = (Ship) b2.getUserData();
                Laser lsr = (Laser) b1.getUserData();
                if (lsr != null && s != null && (!s.getUserId().equals(lsr.getOwner()))) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * Returns the body whose sprite carries the given tag, checking b1 first, or null when neither
     * does.
     */
    private Body getBodyBasedOnName(Body b1, Body b2, String name) {
        Body ret = null;
        if (((Sprite) b1.getUserData()).getUserData().equals(name))
            ret = b1;
        else if (((Sprite) b2.getUserData()).getUserData().equals(name))
            ret = b2;
        return ret;
    }

    /**
     * Each call creates and loads a separate BitmapTexture. The opener reopens the asset from the
     * APK whenever the texture needs its pixels, and an IOException is only printed.
     */
    private ITexture LoadTexture(final String textureName) {
        ITexture texture = null;
        try {
            texture = new BitmapTexture(this.getTextureManager(), new IInputStreamOpener() {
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

    /**
     * Runs on the update thread after the local ship dies. It saves the new death total before
     * submitting scores, and hides the joystick and both fire-button sprites so no input works
     * until respawnPlayer.
     */
    private void gameOver() {
        totalDeaths++;
        deaths++;
        SharedPreferences.Editor edt = settings.edit();
        edt.putInt("totalDeaths", totalDeaths);
        edt.apply();
        submitScore(totalFrags, totalDeaths, false);
        analogOnScreenControl.setVisible(false);
        fireButton.setVisible(false);
        fireButtonH.setVisible(false);
        showGameOverScene();
    }

    /**
     * Overlays a 60% black screen, the game-over label and the match and lifetime stats. The
     * respawn button, or drone mode on its own, swaps the stats for a countdown that ends in
     * respawnPlayer.
     */
    private void showGameOverScene() {
        // Reset on every death, so each countdown starts again from respawnTimerSeconds.
        respawnTimer = respawnTimerSeconds;
        final Sprite bgSprite = new Sprite(0, 0, blackBgTexture, getVertexBufferObjectManager());
        bgSprite.setWidth(CAMERA_WIDTH);
        bgSprite.setHeight(CAMERA_HEIGHT);
        bgSprite.setAlpha(0.6f);
        scene.attachChild(bgSprite);
        final Sprite labelSprite = new Sprite(100, 100, gameOverLabel, getVertexBufferObjectManager());
        labelSprite.setPosition(CAMERA_WIDTH / 2 - labelSprite.getWidth() / 2, 50);
        scene.attachChild(labelSprite);
        ITexture scoreFontTexture = new BitmapTextureAtlas(getTextureManager(), 256, 256, TextureOptions.BILINEAR);
        Font scoreFont = new Font(getFontManager(), scoreFontTexture, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 24, true, Color.WHITE);
        scoreFont.load();
        // The explicit 1000-character limit gives the multi-line stats room for any counts.
        final Text myScoreText = new Text(100, 300, scoreFont, "Frags: 0123456789", 1000, getVertexBufferObjectManager());
        myScoreText.setText("Frags: " + frags + "\nDeaths: " + deaths + "\n\nTotal frags: " + totalFrags + "\nTotal deaths: " + totalDeaths);
        myScoreText.setHorizontalAlign(HorizontalAlign.CENTER);
        myScoreText.setPosition(CAMERA_WIDTH / 2 - myScoreText.getWidth() / 2, labelSprite.getY() + labelSprite.getHeight() + 30);

        // Its buffer is sized by the 19-character placeholder, so "Respawning in..." can carry up
        // to three digits.
        final Text respawnTimerTxt = new Text(myScoreText.getX(), myScoreText.getY(), scoreFont, "Respawning in...321", getVertexBufferObjectManager());
        respawnTimerTxt.setText("Respawning in..." + respawnTimer);

        scene.attachChild(myScoreText);
        final UIButton respawnButton = new UIButton(100, 100, buttonTexture, getVertexBufferObjectManager(), buttonHTexture, respawnTexture, scene, buttonSound, buttonSound);
        respawnButton.setPosition(CAMERA_WIDTH / 2 - respawnButton.getWidth() / 2, CAMERA_HEIGHT / 2 + respawnButton.getHeight());
        // On release, the button, its highlight and word sprites and the stats are detached on the
        // update thread. The countdown then starts at once and ticks every second.
        respawnButton.setButtonUpCallback(new UIButton.ButtonUpCallback() {
            @Override
            public void buttonUp() {
                runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        respawnButton.prepareForDetach();
                        scene.detachChild(respawnButton);
                        scene.detachChild(respawnButton.getHighlightedSprite());
                        scene.detachChild(respawnButton.getWordSprite());
                        scene.detachChild(myScoreText);
                        scene.attachChild(respawnTimerTxt);
                    }
                });
                final Timer respawnTimerTmr = new Timer();
                respawnTimerTmr.scheduleAtFixedRate(
                        new TimerTask() {
                            @Override
                            public void run() {
                                respawnTimerTxt.setText("Respawning in..." + respawnTimer);
                                respawnTimerTxt.setPosition(CAMERA_WIDTH / 2 - respawnTimerTxt.getWidth() / 2, respawnTimerTxt.getY());
                                respawnTimer--;
                                // Detaching the overlay and cancelling the timer happen inside the
                                // same update-thread runnable as the respawn.
                                if (respawnTimer < 0) {
                                    runOnUpdateThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            scene.detachChild(bgSprite);
                                            scene.detachChild(labelSprite);
                                            scene.detachChild(respawnTimerTxt);
                                            respawnTimerTmr.cancel();
                                            respawnPlayer();
                                        }
                                    });
                                }
                            }
                        }, 0, 1000);
            }
        });
        // The banner from onSetContentView shows only while the game-over screen is up;
        // respawnPlayer hides it again.
        if (MainActivity.ENABLE_ADS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }

        FlurryAgent.logEvent("Game_Over");

        // Drone mode runs the same steps as the respawn button straight away, so test drones come
        // back without any touch.
        if (MainActivity.TEST_DRONE_MODE) {
            runOnUpdateThread(new Runnable() {
                @Override
                public void run() {
                    respawnButton.prepareForDetach();
                    scene.detachChild(respawnButton);
                    scene.detachChild(respawnButton.getHighlightedSprite());
                    scene.detachChild(respawnButton.getWordSprite());
                    scene.detachChild(myScoreText);
                    scene.attachChild(respawnTimerTxt);
                }
            });

            final Timer respawnTimerTmr = new Timer();
            respawnTimerTmr.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            respawnTimerTxt.setText("Respawning in..." + respawnTimer);
                            respawnTimerTxt.setPosition(CAMERA_WIDTH / 2 - respawnTimerTxt.getWidth() / 2, respawnTimerTxt.getY());
                            respawnTimer--;
                            if (respawnTimer < 0) {
                                runOnUpdateThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        scene.detachChild(bgSprite);
                                        scene.detachChild(labelSprite);
                                        scene.detachChild(respawnTimerTxt);
                                        respawnTimerTmr.cancel();
                                        respawnPlayer();
                                    }
                                });
                            }
                        }
                    }, 0, 1000);
        }
    }

    /**
     * Rebuilds the local ship exactly as onCreateScene does. It restores the health bar to the
     * full texture width, shows the controls again and clears playerDead last so firing is blocked
     * until the new ship exists.
     */
    private void respawnPlayer() {
        if (MainActivity.ENABLE_ADS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility(View.INVISIBLE);
                }
            });
        }
        playerShip = new Ship(true, CAMERA_WIDTH / 2, CAMERA_HEIGHT / 2, 30, 20, playerSpriteTexture, getVertexBufferObjectManager(), exhaustTexture, userId, userName, roomName);
        if (MainActivity.hasShieldUpgrade) {
            playerShip.setShieldUpg(playerShieldUpgTexture);
        }
        playerShip.setShipPhysics(physicsWorld);
        healthSprite.setWidth(healthTexture.getWidth());
        playerShip.setHealthSprite(healthSprite);
        scene.attachChild(playerShip);
        addImplosion(playerShip.getX(), playerShip.getY());
        analogOnScreenControl.setVisible(true);
        fireButton.setVisible(true);
        playerDead = false;
        FlurryAgent.logEvent("Player_Respawn");
    }

    /**
     * Back never closes the activity directly. It asks first, and only Yes leaves through
     * gameExit.
     */
    @Override
    public void onBackPressed() {
        if (!isFinishing()) {
            // Show quit dialog
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(GameActivity.this);
                    alert.setTitle("Exit game?");
                    alert.setMessage("Are you sure you want to exit this multiplayer game?");
                    alert.setCancelable(true);

                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gameExit();
                            // backPressed is set so the focus change that follows finishing the
                            // activity does not stop the music.
                            backPressed = true;
                            showingDialog = false;
                        }
                    });

                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    // Set before show, because the dialog takes window focus and
                    // onWindowFocusChanged must not stop the music for it.
                    showingDialog = true;
                    alert.show();
                }
            });
        }
    }

    /**
     * Sends the final totals, drops the three game callbacks for this room, leaves the channel,
     * stops the drone timer and finishes. The connection-drop dialog and onStop use this same
     * path.
     */
    private void gameExit() {
        submitScore(totalFrags, totalDeaths, false);
        Jalrelin.removeChannelCallbacksForTag("shipPosition", roomName);
        Jalrelin.removeChannelCallbacksForTag("enemyDied", roomName);
        Jalrelin.removeChannelCallbacksForTag("shipFire", roomName);
        Jalrelin.leaveChannel(roomName);
        stopDroneTimer();
        finish();
    }

    /**
     * Starts the analytics session; onStop ends it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Once the scene exists, stopping the activity leaves the match and turns real-time networking
     * off, so returning later starts from a fresh activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (sceneCreated) {
            gameExit();
            Jalrelin.disableRealTime();
        }
        FlurryAgent.onEndSession(this);
    }

    /**
     * Sends lifetime totals in a GET on a new thread, because Android rejects network calls on the
     * main thread. A reply such as "k7:5:120" with totalFrags 100 stores k7 as the submit id,
     * gives 120 − 100 = 20 frags to the next rank, and shows a notice only if 5 is below the
     * previous rank.
     */
    public void submitScore(int totalFrags, int totalDeaths, boolean showRankWindow) {
        // This local settings shadows the field but reads the same preferences file.
        SharedPreferences settings = getSharedPreferences("spacePreferences", MODE_PRIVATE);
        String userSubmitId = settings.getString("userSubmitId", "none");
        String urlIdPart = "";
        // Until the server has handed out an id, the request carries no id and the server's reply
        // provides one.
        if (!(userSubmitId.equals("none"))) {
            urlIdPart = "&id=" + userSubmitId;
        }
        String scorePart = "&d=" + totalDeaths + "&f=" + totalFrags;

        final String url = "http://scores.example/sdr/data.php?action=submit" + scorePart + urlIdPart;

        Runnable rnb = new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(url);
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String respSrv = client.execute(httpGet, responseHandler);

                    // Response format: submitId:currentRank:fragsNeededForNextRank
                    if (respSrv != null && !(respSrv.equals(""))) {
                        String[] respAll = respSrv.split(":");
                        if (respAll.length == 3) {
                            String resp = respAll[0];
                            // A non-empty id under 20 characters that differs from the stored one
                            // replaces it.
                            if (resp != null && !(resp.equals("")) && resp.length() < 20 && !resp.equals(userSubmitId)) {
                                SharedPreferences.Editor edt = settings.edit();
                                edt.putString("userSubmitId", resp);
                                edt.apply();
                            }
                            String currentRankStr = respAll[1];
                            String nextRankFragsStr = respAll[2];
                            try {
                                int currentRank = Integer.parseInt(currentRankStr);
                                int nextRankUpPlayerFrags = Integer.parseInt(nextRankFragsStr);
                                // The first reply in a match only records the rank, so no rank-up
                                // appears at start.
                                if (previousRank == -1) {
                                    previousRank = currentRank; // On app start we have no idea what's the rank
                                }
                                int nextRankFrags = nextRankUpPlayerFrags - totalFrags;
                                // Ranks count down toward 1, so a smaller number than before means
                                // the player moved up, and rank 1 shows "NUMBER ONE!" instead of a
                                // frag target.
                                if (currentRank < previousRank) {
                                    // Rank improved
                                    String newRankStr = "New rank: " + currentRank;
                                    String nextRankStr;
                                    if (currentRank != 1) {
                                        nextRankStr = "Rank up in " + nextRankFrags + " frags";
                                    } else {
                                        nextRankStr = "NUMBER ONE!";
                                    }
                                    runOnUpdateThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            rankUpSprite.showNotification("Rank Up!", newRankStr, nextRankStr);
                                        }
                                    });
                                }
                                previousRank = currentRank;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        Thread th = new Thread(rnb);
        th.start();
    }

    /**
     * With ads on, the content view is a FrameLayout holding the render surface and a
     * bottom-centred banner added after it, so the banner draws on top. The banner stays invisible
     * until the game-over screen.
     */
    @Override
    protected void onSetContentView() {
        if (MainActivity.ENABLE_ADS) {
            final FrameLayout frameLayout = new FrameLayout(this);
            final FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);

            this.adView = new AdView(this);
            this.adView.setAdUnitId("YOUR_AD_UNIT_ID");
            this.adView.setAdSize(AdSize.BANNER);
            this.adView.refreshDrawableState();
            adView.setVisibility(View.INVISIBLE);
            final FrameLayout.LayoutParams adViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
            // Converts 50 dp to pixels for the device density; for example, 100 px at density 2.0.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            adViewLayoutParams.topMargin = size;
            this.adView.loadAd(new AdRequest.Builder().build());

            // super.onSetContentView is bypassed in this branch, so the render surface has to be
            // created and wired to the engine here.
            this.mRenderSurfaceView = new RenderSurfaceView(this);
            mRenderSurfaceView.setRenderer(mEngine, this);

            final FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) SimpleBaseGameActivity.createSurfaceViewLayoutParams());

            frameLayout.addView(this.mRenderSurfaceView, surfaceViewLayoutParams);
            frameLayout.addView(this.adView, adViewLayoutParams);

            this.setContentView(frameLayout, frameLayoutLayoutParams);

        } else {
            super.onSetContentView();
        }
    }

    /**
     * Stops the menu music when the window loses focus, except when the loss comes from the exit
     * dialog or from choosing to exit.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            if (!backPressed) {
                if (!showingDialog)
                    MainActivity.mainActivityS.stopMusicPlaying();
            }
        }
    }
}
