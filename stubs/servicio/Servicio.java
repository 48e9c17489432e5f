// Stand-in for the raffle's JSON web service (.../JSON/Servicio.svc/), which can't be had here:
// the operations the app calls, as GET on 127.0.0.1, each answer wrapped as {"<Operation>Result": {...}}.
// Users and entries stay in memory while it runs; the draw is the configuration given when it starts.
package servicio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Servicio {

	static final String RUTA = "/JSON/Servicio.svc/";

	final HttpServer server;
	final String fechaProximoSorteo, premio, cantidad, ultimoGanador, ultimoPremio;

	// {nombre, correo, telefono, operador}; the ID is the place in the list plus one
	final List<String[]> usuarios = new ArrayList<>();
	final List<Integer> entradas = new ArrayList<>();
	final Map<Integer, Long> ultimaEntrada = new HashMap<>();

	public Servicio(int puerto, String fechaProximoSorteo, String premio, String cantidad, String ultimoGanador,
			String ultimoPremio) throws IOException {
		this.fechaProximoSorteo = fechaProximoSorteo;
		this.premio = premio;
		this.cantidad = cantidad;
		this.ultimoGanador = ultimoGanador;
		this.ultimoPremio = ultimoPremio;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		server.createContext(RUTA, this::atender);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + RUTA;
	}

	public void detener() {
		server.stop(0);
	}

	synchronized void atender(HttpExchange h) throws IOException {
		String[] p = h.getRequestURI().getPath().substring(RUTA.length()).split("/");
		JSONObject r = new JSONObject();
		int codigo = 200;
		try {
			switch (p[0]) {
			case "ObtenerProbabilidad": {
				int id = Integer.parseInt(p[1]);
				long mias = entradas.stream().filter(e -> e == id).count();
				r.put("Porcentaje", entradas.isEmpty() ? 0 : Math.round(10000.0 * mias / entradas.size()) / 100.0);
				r.put("FechaProximoSorteo", fechaProximoSorteo);
				r.put("Premio", premio);
				r.put("Cantidad", cantidad);
				r.put("UltimoGanador", ultimoGanador == null ? JSONObject.NULL : ultimoGanador);
				r.put("UltimoPremio", ultimoPremio == null ? JSONObject.NULL : ultimoPremio);
				break;
			}
			case "AgregarEntrada": {
				int id = Integer.parseInt(p[1]);
				long ahora = System.currentTimeMillis();
				Long ultima = ultimaEntrada.get(id);
				if (ultima != null && ahora - ultima < 3600000) {
					r.put("Folio", 0);
				} else {
					entradas.add(id);
					ultimaEntrada.put(id, ahora);
					r.put("Folio", entradas.size());
				}
				break;
			}
			case "RecuperarByTelefono": {
				int id = buscar(p[1]);
				Object[] u = id == 0 ? new Object[] { JSONObject.NULL, JSONObject.NULL, JSONObject.NULL, JSONObject.NULL }
						: usuarios.get(id - 1);
				r.put("ID", id).put("Nombre", u[0]).put("Correo", u[1]).put("Telefono", u[2]).put("Operador", u[3]);
				break;
			}
			case "AgregarUsuario":
				if (buscar(p[3]) != 0) {
					r.put("ID", 0);
				} else {
					usuarios.add(new String[] { p[1], p[2], p[3], p[4] });
					r.put("ID", usuarios.size());
				}
				break;
			default:
				codigo = 404;
			}
			r = new JSONObject().put(p[0] + "Result", r);
		} catch (JSONException | RuntimeException e) {
			codigo = 400;
		}
		byte[] cuerpo = r.toString().getBytes(StandardCharsets.UTF_8);
		h.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		h.sendResponseHeaders(codigo, cuerpo.length);
		try (OutputStream os = h.getResponseBody()) {
			os.write(cuerpo);
		}
	}

	int buscar(String telefono) {
		for (int i = 0; i < usuarios.size(); i++) {
			if (usuarios.get(i)[2].equals(telefono)) {
				return i + 1;
			}
		}
		return 0;
	}
}
