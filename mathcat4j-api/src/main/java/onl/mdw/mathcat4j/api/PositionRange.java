/*
 * Immutable start/end pair from Lombok's @Value, with deprecated record-style accessor aliases.
 */
package onl.mdw.mathcat4j.api;

import lombok.Value;

@Value
public class PositionRange {

	int start;
	int end;

	@Deprecated
	public int start() {
		return getStart();
	}

	@Deprecated
	public int end() {
		return getEnd();
	}

}
