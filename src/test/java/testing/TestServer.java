package testing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.server.ReplacementServer;

/** The replacement server of this test run: started once on a free port with an empty store. */
public final class TestServer {

	private static ReplacementServer server;

	private TestServer() {
	}

	public static synchronized ReplacementServer get() {
		if (server == null) {
			try {
				File data = Files.createTempDirectory("server-data").toFile();
				server = new ReplacementServer(data);
				server.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("pianolearn.server", "http://127.0.0.1:" + server.port());
		}
		return server;
	}
}
