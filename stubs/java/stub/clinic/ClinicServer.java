/*
 * Requests come in through handle on the server's worker threads. A path under /img/ is served
 * from photos uploaded during this run, then from files under the images folder, and gives 404
 * when neither has the name. Any other path has its form body parsed and its name, without the
 * leading slash, routed by answer while holding the instance lock, so the data, outbox and uploads
 * are read and changed by one request at a time. A null answer gives 404, a thrown exception gives
 * 500, a JSONObject is sent as application/json and anything else as plain text.
 */
package stub.clinic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import es.raldetro.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the clinic's server: a small working replacement that answers every address in
 * Config from the seed data in stubs/data/seed.json, on the port of Config's base address. It
 * checks credentials, returns the caller's own data, and keeps what the app sends: profile and
 * password changes, badge resets, tokens, unsubscribes and uploaded pet photos change what later
 * requests return; messages, appointment requests, e-cards, password reminders and clinic requests
 * go to an outbox.
 */
public class ClinicServer {

    private static final String[] SECTIONS = {"citas", "tratamientos", "noticias", "consejos", "curiosidades"};
    private static final String[] PAYLOAD_KEYS = {"datosCitas", "datosTratamientos", "datosNoticias", "datosConsejos", "datosCuriosidades"};
    private static final String[] CLIENT_FIELDS = {"CodCli", "idclinicas", "Usuario", "NomClte", "Direccion", "Localidad", "Provincia", "Telefono"};
    private static final String[] CLINIC_FIELDS = {"Nombre", "Direccion", "Horario", "telefono", "movil", "Latitud", "Longitud", "imagenApp", "permitircitas"};

    private static ClinicServer running;
    private static HttpServer http;

    private final File stubsDir;
    private final List<JSONObject> outbox = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private JSONObject data;

    private ClinicServer(File stubsDir) throws IOException, JSONException {
        this.stubsDir = stubsDir;
        reset();
    }

