/*
 * Declares the operations of an engine that takes MathML through setMathml and yields braille,
 * spoken and overview text. It also covers setting a rules directory and named preferences,
 * navigating by keypress, command, node id or braille position, and listing supported braille
 * codes, languages and speech styles.
 */
package onl.mdw.mathcat4j.api;

import org.jspecify.annotations.NonNull;

public interface MathCat {

	@NonNull String getVersion();

	void setRulesDir(@NonNull String rulesDir);

	@NonNull String getPreference(@NonNull String name);

	void setPreference(@NonNull String name, @NonNull String value);

	@NonNull String setMathml(@NonNull String mathml);

	default @NonNull String getBraille() {
		// Passes an empty code string to the one-argument overload, so implementations supply only
		// that overload.
		return getBraille("");
	}

	@NonNull String getBraille(@NonNull String code);

	@NonNull String getNavigationBraille();

	@NonNull String getSpokenText();

	@NonNull String getOverviewText();

	@NonNull String doNavigateKeypress(int keyCode, boolean alt, boolean control, boolean shift, boolean meta);

	@NonNull String doNavigateCommand(@NonNull String command);

	@NonNull NavigationNode getNavigationMathml();

	@NonNull NavigationId getNavigationMathmlId();

	void setNavigationNode(@NonNull String id, int offset);

	@NonNull PositionRange getBraillePosition();

	@NonNull NavigationNode getNavigationNodeFromBraillePosition(int position);

	@NonNull String[] getSupportedBrailleCodes();

	@NonNull String[] getSupportedLanguages();

	@NonNull String[] getSupportedSpeechStyles(@NonNull String language);

}
