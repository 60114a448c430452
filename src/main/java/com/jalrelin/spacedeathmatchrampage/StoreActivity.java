/*
 * An AndEngine store screen where the player picks one of three in-app items (twin cannons, shield
 * upgrade, ad removal), sees its price or an already-owned notice, and buys it through Google Play
 * billing via IabHelper. onCreateResources loads every texture and the click sound before
 * onCreateScene builds the fixed layout and starts billing setup. Each item button calls
 * hideCurrentSelection and then one select method; these share currentStoreItem,
 * currentStoreItemFont and currentItem, so each switch can tear down what the last one showed. The
 * purchase result returns through onActivityResult to mPurchaseFinishedListener, which sets
 * MainActivity flags and redraws the selection.
 */
package com.jalrelin.spacedeathmatchrampage;

import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Purchase;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.IEntity;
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
import org.andengine.ui.activity.SimpleBaseGameActivity;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.adt.io.in.IInputStreamOpener;
import org.andengine.util.color.Color;

public class StoreActivity extends SimpleBaseGameActivity {
	private static final String TAG = "com.jalrelin.spacedeathmatchrampage.inapbilling";
	/**
	 * Copied from MainActivity when the class loads, so the store uses the same virtual
	 * resolution; the layout numbers below, such as the 150 button column and the 550 detail
	 * centre, are in this coordinate space.
	 */
	private static float CAMERA_WIDTH = MainActivity.CAMERA_WIDTH;
	private static float CAMERA_HEIGHT = MainActivity.CAMERA_HEIGHT;
	private Scene scene;
	private ITextureRegion backgroundTexture;
	private ITextureRegion playerShieldUpgTexture;
	private ITextureRegion shieldsTexture;
	private ITextureRegion cannonTexture;
	private ITextureRegion logoTexture;
	private ITextureRegion buttonTexture;
	private ITextureRegion buttonHTexture;
	private ITextureRegion purchaseTexture;
	private ITextureRegion adsTexture;
	private ITextureRegion twinCannonsTexture;
	private ITextureRegion shieldsPromoTexture;
	private ITextureRegion storeIntro;
	private Sound buttonSound;
	private UIButton purchaseButton;
	private Text priceText;
	/**
	 * The entity currently shown in the detail area. It starts as the intro sprite and is replaced
	 * by each select method after hideCurrentSelection has detached it.
	 */
	private IEntity currentStoreItem;
	/**
	 * Font created by the last select method and unloaded by the next hideCurrentSelection. It is
	 * null until the first item is chosen, so the font built in onCreateScene is never unloaded
	 * here.
	 */
	private Font currentStoreItemFont;
	private enum AvailableItems {
		CANNONS, SHIELDS, ADS
	}
	/**
	 * Stays null until an item button is pressed. The purchase button is hidden until then.
	 */
	private AvailableItems currentItem;
	private Camera mCamera; // The main camera

	// The billing helper, used to interface with Android Market
	private IabHelper mHelper;

