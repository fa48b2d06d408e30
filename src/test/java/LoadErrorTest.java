import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: a record store that fails to load is told of, and the game goes on. */
public class LoadErrorTest {
	@Test
	public void aFailingLoadWarnsAndTheGameGoesOn() throws Exception {
		GameScreen screen = Phone.start("Y", "memory");
		RecordStore store = RecordStore.openRecordStore("spacex", true);
		store.addRecord(new byte[30], 0, 30);
		store.addRecord(new byte[30], 0, 30);
		store.deleteRecord(1);
		store.closeRecordStore();

		Alert alert = Phone.dismissAlert();
		assertEquals("Load Error", alert.getTitle());
		assertEquals("Error loading high score list. The list will not be kept between sessions", alert.getString());
		Phone.toMenu(screen);
		assertEquals("the first table", 500, ((int[]) Phone.get(screen, "highScores"))[0]);
	}
}
