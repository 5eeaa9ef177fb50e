// A stand-in replacement for the app's server: keeps its state in memory, seeded from stubs/server/data.
// Start from the project root: java -cp <test classes>:<nanohttpd jar>:<gson jar> stubserver.StubServer [port, default 8080]
// Base URL: http://127.0.0.1:<port>/panel/ ; tests start it in-process on the port that SettingsApp.BASEURL names (the pom reserves one).
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

public class StubServer extends NanoHTTPD {

	public static class Account {
		public String email, password, firstName, lastName, agentPostalCode, agentPromoCode, agentSex, codename;
		public int agentBirthYear, agentRange = 10, points, agentRealizedJobs, agentAcceptedJobs, showStats = 1;
		public Integer agentPreferredShopId;
		public double balance, agentMoneyThisYear, agentMoneyEver;
		public transient List<String> pushIds = new ArrayList<>();
	}

	public static class Job {
		public int jobId, placeId;
		public Account agent;
		public LocalDateTime timeout;
		public JsonArray answers;
		public final Map<String, byte[]> files = new LinkedHashMap<>();
	}

	public record Message(String email, String text) {}

	private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final int[] TRESHOLDS = {0, 100, 250, 500};
	private static final String[] RANKS = {"Nowicjusz", "Agent", "Starszy agent", "Ekspert"};
	private static final List<String> OPEN = List.of("login", "remind", "check-email", "text-block", "register");
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

	private final File dataDir;
	private final LocalDateTime started = LocalDateTime.now();
	private List<Account> accounts;
	private final Map<String, Account> tokens = new HashMap<>();
	private final Map<Integer, JsonObject> places = new LinkedHashMap<>();
	private final List<Job> bookings = new ArrayList<>();
	private final List<Job> finished = new ArrayList<>();
	private final List<Message> messages = new ArrayList<>();
	private final List<String> crashReports = new ArrayList<>();
	private int nextJobId = 5001;

