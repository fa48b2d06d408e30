import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the space view, its ships and beams, and the level's end. */
public class CombatTest extends StartedGame {
	@Test
	public void shipsFallToTheBeamsAndTheirCellEmpties() throws Exception {
		Phone.play(screen);
		int cell = Phone.nearestEnemies(screen);
		while (Phone.getInt(screen, "cursorCell") != cell) {
			Phone.stepTo(screen, cell);
		}
		int count = Phone.enemies(screen)[cell];
		Phone.press(Phone.FIRE);
		assertEquals("the space view", 6, screen.state);
		Phone.press(Phone.KEY_1);
		assertEquals("1 returns to the grid", 2, screen.state);
		assertEquals(count, Phone.enemies(screen)[cell]);

		Phone.press(Phone.FIRE);
		assertEquals(count, Phone.get(null, "enemiesLeft"));
		long end = System.currentTimeMillis() + 60000;
		while (screen.state == 6 && System.currentTimeMillis() < end) {
			Phone.stepAtShips(screen);
		}
		assertEquals("the grid returns", 2, screen.state);
		assertEquals("with the cell empty", 0, Phone.enemies(screen)[cell]);
		assertTrue("50 a ship at least", Phone.getInt(screen, "score") >= 50 * count);
	}

	@Test
	public void clearingEveryCellStartsAHarderLevel() throws Exception {
		Phone.play(screen);
		int delay = Phone.getInt(screen, "missileDelay");
		Phone.playUntil(screen, () -> Phone.getInt(screen, "level") == 2, 120000);
		assertTrue("Level 2", (Boolean) Phone.get(screen, "levelIntro"));
		assertTrue("enemies step sooner", Phone.getInt(screen, "missileDelay") < delay);
	}
}
