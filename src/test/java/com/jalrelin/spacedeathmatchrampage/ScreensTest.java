/*
 * Exercises the menu music, OptionsActivity, StoreActivity and the ad banner through touches on
 * the render view. start builds an activity, records its controller and waits for its scene; end
 * removes and ends one. tearDown ends whatever is left, newest first, then resets the billing mode
 * and the static switches (ads, upgrades, sound, music, menu flag) that these screens change.
 * buttons gathers a scene's UIButtons in child order and the tests pick them by index;
 * dragControls, assertShown and findAdView read or move what is on screen.
 */
package com.jalrelin.spacedeathmatchrampage;

import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.tap;
import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.touch;
import static com.jalrelin.spacedeathmatchrampage.GameTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.vending.util.IabHelper;
import com.google.android.gms.ads.AdView;
import com.jalrelin.Jalrelin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.andengine.audio.music.Music;
import org.andengine.engine.camera.hud.controls.AnalogOnScreenControl;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.ui.activity.SimpleBaseGameActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The menu music, Options, Store and the ad banner, each run as a player does: touches through
 * the render view.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Every live controller; end removes one, so tearDown ends only what a test left running.
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();

	@After
	public void tearDown() {
		Collections.reverse(controllers);
		// Iterates a copy because end removes from controllers.
		new ArrayList<ActivityController<? extends Activity>>(controllers).forEach(this::end);
		Jalrelin.disableRealTime();
		// Purchases go back to not being paid.
		IabHelper.setPurchasesPaid(false);
		MainActivity.ENABLE_ADS = true;
		MainActivity.hasLaserUpgrade = false;
		MainActivity.hasShieldUpgrade = false;
		MainActivity.playSounds = true;
		MainActivity.playMusic = true;
		MainActivity.menuRunOnce = false;
	}

	@Test
	public void menuMusicStopsOnFocusLossAndStaysOffOnceTurnedOffInOptions() {
		ActivityController<MainActivity> menu = start(MainActivity.class, null);
		Music music = menu.get().getEngine().getMusicManager().getMusics().get(0);
		// A menu starts with its first music playing.
		assertTrue(music.isPlaying());

		// Home on the menu stops the music, and coming back restarts it.
		menu.windowFocusChanged(false).pause();
		assertFalse(music.isPlaying());
		menu.resume().windowFocusChanged(true);
		assertTrue(music.isPlaying());

		// Starting Options keeps it, and Home there stops it.
		ActivityController<OptionsActivity> options = openOptions(menu);
		assertTrue(music.isPlaying());
		options.windowFocusChanged(false);
		assertFalse(music.isPlaying());
		options.get().onBackPressed();
		// Ended and removed from controllers before the menu resumes.
		end(options);
		menu.resume().windowFocusChanged(true);
		assertTrue(music.isPlaying());

		// Music turned off and saved in Options stops it back on the menu.
		options = openOptions(menu);
		List<UIButton> buttons = buttons(options.get());
		// Music switch (index 3), then Save (index 0).
		tap(options.get(), buttons.get(3));
		tap(options.get(), buttons.get(0));
		// Focus lost while finishing leaves the music playing; only the menu's resume applies the
		// saved switch.
		options.windowFocusChanged(false);
		assertTrue(options.get().isFinishing());
		assertTrue(music.isPlaying());
		menu.resume();
		assertFalse(music.isPlaying());

		// A new process starts from the stored setting.
		MainActivity.playMusic = true;
		ActivityController<MainActivity> nextMenu = start(MainActivity.class, null);
		assertFalse(nextMenu.get().getEngine().getMusicManager().getMusics().get(0).isPlaying());
	}

	@Test
	public void optionsSaveStoresControlsAndSwitchesAndTheGamePlacesItsControlsThere() {
		OptionsActivity options = start(OptionsActivity.class, null).get();
		List<UIButton> buttons = buttons(options);
		// By index: 2 is the sound switch, 3 the music switch.
		UIButton sound = buttons.get(2), music = buttons.get(3);
		// Regions before tapping; a toggle swaps in another word region.
		Object soundWord = sound.getWordSprite().getTextureRegion();
		Object musicWord = music.getWordSprite().getTextureRegion();
		tap(options, sound);
		tap(options, music);
		assertNotSame(soundWord, sound.getWordSprite().getTextureRegion());
		assertNotSame(musicWord, music.getWordSprite().getTextureRegion());
		// Moves the stick to (186, 316) and the fire button to (454.5, 54.5).
		dragControls(options);
		// Save is button 0.
		tap(options, buttons.get(0));

		SharedPreferences settings = options.getSharedPreferences("spacePreferences", 0);
		// The stored positions are the sprites' top-left corners after the drag.
		assertEquals(186f, settings.getFloat("playerKnobX", -1), 0);
		assertEquals(316f, settings.getFloat("playerKnobY", -1), 0);
		assertEquals(454.5f, settings.getFloat("playerfireButtonX", -1), 0);
		assertEquals(54.5f, settings.getFloat("playerFireButtonY", -1), 0);
		assertFalse(settings.getBoolean("playSounds", true));
		assertFalse(settings.getBoolean("playMusic", true));
		assertFalse(MainActivity.playSounds);
		assertFalse(MainActivity.playMusic);

		Intent intent = new Intent().putExtra("roomName", GameFinder.gameRoomName)
				.putExtra("userId", "12345").putExtra("userName", "Pilot");
		// A game started after Save places its controls from the stored positions.
		Scene scene = start(GameActivity.class, intent).get().getEngine().getScene();
		// The analog control is the scene's child scene; its base sits at the stored knob
		// position.
		Sprite base = ((AnalogOnScreenControl) scene.getChildScene()).getControlBase();
		assertEquals(186f, base.getX(), 0);
		assertEquals(316f, base.getY(), 0);
		// The scene's first touch area is the fire button.
		IEntity fireButton = (IEntity) scene.getTouchAreas().get(0);
		assertEquals(454.5f, fireButton.getX(), 0);
		assertEquals(54.5f, fireButton.getY(), 0);
	}

	@Test
	public void optionsResetRestoresDefaultsAndStoredSwitchesWithoutWriting() {
		// A plain activity reaches the same spacePreferences file, so music off is stored before
		// Options opens.
		SharedPreferences settings = Robolectric.setupActivity(Activity.class).getSharedPreferences("spacePreferences", 0);
		settings.edit().putBoolean("playMusic", false).commit();
		OptionsActivity options = start(OptionsActivity.class, null).get();
		List<UIButton> buttons = buttons(options);
		UIButton sound = buttons.get(2), music = buttons.get(3);
		Object soundWord = sound.getWordSprite().getTextureRegion();
		Object noMusicWord = music.getWordSprite().getTextureRegion();
		tap(options, sound);
		tap(options, music);
		Sprite[] controls = dragControls(options);
		// Reset is button 1.
		tap(options, buttons.get(1));

		// Default places: stick at (0, 352), fire button at (663.5, 343.5).
		assertEquals(0f, controls[0].getX(), 0);
		assertEquals(352f, controls[0].getY(), 0);
		assertEquals(663.5f, controls[1].getX(), 0);
		assertEquals(343.5f, controls[1].getY(), 0);
		// The switches return to the stored state: sound's original word and music's stored off
		// word.
		assertSame(soundWord, sound.getWordSprite().getTextureRegion());
		assertSame(noMusicWord, music.getWordSprite().getTextureRegion());
		// Reset wrote nothing: the file still holds only the entry stored above.
		assertEquals(Collections.singletonMap("playMusic", false), settings.getAll());
		assertTrue(MainActivity.playSounds);
		assertTrue(MainActivity.playMusic);
		// Reset leaves Options open.
		assertFalse(options.isFinishing());
	}

	@Test
	public void storeShowsItemsAndPricesAndPurchasesGoThroughBilling() {
		StoreActivity store = start(StoreActivity.class, null).get();
		List<UIButton> buttons = buttons(store);
		// Button 3 is Purchase; buttons 0 to 2 pick ad removal, twin lasers and the shield.
		UIButton purchase = buttons.get(3);
		String[] words = { "Experience the game without ads!", "Twin laser cannons!", "Shield Upgrade!" };
		String[] prices = { MainActivity.adsPrice, MainActivity.cannonsPrice, MainActivity.shieldsPrice };
		// How each item shows as owned on MainActivity's statics.
		BooleanSupplier[] owned = { () -> !MainActivity.ENABLE_ADS, () -> MainActivity.hasLaserUpgrade,
				() -> MainActivity.hasShieldUpgrade };
		// With no item chosen, Purchase hides itself and logs no error.
		tap(store, purchase);
		assertFalse(purchase.isVisible());
		assertEquals(0, purchaseErrors());
		for (int i = 0; i < 3; i++) {
			tap(store, buttons.get(i));
			assertShown(store, words[i], "Price: " + prices[i]);
			assertTrue(purchase.isVisible());
		}

		// An unpaid purchase of the last chosen item, the shield, logs one error and grants
		// nothing.
		tap(store, purchase);
		assertEquals(1, purchaseErrors());
		assertFalse(MainActivity.hasShieldUpgrade);
		assertShown(store, words[2], "Price: " + prices[2]);

		// With purchases paid, each purchase grants its item and the store marks it owned.
		IabHelper.setPurchasesPaid(true);
		for (int i = 0; i < 3; i++) {
			tap(store, buttons.get(i));
			tap(store, purchase);
			assertTrue(words[i], owned[i].getAsBoolean());
			assertShown(store, words[i], "You already own this item!");
			assertFalse(purchase.isVisible());
		}

		// Back to unpaid: buying the owned twin lasers must not reach billing, so the error count
		// stays 1.
		IabHelper.setPurchasesPaid(false);
		tap(store, buttons.get(1));
		tap(store, purchase);
		assertEquals("no purchase of an owned item", 1, purchaseErrors());
	}

	private static long purchaseErrors() {
		// Counts log lines under that tag starting with the purchase-error prefix.
		return ShadowLog.getLogsForTag("FlurryAgent").stream().filter(l -> l.msg.startsWith("Purchase error: ")).count();
	}

	@Test
	public void gameFinderAndOptionsLayTheBannerOverTheGameViewOnlyWhileAdsAreOn() {
		// Both ad settings, each on GameFinder and on Options.
		for (boolean ads : new boolean[] { true, false }) {
			MainActivity.ENABLE_ADS = ads;
			for (Class<? extends SimpleBaseGameActivity> screen : List.of(GameFinder.class, OptionsActivity.class)) {
				SimpleBaseGameActivity activity = start(screen, new Intent().putExtra("userName", "Pilot")).get();
				ViewGroup content = activity.findViewById(android.R.id.content);
				View root = content.getChildAt(0);
				if (ads) {
					// With ads the root is a FrameLayout holding the render view first and the
					// banner second.
					FrameLayout frame = (FrameLayout) root;
					assertTrue(frame.getChildAt(0) instanceof RenderSurfaceView);
					assertTrue(frame.getChildAt(1) instanceof AdView);
				} else {
					assertTrue(root instanceof RenderSurfaceView);
					// Without ads there is no AdView anywhere under the decor view.
					assertNull(findAdView(activity.getWindow().getDecorView()));
				}
				// GameFinder's stop ends its real-time session, so the next one connects anew.
				end(controllers.get(controllers.size() - 1));
			}
		}
	}

	// Helpers

	private <T extends SimpleBaseGameActivity> ActivityController<T> start(Class<T> type, Intent intent) {
		// intent may be null for screens that need no extras.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		controllers.add(controller);
		T activity = controller.setup().get();
		// Touches are useless before the engine has a scene.
		waitFor(type.getSimpleName() + "'s scene", 5000, () -> activity.getEngine().getScene() != null);
		return controller;
	}

	private ActivityController<OptionsActivity> openOptions(ActivityController<MainActivity> menu) {
		// The menu's second button opens Options; the menu loses focus and pauses as when Options
		// covers it.
		tap(menu.get(), buttons(menu.get()).get(1));
		menu.windowFocusChanged(false).pause();
		return start(OptionsActivity.class, null);
	}

	private void end(ActivityController<? extends Activity> controller) {
		// Removed first, so tearDown never ends it twice.
		controllers.remove(controller);
		controller.pause().stop().destroy();
	}

	private static List<UIButton> buttons(SimpleBaseGameActivity activity) {
		Scene scene = activity.getEngine().getScene();
		List<UIButton> buttons = new ArrayList<UIButton>();
		for (int i = 0; i < scene.getChildCount(); i++) {
			if (scene.getChildByIndex(i) instanceof UIButton) {
				buttons.add((UIButton) scene.getChildByIndex(i));
			}
		}
		return buttons;
	}

	/**
	 * Drags the Options stick from its default place to (250, 380) and the fire button to
	 * (500, 100); both sprites are centred under the finger. Returns the stick and the button.
	 */
	private static Sprite[] dragControls(OptionsActivity options) {
		List<ITouchArea> areas = options.getEngine().getScene().getTouchAreas();
		// Touch areas 4 and 5 are the stick and fire button sprites.
		Sprite knob = (Sprite) areas.get(4), fire = (Sprite) areas.get(5);
		// The stick's default centre is (64, 416); centred at 250, its x becomes 186, so half its
		// size is 64. The fire button's centre (709, 389) moves to 500, x 500 minus 45.5 is 454.5.
		drag(options, 64, 416, 250, 380);
		drag(options, 709, 389, 500, 100);
		assertEquals(186f, knob.getX(), 0);
		assertEquals(454.5f, fire.getX(), 0);
		return new Sprite[] { knob, fire };
	}

	private static void drag(SimpleBaseGameActivity activity, float x0, float y0, float x1, float y1) {
		touch(activity, MotionEvent.ACTION_DOWN, x0, y0);
		// One move to the midpoint, one to the end, then release there.
		touch(activity, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(activity, MotionEvent.ACTION_MOVE, x1, y1);
		touch(activity, MotionEvent.ACTION_UP, x1, y1);
	}

	private static void assertShown(SimpleBaseGameActivity activity, String... expected) {
		List<String> shown = new ArrayList<String>();
		visibleTexts(activity.getEngine().getScene(), shown);
		for (String text : expected) {
			// A prefix match allows texts that go on after the expected words.
			assertTrue(text + " in " + shown, shown.stream().anyMatch(s -> s.startsWith(text)));
		}
	}

	private static void visibleTexts(IEntity entity, List<String> out) {
		// An invisible entity hides its subtree.
		if (!entity.isVisible()) {
			return;
		}
		if (entity instanceof Text) {
			out.add(((Text) entity).getText().toString());
		}
		for (int i = 0; i < entity.getChildCount(); i++) {
			visibleTexts(entity.getChildByIndex(i), out);
		}
	}

	/**
	 * Depth-first: returns the first AdView found, or null.
	 */
	private static AdView findAdView(View view) {
		if (view instanceof AdView) {
			return (AdView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AdView found = findAdView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