	public StubServer(int port, File dataDir) throws IOException {
		super("127.0.0.1", port);
		this.dataDir = dataDir;
		reset();
		for (JsonElement e : JsonParser.parseString(read("places.json")).getAsJsonArray())
			places.put(e.getAsJsonObject().get("agent_task_place_id").getAsInt(), e.getAsJsonObject());
	}

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/server/data"));
		s.start(SOCKET_READ_TIMEOUT, false);
		System.out.println("StubServer: " + s.baseUrl());
	}

	/** Back to the seed accounts, with no logins, bookings, finished jobs, messages or reports. */
	public synchronized void reset() throws IOException {
		accounts = new ArrayList<>(Arrays.asList(GSON.fromJson(read("accounts.json"), Account[].class)));
		tokens.clear();
		bookings.clear();
		finished.clear();
		messages.clear();
		crashReports.clear();
		nextJobId = 5001;
	}

	public String baseUrl() { return "http://127.0.0.1:" + getListeningPort() + "/panel/"; }

	public synchronized Account account(String email) {
		return accounts.stream().filter(a -> a.email.equalsIgnoreCase(email == null ? "" : email.trim())).findFirst().orElse(null);
	}

	public synchronized List<Job> bookings() { return new ArrayList<>(bookings); }
	public synchronized List<Job> finishedJobs() { return new ArrayList<>(finished); }
	public synchronized List<Message> messages() { return new ArrayList<>(messages); }
	public synchronized List<String> crashReports() { return new ArrayList<>(crashReports); }

	@Override
	public synchronized Response serve(IHTTPSession s) {
		String uri = s.getUri();
		try {
			if (s.getMethod() == Method.PUT && uri.startsWith("/panel/")) return acra(s);
			if (s.getMethod() == Method.GET && uri.startsWith("/panel/public/files/preffered_shop_logo/"))
				return file(new File(dataDir, "logos/" + new File(uri).getName()), "image/png");
			if (s.getMethod() != Method.POST || !uri.startsWith("/panel/mobile/"))
				return json(Response.Status.NOT_FOUND, err("Nie znaleziono: " + uri));
			// Text parts are UTF-8 whatever charset the request names (the app's client says US-ASCII).
			s.getHeaders().computeIfPresent("content-type", (k, v) -> v.replaceAll(";\\s*charset=[^;]*", "") + "; charset=UTF-8");
			Map<String, String> files = new HashMap<>();
			s.parseBody(files);
			@SuppressWarnings("deprecation") Map<String, String> p = s.getParms();
			String name = uri.substring("/panel/mobile/".length());
			Account a = tokens.get(p.getOrDefault("login_key", ""));
			if (a == null && !OPEN.contains(name)) {
				JsonObject r = err("Sesja wygasła. Zaloguj się ponownie.");
				r.addProperty("error_code", 9);
				return json(Response.Status.OK, r);
			}
			bookings.removeIf(b -> b.timeout.isBefore(LocalDateTime.now()));
			if (name.equals("get-question-file")) {
				File f = new File(dataDir, "images/" + num(p.get("question_file_id")) + ".jpg");
				return f.isFile() ? file(f, "image/jpeg") : file(new File(f.getPath().replace(".jpg", ".png")), "image/png");
			}
			return json(Response.Status.OK, call(name, p, files, a));
		} catch (Exception e) {
			return json(Response.Status.INTERNAL_ERROR, err("Błąd serwera: " + e));
		}
	}

	private JsonObject call(String name, Map<String, String> p, Map<String, String> files, Account a) throws IOException {
		String email = p.getOrDefault("email", "").trim();
		switch (name) {
		case "login": {
			Account x = account(email);
			if (x == null || !x.password.equals(p.get("password"))) return err("Nieprawidłowy adres e-mail lub hasło.");
			String rid = p.getOrDefault("registration_id", "-");
			if (!rid.isEmpty() && !rid.equals("-") && !x.pushIds.contains(rid)) x.pushIds.add(rid);
			return obj("login_key", login(x));
		}
		case "remind":
			return account(email) == null ? err("Nie znaleziono konta o adresie " + email + ".") : obj("response", "1");
		case "check-email":
			return obj("response", email.matches(EMAIL) && account(email) == null ? "1" : "0");
		case "text-block":
			return "am_regulations".equals(p.get("key")) ? obj("data", read("terms.html")) : err("Nie znaleziono tekstu.");
		case "register":
			return register(p, email);
		case "register-gcm": {
			String rid = p.getOrDefault("registration_id", "").trim();
			if (rid.isEmpty()) return err("Brak identyfikatora rejestracji.");
			if (!a.pushIds.contains(rid)) a.pushIds.add(rid);
			return obj("response", "1");
		}
		case "tasks":
		case "tasks-push":
			return tasks(a, p);
		case "task-place":
		case "get-job": {
			JsonObject place = places.get(num(p.get("task_place_id")));
			if (place == null) return err("Nie znaleziono zadania.");
			return name.equals("get-job") ? book(a, place, p) : job(place, a, p, true);
		}
		case "free-job": {
			Job b = myBooking(a, p.get("job_id"));
			if (b == null) return err("Nie masz rezerwacji tego zadania.");
			bookings.remove(b);
			return obj("response", "1");
		}
		case "finish-job":
			return finish(a, p, files);
		case "refresh":
			return obj("data", stats(a));
		case "dictionary":
			return "preferred_shop".equals(p.get("name")) ? obj("data", JsonParser.parseString(read("shops.json"))) : err("Nieznany słownik.");
		case "cashout": {
			if (!email.matches(EMAIL)) return err("Podaj poprawny adres e-mail konta PayPal.");
			if (!a.password.equals(p.get("password"))) return err("Nieprawidłowe hasło.");
			double amount;
			try {
				amount = Double.parseDouble(p.getOrDefault("amount", "").trim().replace(',', '.'));
			} catch (NumberFormatException e) {
				return err("Nieprawidłowa kwota.");
			}
			if (!(amount > 0)) return err("Kwota wypłaty musi być większa od zera.");
			if (amount > a.balance + 0.001) return err("Kwota wypłaty przekracza stan konta.");
			a.balance = round(a.balance - amount);
			return obj("response", "1", "balance", money(a.balance));
		}
		case "send-mail": {
			String text = p.getOrDefault("text", "").trim();
			if (text.isEmpty()) return err("Wiadomość nie może być pusta.");
			messages.add(new Message(a.email, text));
			return obj("response", "1");
		}
		default:
			return err("Nieznane wywołanie: " + name);
		}
	}

	private JsonObject register(Map<String, String> p, String email) {
		String pass = p.getOrDefault("password", ""), first = p.getOrDefault("first_name", "").trim(), last = p.getOrDefault("last_name", "").trim();
		if (!email.matches(EMAIL)) return err("Nieprawidłowy adres e-mail.");
		if (account(email) != null) return err("Konto z tym adresem e-mail już istnieje.");
		if (pass.length() < 8) return err("Hasło musi mieć co najmniej 8 znaków.");
		if (first.isEmpty() || last.isEmpty()) return err("Podaj imię i nazwisko.");
		if (!p.getOrDefault("agent_postal_code", "").matches("\\d{2}-\\d{3}")) return err("Nieprawidłowy kod pocztowy.");
		if (!"1".equals(p.get("consent"))) return err("Wymagana jest akceptacja regulaminu.");
		Account x = new Account();
		x.email = email;
		x.password = pass;
		x.firstName = first;
		x.lastName = last;
		x.agentPostalCode = p.get("agent_postal_code");
		x.agentPromoCode = p.getOrDefault("agent_promo_code", "");
		x.agentSex = p.getOrDefault("agent_sex", "N");
		x.agentBirthYear = num(p.get("agent_birth_year"));
		x.codename = "Agent " + (100 + accounts.size());
		accounts.add(x);
		return obj("login_key", login(x), "agent_nickname", x.codename);
	}

	private JsonObject tasks(Account a, Map<String, String> p) {
		int status = num(p.getOrDefault("agent_job_status", "0"));
		if (status == 0 && gps(p) == null) {
			JsonObject r = err("no_gps");
			r.addProperty("error", 1);
			return r;
		}
		JsonArray jobs = new JsonArray();
		for (JsonObject place : places.values()) {
			JsonObject j = job(place, a, p, false);
			int s = j.get("agent_job_status").getAsInt();
			boolean show = status != 0 ? s == status : s == 1 || s == 0 && j.get("location_job_available").getAsInt() == 1
					&& (!j.has("distance") || j.get("distance").getAsDouble() <= a.agentRange);
			if (show) jobs.add(j);
		}
		return obj("jobs", jobs, "response_data", obj("agent_range", a.agentRange));
	}

	/** The place as a job seen by agent a: dates from the seed's offsets, status, booking and distance. */
	private JsonObject job(JsonObject place, Account a, Map<String, String> p, boolean withQuestions) {
		JsonObject j = place.deepCopy();
		int id = j.get("agent_task_place_id").getAsInt();
		j.remove("ends_in_hours");
		j.remove("starts_in_hours");
		j.remove("questions");
		j.addProperty("task_end_date_time", DT.format(started.plusHours(place.get("ends_in_hours").getAsLong())));
		LocalDateTime start = start(place);
		if (start != null) {
			j.addProperty("date_start", start.toLocalDate().toString());
			j.addProperty("hour_start", start.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")));
		}
		TreeSet<Integer> types = new TreeSet<>();
		for (JsonElement q : place.getAsJsonArray("questions")) types.add(q.getAsJsonObject().get("type").getAsInt());
		j.add("task_question_types", GSON.toJsonTree(types));
		Job held = held(id);
		Job done = done(a, id);
		Job mine = held != null && held.agent == a ? held : done;
		j.addProperty("agent_job_status", mine == null ? 0 : mine == held ? 1 : 2);
		j.addProperty("location_job_available", held == null ? 1 : 0);
		if (mine != null) j.addProperty("job_id", mine.jobId);
		if (mine != null && mine == held) j.addProperty("job_reservation_timeout", DT.format(held.timeout));
		double[] g = gps(p);
		if (g != null && place.has("place_lat"))
			j.addProperty("distance", Math.round(km(g[0], g[1], place.get("place_lat").getAsDouble(), place.get("place_lon").getAsDouble()) * 100) / 100.0);
		if (withQuestions) j.add("questions", place.get("questions").deepCopy());
		return j;
	}

	private JsonObject book(Account a, JsonObject place, Map<String, String> p) {
		int id = place.get("agent_task_place_id").getAsInt();
		Job held = held(id);
		if (held != null && held.agent != a) return err("To zadanie zarezerwował już inny agent.");
		if (done(a, id) != null) return err("To zadanie zostało już przez Ciebie wykonane.");
		LocalDateTime start = start(place);
		if (start != null && start.isAfter(LocalDateTime.now())) return err("To zadanie nie jest jeszcze dostępne.");
		if (held == null) {
			held = new Job();
			held.jobId = nextJobId++;
			held.placeId = id;
			held.agent = a;
			held.timeout = LocalDateTime.now().plusHours(24);
			bookings.add(held);
		}
		return job(place, a, p, true);
	}

	private JsonObject finish(Account a, Map<String, String> p, Map<String, String> files) throws IOException {
		Job b = myBooking(a, p.get("job_id"));
		if (b == null) return err("Nie masz rezerwacji tego zadania.");
		JsonArray answers;
		try {
			answers = JsonParser.parseString(p.getOrDefault("answers", "")).getAsJsonArray();
		} catch (RuntimeException e) {
			return err("Nieprawidłowy format odpowiedzi.");
		}
		Map<Integer, JsonElement> byId = new HashMap<>();
		for (JsonElement e : answers) byId.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().get("answer"));
		JsonObject place = places.get(b.placeId);
		Map<String, String> photos = new LinkedHashMap<>();
		for (JsonElement e : place.getAsJsonArray("questions")) {
			JsonObject q = e.getAsJsonObject();
			String key = "file_" + q.get("id").getAsInt();
			JsonElement ans = byId.get(q.get("id").getAsInt());
			if (ans == null || ans.isJsonNull()) return err("Brak odpowiedzi na pytanie: " + q.get("question").getAsString());
			// NanoHTTPD 2.3.1 renames the n-th file part (n >= 1) of a request to its name + n.
			for (int n = 0; n <= files.size() && !photos.containsKey(key); n++)
				if (files.containsKey(key + (n == 0 ? "" : n))) photos.put(key, files.get(key + (n == 0 ? "" : n)));
			if (q.get("type").getAsInt() == 12 && ans.isJsonPrimitive() && ans.getAsString().equals("1") && !photos.containsKey(key))
				return err("Brak zdjęcia do pytania: " + q.get("question").getAsString());
		}
		for (Map.Entry<String, String> f : photos.entrySet()) b.files.put(f.getKey(), Files.readAllBytes(new File(f.getValue()).toPath()));
		b.answers = answers;
		bookings.remove(b);
		finished.add(b);
		double prize = place.get("job_prize").getAsDouble();
		a.points += place.get("job_points").getAsInt();
		a.balance = round(a.balance + prize);
		a.agentMoneyThisYear = round(a.agentMoneyThisYear + prize);
		a.agentMoneyEver = round(a.agentMoneyEver + prize);
		a.agentRealizedJobs++;
		return obj("response", "1");
	}

	private JsonObject stats(Account a) {
		int level = 0;
		while (level + 1 < TRESHOLDS.length && a.points >= TRESHOLDS[level + 1]) level++;
		return obj("codename", a.codename, "first_name", a.firstName, "last_name", a.lastName, "email", a.email,
				"agent_postal_code", a.agentPostalCode, "agent_range", a.agentRange, "points", a.points,
				"agent_points_tresholds", Arrays.stream(TRESHOLDS).mapToObj(String::valueOf).collect(Collectors.joining(";")),
				"agent_points_to_level", level + 1 < TRESHOLDS.length ? TRESHOLDS[level + 1] - a.points : 0,
				"agent_rank_name", RANKS[level], "balance", money(a.balance), "agent_money_this_year", money(a.agentMoneyThisYear),
				"agent_money_ever", money(a.agentMoneyEver), "agent_realized_jobs", a.agentRealizedJobs,
				"agent_accepted_jobs", a.agentAcceptedJobs, "show_stats", a.showStats, "agent_preferred_shop_id", a.agentPreferredShopId);
	}

	private Response acra(IHTTPSession s) throws IOException, ResponseException {
		String auth = s.getHeaders().get("authorization");
		if (auth == null || !auth.startsWith("Basic ")) return json(Response.Status.UNAUTHORIZED, err("Brak autoryzacji."));
		Map<String, String> files = new HashMap<>();
		s.parseBody(files);
		String body = files.containsKey("content") ? Files.readString(new File(files.get("content")).toPath()) : "";
		try {
			JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			return json(Response.Status.BAD_REQUEST, err("Raport nie jest obiektem JSON."));
		}
		crashReports.add(body);
		return json(Response.Status.CREATED, obj("ok", true, "id", String.valueOf(crashReports.size())));
	}

	private Job myBooking(Account a, String jobId) {
		return bookings.stream().filter(b -> b.agent == a && String.valueOf(b.jobId).equals(jobId)).findFirst().orElse(null);
	}

	/** The booking on the place, whoever holds it. */
	private Job held(int placeId) {
		return bookings.stream().filter(b -> b.placeId == placeId).findFirst().orElse(null);
	}

	/** Agent a's finished job at the place. */
	private Job done(Account a, int placeId) {
		return finished.stream().filter(b -> b.placeId == placeId && b.agent == a).findFirst().orElse(null);
	}

	private LocalDateTime start(JsonObject place) {
		return place.has("starts_in_hours") ? started.plusHours(place.get("starts_in_hours").getAsLong()) : null;
	}

	private String login(Account x) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, x);
		return token;
	}

	private static double[] gps(Map<String, String> p) {
		try {
			return new double[] {Double.parseDouble(p.get("gps_lat")), Double.parseDouble(p.get("gps_lon"))};
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static double round(double v) { return Math.round(v * 100) / 100.0; }

	private static String money(double v) { return String.format(java.util.Locale.ROOT, "%.2f", v); }

	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
		return o;
	}

	private static JsonObject err(String message) { return obj("error_message", message); }

	private String read(String name) throws IOException { return Files.readString(new File(dataDir, name).toPath()); }

	private static Response json(Response.Status status, JsonObject body) {
		return newFixedLengthResponse(status, "application/json; charset=UTF-8", body.toString());
	}

	private Response file(File f, String mime) throws IOException {
		if (!f.isFile()) return json(Response.Status.NOT_FOUND, err("Nie znaleziono pliku."));
		byte[] bytes = Files.readAllBytes(f.toPath());
		return newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(bytes), bytes.length);
	}
}
