package onl.mdw.mathcat4j.api;

import java.util.ServiceLoader;

import org.jspecify.annotations.NonNull;

/**
 * Service interface looked up through ServiceLoader; each implementation supplies MathCatManager
 * instances.
 */
public interface MathCatFactory {

	@NonNull MathCatManager create();

	/**
	 * Returns the first implementation that ServiceLoader finds.
	 *
	 * @throws IllegalStateException when no implementation is on the class path or module path
	 */
	static @NonNull MathCatFactory load() {
		return ServiceLoader.load(MathCatFactory.class).findFirst().orElseThrow(
				() -> new IllegalStateException("No MathCatFactory implementation found; put a MathCat engine on the class path"));
	}

}
