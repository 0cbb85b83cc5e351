/*
 * Immutable node-and-offset value from Lombok's @Value; the deprecated record-style accessors
 * delegate to its generated getters.
 */
package onl.mdw.mathcat4j.api;

import lombok.Value;

import org.jspecify.annotations.NonNull;

@Value
public class NavigationNode {

	@NonNull String node;
	int offset;

	@Deprecated
	public @NonNull String node() {
		return getNode();
	}

	@Deprecated
	public int offset() {
		return getOffset();
	}

}
