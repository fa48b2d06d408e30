import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: game over, the initials for a top-five score, the saved table, and a save error. */
public class HighScoreTest extends StartedGame {
	/** Plays to at least the score, then gives up the shield to the ships until the game is over. */
	private static void playAndLose(int score) throws InterruptedException {
		Phone.play(screen);
		Phone.playUntil(screen, () -> Phone.getInt(screen, "score") >= score, 90000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.hold(Phone.UP, 1500);
		Phone.press(Phone.LEFT_SOFT);
		while (!screen.gameOver) {
			Phone.playUntil(screen, () -> screen.state == 6 || screen.gameOver, 30000);
			Thread.sleep(100);
		}
	}

	/** The table as the High Scores alert lists it. */
	private static String table(Alert alert) {
		assertEquals("High Scores", alert.getTitle());
		return alert.getString().replaceAll(" +- ", " ").replaceAll("(?m)^ +", "").replace('\n', ',');
	}

	@Test
	public void aTopFiveScoreTakesInitialsAndIsSavedInItsPlace() throws Exception {
		playAndLose(150);
		long over = System.currentTimeMillis();
		Phone.waitFor("the initials", () -> screen.state == 7, 5000);
		assertTrue("after 2 s", System.currentTimeMillis() - over >= 1800);
		assertEquals("Done", screen.rightSoftLabel);
		int[] keys = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.DOWN, Phone.UP};
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
		}
		assertEquals("letters wrap, and so does the place", "BZA", new String((char[]) Phone.get(screen, "initials")));
		int score = Phone.getInt(screen, "score");
		Phone.press(Phone.RIGHT_SOFT);

		int[] scores = {500, 400, 300, 200, 100};
		String[] names = {"ABC", "DEF", "GHI", "JKL", "MNO"};
		StringBuilder wanted = new StringBuilder();
		for (int row = 0, old = 0; row < 5; row++) {
			boolean here = old == row && score > scores[old];
			wanted.append(here ? score + " BZA" : scores[old] + " " + names[old]).append(',');
			old += here ? 0 : 1;
		}
		assertEquals(wanted.toString(), table(Phone.dismissAlert()));
		Phone.toMenu(screen);

		RecordStore store = RecordStore.openRecordStore("spacex", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		StringBuilder saved = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			int value = (record[15 + 3 * i] & 0xff) << 16 | (record[16 + 3 * i] & 0xff) << 8 | record[17 + 3 * i] & 0xff;
			saved.append(value).append(' ').append(new String(record, 3 * i, 3)).append(',');
		}
		assertEquals("the record holds the table", wanted.toString(), saved.toString());
	}

	@Test
	public void aLowerScoreGoesStraightToTheMenu() throws Exception {
		playAndLose(0);
		Phone.toMenu(screen);
		assertEquals(0, Phone.getInt(screen, "score"));
	}

	@Test
	public void aFailingSaveWarnsAndTheGameGoesOn() throws Exception {
		RecordStore store = RecordStore.openRecordStore("spacex", true);
		while (store.getNumRecords() < 2) {
			store.addRecord(new byte[30], 0, 30);
		}
		store.deleteRecord(1);
		store.closeRecordStore();
		playAndLose(350);
		Phone.waitFor("the initials", () -> screen.state == 7, 5000);
		Phone.press(Phone.RIGHT_SOFT);
		Alert alert = Phone.dismissAlert();
		assertEquals("Save Error", alert.getTitle());
		assertEquals("Error saving high score list. The list will not be kept between sessions", alert.getString());
		String entry = Phone.getInt(screen, "score") + " " + new String((char[]) Phone.get(screen, "initials"));
		assertTrue("the table goes on", table(Phone.dismissAlert()).contains(entry));
		Phone.toMenu(screen);
	}
}