	// Developer payload sent with a purchase (the product SKU); checked when
	// the cannons purchase completes
	private String payload;
	/**
	 * A failure is only logged. On success the SKU decides which MainActivity flag changes, and
	 * the cannons flag is set only when the returned developer payload equals the one stored by
	 * startPurchase.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				FlurryAgent.logEvent("Purchase error: " + result);
			} else {
				FlurryAgent.logEvent("Purchase successful. SKU: " + info.getSku());
				if (info.getSku().equals("sdr_cannons")) {
					String payl = info.getDeveloperPayload();
					if (payl.equals(payload)) {
						MainActivity.hasLaserUpgrade = true;
					}
				}
				if (info.getSku().equals("sdr_noads")) {
					MainActivity.ENABLE_ADS = false;
				}
				if (info.getSku().equals("sdr_shields")) {
					MainActivity.hasShieldUpgrade = true;
				}
				// The detail area is rebuilt for the selected item, not for the SKU. Example:
				// buying shields while SHIELDS is shown makes shieldsSelect see hasShieldUpgrade
				// true, so it shows the owned text and keeps the purchase button hidden.
				hideCurrentSelection();
				switch (currentItem) {
				case CANNONS:
					cannonsSelect();
					break;
				case SHIELDS:
					shieldsSelect();
					break;
				case ADS:
					adsSelect();
					break;
				}
			}
		}
	};

	@Override
	public EngineOptions onCreateEngineOptions() {
		mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);

		// Fullscreen and fixed landscape. RatioResolutionPolicy scales the camera size to the
		// screen while keeping its aspect ratio.
		final EngineOptions engineOptions = new EngineOptions(true,
				ScreenOrientation.LANDSCAPE_FIXED, new RatioResolutionPolicy(
						CAMERA_WIDTH, CAMERA_HEIGHT), mCamera);
		engineOptions.getTouchOptions().setNeedsMultiTouch(true);
		engineOptions.getAudioOptions().setNeedsSound(true);
		engineOptions.getAudioOptions().setNeedsMusic(true);
		return engineOptions;
	}

	@Override
	protected void onCreateResources() {
		// Each region covers the whole texture loaded from assets.
		backgroundTexture = TextureRegionFactory
				.extractFromTexture(LoadTexture("gfx/stars_bg.png"));
		playerShieldUpgTexture = TextureRegionFactory
				.extractFromTexture(LoadTexture("gfx/playerShieldUpg.png"));
		buttonHTexture = TextureRegionFactory
				.extractFromTexture(LoadTexture("gfx/buttonH.png"));
		buttonTexture = TextureRegionFactory
				.extractFromTexture(LoadTexture("gfx/button.png"));
		cannonTexture = TextureRegionFactory
				.extractFromTexture(LoadTexture("gfx/cannons_word.png"));
		shieldsTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/shield_word.png"));
		purchaseTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/purchase_word.png"));
		adsTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/ads_word.png"));
		twinCannonsTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/twinCannons.png"));
		shieldsPromoTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/shieldPromo.png"));
		logoTexture = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/store_logo.png"));
		storeIntro = TextureRegionFactory.extractFromTexture(LoadTexture("gfx/storeIntro.png"));
		// If the sound cannot be created, the stack trace is printed and buttonSound stays null;
		// it is still passed to every button below.
		try {
			buttonSound = SoundFactory.createSoundFromAsset(
					mEngine.getSoundManager(), this, "mfx/click.ogg");
		} catch (final IllegalStateException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Scene onCreateScene() {
		// Billing setup starts here, so mHelper exists, if it is ever created, before the purchase
		// button can be pressed.
		setupIab();
		scene = new Scene();
		Sprite backgroundSprite = new Sprite(0.0f, 0.0f, backgroundTexture,
				this.getVertexBufferObjectManager());
		backgroundSprite.setWidth(CAMERA_WIDTH);
		backgroundSprite.setHeight(CAMERA_HEIGHT);
		scene.attachChild(backgroundSprite);
		Sprite logo = new Sprite(0.0f,0.0f, logoTexture, this.getVertexBufferObjectManager());
		logo.setPosition(CAMERA_WIDTH / 2 - logo.getWidth()/2, 30);
		scene.attachChild(logo);
		// This font is never stored in currentStoreItemFont, so it stays loaded while the activity
		// lives and is shared by the heading and by priceText.
		final ITexture scoreFontTexture = new BitmapTextureAtlas(
				this.getTextureManager(), 256, 256, TextureOptions.BILINEAR);
		final Font scoreFont = new Font(this.getFontManager(),
				scoreFontTexture, Typeface.create(Typeface.DEFAULT,
						Typeface.BOLD), 24, true, Color.WHITE);
		scoreFont.load();
		Text explainer = new Text(100, 100, scoreFont, "Choose item",
				this.getVertexBufferObjectManager());
		scene.attachChild(explainer);
		Text intro = new Text(100, 100, scoreFont, "Upgrade your ship's shield and cannons or disable the ads.\nSelect an item from the left for more details.",
				this.getVertexBufferObjectManager());
		intro.setScale(0.7f);
		intro.setHorizontalAlign(HorizontalAlign.CENTER);
		// The intro text is a child of spIntro, so these coordinates are relative to the sprite:
		// shifted 80 left and centred vertically on the sprite's top edge.
		intro.setPosition(-80,-intro.getHeight()/2);
		Sprite spIntro = new Sprite(100,100,storeIntro,this.getVertexBufferObjectManager());
		spIntro.setPosition(550 - spIntro.getWidth()/2, 250);
		spIntro.attachChild(intro);
		// Making the intro the current item means the first item button press detaches it.
		currentStoreItem = spIntro;
		scene.attachChild(spIntro);
		UIButton adsButton = new UIButton(100, 100, buttonTexture, this.getVertexBufferObjectManager(),
				buttonHTexture, adsTexture, scene, buttonSound, buttonSound);
		adsButton.setPosition(150 - adsButton.getWidth()/2, 150);
		adsButton.setButtonUpCallback(new UIButton.ButtonUpCallback() {

			@Override
			public void buttonUp() {
				hideCurrentSelection();
				adsSelect();
			}
		});
		UIButton cannonsButton = new UIButton(100, 100, buttonTexture, this.getVertexBufferObjectManager(),
				buttonHTexture, cannonTexture, scene, buttonSound, buttonSound);
		// Buttons stack in a column centred at x 150, each starting half its own height below the
		// previous one. Example: with ads at y 150 and height 60, cannons goes to 150 + 60 + 30 =
		// 240.
		cannonsButton.setPosition(150 - cannonsButton.getWidth()/2, adsButton.getY() + adsButton.getHeight() + cannonsButton.getHeight()/2);
		cannonsButton.setButtonUpCallback(new UIButton.ButtonUpCallback() {

			@Override
			public void buttonUp() {
				hideCurrentSelection();
				cannonsSelect();
			}
		});
		UIButton shieldsButton = new UIButton(100, 100, buttonTexture, this.getVertexBufferObjectManager(),
				buttonHTexture, shieldsTexture, scene, buttonSound, buttonSound);
		shieldsButton.setPosition(150 - shieldsButton.getWidth()/2, cannonsButton.getY() + cannonsButton.getHeight() + shieldsButton.getHeight()/2);
		// Placed only after the buttons exist, so it can sit one button height above the ads
		// button.
		explainer.setPosition(150 - explainer.getWidth()/2, adsButton.getY() - adsButton.getHeight());
		shieldsButton.setButtonUpCallback(new UIButton.ButtonUpCallback() {

			@Override
			public void buttonUp() {
				hideCurrentSelection();
				shieldsSelect();
			}
		});
		purchaseButton = new UIButton(510,360, buttonTexture, this.getVertexBufferObjectManager(),
				buttonHTexture, purchaseTexture, scene, buttonSound, buttonSound);
		// Shown only by a select method, and only for an item that is not yet owned.
		purchaseButton.setButtonVisible(false);
		purchaseButton.setButtonUpCallback(new UIButton.ButtonUpCallback() {
			
			@Override
			public void buttonUp() {
				startPurchase();
			}
		});
		// Created with this sample text and a capacity of 500 characters so later setText calls
		// have room, then cleared and hidden until an item is selected.
		priceText = new Text(100,100,scoreFont,"Price:0123456789You already own this!",500,this.getVertexBufferObjectManager());
		priceText.setScale(0.75f);
		priceText.setPosition(330,380);
		priceText.setText("");
		priceText.setVisible(false);
		scene.attachChild(priceText);
		return scene;
	}
	
	/**
	 * Must run before every select method, because those overwrite currentStoreItem and
	 * currentStoreItemFont; without it the old entity would stay attached and its font loaded.
	 * Price and purchase button are hidden here and shown again by the select methods as needed.
	 */
	private void hideCurrentSelection() {
		if (currentStoreItem != null) scene.detachChild(currentStoreItem);
		if (currentStoreItemFont != null) currentStoreItemFont.unload();
		priceText.setVisible(false);
		purchaseButton.setButtonVisible(false);
	}

