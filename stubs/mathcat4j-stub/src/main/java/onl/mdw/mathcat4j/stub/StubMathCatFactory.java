/*
 * Stand-in for the math engine behind the MathCat interfaces, native code that can't be had here.
 * Registered for ServiceLoader in META-INF/services; each manager owns one StubMathCat and runs
 * calls on it one at a time.
 */
package onl.mdw.mathcat4j.stub;

import java.util.function.Function;

import onl.mdw.mathcat4j.api.MathCat;
import onl.mdw.mathcat4j.api.MathCatFactory;
import onl.mdw.mathcat4j.api.MathCatManager;

public class StubMathCatFactory implements MathCatFactory {

	@Override
	public MathCatManager create() {
		return new Manager();
	}

	private static final class Manager implements MathCatManager {

		private final StubMathCat mathCat = new StubMathCat();

		@Override
		public synchronized <T> T run(Function<? super MathCat, ? extends T> mathCatFunction) {
			return mathCatFunction.apply(mathCat);
		}

	}

}
