import org.junit.After;
import org.junit.BeforeClass;

/** One subscribed start for the tests of a class: each test begins on the main menu and ends there. */
abstract class StartedGame {
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Phone.menu();
	}

	@After
	public void quit() throws Exception {
		Phone.quit(screen);
	}
}
