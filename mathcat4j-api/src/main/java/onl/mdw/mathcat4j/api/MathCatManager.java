/*
 * Runs a caller's function against a MathCat and returns that function's result.
 */
package onl.mdw.mathcat4j.api;

import java.util.function.Function;

import org.jspecify.annotations.NonNull;

public interface MathCatManager {

	<T> T run(@NonNull Function<? super @NonNull MathCat, ? extends T> mathCatFunction);

}
