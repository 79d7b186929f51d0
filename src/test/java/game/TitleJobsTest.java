package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.await;
import static unnamed.Emulator.drawn;
import static unnamed.Emulator.field;
import static unnamed.Emulator.key;
import static unnamed.Emulator.press;
import static unnamed.Emulator.select;
import static unnamed.Emulator.title;

import java.util.Arrays;
import java.util.Scanner;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AdvertTorpedoLi;
import unnamed.DialogPanel;
import unnamed.Emulator;
import unnamed.GameResources;
import unnamed.LetterBox;
import unnamed.InfoBox;
import unnamed.Screen;
import unnamed.SimpleMenuScreen;
import unnamed.SplashScreen;
import unnamed.StringTable;
import unnamed.TitleScreen;

/**
 * Starting the game and its title menu, the pause screen and the music: the MIDlet started in-process as
 * MicroEmulator's headless launcher starts it, keys pressed on the game's canvas.
 */
public class TitleJobsTest {
	// FIRE is the device's select key (Enter), which GameView hands on as 53
	private static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = Emulator.SELECT, BACK = -7;
	private static final int NEW_GAME = 182, SETTINGS = 187, HELP = 184, ABOUT = 186, EXIT = 188;

	/** Starts the MIDlet, after leaving the running one by the title's Exit. */
	private static void start(String midlet) throws Exception {
		quit();
		Emulator.start(midlet);
	}

	/** Leaves the running game by the title's Exit. */
	@AfterClass
	public static void quit() throws Exception {
		if (Emulator.running()) {
			select(title(), EXIT);
			press(FIRE);
			await("end of the MIDlet", () -> !Emulator.running());
		}
	}

	private static LetterBox[] buttons(TitleScreen title) throws Exception {
		return (LetterBox[]) field(title, "buttons");
	}

	private static Player midi() throws Exception {
		return (Player) field(GameResources.class, "midiPlayer");
	}

	/** The MIDI player of the title's music is running its sequence. */
	private static boolean playing() throws Exception {
		Player midi = midi();
		return midi != null && midi.getState() == Player.STARTED && ((Sequencer) field(midi, "sequencer")).isRunning();
	}

	private static String resource(String name) throws Exception {
		return new Scanner(String.class.getResourceAsStream(name), "UTF-8").useDelimiter("\\A").next().replace("\r", "");
	}

	/** The dialog a title button opened and the element it shows. */
	private static Object dialog(TitleScreen title, int id) throws Exception {
		select(title, id);
		press(FIRE);
		await("dialog", () -> Screen.top() instanceof DialogPanel);
		return field(Screen.top(), "content");
	}

	/** What the device shows is black but for a line of text above the middle. */
	private static boolean pauseShown() {
		int[] shown = Emulator.screen;
		int w = GameView.screenWidth, h = GameView.screenHeight, lit = 0;
		for (int i = 0; i < w * h; i++) {
			int y = i / w;
			if ((shown[i] & 0xFFFFFF) != 0) {
				if (y < h / 3 || y >= h / 2) {
					return false;
				}
				lit++;
			}
		}
		return lit > 0;
	}

	@Test
	public void startShowsTheLoadingScreenThenTheVolumeMenuThenTheTitle() throws Exception {
		start("game.MainMIDlet");
		await("loading screen", () -> GameView.tipText != null);
		assertTrue(Arrays.asList(resource("/tips.dat").split("\n")).contains(GameView.tipText));
		await("volume menu", () -> GameView.tipText == null);
		assertTrue(Screen.top() instanceof SplashScreen);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		await("title", () -> Screen.top() instanceof TitleScreen);
		TitleScreen title = drawn((TitleScreen) Screen.top());
		assertEquals(2, GameResources.volumeIndex);
		assertEquals("1.0.0", field(title, "appVersion"));
		LetterBox[] buttons = buttons(title);
		assertEquals(6, buttons.length);
		// three buttons fit the window
		assertTrue(buttons[2].highlighted);
		assertFalse(buttons[3].highlighted);
		// the title's music
		assertEquals(0, GameResources.currentMidi);
		assertTrue(playing());
	}

	@Test
	public void theAdvertShowsFirstAndAKeyHandsOverToTheGame() throws Exception {
		start("unnamed.ExtendTorpedoMidlet");
		Display display = Display.getDisplay(MainMIDlet.instance);
		await("advert", () -> display.getCurrent() instanceof AdvertTorpedoLi);
		assertNull(GameView.instance);
		// the key as the device hands it to the screen shown
		MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess().keyPressed(FIRE);
		await("game shown", () -> GameView.instance != null && display.getCurrent() == GameView.instance);
		await("loading screen", () -> GameView.tipText != null);
		assertFalse("the game starts paused", GameView.instance.paused);
		press(FIRE);
		await("title", () -> Screen.top() instanceof TitleScreen);
	}