	/**
	 * Each call builds a new font and stores it so the next hideCurrentSelection can unload it.
	 */
	private void adsSelect() {
		final ITexture scoreFontTexture = new BitmapTextureAtlas(
				this.getTextureManager(), 256, 256, TextureOptions.BILINEAR);
		final Font scoreFont = new Font(this.getFontManager(),
				scoreFontTexture, Typeface.create(Typeface.DEFAULT,
						Typeface.BOLD), 24, true, Color.WHITE);
		scoreFont.load();
		Text explainer = new Text(100, 100, scoreFont, "Experience the game without ads!",
				this.getVertexBufferObjectManager());	
		// Centred horizontally on x 550 and vertically on y 200.
		explainer.setPosition(550 - explainer.getWidth()/2,200 - explainer.getHeight()/2);
		currentStoreItem = explainer;
		currentStoreItemFont = scoreFont;
		currentItem = AvailableItems.ADS;
		// The flag works the other way round from the upgrades: ENABLE_ADS true means ad removal
		// has not been bought.
		if (MainActivity.ENABLE_ADS) {
			purchaseButton.setButtonVisible(true);
			priceText.setText("Price: " + MainActivity.adsPrice);
		} else priceText.setText("You already own this item!");
		priceText.setVisible(true);
		scene.attachChild(explainer);
	}