    /** Back to the seed data, with an empty outbox and no uploads. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(stubsDir, "data/seed.json").toPath()), StandardCharsets.UTF_8));
        outbox.clear();
        uploads.clear();
    }

    /** Starts the server once per process, on the port of Config's base address. */
    public static synchronized ClinicServer start() throws IOException, JSONException {
        if (running == null) {
            ClinicServer server = new ClinicServer(new File(System.getProperty("myveterinary.stubs", "stubs")));
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Config.SERVER_URL).getPort()), 0);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "clinic-server");
                thread.setDaemon(true);
                return thread;
            }));
            http.start();
            running = server;
        }
        return running;
    }

    /** Stops the server, as when the network is down; start() brings it back with the seed data. */
    public static synchronized void stop() {
        if (running != null) {
            http.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Clinic stub server on " + Config.SERVER_URL + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }

    /** The live data: clinicas, clientes and tarjetas, as changed by the requests so far. */
    public synchronized JSONObject data() {
        return data;
    }

    /** What was sent to be mailed or recorded, oldest first; each entry's "tipo" says what it is. */
    public synchronized List<JSONObject> outbox() {
        return new ArrayList<>(outbox);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/img/")) {
                byte[] image = image(path.substring(path.lastIndexOf('/') + 1));
                reply(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
                return;
            }
            Map<String, String> form = parseForm(read(exchange.getRequestBody()));
            Object answer;
            synchronized (this) {
                answer = answer(path.substring(1), form);
            }
            if (answer == null) {
                reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                reply(exchange, 200, answer instanceof JSONObject ? "application/json" : "text/plain",
                        answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private Object answer(String endpoint, Map<String, String> form) throws JSONException {
        switch (endpoint) {
            case "login":
                return form.containsKey("usuario") ? login(form) : refresh(form);
            case "token":
                return result(addToken(form.get("CodCli"), form.get("idclinicas"), form.get("token"), null));
            case "token_actualiza":
                return result(addToken(form.get("CodCli"), form.get("idclinicas"), form.get("token"), form.get("tokenold")));
            case "badges":
                return result(resetBadge(form));
            case "miperfil":
                return result(perfil(form));
            case "baja": {
                JSONObject client = client(form.get("idclientes"), form.get("idclinicas"));
                if (client != null) {
                    client.put("baja", true);
                }
                return result(client != null);
            }
            case "pedir_cita":
            case "contacto":
                return result(client(form.get("idclientes"), form.get("idclinicas")) != null && record(endpoint, form));
            case "tarjetas_enviar":
                return result(client(form.get("CodCli"), form.get("idclinicas")) != null && record(endpoint, form));
            case "nueva_clinica":
                return result(record(endpoint, form));
            case "enviar_pass":
                return enviarPass(form.get("email"));
            case "tarjetas": {
                JSONArray tarjetas = data.getJSONArray("tarjetas");
                return result(true).put("total", tarjetas.length()).put("datos", tarjetas);
            }
            case "imagen_upload":
                return upload(form);
            default:
                return null;
        }
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONObject client = null;
        JSONArray clients = data.getJSONArray("clientes");
        for (int i = 0; i < clients.length(); i++) {
            JSONObject c = clients.getJSONObject(i);
            if (c.getString("Usuario").equalsIgnoreCase(form.get("usuario").trim())
                    && c.getString("password").equals(form.get("password")) && !c.optBoolean("baja")) {
                client = c;
            }
        }
        if (client == null) {
            return result("nousuario");
        }
        JSONObject clinic = clinic(client.getString("idclinicas"));
        if (clinic == null) {
            return result(false);
        }
        if (!clinic.getBoolean("app")) {
            return result("noapp").put("datos", clinic.getString("Nombre"));
        }
        if (client.getJSONArray("mascotas").length() == 0) {
            return result("nomascotas");
        }
        return payload(client);
    }

    private JSONObject refresh(Map<String, String> form) throws JSONException {
        JSONObject client = client(form.get("CodCli"), form.get("idclinicas"));
        return client == null ? result(false) : payload(client);
    }

    private JSONObject payload(JSONObject client) throws JSONException {
        JSONObject clinic = clinic(client.getString("idclinicas"));
        JSONObject answer = result(true);
        answer.put("datosCliente", copy(client, CLIENT_FIELDS));
        answer.put("datosClinica", copy(clinic, CLINIC_FIELDS));
        answer.put("datosSedes", orPlaceholder(clinic.getJSONArray("sedes"), "Alias", "Nombre", "Direccion", "Horario", "telefono", "movil", "Latitud", "Longitud"));

        JSONArray pets = client.getJSONArray("mascotas");
        JSONArray mascotas = new JSONArray();
        JSONArray[] sections = new JSONArray[SECTIONS.length];
        for (int s = 0; s < SECTIONS.length; s++) {
            sections[s] = new JSONArray();
        }
        for (int i = 0; i < pets.length(); i++) {
            JSONObject pet = pets.getJSONObject(i);
            JSONObject mascota = new JSONObject();
            for (java.util.Iterator<String> keys = pet.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!(pet.get(key) instanceof JSONArray)) {
                    mascota.put(key, pet.get(key));
                }
            }
            JSONObject badges = pet.getJSONObject("datos_badges");
            int sum = 0;
            for (java.util.Iterator<String> keys = badges.keys(); keys.hasNext(); ) {
                sum += badges.getInt(keys.next());
            }
            mascota.put("Badges", sum);
            mascotas.put(mascota);
            for (int s = 0; s < SECTIONS.length; s++) {
                sections[s].put(s < 2 ? orPlaceholder(pet.getJSONArray(SECTIONS[s]), "Fecha", "Asunto")
                        : orPlaceholder(pet.getJSONArray(SECTIONS[s]), "Fecha", "Imagen", "PDF", "Titulo", "Texto"));
            }
        }
        answer.put("datosMascotas", mascotas);
        for (int s = 0; s < SECTIONS.length; s++) {
            answer.put(PAYLOAD_KEYS[s], sections[s]);
        }
        answer.put("totalMascotas", String.valueOf(pets.length()));
        return answer;
    }

    private boolean addToken(String codCli, String idclinicas, String token, String tokenOld) throws JSONException {
        JSONObject client = client(codCli, idclinicas);
        if (client == null || token == null) {
            return false;
        }
        JSONArray tokens = client.optJSONArray("tokens");
        JSONArray kept = new JSONArray();
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            if (!tokens.getString(i).equals(tokenOld) && !tokens.getString(i).equals(token)) {
                kept.put(tokens.getString(i));
            }
        }
        client.put("tokens", kept.put(token));
        return true;
    }

    private boolean resetBadge(Map<String, String> form) throws JSONException {
        JSONObject client = client(form.get("idclientes"), form.get("idclinicas"));
        JSONObject pet = client == null ? null : pet(client, form.get("idmascotas"));
        if (pet == null || !"reset".equals(form.get("tipo")) || !pet.getJSONObject("datos_badges").has(form.get("badge"))) {
            return false;
        }
        pet.getJSONObject("datos_badges").put(form.get("badge"), 0);
        return true;
    }

    private boolean perfil(Map<String, String> form) throws JSONException {
        JSONObject client = client(form.get("CodCli"), form.get("idclinicas"));
        if (client == null) {
            return false;
        }
        if ("datos".equals(form.get("tipo"))) {
            client.put("NomClte", form.get("nombre")).put("Direccion", form.get("direccion"))
                    .put("Localidad", form.get("poblacion")).put("Provincia", form.get("provincia"))
                    .put("Telefono", form.get("movil"));
            return true;
        }
        if ("acceso".equals(form.get("tipo")) && !form.get("usuario").isEmpty() && !form.get("password").isEmpty()) {
            client.put("Usuario", form.get("usuario")).put("password", form.get("password"));
            return true;
        }
        return false;
    }

    private JSONObject enviarPass(String email) throws JSONException {
        JSONArray clients = data.getJSONArray("clientes");
        for (int i = 0; email != null && i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            if (client.getString("Usuario").equalsIgnoreCase(email.trim()) && !client.optBoolean("baja")) {
                if (!clinic(client.getString("idclinicas")).getBoolean("app")) {
                    return result("noapp");
                }
                Map<String, String> mail = new HashMap<>();
                mail.put("email", client.getString("Usuario"));
                mail.put("password", client.getString("password"));
                record("enviar_pass", mail);
                return result("app");
            }
        }
        return result("nodatos");
    }

    /** The stored file's name, now the pet's Imagen, or "0" when the photo is refused. */
    private String upload(Map<String, String> form) throws JSONException {
        JSONArray clients = data.getJSONArray("clientes");
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            JSONObject pet = pet(client, form.get("CodigoAnimal"));
            if (pet != null && client.getString("idclinicas").equals(form.get("idclinicas"))) {
                byte[] image;
                try {
                    image = Base64.getMimeDecoder().decode(form.get("imagen"));
                } catch (RuntimeException e) {
                    return "0";
                }
                if (image.length == 0) {
                    return "0";
                }
                String name = "mascota" + pet.getInt("CodigoAnimal") + "_" + (uploads.size() + 1) + ".jpg";
                uploads.put(name, image);
                pet.put("Imagen", name);
                return name;
            }
        }
        return "0";
    }

    private synchronized byte[] image(String name) throws IOException {
        if (uploads.containsKey(name)) {
            return uploads.get(name);
        }
        File file = new File(stubsDir, "images/" + name);
        return name.isEmpty() || !file.isFile() ? null : Files.readAllBytes(file.toPath());
    }

    private boolean record(String tipo, Map<String, String> form) throws JSONException {
        JSONObject entry = new JSONObject(form);
        outbox.add(entry.put("tipo", tipo));
        return true;
    }

    private JSONObject client(String codCli, String idclinicas) throws JSONException {
        JSONArray clients = data.getJSONArray("clientes");
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            if (client.getString("CodCli").equals(codCli) && client.getString("idclinicas").equals(idclinicas)
                    && !client.optBoolean("baja")) {
                return client;
            }
        }
        return null;
    }

    private JSONObject clinic(String idclinicas) throws JSONException {
        JSONArray clinics = data.getJSONArray("clinicas");
        for (int i = 0; i < clinics.length(); i++) {
            if (clinics.getJSONObject(i).getString("idclinicas").equals(idclinicas)) {
                return clinics.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject pet(JSONObject client, String codigoAnimal) throws JSONException {
        JSONArray pets = client.getJSONArray("mascotas");
        for (int i = 0; i < pets.length(); i++) {
            if (String.valueOf(pets.getJSONObject(i).getInt("CodigoAnimal")).equals(codigoAnimal)) {
                return pets.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject source, String[] fields) throws JSONException {
        JSONObject copy = new JSONObject();
        for (String field : fields) {
            copy.put(field, source.get(field));
        }
        return copy;
    }

    /** The list as it is, or one entry of empty fields, which the app reads as "none". */
    private static JSONArray orPlaceholder(JSONArray list, String... fields) throws JSONException {
        if (list.length() > 0) {
            return list;
        }
        JSONObject placeholder = new JSONObject();
        for (String field : fields) {
            placeholder.put(field, "");
        }
        return new JSONArray().put(placeholder);
    }

    private static JSONObject result(boolean ok) throws JSONException {
        return result(ok ? "ok" : "nok");
    }

    private static JSONObject result(String result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
