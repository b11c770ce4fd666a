/*
 * Loads the samples file once, in the constructor, into two lists of plain data records: sample
 * systems, and sample programs that name the systems they run on, each with its own processor,
 * terminal and memory placement. The XML is parsed with external entities turned off and its file
 * paths processed, and then the records are filled in document order.
 */
package monitor.architecture.nios2.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import monitor.Logger;
import monitor.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The sample systems and programs listed in the samples file:
 * <pre>
 * &lt;samples&gt;
 *   &lt;sample_system title=".."&gt;&lt;system_info filepath="true"&gt;..&lt;/system_info&gt;
 *     &lt;system_sof filepath="true"/&gt; &lt;system_jdi filepath="true"/&gt; &lt;doc filepath="true"/&gt; &lt;description/&gt;&lt;/sample_system&gt;
 *   &lt;sample_program title=".."&gt;&lt;description/&gt; &lt;details/&gt;
 *     &lt;system title=".." processor=".." terminal=".."&gt;&lt;memory section="text" device=".." offset="0"/&gt;&lt;/system&gt;
 *     &lt;additional_file filepath="true"&gt;..&lt;/additional_file&gt;
 *     &lt;program&gt;..a project's program element..&lt;/program&gt;&lt;/sample_program&gt;
 * &lt;/samples&gt;
 * </pre>
 * Relative file paths are taken from the samples file's directory. A missing or broken file gives
 * no samples.
 */
public class SamplesStore {

	/**
	 * Each field holds the trimmed text of a direct child element, and a child that is absent
	 * leaves its field null.
	 */
	public static class SampleSystem {
		public String systemTitle;
		public String ptfFileName;
		public String sofFileName;
		public String jdiFileName;
		public String docFileName;
		public String description;

		@Override
		public String toString() {
			return systemTitle;
		}
	}

	/**
	 * Settings for one target system; both maps are keyed by memory section name, so a repeated
	 * section keeps only its last device and offset.
	 */
	public static class SampleProgramSystemParameters {
		public String cpuDeviceName;
		public String terminalDeviceName;
		public Map<String, String> memoryDevices = new HashMap<String, String>();
		public Map<String, Long> memoryOffsets = new HashMap<String, Long>();
	}

	public static class SampleProgram {
		public String title;
		public String description;
		public String details;
		public ProgramConfig programConfig;
		/**
		 * systemTitles keeps every system element in order, duplicates included, while
		 * systemParameters keeps only the last entry for a repeated title.
		 */
		public String[] systemTitles;
		public String[] additionalFiles;
		public Map<String, SampleProgramSystemParameters> systemParameters = new HashMap<String, SampleProgramSystemParameters>();

		@Override
		public String toString() {
			return title;
		}
	}

	private final List<SampleSystem> sampleSystems = new ArrayList<SampleSystem>();
	private final List<SampleProgram> samplePrograms = new ArrayList<SampleProgram>();

	public SamplesStore(String fileName) {
		File file = new File(fileName);
		// A missing file is not an error; the lists simply stay empty.
		if (!file.isFile())
			return;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(file);
			doc.normalizeDocument();
			// This runs before any element is read, so the paths taken below have already been
			// processed.
			Util.processXMLDocFilePaths(doc, file.getAbsoluteFile().getParent(), false);
			NodeList systems = doc.getElementsByTagName("sample_system");
			for (int i = 0; i < systems.getLength(); i++) {
				Element e = (Element)systems.item(i);
				SampleSystem s = new SampleSystem();
				s.systemTitle = e.getAttribute("title");
				s.ptfFileName = text(e, "system_info");
				s.sofFileName = text(e, "system_sof");
				s.jdiFileName = text(e, "system_jdi");
				s.docFileName = text(e, "doc");
				s.description = text(e, "description");
				sampleSystems.add(s);
			}
			NodeList programs = doc.getElementsByTagName("sample_program");
			for (int i = 0; i < programs.getLength(); i++) {
				Element e = (Element)programs.item(i);
				SampleProgram p = new SampleProgram();
				p.title = e.getAttribute("title");
				p.description = text(e, "description");
				p.details = text(e, "details");
				p.programConfig = new ProgramConfig();
				p.programConfig.load(doc, e);
				// getElementsByTagName searches all descendants, not just direct children, so
				// nested elements with these names are collected too.
				NodeList extra = e.getElementsByTagName("additional_file");
				p.additionalFiles = new String[extra.getLength()];
				for (int j = 0; j < extra.getLength(); j++)
					p.additionalFiles[j] = extra.item(j).getTextContent().trim();
				NodeList forSystems = e.getElementsByTagName("system");
				p.systemTitles = new String[forSystems.getLength()];
				for (int j = 0; j < forSystems.getLength(); j++) {
					Element se = (Element)forSystems.item(j);
					SampleProgramSystemParameters params = new SampleProgramSystemParameters();
					params.cpuDeviceName = se.getAttribute("processor");
					// A missing terminal attribute gives null, whereas a missing processor
					// attribute gives the empty string from getAttribute.
					params.terminalDeviceName = se.hasAttribute("terminal") ? se.getAttribute("terminal") : null;
					NodeList memories = se.getElementsByTagName("memory");
					for (int k = 0; k < memories.getLength(); k++) {
						Element m = (Element)memories.item(k);
						params.memoryDevices.put(m.getAttribute("section"), m.getAttribute("device"));
						// Long.decode accepts decimal, 0x hex and leading-zero octal, so an offset
						// of 0x400 is stored as 1024; an absent or malformed offset throws
						// NumberFormatException.
						params.memoryOffsets.put(m.getAttribute("section"), Long.decode(m.getAttribute("offset")));
					}
					p.systemTitles[j] = se.getAttribute("title");
					p.systemParameters.put(p.systemTitles[j], params);
				}
				samplePrograms.add(p);
			}
		} catch (Exception e) {
			// Any failure ends parsing and is only logged; records added before it stay in the
			// lists, so a file that breaks partway yields a partial set.
			Logger.error("ERROR: Could not read the samples file " + fileName + ". (" + e + ")");
		}
	}

	/**
	 * Returns the internal list itself, so a caller's changes are seen by every other user of this
	 * store.
	 */
	public List<SampleSystem> getSampleSystems() {
		return sampleSystems;
	}

	public List<SampleProgram> getSamplePrograms() {
		return samplePrograms;
	}

	/**
	 * Looks only at direct children and returns the first with the name, trimmed; returns null
	 * when there is none, and callers store that null as is.
	 */
	private static String text(Element parent, String childName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(childName))
				return n.getTextContent().trim();
		return null;
	}
}
