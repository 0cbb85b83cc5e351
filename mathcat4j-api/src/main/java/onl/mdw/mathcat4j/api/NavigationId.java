/*
 * An immutable pair of a node id and an offset; Lombok's @Value supplies value-based equals.
 */
package onl.mdw.mathcat4j.api;

import lombok.Value;

import org.jspecify.annotations.NonNull;

@Value
public class NavigationId {

	@NonNull String id;
	int offset;

}
