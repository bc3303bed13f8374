/*
 * Starts one local delivery head on a port the system picks and copies the classpath
 * moa.properties into a temporary file that the moa.config system property names. It then
 * overrides a few keys in that file. set rewrites the whole file on each change, and parse builds
 * DOM input for the tests.
 */
package valrito;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import zkopf.ZkopfServer;

/**
 * Starts the delivery head stand-in on a free port and points a test configuration at it.
 */
public class TestSupport {

	private static Properties config;
	private static File configFile;

	public static synchronized void setUp() throws Exception {
		// Only the first call does this work; later calls, from any test class, reuse the running
		// server and the same file.
		if (config == null) {
			ZkopfServer zkopf = new ZkopfServer(new File("stubs/zkopf/directory.xml"), 0);
			config = new Properties();
			config.load(TestSupport.class.getResourceAsStream("/moa.properties"));
			configFile = File.createTempFile("moa", ".properties");
			configFile.deleteOnExit();
			System.setProperty("moa.config", configFile.getPath());
			set("ZUSEurl", "http://localhost:" + zkopf.getPort() + "/zkopf");
			set("sync.MaxWaitTime", "1");
			set("PreferredServers", "http://zs-preferred.example/zuse");
		}
	}

	/**
	 * Needs setUp first, because config and configFile are only assigned there.
	 */
	public static void set(String key, String value) throws IOException {
		config.setProperty(key, value);
		try (FileOutputStream out = new FileOutputStream(configFile)) {
			config.store(out, null);
		}
	}

	public static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because the tests look nodes up by namespace and local
		// name.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
