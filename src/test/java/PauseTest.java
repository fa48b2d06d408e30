import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 9 and 10: pause with the energy, quitting from it, and an interruption. */
public class PauseTest extends StartedGame {
	private static int shield() {
		return Phone.getInt(screen, "shieldEnergy");
	}

	private static int target() {
		return Phone.getInt(screen, "targetEnergy");
	}

	@Test
	public void pauseMovesEnergyResumesAndQuitsAfterAsking() throws Exception {
		Phone.play(screen);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("Paused", screen.playerPaused);
		assertEquals("Resume", screen.leftSoftLabel);
		assertEquals("Quit", screen.rightSoftLabel);
		Phone.hold(Phone.UP, 30);
		assertTrue("up: shield to target", shield() < 125 && shield() + target() == 250);
		Phone.hold(Phone.DOWN, 60);
		assertTrue("down: back to the shield", shield() > 125 && shield() + target() == 250);

		Phone.press(Phone.LEFT_SOFT);
		assertFalse(screen.playerPaused);
		assertEquals("Pause", screen.leftSoftLabel);
		int frame = Phone.getInt(screen, "frameCount");
		Thread.sleep(500);
		assertTrue("plays on", Phone.getInt(screen, "frameCount") > frame);

		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("Are you sure you want to quit?", 5, screen.state);
		assertFalse((Boolean) Phone.get(screen, "quitFromPause"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("No: paused again", 2, screen.state);
		assertTrue(screen.playerPaused);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.toMenu(screen);
	}

	@Test
	public void energyMovesByEachArrowWithinItsBounds() throws Exception {
		Phone.play(screen);
		Phone.press(Phone.LEFT_SOFT);
		int[] keys = {Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.DOWN};
		int[] signs = {1, -1, 1, -1};
		for (int i = 0; i < keys.length; i++) {
			int before = target();
			Phone.hold(keys[i], 30);
			assertEquals("key " + keys[i], signs[i], Integer.signum(target() - before));
		}
		Phone.hold(Phone.UP, 1500);
		assertEquals("the shield keeps 20", 20, shield());
		assertEquals(230, target());
		Phone.hold(Phone.DOWN, 1500);
		assertEquals("the target keeps 20", 20, target());
		assertEquals(230, shield());
		Phone.press(Phone.LEFT_SOFT);
	}

	@Test
	public void anInterruptionStopsPlayAndShowsRevive() throws Exception {
		Phone.play(screen);
		Display display = Display.getDisplay(Phone.midlet());
		display.setCurrent(new Form("Call"));
		Thread.sleep(500);
		int frame = Phone.getInt(screen, "frameCount");
		Thread.sleep(500);
		assertEquals("play stops", frame, Phone.getInt(screen, "frameCount"));
		display.setCurrent(screen);
		Phone.waitFor("Paused", () -> screen.pausedGame && "Revive".equals(screen.leftSoftLabel), 3000);
		assertEquals("Quit", screen.rightSoftLabel);
		assertEquals(frame, Phone.getInt(screen, "frameCount"));
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(screen.pausedGame);
		Thread.sleep(500);
		assertTrue("Revive plays on", Phone.getInt(screen, "frameCount") > frame);
	}
}
