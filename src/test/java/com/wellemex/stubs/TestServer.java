package com.wellemex.stubs;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The one local replacement server of a test JVM. Every test class shares it (port 8080) and its
 * data folder target/server-data, a copy of stubs/server/data; the server may have been started
 * from another class loader (each Robolectric sandbox has its own), hence the fixed folder.
 */
public final class TestServer {
	public static final File DATA = new File("target/server-data");
	private static boolean started;

	public static synchronized File data() throws IOException {
		if (!started) {
			if (!DATA.exists()) {
				Path from = new File("stubs/server/data").toPath();
				try (Stream<Path> files = Files.walk(from)) {
					for (Path p : (Iterable<Path>) files::iterator) {
						Files.copy(p, DATA.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			try {
				new LocalServer(DATA).start();
			} catch (BindException alreadyRunning) {
			}
			started = true;
		}
		return DATA;
	}
}
