/*
 * Stand-in for the math engine behind the MathCat interfaces, native code that can't be had here.
 * Every answer is computed from the MathML last set: speech and overview from the text of its leaf
 * elements, braille from that text by a small character table for Nemeth or UEB, and navigation
 * that moves between the leaf elements by their id (ids are assigned where the MathML has none).
 */
package onl.mdw.mathcat4j.stub;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import onl.mdw.mathcat4j.api.MathCat;
import onl.mdw.mathcat4j.api.NavigationId;
import onl.mdw.mathcat4j.api.NavigationNode;
import onl.mdw.mathcat4j.api.PanicException;
import onl.mdw.mathcat4j.api.PositionRange;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class StubMathCat implements MathCat {

	private static final String LETTERS = "⠁⠃⠉⠙⠑⠋⠛⠓⠊⠚⠅⠇⠍⠝⠕⠏⠟⠗⠎⠞⠥⠧⠺⠭⠽⠵";
	private static final String NEMETH_DIGITS = "⠴⠂⠆⠒⠲⠢⠖⠶⠦⠔";
	private static final Map<String, Map<Character, String>> SYMBOLS = Map.of(
			"Nemeth", Map.of('+', "⠬", '-', "⠤", '=', "⠀⠨⠅⠀", '(', "⠷", ')', "⠾", '/', "⠌", '×', "⠈⠡", '.', "⠨"),
			"UEB", Map.of('+', "⠐⠖", '-', "⠐⠤", '=', "⠐⠶", '(', "⠐⠣", ')', "⠐⠜", '/', "⠸⠌", '×', "⠐⠦", '.', "⠲"));
	private static final Map<String, String> WORDS = Map.of(
			"+", "plus", "-", "minus", "=", "equals", "(", "open paren", ")", "close paren", "/", "divided by", "×", "times");
	private static final Map<String, String> COMMANDS = Map.of(
			"35", "MoveEnd", "36", "MoveStart", "37", "MovePrevious", "39", "MoveNext");

	private final Map<String, String> preferences = new HashMap<>(
			Map.of("Language", "en", "SpeechStyle", "ClearSpeak", "BrailleCode", "Nemeth"));
	private final List<Element> leaves = new ArrayList<>();
	private int current;
	private int offset;

	@Override
	public String getVersion() {
		// A fixed string in this stub; the real engine returns its own version.
		return "0.1.0-stand-in";
	}

	@Override
	public void setRulesDir(String rulesDir) {
		// Only stored as the RulesDir preference here, while the real engine loads its speech and
		// braille rules from that directory.
		preferences.put("RulesDir", rulesDir);
	}

	@Override
	public String getPreference(String name) {
		String value = preferences.get(name);
		if (value == null) {
			throw new PanicException("Unknown preference: " + name);
		}
		return value;
	}

	@Override
	public void setPreference(String name, String value) {
		preferences.put(name, value);
	}

	@Override
	public String setMathml(String mathml) {
		Element math;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			var builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			math = builder.parse(new InputSource(new StringReader(mathml))).getDocumentElement();
		} catch (Exception e) {
			throw new PanicException("Cannot parse MathML: " + e.getMessage());
		}
		if (!"math".equals(math.getLocalName())) {
			throw new PanicException("Not MathML: the root element is " + math.getTagName());
		}
		leaves.clear();
		NodeList elements = math.getElementsByTagName("*");
		for (int i = -1; i < elements.getLength(); i++) {
			Element element = i < 0 ? math : (Element) elements.item(i);
			if (!element.hasAttribute("id")) {
				element.setAttribute("id", "n" + (i + 1));
			}
			if (element.getElementsByTagName("*").getLength() == 0) {
				leaves.add(element);
			}
		}
		current = 0;
		offset = 0;
		return serialize(math);
	}

	@Override
	public String getBraille(String code) {
		return leaves().stream().map(leaf -> braille(leaf, code)).collect(Collectors.joining());
	}

	@Override
	public String getNavigationBraille() {
		return braille(leaves().get(current), "");
	}

	@Override
	public String getSpokenText() {
		// Speech here ignores the Language and SpeechStyle preferences, naming each leaf or giving
		// a fixed word for an operator, where the real engine applies the speech rules of the
		// chosen style.
		return leaves().stream().map(StubMathCat::speech).filter(word -> !word.isEmpty()).collect(Collectors.joining(" "));
	}

	@Override
	public String getOverviewText() {
		return leaves().stream().map(StubMathCat::text).collect(Collectors.joining());
	}

	@Override
	public String doNavigateKeypress(int keyCode, boolean alt, boolean control, boolean shift, boolean meta) {
		// The alt, control, shift and meta flags are ignored here and only four keys are mapped;
		// the real engine gives modified arrow keys other commands.
		String command = COMMANDS.get(String.valueOf(keyCode));
		if (command == null) {
			throw new PanicException("No navigation for key " + keyCode);
		}
		return doNavigateCommand(command);
	}

	@Override
	public String doNavigateCommand(String command) {
		int last = leaves().size() - 1;
		switch (command) {
			case "MoveStart" -> current = 0;
			case "MoveEnd" -> current = last;
			case "MoveNext" -> current = Math.min(current + 1, last);
			case "MovePrevious" -> current = Math.max(current - 1, 0);
			default -> throw new PanicException("Unknown navigation command: " + command);
		}
		offset = 0;
		return speech(leaves.get(current));
	}

	@Override
	public NavigationNode getNavigationMathml() {
		return new NavigationNode(serialize(leaves().get(current)), offset);
	}

	@Override
	public NavigationId getNavigationMathmlId() {
		return new NavigationId(leaves().get(current).getAttribute("id"), offset);
	}

	@Override
	public void setNavigationNode(String id, int offset) {
		for (int i = 0; i < leaves().size(); i++) {
			if (leaves.get(i).getAttribute("id").equals(id)) {
				current = i;
				this.offset = offset;
				return;
			}
		}
		throw new PanicException("No navigable node with id " + id);
	}

	@Override
	public PositionRange getBraillePosition() {
		int start = 0;
		for (int i = 0; i < current; i++) {
			start += braille(leaves().get(i), "").length();
		}
		return new PositionRange(start, start + braille(leaves().get(current), "").length());
	}

	@Override
	public NavigationNode getNavigationNodeFromBraillePosition(int position) {
		int start = 0;
		for (Element leaf : leaves()) {
			int end = start + braille(leaf, "").length();
			if (position >= start && position < end) {
				return new NavigationNode(serialize(leaf), position - start);
			}
			start = end;
		}
		throw new PanicException("Braille position " + position + " is outside the braille");
	}

	@Override
	public String[] getSupportedBrailleCodes() {
		return SYMBOLS.keySet().stream().sorted().toArray(String[]::new);
	}

	@Override
	public String[] getSupportedLanguages() {
		return new String[] {"en"};
	}

	@Override
	public String[] getSupportedSpeechStyles(String language) {
		// A fixed list here; the real engine lists the styles its rules provide for the language.
		return "en".equals(language) ? new String[] {"ClearSpeak", "SimpleSpeak"} : new String[0];
	}

	private List<Element> leaves() {
		if (leaves.isEmpty()) {
			throw new PanicException("No MathML has been set");
		}
		return leaves;
	}

	private static String text(Element leaf) {
		return leaf.getTextContent().trim();
	}

	private static String speech(Element leaf) {
		return WORDS.getOrDefault(text(leaf), text(leaf));
	}

	/** Braille of a leaf's text; an empty code means the BrailleCode preference. */
	private String braille(Element leaf, String code) {
		String brailleCode = code.isEmpty() ? getPreference("BrailleCode") : code;
		Map<Character, String> symbols = SYMBOLS.get(brailleCode);
		if (symbols == null) {
			throw new PanicException("Unsupported braille code: " + brailleCode);
		}
		StringBuilder braille = new StringBuilder();
		boolean inNumber = false;
		for (char c : text(leaf).toCharArray()) {
			boolean digit = c >= '0' && c <= '9';
			if (c >= 'a' && c <= 'z') {
				braille.append(LETTERS.charAt(c - 'a'));
			} else if (c >= 'A' && c <= 'Z') {
				braille.append('⠠').append(LETTERS.charAt(c - 'A'));
			} else if (digit && brailleCode.equals("UEB")) {
				braille.append(inNumber ? "" : "⠼").append(LETTERS.charAt((c - '0' + 9) % 10));
			} else if (digit) {
				braille.append(NEMETH_DIGITS.charAt(c - '0'));
			} else if (symbols.containsKey(c)) {
				braille.append(symbols.get(c));
			} else {
				throw new PanicException("No " + brailleCode + " braille for '" + c + "'");
			}
			inNumber = digit;
		}
		return braille.toString();
	}

	private static String serialize(Node node) {
		try {
			var transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new PanicException("Cannot write MathML: " + e.getMessage());
		}
	}

}
