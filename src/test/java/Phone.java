import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game as MicroEmulator's headless phone runs it, and presses its keys. */
final class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int KEY_1 = '1';

	/**
	 * Starts the subscription stand-in answering Y or N ("down": started and stopped, so nothing
	 * answers), then the MIDlet with the given record store, and returns the game's screen.
	 */
	static GameScreen start(String answer, String rms) throws Exception {
		SubscriptionService service = new SubscriptionService("Y".equals(answer));
		if ("down".equals(answer)) {
			service.stop();
		}
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--propertiesjad", "GalaxyPatrol.jad",
				"GalaxyPatrol"});
		waitFor("the game screen", () -> current() instanceof GameScreen, 10000);
		return (GameScreen) current();
	}

	/** Starts a subscribed game and waits for its main menu. */
	static GameScreen menu() throws Exception {
		return toMenu(start("Y", "memory"));
	}

	static GameScreen toMenu(GameScreen screen) throws InterruptedException {
		waitFor("the main menu", () -> screen.state == 1 && screen.rightSoftKey == GameScreen.commandExit, 60000);
		return screen;
	}

	/** From the main menu: Play, and wait for the grid after "Level 1". */
	static GameScreen play(GameScreen screen) throws InterruptedException {
		press(FIRE);
		waitFor("the grid", () -> screen.state == 2 && !((Boolean) get(screen, "levelIntro")).booleanValue(), 10000);
		return screen;
	}

	/** In play: Pause, Quit, Yes, and back on the main menu. */
	static void quit(GameScreen screen) throws InterruptedException {
		if (screen.state == 1) {
			return;
		}
		press(LEFT_SOFT);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		toMenu(screen);
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		MIDlet midlet = midlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Holds a key down long enough for the game's frame to see it. */
	static void press(int keyCode) throws InterruptedException {
		hold(keyCode, 250);
		Thread.sleep(150);
	}

	static void hold(int keyCode, int millis) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(millis);
		display().keyReleased(keyCode);
		Thread.sleep(100);
	}

	/** Waits for the alert, returns it and presses its OK. */
	static Alert dismissAlert() throws InterruptedException {
		waitFor("an alert", () -> current() instanceof Alert, 15000);
		Alert alert = (Alert) current();
		Thread.sleep(300);
		display().commandAction(Alert.DISMISS_COMMAND, alert);
		waitFor("the alert to go", () -> current() != alert, 5000);
		return alert;
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000L;
		while (!check(condition)) {
			if (System.nanoTime() - end > 0) {
				throw new AssertionError("timed out waiting for " + what + where());
			}
			Thread.sleep(20);
		}
	}

	/** Where the game stood when a wait ran out: its state and the stacks of its threads. */
	private static String where() {
		StringBuilder text = new StringBuilder();
		if (current() instanceof GameScreen) {
			GameScreen screen = (GameScreen) current();
			text.append(" (state ").append(screen.state).append(", loading ").append(screen.logoProgress)
					.append(", network ").append(get(null, "networkState")).append(')');
		}
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			String stack = Arrays.toString(thread.getValue());
			if (thread.getKey().getName().equals("event-thread") || stack.contains("GameScreen")) {
				text.append('\n').append(thread.getKey().getName()).append(": ").append(stack);
			}
		}
		return text.toString();
	}

	/** The lock makes each check read the game's fields afresh. */
	private static synchronized boolean check(BooleanSupplier condition) {
		return condition.getAsBoolean();
	}

	/** Reads a field of the game as it stands. */
	static Object get(Object target, String name) {
		try {
			Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(Object target, String name) {
		return ((Integer) get(target, name)).intValue();
	}

	/** The enemies in each grid cell. */
	static int[] enemies(GameScreen screen) {
		int[][] cells = (int[][]) get(screen, "cells");
		int[] counts = new int[cells.length];
		for (int i = 0; i < cells.length; i++) {
			counts[i] = cells[i][2];
		}
		return counts;
	}

	/** In the grid: the cell with enemies nearest to the cursor, or -1. */
	static int nearestEnemies(GameScreen screen) {
		int[][] cells = (int[][]) get(screen, "cells");
		int at = getInt(screen, "cursorCell");
		int target = -1;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i][2] > 0 && (target == -1 || distance(cells, at, i) < distance(cells, at, target))) {
				target = i;
			}
		}
		return target;
	}

	/** In the grid: moves the cursor a step by the arrows toward the cell. */
	static void stepTo(GameScreen screen, int target) throws InterruptedException {
		int[][] cells = (int[][]) get(screen, "cells");
		int at = getInt(screen, "cursorCell");
		int dx = cells[target][0] - cells[at][0], dy = cells[target][1] - cells[at][1];
		press(dx == 0 ? (dy < 0 ? UP : DOWN) : (dx > 0 ? RIGHT : LEFT));
	}

	private static int distance(int[][] cells, int a, int b) {
		return Math.abs(cells[a][0] - cells[b][0]) + Math.abs(cells[a][1] - cells[b][1]);
	}

	/** In the space view: steers the target a step toward a ship in sight, or fires when on it. */
	static void stepAtShips(GameScreen screen) throws InterruptedException {
		int[][] ships = (int[][]) get(screen, "ships");
		int best = -1;
		for (int i = 0; i < ships.length; i++) {
			if (ships[i][1] != 0 && ships[i][9] == 0 && ships[i][3] > 0 && ships[i][3] < 120 && ships[i][4] > 0
					&& ships[i][4] < 96 && (best == -1 || ships[i][7] == 1)) {
				best = i;
			}
		}
		if (best == -1) {
			Thread.sleep(50);
			return;
		}
		int dx = ships[best][3] - getInt(screen, "targetX"), dy = ships[best][4] - getInt(screen, "targetY");
		if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
			hold(FIRE, 100);
		} else {
			hold(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 90);
		}
	}

	/** Plays as a player would, into cells with enemies and at their ships, until done. */
	static void playUntil(GameScreen screen, BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000L;
		while (!check(done)) {
			if (System.nanoTime() - end > 0 || screen.gameOver) {
				throw new AssertionError("the play did not get there");
			}
			int target = nearestEnemies(screen);
			if (screen.state == 6) {
				stepAtShips(screen);
			} else if (target == getInt(screen, "cursorCell")) {
				press(FIRE);
			} else if (target != -1) {
				stepTo(screen, target);
			} else {
				Thread.sleep(50);
			}
		}
	}
}
