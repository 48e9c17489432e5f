/*
 * Recovers an existing account by phone number. The user types a 10-character number, and the
 * RecuperarByTelefono task queries the JSON web service with it. On a nonzero ID, the activity
 * stores that ID under "id" in default shared preferences, the key Principal reads at startup. It
 * also writes the account fields to a local config file and returns to Principal. The background
 * task fills the activity's fields and onPostExecute reads them on the UI thread, while Cancel
 * also goes back to Principal.
 */
package com.dorvaria.recargasgratis;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Recuperar extends Activity {

	/**
	 * The base endpoint is built once per activity instance, and the phone number is added to it
	 * on each request. The system property "servicio" can replace the default host.
	 */
	String URL = System.getProperty("servicio", "https://servicio.example/JSON/Servicio.svc/")
			+ "RecuperarByTelefono/";

	String nombre, correo, telefono, operador;

	int StatusCode = 0;

	/**
	 * Stays 0 until a reply is parsed; a 0 after a successful reply means no account matched.
	 */
	Integer id = 0;

	Boolean isActive = true;

	ImageView btnRecuperar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the screen on while this activity's window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recuperar_acceso);
		
		ImageView btnCancelar = findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Recuperar.this, Principal.class);
				startActivity(i);
				finish();
			}
		});

		btnRecuperar = findViewById(R.id.btnRecuperar);

		btnRecuperar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etTelefono = findViewById(R.id.editText1);

				telefono = etTelefono.getText().toString();

				// Only the character count is checked, not that the text is numeric. For example,
				// "55 1234 567" is 11 characters and is rejected.
				if (etTelefono.length() != 10) {
					Mensaje("El número debe tener 10 dígitos.");
				} else {
					
						new RecuperarByTelefono().execute();
				}

			}
		});

	}

	/**
	 * Writes sBody to RecargasGratis/<sFileName> under the app's internal files directory,
	 * creating the folder first. FileWriter truncates the file, so each call replaces its content,
	 * and an I/O failure is shown as a toast instead of being thrown.
	 */
	public void CrearArchivo(String sFileName, String sBody) {
		try {
			File root = new File(getFilesDir(), "RecargasGratis");
			if (!root.exists()) {
				root.mkdirs();
			}
			File archivo = new File(root, sFileName);
			FileWriter writer = new FileWriter(archivo);
			writer.append(sBody);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			Mensaje(e.getMessage());
		}
	}

	/**
	 * Encodes only spaces, so "Juan Perez" becomes "Juan%20Perez"; other characters pass through
	 * unchanged.
	 */
	public static String ReemplazarEspacion(String cadena) {
		cadena = cadena.replace(" ", "%20");

		return cadena;
	}

	public void Mensaje(String texto) {
		Toast.makeText(this.getApplicationContext(), texto, Toast.LENGTH_LONG).show();
	}

	public class RecuperarByTelefono extends AsyncTask<String, Void, String> {

		public RecuperarByTelefono() {

		}

		@Override
		protected String doInBackground(String... params) {
			// telefono is the raw field text, added to the path as it was typed.
			String url = URL + telefono;
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-type", "application/json");
				HttpResponse response = httpClient.execute(request);

				StatusCode = response.getStatusLine().getStatusCode();
				if (StatusCode == 200) {
					HttpEntity responseEntity = response.getEntity();

					StringBuilder builder = new StringBuilder();
					InputStream stream = responseEntity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					reader.close();
					httpClient.getConnectionManager().shutdown();

					String resultado = builder.toString();
					JSONObject mainObject = new JSONObject(resultado);
					JSONObject uniObject = mainObject.getJSONObject("RecuperarByTelefonoResult");

					// telefono is replaced below by the server's stored number, and that value is
					// what goes into the config file.
					id = Integer.valueOf(uniObject.getString("ID"));
					// Using String.valueOf on get() turns a JSON null into the text "null" instead
					// of throwing.
					nombre = String.valueOf(uniObject.get("Nombre"));
					correo = String.valueOf(uniObject.get("Correo"));
					telefono = String.valueOf(uniObject.get("Telefono"));
					operador = String.valueOf(uniObject.get("Operador"));
					return resultado;
				}

			} catch (NullPointerException e) {
				Log.w("Error NullPointerException", e.getMessage());
			} catch (JSONException ex) {
				Log.w("Error JsonException", ex.getMessage());
				ex.printStackTrace();
			} catch (IllegalStateException ex) {
				Log.w("Error IllegalStateException", ex.getMessage());
				ex.printStackTrace();
			} catch (IOException ex) {
				Log.w("Error IOException", ex.getMessage());
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				if (id == 0) {
					Mensaje("El número de teléfono no se encontró.");
				} else {
					// The id must be stored before Principal starts, because Principal reads it
					// only in onCreate. commit writes synchronously, so the value is present when
					// the new activity starts.
					PreferenceManager.getDefaultSharedPreferences(Recuperar.this).edit().putInt("id", id).commit();
					// The config line joins id,nombre,correo,telefono,operador with commas, in
					// that order.
					CrearArchivo("config",
							id + ","
							+ nombre + ","
							+ correo + ","
							+ telefono + ","
							+ operador);

					Mensaje("Se ha recueperado la información con éxito.");

					Intent i = new Intent(Recuperar.this, Principal.class);
					startActivity(i);
					finish();
				}
			} else {
				// Reached on a status other than 200 or any caught exception, since doInBackground
				// then returns null.
				Mensaje("No se pudo recuperar la información.");
			}
		}
	}
}
