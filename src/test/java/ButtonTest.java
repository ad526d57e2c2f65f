import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ButtonTest {

	@Test
	public void aButtonFiresOnceAndOnlyWhenReleasedInside() {
		Button button = new Button();
		button.left = 10;
		button.top = 10;
		button.width = 50;
		button.height = 20;

		// pressed inside, slid off before the release
		assertTrue(button.hitTest(20, 20));
		// A press that slides off before the release does not fire.
		assertFalse(button.release(100, 100));

		// pressed and released inside: fires, and a second release does not
		assertTrue(button.hitTest(20, 20));
		assertTrue(button.release(30, 25));
		// A press fires once: a second release with no new hitTest returns false.
		assertFalse(button.release(30, 25));

		// the edges do not count
		assertFalse(button.hitTest(10, 20));
	}
}
