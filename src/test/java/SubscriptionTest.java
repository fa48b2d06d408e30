import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The subscription answers and the stored credit: each start is a phone's start, a JVM of its
 * own, and starts that share a record store share a folder.
 */
public class SubscriptionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void creditCountsDownOverStartsAndTheQuestionComesBackAtZero() throws Exception {
		File phone = folder.newFolder();
		// Y grants AGES-CREDIT (5) plays and spends one
		assertEquals("network 6 credit 4 state 65", start(phone, "Y"));
		// later starts skip the question: no answer, or N, and still a play each
		assertEquals("network 6 credit 3 state 65", start(phone, "down"));
		assertEquals("network 6 credit 2 state 65", start(phone, "N"));
		assertEquals("network 6 credit 1 state 65", start(phone, "N"));
		assertEquals("network 6 credit 0 state 65", start(phone, "N"));
		// at 0 the question is asked again: N, "Please check your subscription.", no further
		assertEquals("network 3 credit 0 state 64", start(phone, "N"));
	}

	@Test
	public void noAnswerIsAConnectionError() throws Exception {
		assertEquals("network 4 credit 0 state 64", start(folder.newFolder(), "down"));
	}

	private static String start(File home, String answer) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + home,
				"SubscriptionTest", answer).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String result = null;
		for (String line; (line = out.readLine()) != null; ) {
			if (line.startsWith("network ")) {
				result = line;
			}
		}
		process.waitFor();
		return result;
	}

	/** One start with a record store kept in files under user.home: prints where it got. */
	public static void main(String[] args) throws Exception {
		GameScreen screen = Phone.start(args[0], "file");
		Phone.waitFor("an answer", () -> {
			int network = ((Integer) Phone.get(null, "networkState")).intValue();
			return network == 3 || network == 4 || screen.state == 65;
		}, 10000);
		Thread.sleep(1000);
		System.out.println("network " + Phone.get(null, "networkState") + " credit " + Phone.get(null, "adCredit")
				+ " state " + screen.state);
		System.exit(0);
	}
}
