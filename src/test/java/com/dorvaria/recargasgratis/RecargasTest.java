/*
 * Robolectric tests that drive the app's activities against a local Servicio: each test gets a new
 * server, started with a fixed draw and published through the "servicio" system property that the
 * activities read, then stopped with the property cleared. Replies arrive through background
 * tasks, so tests poll with esperar, which also runs the main looper; llamar seeds the server
 * directly, and shared preferences hold what a user saved earlier.
 */
package com.dorvaria.recargasgratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import servicio.Servicio;

@RunWith(RobolectricTestRunner.class)
public class RecargasTest {

	Servicio servicio;

	@Before
	public void iniciar() throws Exception {
		// Port 0 lets the system choose a free port, which url() then reports; the last prize is
		// null, which the first test expects as an empty text.
		servicio = new Servicio(0, "19/12/2026 20:00", "Recarga de $100", "100", "Juan Pérez", null);
		System.setProperty("servicio", servicio.url());
	}

	@After
	public void detener() {
		servicio.detener();
		System.clearProperty("servicio");
	}

	/**
	 * Polls up to 200 times 25 ms, about 5 seconds, idling the main looper each round so results
	 * posted from background threads, such as onPostExecute, get delivered; the final assert fails
	 * the test if the condition never held.
	 */
	static void esperar(BooleanSupplier listo) throws InterruptedException {
		for (int i = 0; i < 200 && !listo.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(listo.getAsBoolean());
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean toast(String texto) {
		// Calls equals on the expected text, so when no toast was shown yet the result is false
		// rather than an exception.
		return texto.equals(ShadowToast.getTextOfLatestToast());
	}

	static SharedPreferences preferencias() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	void llamar(String operacion) throws Exception {
		// Reading the whole body makes sure the server has handled the request before the test
		// goes on.
		try (InputStream in = new URL(servicio.url() + operacion).openStream()) {
			in.readAllBytes();
		}
	}

	static void llenar(Activity a, String nombre, String correo, String telefono) {
		((EditText) a.findViewById(R.id.etNombre)).setText(nombre);
		((EditText) a.findViewById(R.id.etCorreo)).setText(correo);
		((EditText) a.findViewById(R.id.etTelefono)).setText(telefono);
		// The spinner is left as it is, so the operator is whatever is selected.
		a.findViewById(R.id.btnRegistrar).performClick();
	}

	@Test
	public void principalMuestraElSorteoDelServicioYSinRedElGuardado() throws Exception {
		// Two entries, by users 1 and 2, give user 1 one share in two: round(10000 × 1 / 2) / 100
		// = 50.0, displayed as "50.0%".
		llamar("AgregarEntrada/1");
		llamar("AgregarEntrada/2");
		preferencias().edit().putInt("id", 1).commit();
		Principal p = Robolectric.setupActivity(Principal.class);
		esperar(() -> texto(p, R.id.tVProbabilidad).equals("50.0%"));

		// With every network removed, the first activity must keep its values and a second, new
		// one must show the same ones without reaching the server.
		shadowOf((ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
		for (Principal a : new Principal[] { p, Robolectric.setupActivity(Principal.class) }) {
			assertEquals("50.0%", texto(a, R.id.tVProbabilidad));
			assertEquals("Próximo sorteo 19/12/2026 20:00", texto(a, R.id.tVProximoSorteo));
			assertEquals("Recarga de $100", texto(a, R.id.tVPremio));
			assertEquals("Juan Pérez", texto(a, R.id.tVUltimoGanador));
			assertEquals("", texto(a, R.id.tVUltimoPremio));
		}
	}

	@Test
	public void participarPideRegistroUnaVezPorHora() throws Exception {
		Robolectric.setupActivity(Principal.class).findViewById(R.id.iVParticipar).performClick();
		assertTrue(toast("Debe registrarse, antes de poder participar en el sorteo."));

		preferencias().edit().putInt("id", 1).commit();
		// the path makes the service answer 200 without AgregarEntradaResult
		System.setProperty("servicio", servicio.url() + "ObtenerProbabilidad/1/");
		Principal p = Robolectric.setupActivity(Principal.class);
		p.findViewById(R.id.iVParticipar).performClick();
		esperar(() -> toast("No se pudo enviar la entrada."));
		assertEquals("", preferencias().getString("fechaUltimaEntrada", ""));

		System.setProperty("servicio", servicio.url());
		p.findViewById(R.id.iVParticipar).performClick();
		esperar(() -> toast("Entrada al sorteo agregada con éxito."));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(preferencias().getString("fechaUltimaEntrada", "").length() > 0);
		// Only user 1's single entry exists, so the share is 1 of 1, 100.0%.
		esperar(() -> texto(p, R.id.tVProbabilidad).equals("100.0%"));

		p.findViewById(R.id.iVParticipar).performClick();
		// Read right after the click without waiting, so this refusal comes from the saved date
		// rather than from a reply.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Favor de esperar: "));

		// without the local date, the service itself refuses with Folio 0
		preferencias().edit().remove("fechaUltimaEntrada").commit();
		p.findViewById(R.id.iVParticipar).performClick();
		esperar(() -> toast("Ya participaste hace menos de 1 hora."));
	}

	@Test
	public void facebookEInstrucciones() {
		Principal p = Robolectric.setupActivity(Principal.class);
		p.findViewById(R.id.iVFacebook).performClick();
		// Without the Facebook app installed, the click opens the page's web address.
		assertEquals("https://www.facebook.com/paginaejemplo", shadowOf(p).getNextStartedActivity().getDataString());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(p.getPackageManager()).installPackage(facebook);
		p.findViewById(R.id.iVFacebook).performClick();
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("fb://profile/000000000000000", i.getDataString());

		p.findViewById(R.id.iVInstrucciones).performClick();
		i = shadowOf(p).getNextStartedActivity();
		assertEquals(Instrucciones.class.getName(), i.getComponent().getClassName());
		WebView reglas = Robolectric.buildActivity(Instrucciones.class, i).setup().get().findViewById(R.id.wbReglas);
		// The rules are passed to the WebView with loadData, checked here by a phrase in the
		// loaded HTML.
		assertTrue(shadowOf(reglas).getLastLoadData().data.contains("Pasos a seguir"));
	}

	@Test
	public void registrarseYLuegoParticipar() throws Exception {
		Registrarse r = Robolectric.setupActivity(Registrarse.class);
		((Spinner) r.findViewById(R.id.spOperador)).setSelection(4);
		llenar(r, "Ana María", "ana@correo.example", "5512345678");
		// finish() is reached only on the success path, so isFinishing shows the non-zero ID reply
		// was handled.
		esperar(r::isFinishing);
		// The first user on an empty server gets ID 1, the list size after adding.
		assertEquals(1, preferencias().getInt("id", 0));
		assertEquals(Principal.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());

		Robolectric.setupActivity(Principal.class).findViewById(R.id.iVParticipar).performClick();
		esperar(() -> toast("Entrada al sorteo agregada con éxito."));

		// Same phone as the first registration, so the server answers ID 0.
		llenar(Robolectric.setupActivity(Registrarse.class), "Otra", "otra@correo.example", "5512345678");
		esperar(() -> toast("El número de teléfono ya está registrado."));
	}

	@Test
	public void registrarseRechazaDatosIncompletosYLlevaARecuperar() {
		Registrarse r = Robolectric.setupActivity(Registrarse.class);
		llenar(r, "", "ana@correo.example", "5512345678");
		assertTrue(toast("Debe escribir su nombre y su correo."));
		// Five characters fail the length check even though name and email are given.
		llenar(r, "Ana", "ana@correo.example", "55123");
		assertTrue(toast("El número debe tener 10 dígitos."));

		r.findViewById(R.id.btnRecuperarAcceso).performClick();
		assertEquals(Recuperar.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recuperarGuardaElIdYElArchivo() throws Exception {
		System.clearProperty("servicio");
		assertTrue(Robolectric.setupActivity(Recuperar.class).URL.startsWith("https://"));
		System.setProperty("servicio", servicio.url());
		Recuperar r = Robolectric.setupActivity(Recuperar.class);
		EditText telefono = r.findViewById(R.id.editText1);
		telefono.setText("5512345678");
		r.findViewById(R.id.btnRecuperar).performClick();
		esperar(() -> toast("El número de teléfono no se encontró."));

		// The spaces are sent as %20; the server reads the decoded path, so the stored name is
		// "Ana Ruiz".
		llamar("AgregarUsuario/Ana%20Ruiz/ana@correo.example/5512345678/Virgin%20Mobile");
		r.findViewById(R.id.btnRecuperar).performClick();
		esperar(r::isFinishing);
		assertEquals(1, preferencias().getInt("id", 0));
		// The config file must be under the app's files directory, not external storage, holding
		// id, name, email, phone and operator joined by commas.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "RecargasGratis/config").exists());
		File config = new File(r.getFilesDir(), "RecargasGratis/config");
		assertEquals("1,Ana Ruiz,ana@correo.example,5512345678,Virgin Mobile",
				new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
	}
}
