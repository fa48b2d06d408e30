import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 1: start, subscription Y, splash with the credit, loading, title, main menu. */
public class StartTest {
	@Test
	public void subscribedStartSpendsACreditAndReachesTheMenu() throws Exception {
		GameScreen screen = Phone.start("Y", "memory");
		List<Integer> states = new ArrayList<Integer>();
		long splash = 0, title = 0;
		long end = System.currentTimeMillis() + 30000;
		while (screen.state != 1 && System.currentTimeMillis() < end) {
			int state = screen.state;
			// 66, the step from the splash to loading, may be too short to be seen
			if (state != 66 && (states.isEmpty() || states.get(states.size() - 1) != state)) {
				states.add(state);
				if (state == 65) {
					splash = System.currentTimeMillis();
					// the splash shows "Credit N": AGES-CREDIT plays granted, one spent
					assertEquals(4, Phone.get(null, "adCredit"));
				} else if (state == 3) {
					title = System.currentTimeMillis();
				}
			}
			Thread.sleep(10);
		}
		Phone.toMenu(screen);
		long menu = System.currentTimeMillis();
		assertEquals("connecting, splash, loading, title", "[64, 65, 4, 3]", states.toString());
		assertEquals(6, Phone.get(null, "networkState"));
		assertTrue("splash for 3 s", title - splash >= 3000);
		assertTrue("title for 6 s", menu - title >= 5900);
	}
}
