/*
 * Runs the MathCat API against whatever engine MathCatFactory.load finds and checks its answers
 * for one fixed expression: speech, braille, navigation, node and braille positions, preferences,
 * supported lists and errors. Every check goes through withMath, which creates a new manager and
 * sets MATHML before the calls, so navigation moves and preference changes never carry from one
 * assertion to the next.
 */
package org.velvonex.examples;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;

import onl.mdw.mathcat4j.api.MathCat;
import onl.mdw.mathcat4j.api.MathCatFactory;
import onl.mdw.mathcat4j.api.NavigationId;
import onl.mdw.mathcat4j.api.PanicException;
import onl.mdw.mathcat4j.api.PositionRange;
import org.junit.jupiter.api.Test;

/** The API's jobs, run on the engine that MathCatFactory.load finds. */
class MathCatApiTest {

	/**
	 * Only the equals sign has an id; the tests expect generated ids for the rest, such as n1 for
	 * x and n3 for 12.
	 */
	private static final String MATHML = "<math><mi>x</mi><mo>+</mo><mn>12</mn><mo id='eq'>=</mo><mi>y</mi></math>";

	private static <T> T withMath(Function<MathCat, T> calls) {
		return MathCatFactory.load().create().run(mathCat -> {
			mathCat.setMathml(MATHML);
			return calls.apply(mathCat);
		});
	}

	@Test
	void speechOverviewAndBraille() {
		assertEquals("x plus 12 equals y", withMath(MathCat::getSpokenText));
		assertEquals("x+12=y", withMath(MathCat::getOverviewText));
		assertEquals("⠭⠬⠂⠆⠀⠨⠅⠀⠽", withMath(MathCat::getBraille));
		assertEquals("⠭⠐⠖⠼⠁⠃⠐⠶⠽", withMath(m -> m.getBraille("UEB")));
		assertEquals("⠭", withMath(MathCat::getNavigationBraille));
	}

	@Test
	void navigatesByKeyAndCommand() {
		// Key code 39, the right arrow, moves from x to the plus sign; MovePrevious on a freshly
		// set expression stays on x, the first node.
		assertEquals("plus", withMath(m -> m.doNavigateKeypress(39, false, false, false, false)));
		assertEquals("y", withMath(m -> m.doNavigateCommand("MoveEnd")));
		assertEquals("x", withMath(m -> m.doNavigateCommand("MovePrevious")));
	}

	@Test
	void readsAndSetsTheCurrentNode() {
		assertEquals(new NavigationId("n1", 0), withMath(MathCat::getNavigationMathmlId));
		assertEquals(new NavigationId("eq", 2), withMath(m -> {
			m.setNavigationNode("eq", 2);
			return m.getNavigationMathmlId();
		}));
		assertTrue(withMath(m -> m.getNavigationMathml().getNode()).contains(">x</mi>"));
		assertThrows(PanicException.class, () -> withMath(m -> {
			m.setNavigationNode("missing", 0);
			return null;
		}));
	}

	@Test
	void mapsBraillePositionsToNodesAndBack() {
		// The Nemeth braille above gives the five nodes 1, 1, 2, 4 and 1 cells, so 12 spans
		// positions 2 to 4, and position 3 is offset 1 inside it.
		assertEquals(new PositionRange(2, 4), withMath(m -> {
			m.setNavigationNode("n3", 0);
			return m.getBraillePosition();
		}));
		assertEquals(1, withMath(m -> m.getNavigationNodeFromBraillePosition(3)).getOffset());
		assertTrue(withMath(m -> m.getNavigationNodeFromBraillePosition(3)).getNode().contains(">12</mn>"));
	}

	@Test
	void keepsPreferencesAndListsWhatIsSupported() {
		assertEquals("⠭⠐⠖⠼⠁⠃⠐⠶⠽", withMath(m -> {
			m.setPreference("BrailleCode", "UEB");
			return m.getBraille();
		}));
		// No MathML is set here: the rules directory is stored before any expression and read back
		// as the RulesDir preference.
		assertEquals("rules", MathCatFactory.load().create().run(m -> {
			m.setRulesDir("rules");
			return m.getPreference("RulesDir");
		}));
		assertArrayEquals(new String[] {"Nemeth", "UEB"}, withMath(MathCat::getSupportedBrailleCodes));
		assertArrayEquals(new String[] {"en"}, withMath(MathCat::getSupportedLanguages));
		assertEquals(2, withMath(m -> m.getSupportedSpeechStyles("en")).length);
		assertTrue(!withMath(MathCat::getVersion).isBlank());
	}

	@Test
	void refusesWhatItCannotDo() {
		assertThrows(PanicException.class, () -> withMath(m -> m.setMathml("<math><mi>x</mi>")));
		assertThrows(PanicException.class, () -> withMath(m -> m.getBraille("Braille Code X")));
	}

	@Test
	void failsClearlyWithoutProvider() {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// A loader with no parent sees only bootstrap classes, so the test expects load to find no
		// provider; finally restores the old loader for later tests on this thread.
		thread.setContextClassLoader(new ClassLoader(null) {});
		try {
			assertTrue(assertThrows(IllegalStateException.class, MathCatFactory::load).getMessage().contains("No MathCatFactory"));
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

}
