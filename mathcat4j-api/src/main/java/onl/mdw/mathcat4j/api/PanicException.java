/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package onl.mdw.mathcat4j.api;

import org.jspecify.annotations.NonNull;

public class PanicException extends RuntimeException {

	public PanicException(@NonNull String message) {
		super(message);
	}

}
