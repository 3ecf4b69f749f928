/*
 * Stand-in for the map engine (not the engine itself, and not its compiled map format): a map
 * file here is a Java properties file with an input card and an output card (see MCard) and
 * numbered map properties such as 165 and 167. Paths in it are relative to its folder. run()
 * drives the cards' adapters through the calls the engine makes and hands the input card's data
 * unchanged to the output card; it does no transformation.
 */
package com.ibm.websphere.dtx.dtxpi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class MMap extends MBase {

	private static final AtomicInteger instances = new AtomicInteger();

	private final File folder;
	private final Properties spec = new Properties();

	public MMap(String path) throws MException {
		super(0);
		File mapFile = new File(path).getAbsoluteFile();
		folder = mapFile.getParentFile();
		try (InputStream in = new FileInputStream(mapFile)) {
			spec.load(in);
		} catch (IOException e) {
			throw new MException(-1, "Cannot load map " + path + ": " + e.getMessage());
		}
		setTextProperty(100, 0, mapFile.getPath());
		setIntegerProperty(101, 0, instances.incrementAndGet());
		for (String name : spec.stringPropertyNames()) {
			if (name.matches("\\d+"))
				setProperty(this, Integer.parseInt(name), spec.getProperty(name));
		}
		if (spec.getProperty("167") != null)
			setTextProperty(167, 0, resolve(spec.getProperty("167")).getPath());
	}

	/**
	 * Does nothing in this stub and ignores the config argument, whereas the engine's
	 * initializeAPI sets up the API before any map can be loaded.
	 */
	public static void initializeAPI(String config) {
	}

	/**
	 * Empty here, whereas the engine's terminateAPI shuts the API down once no more maps are run.
	 */
	public static void terminateAPI() {
	}

	/**
	 * Empty here, so a map is never freed, whereas the engine's unload releases the map instance
	 * and its resources.
	 */
	public void unload() {
	}

	/** Runs the map; properties 0 and 1 then hold its return code and message. */
	public void run() throws MException {
		MCard in = new MCard(this, spec, "input.", 14);
		MCard out = new MCard(this, spec, "output.", 16);
		int rc = 0;
		String message = "Map completed successfully";
		try {
			byte[] data = source(in);
			target(out, in, data);
			for (MCard card : new MCard[] { in, out }) {
				if (card.begun) {
					card.begun = false;
					card.adapter.endTransaction(card.connection, 0);
					check(card, "endTransaction", 0);
				}
			}
		} catch (Exception e) {
			rc = e instanceof MException && ((MException) e).getRC() != 0 ? ((MException) e).getRC() : -2;
			message = e.getMessage() != null ? e.getMessage() : e.toString();
			for (MCard card : new MCard[] { out, in })
				quietly(() -> abort(card));
		}
		for (MCard card : new MCard[] { out, in })
			quietly(() -> release(card));
		setIntegerProperty(0, 0, rc);
		setTextProperty(1, 0, message);
	}

	private byte[] source(MCard card) throws Exception {
		byte[] given = card.file == null ? new byte[0] : Files.readAllBytes(resolve(card.file).toPath());
		if (card.adapterPackage == null)
			return given;
		if (card.context == 15 && !listens(card.adapterPackage))
			throw new MException(-20, "The adapter does not support listening");
		start(card, given, null);
		begin(card, 1);
		if (card.context == 15) {
			card.adapter.setObjectProperty(316, 0, new MMessageCollection());
			while (true) {
				check(card, "listen", card.adapter.listen(card.connection));
				if (card.adapter.getIntegerProperty(324, 0) > 0)
					break;
				Thread.sleep(100);
			}
		}
		check(card, "get", card.adapter.get(card.connection));
		return card.adapter.getOutputStream().toByteArray();
	}

	private void target(MCard card, MCard source, byte[] data) throws Exception {
		if (card.adapterPackage == null) {
			Files.write(resolve(card.file).toPath(), data);
			return;
		}
		start(card, data, source);
		begin(card, 3);
		card.adapter.put(card.connection);
		check(card, "put", 0);
	}

	/** Creates the adapter and its connection, validates the adapter and connects. */
	private void start(MCard card, byte[] data, MCard source) throws Exception {
		Class<?> adapterClass = Class.forName(card.adapterPackage + ".MAdapterImpl");
		Constructor<?> create = adapterClass.getDeclaredConstructor(MCard.class, long.class);
		create.setAccessible(true);
		card.adapter = (MAdapter) create.newInstance(card, 0L);
		card.adapter.card = card;
		card.adapter.getInputStream().write(data);
		if (card.command != null)
			card.adapter.setTextProperty(318, 0, card.command);
		card.adapter.setIntegerProperty(305, 0, card.context);
		for (Map.Entry<Integer, String> property : card.properties.entrySet())
			setProperty(card.adapter, property.getKey(), property.getValue());
		card.adapter.validateProperties();
		check(card, "validateProperties", 0);
		card.started = true;
		if (shares(card, source)) {
			card.connection = source.connection;
			card.sharedConnection = true;
		} else {
			Class<?> connectionClass;
			try {
				connectionClass = Class.forName(card.adapterPackage + ".MConnectionImpl");
			} catch (ClassNotFoundException none) {
				connectionClass = null;
			}
			if (connectionClass != null) {
				Constructor<?> open = connectionClass.getDeclaredConstructor(long.class);
				open.setAccessible(true);
				card.connection = (MConnection) open.newInstance(0L);
				card.connection.connect(card.adapter);
				check(card, "connect", 0);
			}
		}
	}

	/** Notifies the start of the get or put and begins the transaction. */
	private static void begin(MCard card, int event) throws Exception {
		card.adapter.onNotify(event, 0, null);
		check(card, "onNotify", 0);
		card.adapter.beginTransaction(card.connection);
		card.begun = true;
		check(card, "beginTransaction", 0);
	}

	/** Whether the output card may use the input card's connection, as the engine shares them. */
	private static boolean shares(MCard card, MCard source) throws Exception {
		return source != null && source.connection != null && card.adapterPackage.equals(source.adapterPackage)
				&& card.adapter.compareConnection(source.connection) == 0
				&& card.adapter.validateConnection(source.connection) == 0;
	}

	private void abort(MCard card) throws Exception {
		if (!card.started)
			return;
		card.adapter.onNotify(8, 0, null);
		if (card.begun) {
			card.begun = false;
			card.adapter.endTransaction(card.connection, 1);
		}
	}

	private void release(MCard card) throws Exception {
		if (card.adapter == null)
			return;
		quietly(() -> card.adapter.onNotify(card.context == 16 ? 4 : 2, 0, null));
		if (card.connection != null && !card.sharedConnection)
			quietly(() -> card.connection.disconnect());
		card.adapter.onNotify(9, 0, null);
	}

	/** Ends the map with the adapter's return code, or with rc when rc is negative. */
	private static void check(MCard card, String call, int rc) throws MException {
		int code = card.adapter.getIntegerProperty(0, 0);
		if (code != 0)
			throw new MException(code, card.adapter.getTextProperty(1, 0));
		if (rc < 0) {
			String text = card.adapter.getTextProperty(1, 0);
			throw new MException(rc, text != null ? text : call + " returned " + rc);
		}
	}

	private static boolean listens(String adapterPackage) throws Exception {
		Class<?> settings;
		try {
			settings = Class.forName(adapterPackage + ".MAdapterSettingsImpl");
		} catch (ClassNotFoundException none) {
			return true;
		}
		Constructor<?> create = settings.getDeclaredConstructor();
		create.setAccessible(true);
		return ((MAdapterSettings) create.newInstance()).getListener() != 0;
	}

	private static void setProperty(MBase target, int id, String value) throws MException {
		if (value.matches("-?\\d+"))
			target.setIntegerProperty(id, 0, Integer.parseInt(value));
		else
			target.setTextProperty(id, 0, value);
	}

	private File resolve(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(folder, path);
	}

	private interface Step {
		void run() throws Exception;
	}

	private static void quietly(Step step) {
		try {
			step.run();
		} catch (Exception ignored) {
		}
	}
}
