import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: Exit asks; No returns to the menu, Yes destroys the MIDlet and ends the game thread. */
public class ExitTest {
	@Test
	public void exitAsksThenNoReturnsAndYesDestroys() throws Exception {
		GameScreen screen = Phone.menu();
		Thread game = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getMethodName().equals("run") && frame.getClassName().equals("GameScreen")) {
					game = thread;
				}
			}
		}
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("Are you sure you want to exit game?", 5, screen.state);
		assertTrue((Boolean) Phone.get(screen, "quitFromPause"));
		assertEquals("No", screen.leftSoftLabel);
		assertEquals("Yes", screen.rightSoftLabel);
		Phone.press(Phone.LEFT_SOFT);
		Phone.toMenu(screen);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		game.join(5000);
		assertFalse("the game thread ends", game.isAlive());
		assertFalse("the launcher shows again", Phone.midlet() instanceof GalaxyPatrol);
	}
}
