/*
 * Loads the four plug-ins' plugin.xml files and one inline contribution into a standalone Eclipse
 * extension registry, then installs it as the default. The order matters: loading happens once in
 * @BeforeClass, before any test calls CommandRegistry.getInstance or
 * CommandFilterRegistry.getInstance. The tests then compare the encode and filter maps those
 * registries build against the expected classes.
 */
package org.welsalor.atools.streamlink.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welsalor.atools.command.extention.CommandInfo;
import org.welsalor.atools.command.extention.CommandRegistry;
import org.welsalor.atools.command.filter.extention.CommandFilterInfo;
import org.welsalor.atools.command.filter.extention.CommandFilterRegistry;

/**
 * The four plug-ins' plugin.xml files in one extension registry, as the IDE joins them.
 */
public class ContributionsTest {

	/**
	 * Package prefix shared by all the expected class names.
	 */
	private static final String DEMO = "org.welsalor.atools.";

	@BeforeClass
	public static void loadPluginXmlFiles() throws Exception {
		// The same object is the registry's master token and the token of every addContribution;
		// the registry accepts contributions only with a matching token.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		// The relative paths resolve against the working directory, so tests must run from a
		// project folder beside 001_atools and 002_command.
		add(registry, token, "org.welsalor.atools", "../001_atools/plugin.xml");
		add(registry, token, "org.welsalor.atools.digitalalbum.demo", "../002_command/plugin.xml");
		add(registry, token, "org.welsalor.atools.ffmpeg.demo", "../003_command/plugin.xml");
		add(registry, token, "org.welsalor.atools.streamlink.demo", "../004_demo/plugin.xml");
		// Priority: a higher number than a kept entry's loses, a lower one wins.
		add(registry, token, "test.priority", new ByteArrayInputStream(("<plugin>"
				+ "<extension point=\"org.welsalor.atools.commands\">"
				+ "<command category=\"x\" encode=\"h264 - libopenh264 (Demo)\" priority=\"5\" class=\"" + DEMO
				+ "internal.command.NullConverter\"/>"
				+ "<command category=\"x\" encode=\"digitalalbum - slideshow\" priority=\"0\" class=\"" + DEMO
				+ "internal.command.NullConverter\"/>"
				+ "</extension></plugin>").getBytes(StandardCharsets.UTF_8)));
		// Code that asks RegistryFactory for the default registry now gets the one built here.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	private static void add(IExtensionRegistry registry, Object token, String bundle, String file) throws IOException {
		add(registry, token, bundle, new FileInputStream(file));
	}

	private static void add(IExtensionRegistry registry, Object token, String bundle, InputStream xml) {
		// addContribution returns false if the XML is rejected; the bundle name becomes the
		// failure message.
		assertTrue(bundle, registry.addContribution(xml, ContributorFactorySimple.createContributor(bundle), false,
				bundle, null, token));
	}

	@Test
	public void encodesComeFromTheCommandsExtensionPointWithTheLowestPriority() {
		Map<String, String> classes = new TreeMap<>();
		for (Map.Entry<String, CommandInfo> entry : CommandRegistry.getInstance().getEncodeToCommandInfos().entrySet()) {
			CommandInfo info = entry.getValue();
			// Each map key must equal the encode stored in its own CommandInfo.
			assertEquals(entry.getKey(), info.getEncode());
			// Category, priority and class are joined into one string, so a single map comparison
			// checks all three.
			classes.put(entry.getKey(), info.getCategory() + " " + info.getPriority() + " "
					+ info.getCommand().getClass().getName());
		}
		Map<String, String> expected = new TreeMap<>();
		expected.put("digitalalbum - slideshow", "x 0 " + DEMO + "internal.command.NullConverter");
		expected.put("h264 - libopenh264 (Demo)",
				"ffmpeg 1 " + DEMO + "ffmpeg.demo.internal.command.FFMpegConverterFactoryDemo$OpenH264ConverterDemo");
		expected.put("streamlink - streaming (Demo)",
				"streamlink 1 " + DEMO + "streamlink.demo.internal.command.StreamlinkFactoryDemo$StreamingDownloaderDemo");
		assertEquals(expected, classes);
	}

	@Test
	public void filtersComeFromTheCommandFiltersExtensionPoint() {
		Map<String, String> classes = new TreeMap<>();
		for (Map.Entry<String, CommandFilterInfo> entry : CommandFilterRegistry.getInstance()
				.getFilterToCommandFilterInfos().entrySet()) {
			assertEquals("", entry.getValue().getExclusion());
			// The filters are nested classes, and getSimpleName drops the outer factory class from
			// their names.
			classes.put(entry.getKey(), entry.getValue().getCommandFilter().getClass().getSimpleName());
		}
		Map<String, String> expected = new TreeMap<>();
		expected.put("flare", "FlareFilter");
		expected.put("flare reverse", "FlareReverseFilter");
		expected.put("snow", "SnowFilter");
		expected.put("snow large", "SnowLargeFilter");
		assertEquals(expected, classes);
	}
}
