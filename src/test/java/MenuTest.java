import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/** Jobs 2 to 5: the main menu and its alerts. Each test starts and ends on the menu. */
public class MenuTest extends StartedGame {
	@After
	public void backOnTheMenu() throws Exception {
		Phone.toMenu(screen);
		while (Phone.getInt(screen, "menuIndex") > 0) {
			Phone.press(Phone.UP);
		}
	}

	private static Alert open(int item) throws InterruptedException {
		for (int i = 0; i < item; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		return Phone.dismissAlert();
	}

	@Test
	public void upAndDownMoveTheItemWithinTheFour() throws Exception {
		for (int i = 0; i < 5; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals("High Scores, the last", 3, Phone.get(screen, "menuIndex"));
		Phone.press(Phone.UP);
		assertEquals(2, Phone.get(screen, "menuIndex"));
		assertEquals("Galaxy Patrol", screen.strings[23]);
	}

	@Test
	public void aboutShowsTheAboutTextWrapped() throws Exception {
		Alert alert = open(1);
		assertEquals("About ...", alert.getTitle());
		assertWrapped("aboutText", alert.getString());
		assertTrue("the version goes on a line of its own", alert.getString().startsWith("ACME Galaxy Patrol Version\n"));
	}

	@Test
	public void helpShowsTheHelpTextWrapped() throws Exception {
		Alert alert = open(2);
		assertEquals("Galaxy Patrol Help", alert.getTitle());
		assertWrapped("helpText", alert.getString());
		assertTrue("lines are filled", alert.getString().split("\n").length < 24);
	}

	/** Each line fits Word-Wrap percent of the screen (95: the descriptor has none), words intact. */
	private static void assertWrapped(String field, String text) {
		Font font = Font.getDefaultFont();
		int width = screen.getWidth() * 95 / 100;
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) < width);
		}
		assertEquals("the whole text, words intact", flat((String) Phone.get(screen, field)), flat(text));
	}

	private static String flat(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}

	@Test
	public void highScoresListsTheTopFiveRightAligned() throws Exception {
		Alert alert = open(3);
		assertEquals("High Scores", alert.getTitle());
		assertEquals("     500 - ABC\n     400 - DEF\n     300 - GHI\n     200 - JKL\n     100 - MNO\n", alert.getString());
	}
}
