package onl.mdw.mathcat4j.api;

import org.jspecify.annotations.NonNull;

/**
 * Service interface looked up through ServiceLoader; each implementation supplies MathCatManager
 * instances.
 */
public interface MathCatFactory {

	@NonNull MathCatManager create();

}
