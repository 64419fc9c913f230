/*
 * Stand-in for the app's web server, run by the tests and the start command in the same JVM as
 * Robolectric. It listens on localhost (port from the system property stub.port, 18080 unless
 * told otherwise), the url_* strings of res/values point at it, and it answers every endpoint from
 * its data file stubs/server/data.json: it checks logins and password changes, gives a user's
 * routes as rows for the routes table, gives a route's points of sale with what hangs on them
 * plus the shared lists, stores uploaded photos under target/stub-server/uploads, numbers the
 * transmitted payloads and records the tracking report and the alerts. Every posted form is
 * recorded under its path so tests can read it back with received(). refuse(path, text) makes the
 * server refuse every later post to that path with that text, the way the endpoint answers its own
 * refusals (handle_upload with status 400, the others with 200). Password changes live in memory
 * only, and so does a version set by releaseVersion(); reset() reloads the data file and forgets what was recorded and the refusals.
 *
 * Robolectric loads this class again in each of its sandbox class loaders (one per SDK and
 * graphics or looper mode). All state sits in static fields of the copy that the system class
 * loader holds: a sandbox copy hands each public call on to that copy, so every test sees the
 * same server, data and records. If that copy can't be reached the calling copy keeps its own
 * state, and when it then finds the port already bound by another copy, start() leaves that one
 * serving and only says so on stderr.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	/** Relative to the project root, the working directory of Maven runs. */
	public static final String DATA_FILE = "stubs/server/data.json";
	private static final File UPLOAD_DIR = new File("target/stub-server/uploads").getAbsoluteFile();

	private static HttpServer server;
	private static boolean portTaken;
	/** The data file's content; change_password writes new passwords into its users. */
	private static JSONObject data;
	private static final Map<String, List<Map<String, String>>> received = new HashMap<>();
	/** Number of payloads accepted by parse_json since the last reset. */
	private static int loads;
	/** Refusal texts set by refuse(), by path. */
	private static final Map<String, String> refusals = new HashMap<>();

	/** The copy of this class in the system class loader, or null when this is that copy. */
	private static final Class<?> HOME = findHome();

	public static synchronized void start() {
		if (HOME != null) {
			callHome("start");
			return;
		}
		if (data == null)
			reset();
		if (server != null || portTaken)
			return;

		int port = Integer.getInteger("stub.port", 18080);
		try {
			final HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			s.createContext("/", StubServer::handle);
			// The dispatcher thread takes its daemon flag from the thread that starts it, so
			// starting from a daemon thread keeps the server from holding the JVM open.
			Thread starter = new Thread(s::start, "stub-server-start");
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
		} catch (BindException e) {
			portTaken = true;
			System.err.println("StubServer: el puerto " + port + " ya está en uso; se deja el servidor que lo ocupa");
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException("StubServer: no se pudo iniciar en el puerto " + port, e);
		}
	}

	/** Reloads the data file, forgets every recorded form and empties the upload folder. */
	public static synchronized void reset() {
		if (HOME != null) {
			callHome("reset");
			return;
		}
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new RuntimeException("StubServer: no se pudo leer " + new File(DATA_FILE).getAbsolutePath(), e);
		}
		received.clear();
		refusals.clear();
		loads = 0;
		File[] files = UPLOAD_DIR.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		UPLOAD_DIR.mkdirs();
	}

	/** The forms posted to an endpoint path such as "parse_json", oldest first. */
	@SuppressWarnings("unchecked")
	public static synchronized List<Map<String, String>> received(String path) {
		if (HOME != null)
			return (List<Map<String, String>>) callHome("received", path);
		List<Map<String, String>> forms = received.get(path.replaceAll("^/+", ""));
		return forms == null ? new ArrayList<>() : new ArrayList<>(forms);
	}

	/** Until the next reset, posts to an endpoint path such as "parse_json" are refused with text. */
	public static synchronized void refuse(String path, String text) {
		if (HOME != null) {
			callHome("refuse", path, text);
			return;
		}
		refusals.put(path.replaceAll("^/+", ""), text);
	}

	/** Until the next reset, the server's current app version is this one, as after a release. */
	public static synchronized void releaseVersion(String version) {
		if (HOME != null) {
			callHome("releaseVersion", version);
			return;
		}
		try {
			data.getJSONObject("app").put("version", version);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static File uploadDir() {
		return UPLOAD_DIR;
	}

	private static Class<?> findHome() {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		if (StubServer.class.getClassLoader() == system)
			return null;
		try {
			// The home copy needs org.json from the same loader, as on the test class path.
			Class.forName("org.json.JSONObject", false, system);
			return Class.forName(StubServer.class.getName(), true, system);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	private static Object callHome(String method, String... args) {
		try {
			Class<?>[] types = new Class<?>[args.length];
			Arrays.fill(types, String.class);
			return HOME.getMethod(method, types).invoke(null, (Object[]) args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	// ------------------------------------------------------------------ dispatch

	private static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "text/plain; charset=UTF-8";
		String body;
		try {
			String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
			Map<String, String> form = readForm(ex);
			synchronized (StubServer.class) {
				received.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
				if (refusals.containsKey(path)) {
					body = refusals.get(path);
					if (path.equals("handle_upload"))
						status = 400;
				} else switch (path) {
					case "login":
						type = "application/json; charset=UTF-8";
						body = login(form).toString();
						break;
					case "change_password":
						body = changePassword(form);
						break;
					case "sync_rutas":
						body = routes(form);
						break;
					case "sync_general":
						type = "application/json; charset=UTF-8";
						body = general(form).toString();
						break;
					case "handle_upload":
						body = upload(form);
						if (body != null) {
							status = 400;
						} else {
							body = "0";
						}
						break;
					case "parse_json":
						body = parseJson(form);
						break;
					case "tracking":
					case "location_alert":
					case "fake_checkin_alert":
						body = "0";
						break;
					default:
						status = 404;
						body = "No existe " + path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = e.toString();
		}

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		// -1 tells HttpServer there is no body; 0 would mean chunked.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Query string and URL-encoded body together, decoded with the charset the request names. */
	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		String charset = "UTF-8";
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null)
			for (String part : contentType.split(";"))
				if (part.trim().toLowerCase().startsWith("charset="))
					charset = part.trim().substring("charset=".length());

		Map<String, String> form = new LinkedHashMap<>();
		addPairs(form, ex.getRequestURI().getRawQuery(), charset);
		addPairs(form, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset);
		return form;
	}

	private static void addPairs(Map<String, String> form, String text, String charset) throws IOException {
		if (text == null)
			return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
		}
	}

	// ------------------------------------------------------------------ endpoints

	private static JSONObject login(Map<String, String> form) throws JSONException {
		JSONObject answer = new JSONObject();
		JSONObject users = new JSONObject();
		JSONObject user = findUser(form.get("username"));

		if (user == null) {
			users.put("error", "El usuario ingresado no existe");
		} else if (!user.getString("password").equals(form.get("password"))) {
			users.put("error", "La contraseña ingresada es incorrecta");
		} else {
			users.put("id", user.getInt("id"));
			users.put("fullname", user.getString("fullname"));
			users.put("rol_id", user.getInt("rol_id"));
			users.put("has_single_checkin", user.getInt("has_single_checkin"));

			JSONArray alerts = new JSONArray();
			for (JSONObject a : list("alerts"))
				if (a.getInt("user_id") == user.getInt("id"))
					alerts.put(new JSONObject().put("id", a.getInt("id")).put("subject", a.getString("subject")).put("body", a.getString("body")));
			if (alerts.length() > 0)
				answer.put("alerts", alerts);

			JSONObject app = data.getJSONObject("app");
			if (!app.getString("version").equals(form.get("app_version")))
				answer.put("update_available", new JSONObject()
						.put("url", app.getString("update_url"))
						.put("has_to_transmit", app.getBoolean("update_has_to_transmit")));
		}
		answer.put("users", users);
		return answer;
	}

	/** "0" once the new password is kept, otherwise the reason. */
	private static String changePassword(Map<String, String> form) throws JSONException {
		JSONObject user = findUser(form.get("txtUsuario"));
		String newpass = form.get("newpass");
		if (user == null)
			return "El usuario no existe";
		if (!user.getString("password").equals(form.get("txtPassword")))
			return "La contraseña actual es incorrecta";
		if (newpass == null || newpass.isEmpty())
			return "Debe ingresar la nueva contraseña";
		user.put("password", newpass);
		return "0";
	}

	/** One row per route of the user, each the posted insert prefix plus (id, 'name'). */
	private static String routes(Map<String, String> form) throws JSONException {
		String ins = form.containsKey("ins") ? form.get("ins") : "";
		List<String> rows = new ArrayList<>();
		for (JSONObject r : list("routes"))
			if (String.valueOf(r.getInt("user_id")).equals(form.get("user_id")))
				rows.add(ins + "(" + r.getInt("id") + ", '" + r.getString("name").replace("'", "''") + "')");
		return String.join("<br />", rows);
	}

	/**
	 * The route's points of sale and the rows that hang on them, with the shared lists whole. Names
	 * and phones of node users come from the users, exhibitor names from the exhibitors and
	 * supplier tag names from the suppliers.
	 */
	private static JSONObject general(Map<String, String> form) throws JSONException {
		JSONObject answer = new JSONObject();

		JSONArray nodes = new JSONArray();
		Set<Integer> nodeIds = new HashSet<>();
		for (JSONObject n : list("nodes"))
			if (String.valueOf(n.getInt("id_ruta")).equals(form.get("route_id"))) {
				nodes.put(n);
				nodeIds.add(n.getInt("id"));
			}
		answer.put("nodes", nodes);

		JSONArray nodesUsers = new JSONArray();
		for (JSONObject nu : ofNodes("nodes_users", nodeIds)) {
			JSONObject u = findById("users", "id", nu.getInt("user_id"));
			nodesUsers.put(new JSONObject().put("node_id", nu.getInt("node_id")).put("user_id", u.getInt("id"))
					.put("fullname", u.getString("fullname")).put("phone", u.getString("phone"))
					.put("rol_id", u.getInt("rol_id")).put("rol", u.getString("rol")));
		}
		answer.put("nodes_users", nodesUsers);

		JSONArray exhibitorNodes = new JSONArray();
		for (JSONObject en : ofNodes("exhibitor_nodes", nodeIds)) {
			JSONObject e = new JSONObject(en.toString());
			e.put("name", findById("exhibitors", "id", en.getInt("exhibitor_id")).getString("name"));
			exhibitorNodes.put(e);
		}
		answer.put("exhibitor_nodes", exhibitorNodes);

		answer.put("nodes_forms", new JSONArray(ofNodes("nodes_forms", nodeIds)));
		answer.put("nodes_targets", new JSONArray(ofNodes("nodes_targets", nodeIds)));
		answer.put("tags_inactives", new JSONArray(ofNodes("tags_inactives", nodeIds)));

		for (String shared : new String[] {"clusters", "justifications", "brands", "exhibitors", "exhibitor_states",
				"forms", "forms_tags", "tags", "custom_values", "suppliers"})
			answer.put(shared, data.getJSONArray(shared));

		JSONArray supplierTags = new JSONArray();
		for (JSONObject st : list("suppliers_tags"))
			supplierTags.put(new JSONObject().put("supplier_id", st.getInt("supplier_id")).put("tag_id", st.getInt("tag_id"))
					.put("name", findById("suppliers", "id", st.getInt("supplier_id")).getString("name")));
		answer.put("suppliers_tags", supplierTags);

		return answer;
	}

	/** Stores the Base64 image under its file name; null on success, else the reason. */
	private static String upload(Map<String, String> form) throws IOException {
		String image = form.get("image");
		String filename = form.get("filename");
		if (image == null || image.isEmpty() || filename == null || new File(filename).getName().isEmpty())
			return "Faltan la imagen o el nombre del archivo";
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(image);
		} catch (IllegalArgumentException e) {
			return "La imagen no está en Base64";
		}
		UPLOAD_DIR.mkdirs();
		Files.write(new File(UPLOAD_DIR, new File(filename).getName()).toPath(), bytes);
		return null;
	}

	/**
	 * The payload is a run of JSON objects each followed by a comma; it is accepted when it reads
	 * as a list of objects, and then numbered.
	 */
	private static String parseJson(Map<String, String> form) {
		String payload = form.get("data");
		if (payload == null || payload.trim().isEmpty())
			return "No se recibieron datos";
		String list = payload.trim();
		if (list.endsWith(","))
			list = list.substring(0, list.length() - 1);
		try {
			JSONArray items = new JSONArray("[" + list + "]");
			for (int i = 0; i < items.length(); i++)
				items.getJSONObject(i);
		} catch (JSONException e) {
			return "Los datos recibidos no son válidos: " + e.getMessage();
		}
		loads++;
		return "Cod. de Carga: " + loads;
	}

	// ------------------------------------------------------------------ data

	private static List<JSONObject> list(String section) throws JSONException {
		JSONArray arr = data.getJSONArray(section);
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++)
			items.add(arr.getJSONObject(i));
		return items;
	}

	private static List<JSONObject> ofNodes(String section, Set<Integer> nodeIds) throws JSONException {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject item : list(section))
			if (nodeIds.contains(item.getInt("node_id")))
				items.add(item);
		return items;
	}

	private static JSONObject findById(String section, String key, int id) throws JSONException {
		for (JSONObject item : list(section))
			if (item.getInt(key) == id)
				return item;
		throw new JSONException(section + " sin " + key + " " + id);
	}

	private static JSONObject findUser(String username) throws JSONException {
		for (JSONObject u : list("users"))
			if (u.getString("username").equals(username))
				return u;
		return null;
	}
}