	private void cannonsSelect() {
		final ITexture scoreFontTexture = new BitmapTextureAtlas(
				this.getTextureManager(), 256, 256, TextureOptions.BILINEAR);
		final Font scoreFont = new Font(this.getFontManager(),
				scoreFontTexture, Typeface.create(Typeface.DEFAULT,
						Typeface.BOLD), 24, true, Color.WHITE);
		scoreFont.load();
		Text explainer = new Text(0, 0, scoreFont, "Twin laser cannons!\nDouble the cannons, double the damage!",
				this.getVertexBufferObjectManager());
		explainer.setHorizontalAlign(HorizontalAlign.CENTER);
		// Relative to the sprite it is attached to: moved left by a third of its own width and 50
		// above the sprite's top.
		explainer.setPosition(-explainer.getWidth()/3,-50);
		Sprite cannonSprite = new Sprite(100,100,twinCannonsTexture,this.getVertexBufferObjectManager());
		// Centred on x 550, with y 200 falling a third of the way down the sprite.
		cannonSprite.setPosition(550 - cannonSprite.getWidth()/2,200 - cannonSprite.getHeight()/3);
		cannonSprite.attachChild(explainer);
		currentStoreItem = cannonSprite;
		currentStoreItemFont = scoreFont;
		currentItem = AvailableItems.CANNONS;
		if (MainActivity.hasLaserUpgrade) {
			priceText.setText("You already own this item!");
		} else {
			purchaseButton.setButtonVisible(true);
			priceText.setText("Price: " + MainActivity.cannonsPrice);
		}
		priceText.setVisible(true);
		scene.attachChild(cannonSprite);	
	}
	private void shieldsSelect() {
		final ITexture scoreFontTexture = new BitmapTextureAtlas(
				this.getTextureManager(), 256, 256, TextureOptions.BILINEAR);
		final Font scoreFont = new Font(this.getFontManager(),
				scoreFontTexture, Typeface.create(Typeface.DEFAULT,
						Typeface.BOLD), 24, true, Color.WHITE);
		scoreFont.load();
		Text explainer = new Text(0, 0, scoreFont, "Shield Upgrade!\nThe new shields double your health!",
				this.getVertexBufferObjectManager());
		explainer.setHorizontalAlign(HorizontalAlign.CENTER);
		explainer.setPosition(-explainer.getWidth()/3,-50);
		Sprite shieldsSprite = new Sprite(100,100,shieldsPromoTexture,this.getVertexBufferObjectManager());
		shieldsSprite.setPosition(550 - shieldsSprite.getWidth()/2,200 - shieldsSprite.getHeight()/3);
		shieldsSprite.attachChild(explainer);
		currentStoreItem = shieldsSprite;
		currentStoreItemFont = scoreFont;
		currentItem = AvailableItems.SHIELDS;
		if (MainActivity.hasShieldUpgrade) {
			priceText.setText("You already own this item!");
		} else {
			purchaseButton.setButtonVisible(true);
			priceText.setText("Price: " + MainActivity.shieldsPrice);
		}
		priceText.setVisible(true);
		scene.attachChild(shieldsSprite);
	}

	/**
	 * Maps currentItem to the SKU strings that mPurchaseFinishedListener checks. A SKU still empty
	 * after the switch ends the method.
	 */
	private void startPurchase() {
		String productSKU = "";
		switch (currentItem) {
		case CANNONS:
			productSKU = "sdr_cannons";
			break;
		case SHIELDS:
			productSKU = "sdr_shields";
			break;
		case ADS:
			productSKU = "sdr_noads";
			break;
		}
		if (productSKU.equals("")) return;
		// Stored so the listener can compare it with the developer payload returned by billing.
		payload = productSKU;
		// mHelper is null when MainActivity.ALLOW_IAB is false, so the press then does nothing.
		// Request code 10001 is what IabHelper later matches in handleActivityResult.
		if (mHelper != null) {
			mHelper.launchPurchaseFlow(this, productSKU, 10001,
					mPurchaseFinishedListener, payload);
		}

	}
	
	/**
	 * The opener reads the asset only when the texture asks for a stream. load() registers the
	 * texture with the texture manager. If the asset cannot be opened, the stack trace is printed
	 * and the return value may be null.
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
		} catch (IOException e) {
			e.printStackTrace();
		}
		return texture;
	}
	
	/**
	 * Runs only when MainActivity.ALLOW_IAB is set. Setup is asynchronous: a failure is logged to
	 * logcat and to Flurry, success does nothing, and mHelper is kept either way.
	 */
	private void setupIab() {
		if (MainActivity.ALLOW_IAB) {
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
			mHelper = new IabHelper(this, base64EncodedPublicKey);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.e(TAG, "In-app billing setup failed: " + result);
						FlurryAgent.logEvent("In-app billing setup failed: " + result);
					}
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		// The helper is disposed after the activity's own teardown and then cleared, so any later
		// mHelper checks in this class skip billing.
		super.onDestroy();
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// IabHelper consumes the results of flows it launched; any other result goes to the
		// default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
	}
	
	@Override
	protected void onStop() {
		// The session ends before the superclass stops, the reverse of the order in onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}


}