	@Test
	public void arrowsSlideTheButtonsAndExitEndsTheMidlet() throws Exception {
		TitleScreen title = title();
		LetterBox[] buttons = buttons(title);
		select(title, NEW_GAME);
		int first = buttons[0].originX;
		int step = (Integer) field(title, "itemStep");
		// nothing before the first; the fourth slides the row one step left
		key(title, LEFT);
		select(title, HELP);
		await("row slid", () -> buttons[0].originX == first - step && !buttons[0].highlighted && buttons[3].highlighted);
		select(title, EXIT);
		press(FIRE);
		await("end of the MIDlet", () -> !Emulator.running());
		assertNull(Screen.top());
	}

	@Test
	public void aboutShowsTheCreditsFullScreenScrollsAndCloses() throws Exception {
		TitleScreen title = title();
		InfoBox about = (InfoBox) dialog(title, ABOUT);
		DialogPanel panel = (DialogPanel) Screen.top();
		assertEquals(GameView.screenWidth, panel.width);
		assertEquals(GameView.screenHeight, panel.height);
		assertEquals(StringTable.getString(ABOUT), about.name);
		assertTrue(((String) field(about, "title")).contains("\u00a9"));
		Object text = field(about, "body");
		// held 8 scrolls down, held 2 back up
		GameView.instance.keyPressed(DOWN);
		await("scrolled down", () -> (Integer) field(text, "scrollPos") > 0);
		GameView.instance.keyReleased(DOWN);
		GameView.instance.keyPressed(UP);
		await("scrolled up", () -> (Integer) field(text, "scrollPos") == 0);
		GameView.instance.keyReleased(UP);
		press(FIRE);
		await("title", () -> Screen.top() == title);
		dialog(title, ABOUT);
		press(BACK);
		await("title", () -> Screen.top() == title);
	}

	@Test
	public void helpJoinsBothHelpFiles() throws Exception {
		InfoBox help = (InfoBox) dialog(title(), HELP);
		assertEquals(StringTable.getString(HELP), help.name);
		assertEquals(resource("/help.dat") + "\n\n" + resource("/help2.dat"), field(help, "title"));
	}

	/** Settings: its volume entry runs the volume menu, where 4 from the lowest wraps to the loudest. */
	@Test
	public void settingsListsTheVolumeMenuAndClose() throws Exception {
		TitleScreen title = title();
		// the volume menu starts on the volume set
		GameResources.volumeIndex = 0;
		SimpleMenuScreen settings = (SimpleMenuScreen) dialog(title, SETTINGS);
		Object list = field(settings, "menu");
		assertEquals(Arrays.asList(StringTable.getString(29), StringTable.getString(192)), field(list, "labels"));
		press(FIRE);
		press(LEFT);
		press(FIRE);
		await("loudest volume", () -> GameResources.volumeIndex == 3);
		press(DOWN);
		press(FIRE);
		await("title", () -> Screen.top() == title);
	}

	@Test
	public void pauseBlacksOutAndStopsTheMusicUntilFire() throws Exception {
		TitleScreen title = title();
		select(title, HELP);
		assertTrue(playing());
		GameView view = GameView.instance;
		view.hideNotify();
		assertTrue(view.paused);
		assertNull(midi());
		await("pause screen", TitleJobsTest::pauseShown);
		// other keys are dropped
		key(title, LEFT);
		assertEquals(StringTable.getString(HELP), ((String[]) field(TitleScreen.class, "menuLabels"))[(Integer) field(title, "selectedIndex")]);
		assertTrue(view.paused);
		press(FIRE);
		assertFalse(view.paused);
		assertTrue(playing());
		assertSame(title, Screen.top());
		await("title again", () -> !pauseShown());
	}

	/** Music: asking for the playing track keeps it, volume 0 stops it, a volume again restarts the track. */
	@Test
	public void volumeZeroStopsTheMusicAndAVolumeRestartsIt() throws Exception {
		title();
		GameResources.playMidi(1, -1, 1);
		Player midi = midi();
		assertTrue(playing());
		GameResources.playMidi(1, -1, 2);
		assertSame(midi, midi());
		GameResources.setVolume(0);
		assertNull(midi());
		assertFalse(((Sequencer) field(midi, "sequencer")).isOpen());
		GameResources.setVolume(2);
		assertEquals(1, GameResources.currentMidi);
		assertTrue(playing());
	}
}
