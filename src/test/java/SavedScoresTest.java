import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: a start loads the table that an earlier one saved in the record store "spacex". */
public class SavedScoresTest {
	@Test
	public void theStartLoadsTheSavedTable() throws Exception {
		GameScreen screen = Phone.start("Y", "memory");
		// names, then three bytes a score, as the game saves them: 70000 QRS, 600 TUV, 5 W
		byte[] record = Arrays.copyOf("QRSTUVW  XYZAAA".getBytes("US-ASCII"), 30);
		byte[] scores = {1, 17, 112, 0, 2, 88, 0, 0, 5, 0, 0, 3, 0, 0, 2};
		System.arraycopy(scores, 0, record, 15, 15);
		RecordStore store = RecordStore.openRecordStore("spacex", true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();

		Phone.toMenu(screen);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Alert alert = Phone.dismissAlert();
		assertEquals("High Scores", alert.getTitle());
		String[] lines = alert.getString().split("\n");
		String[] rows = {"70000 - QRS", "600 - TUV", "5 - W", "3 - XYZ", "2 - AAA"};
		Font font = Font.getDefaultFont();
		int right = font.stringWidth(lines[0].substring(0, lines[0].indexOf(" - ")));
		for (int i = 0; i < 5; i++) {
			assertEquals(rows[i], lines[i].trim());
			int end = font.stringWidth(lines[i].substring(0, lines[i].indexOf(" - ")));
			assertTrue("right-aligned: " + lines[i], Math.abs(end - right) <= font.charWidth(' '));
		}
	}
}
