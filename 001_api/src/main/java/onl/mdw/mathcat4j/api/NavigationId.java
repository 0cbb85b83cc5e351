package onl.mdw.mathcat4j.api;

import lombok.Value;

import org.jspecify.annotations.NonNull;

@Value
public class NavigationId {

	@NonNull String id;
	int offset;

	@Deprecated
	public @NonNull String id() {
		return getId();
	}

	@Deprecated
	public int offset() {
		return getOffset();
	}

}
