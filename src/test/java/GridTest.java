import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 7: the grid of 25 hex cells, its cursor, the enemies' march and the home base. */
public class GridTest extends StartedGame {
	@Test
	public void playShowsLevel1ThenTheGridWhoseCursorMovesToNeighbours() throws Exception {
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.get(screen, "level"));
		assertTrue("Level 1", (Boolean) Phone.get(screen, "levelIntro"));
		Phone.play(screen);
		assertEquals(25, Phone.enemies(screen).length);
		int enemies = Arrays.stream(Phone.enemies(screen)).sum();
		assertTrue("three groups of 3 to 5 enemies", enemies >= 9 && enemies <= 15);
		assertTrue(Arrays.stream(Phone.enemies(screen)).filter(n -> n > 0).count() <= 3);

		// from cell 1, top row: right falls back to the lower right, left to the lower left; 2/4/6/8 as arrows
		int[] keys = {Phone.RIGHT, '6', Phone.LEFT, '4', '8', '2', Phone.UP};
		int[] cells = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			cells[i] = Phone.getInt(screen, "cursorCell");
		}
		assertArrayEquals(new int[] {17, 2, 17, 1, 5, 1, 1}, cells);
		boolean empty = Phone.enemies(screen)[1] == 0;
		Phone.press('5');
		assertEquals("5 opens a cell's fight, and keeps the grid on an empty one", empty ? 2 : 6, screen.state);
	}

	@Test
	public void enemiesStepToNeighboursTowardTheBaseAndDrainIt() throws Exception {
		Phone.play(screen);
		int[][] cells = (int[][]) Phone.get(screen, "cells");
		int home = Phone.getInt(screen, "homeBase");
		int[][] neighbors = (int[][]) Phone.get(screen, "neighbors");
		int[] before = Phone.enemies(screen);
		int total = Arrays.stream(before).sum(), moves = 0;
		long end = System.currentTimeMillis() + 60000;
		while (Phone.getInt(screen, "baseEnergy") == 250 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			int[] now = Phone.enemies(screen);
			if (Arrays.stream(now).sum() != total) {
				continue; // read amid a step
			}
			int from = -1, to = -1, changed = 0;
			for (int i = 0; i < 25; i++) {
				if (now[i] != before[i]) {
					changed++;
					if (now[i] < before[i]) {
						from = i;
					} else {
						to = i;
					}
				}
			}
			if (changed == 2) {
				moves++;
				int step = to;
				assertTrue(from + " to " + to + " neighbours", Arrays.stream(neighbors[from]).anyMatch(n -> n == step));
				int dxFrom = Math.abs(cells[from][0] - cells[home][0]), dxTo = Math.abs(cells[to][0] - cells[home][0]);
				assertTrue(from + " to " + to + " nears the base", dxTo < dxFrom || dxTo == 0 && dxFrom == 0
						&& Math.abs(cells[to][1] - cells[home][1]) < Math.abs(cells[from][1] - cells[home][1]));
			}
			before = now;
		}
		assertTrue(moves > 3);
		assertEquals("no enemy is lost", total, Arrays.stream(Phone.enemies(screen)).sum());
		assertTrue("enemies arrived", Phone.enemies(screen)[home] > 0);
		assertTrue("and drain the base", Phone.getInt(screen, "baseEnergy") < 250);
	}

	@Test
	public void theHomeBaseWithoutEnemiesRestoresShieldAndTarget() throws Exception {
		Phone.play(screen);
		while (screen.state == 2) {
			Phone.playUntil(screen, () -> screen.state == 6, 20000);
		}
		Phone.waitFor("a hit on the shield", () -> Phone.getInt(screen, "shieldEnergy") < 125, 30000);
		Phone.press(Phone.KEY_1);
		int home = Phone.getInt(screen, "homeBase");
		while (Phone.getInt(screen, "cursorCell") != home) {
			Phone.stepTo(screen, home);
		}
		int shield = Phone.getInt(screen, "shieldEnergy"), target = Phone.getInt(screen, "targetEnergy");
		Phone.press(Phone.FIRE);
		Phone.waitFor("the shield restored", () -> Phone.getInt(screen, "shieldEnergy") > shield, 3000);
		assertEquals(target + 5, Phone.getInt(screen, "targetEnergy"));
	}

	@Test
	public void theHudDrawsASixDigitScoreInRed() throws Exception {
		Field score = GameScreen.class.getDeclaredField("score");
		score.setAccessible(true);
		score.setInt(screen, 100000);
		Method drawHud = GameScreen.class.getDeclaredMethod("drawHud", Graphics.class);
		drawHud.setAccessible(true);
		Image hud = Image.createImage(screen.getWidth(), 30);
		drawHud.invoke(screen, hud.getGraphics());
		// the score stands alone between the base energy and the target bars
		int x = 38 * Phone.getInt(null, "scaleNumerator") / Phone.getInt(null, "scaleDenominator");
		int[] pixels = new int[x * 10];
		hud.getRGB(pixels, 0, x, x, 0, x, 10);
		assertTrue(Arrays.stream(pixels).anyMatch(p -> (p & 0xffffff) == 0xff0000));
	}
}
