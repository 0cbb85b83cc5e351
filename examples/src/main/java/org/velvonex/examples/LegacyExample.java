package org.velvonex.examples;

import java.io.File;

import kotlin.Pair;
import nu.xom.Builder;
import nu.xom.Document;
import org.velvonex.bbx.legacy.LegacyBbxUpgrader;
import org.velvonex.bbx.legacy.LegacyImportReport;
import org.velvonex.bbx.legacy.V2ToBBXConverter;

/**
 * Converts the 2.x document given as the first argument to BBX, or upgrades any other document from
 * the format version given as the second argument, and prints the result and the import report.
 */
public class LegacyExample {

	public static void main(String[] args) throws Exception {
		Document doc = new Builder().build(new File(args[0]));
		LegacyImportReport report;
		if (V2ToBBXConverter.INSTANCE.isV2Document(doc)) {
			Pair<Document, LegacyImportReport> result = V2ToBBXConverter.INSTANCE.convert(doc, true);
			doc = result.getFirst();
			report = result.getSecond();
		} else {
			report = LegacyBbxUpgrader.INSTANCE.upgrade(doc, Integer.parseInt(args[1]));
		}
		System.out.println(doc.toXML());
		System.out.println("Release " + report.getRelease() + ", version " + report.getVersion());
		for (String fallback : report.getFallbacks()) {
			System.out.println("Body Text: " + fallback);
		}
	}

}
