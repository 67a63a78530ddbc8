/*
 * A stand-in for the tracking platform's web service, which commands the trackers and can't be
 * had here. It holds the devices read from a data file (devices.properties beside this file),
 * answers the methods that the app calls, GET /Method?Param=value..., and serves any other GET
 * from a folder of files (the ad images).
 *
 * Start: java stubs/PlatformServer.java [port] [devices file] [files folder]
 * (defaults: 8088, stubs/devices.properties, stubs/ads)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PlatformServer {
	private static final String[] SETTINGS = {"bmd", "sos1", "sos2", "sos3", "dhb", "centerPhone", "clock",
			"uploadTime", "workTime", "langTime", "remove", "led"};
	/** Command type to the setting that its value replaces; "" for a command that changes none. */
	private static final Map<String, String> COMMANDS = new HashMap<String, String>();
	static {
		String[] pairs = {"UPLOAD", "uploadTime", "WHITELIST1", "bmd", "REMOVE", "remove", "LED", "led",
				"CENTER", "centerPhone", "S2", "centerPhone", "SOS", "sos", "S8", "sos", "LZ", "langTime",
				"S82", "workTime", "REMIND", "clock", "PHB", "dhb",
				"MONITOR", "", "POWEROFF", "", "S83", "", "R8", "", "R1", ""};
		for (int i = 0; i < pairs.length; i += 2) {
			COMMANDS.put(pairs[i], pairs[i + 1]);
		}
	}

	private final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();
	/** Command id to the id of the device it was sent to. */
	private final Map<String, String> commands = new HashMap<String, String>();
	private final Path files;
	private int nextCommandId = 1000;
	private HttpServer server;

	public PlatformServer(Path devicesFile, Path files) throws IOException {
		this.files = files.toAbsolutePath().normalize();
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(devicesFile, StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		for (String key : properties.stringPropertyNames()) {
			String[] idField = key.split("\\.", 2);
			devices.computeIfAbsent(idField[0], k -> new HashMap<String, String>()).put(idField[1], properties.getProperty(key));
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		Path devicesFile = Paths.get(args.length > 1 ? args[1] : "stubs/devices.properties");
		Path files = Paths.get(args.length > 2 ? args[2] : "stubs/ads");
		new PlatformServer(devicesFile, files).start(port);
		System.out.println("Platform stand-in listening on http://127.0.0.1:" + port + "/");
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> p = query(exchange.getRequestURI().getRawQuery());
		String reply;
		switch (name) {
			case "GetDeviceStatus":
				reply = status(devices.get(p.get("DeviceID")));
				break;
			case "GetDeviceSetInfo":
				reply = setInfo(devices.get(p.get("DeviceID")));
				break;
			case "SendCommandByAPP":
				reply = sendCommand(p.get("DeviceID"), p.get("CommandType"), p.get("Paramter"));
				break;
			case "GetResponse":
				reply = response(commands.get(p.get("CommandID")));
				break;
			default:
				serveFile(exchange, name);
				return;
		}
		send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
	}

	private String status(Map<String, String> device) {
		if (device == null) {
			return "{\"state\":1}";
		}
		return "{\"state\":0" + field(device, "status") + field(device, "warnTxt") + field(device, "warnTime") + "}";
	}

	private String setInfo(Map<String, String> device) {
		if (device == null) {
			return "{\"state\":1}";
		}
		StringBuilder reply = new StringBuilder("{\"state\":0");
		for (String setting : SETTINGS) {
			reply.append(field(device, setting));
		}
		return reply.append("}").toString();
	}

	/** -1 unknown device, -2 offline device, -4 unknown command type; else the new command's id. */
	private String sendCommand(String deviceId, String type, String value) {
		Map<String, String> device = devices.get(deviceId);
		if (device == null) {
			return "-1";
		}
		if (!Boolean.parseBoolean(device.get("online"))) {
			return "-2";
		}
		String setting = COMMANDS.get(type);
		if (setting == null) {
			return "-4";
		}
		if (setting.equals("sos")) {
			String[] sos = value.split(",", -1);
			for (int i = 0; i < 3; i++) {
				device.put("sos" + (i + 1), i < sos.length ? sos[i] : "");
			}
		} else if (setting.equals("workTime")) {
			device.put(setting, value.substring(value.indexOf('-') + 1));
		} else if (!setting.isEmpty()) {
			device.put(setting, value);
		}
		String commandId = String.valueOf(nextCommandId++);
		commands.put(commandId, deviceId);
		return commandId;
	}

	private String response(String deviceId) {
		if (deviceId == null) {
			return "{\"state\":2002}";
		}
		boolean answers = Boolean.parseBoolean(devices.get(deviceId).get("answers"));
		return "{\"state\":0,\"isResponse\":" + (answers ? 1 : 0) + "}";
	}

	private void serveFile(HttpExchange exchange, String name) throws IOException {
		Path file = files.resolve(name).normalize();
		if (!file.startsWith(files) || !Files.isRegularFile(file)) {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, Files.readAllBytes(file));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** ,"key":"value" with the value as a JSON string. */
	private static String field(Map<String, String> device, String key) {
		String value = device.getOrDefault(key, "");
		return ",\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> p = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				p.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		}
		return p;
	}
}
