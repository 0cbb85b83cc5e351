package org.velvonex.examples;

import java.nio.file.Files;
import java.nio.file.Path;

import onl.mdw.mathcat4j.api.MathCatFactory;

/**
 * Finds the MathCat engine through the API's ServiceLoader lookup, sets the MathML of the file given
 * as the first argument and prints what the API returns.
 */
public class ApiExample {

	public static void main(String[] args) throws Exception {
		String mathml = Files.readString(Path.of(args[0]));
		MathCatFactory.load().create().run(mathCat -> {
			System.out.println("Version: " + mathCat.getVersion());
			mathCat.setMathml(mathml);
			System.out.println("Spoken: " + mathCat.getSpokenText());
			System.out.println("Overview: " + mathCat.getOverviewText());
			System.out.println("Braille: " + mathCat.getBraille());
			System.out.println("Braille (UEB): " + mathCat.getBraille("UEB"));
			System.out.println("After key right: " + mathCat.doNavigateKeypress(39, false, false, false, false));
			System.out.println("After MoveNext: " + mathCat.doNavigateCommand("MoveNext"));
			System.out.println("Node: " + mathCat.getNavigationMathml().getNode());
			System.out.println("Node id: " + mathCat.getNavigationMathmlId().getId());
			System.out.println("Braille position: " + mathCat.getBraillePosition());
			return null;
		});
	}

}
