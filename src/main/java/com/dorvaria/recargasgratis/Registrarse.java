/*
 * Registers a user: the click handler checks the form and stores name, email, phone and selected
 * carrier in the String fields, then starts an AgregarUsuario task. The task reads those fields,
 * sends them as path segments of a GET to the service whose base URL comes from the "servicio"
 * system property, and parses the reply into id. onPostExecute reads id to choose the message, and
 * on a non-zero ID saves it as "id" in the default shared preferences and moves to Principal;
 * cancel and recover also leave, finishing this activity.
 */
package com.dorvaria.recargasgratis;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Registrarse extends Activity {

	String nombre, correo, telefono, operador;

	int StatusCode = 0;

	/**
	 * Stays 0 until a reply's ID is parsed; onPostExecute reads 0 as the phone already being
	 * registered.
	 */
	Integer id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_registrarse);

		final Spinner spOperador = findViewById(R.id.spOperador);
		// The selected item's text, not its position, becomes the operador segment of the request.
		spOperador.setAdapter(ArrayAdapter.createFromResource(this, R.array.operadores,
				android.R.layout.simple_spinner_item));

		ImageView btnCancelar = findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Registrarse.this, Principal.class);
				startActivity(i);
				finish();
			}
		});

		ImageView btnRecuperarAcceso = findViewById(R.id.btnRecuperarAcceso);
		btnRecuperarAcceso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Registrarse.this, Recuperar.class);
				startActivity(i);
				finish();
			}
		});

		ImageView btnRegistrar = findViewById(R.id.btnRegistrar);
		btnRegistrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nombre = ((EditText) findViewById(R.id.etNombre)).getText().toString().trim();
				correo = ((EditText) findViewById(R.id.etCorreo)).getText().toString().trim();
				// Unlike name and email the phone is not trimmed, so surrounding spaces count
				// toward the 10 characters checked below; only the length is checked, so "55123"
				// fails with the digits message.
				telefono = ((EditText) findViewById(R.id.etTelefono)).getText().toString();
				operador = spOperador.getSelectedItem().toString();

				// The name and email check runs first, so an empty name with a short phone shows
				// only the first message.
				if (nombre.length() == 0 || correo.length() == 0) {
					Mensaje("Debe escribir su nombre y su correo.");
				} else if (telefono.length() != 10) {
					Mensaje("El número debe tener 10 dígitos.");
				} else {
					new AgregarUsuario().execute();
				}
			}
		});
	}

	public void Mensaje(String texto) {
		Toast.makeText(this.getApplicationContext(), texto, Toast.LENGTH_LONG).show();
	}

	public class AgregarUsuario extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String url = System.getProperty("servicio", "https://servicio.example/JSON/Servicio.svc/") + "AgregarUsuario/"
					+ Recuperar.ReemplazarEspacion(nombre + "/" + correo + "/" + telefono + "/" + operador);
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-type", "application/json");
				HttpResponse response = httpClient.execute(request);

				StatusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 skips parsing and returns null, which onPostExecute
				// reports as a failed registration.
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
					// Expects {"AgregarUsuarioResult":{"ID":...}}; getString also returns a
					// numeric ID as text, so ID 1 becomes "1" and then 1, while a missing key
					// throws JSONException and ends in null.
					id = Integer.valueOf(mainObject.getJSONObject("AgregarUsuarioResult").getString("ID"));
					// The body only serves as a non-null success flag; the outcome travels in id.
					return resultado;
				}

			} catch (NullPointerException e) {
				Log.w("Error NullPointerException", e.getMessage());
			} catch (JSONException ex) {
				Log.w("Error JsonException", ex.getMessage());
			} catch (IllegalStateException ex) {
				Log.w("Error IllegalStateException", ex.getMessage());
			} catch (IOException ex) {
				Log.w("Error IOException", ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				if (id == 0) {
					Mensaje("El número de teléfono ya está registrado.");
				} else {
					// commit() writes synchronously, so the ID is stored before Principal starts.
					PreferenceManager.getDefaultSharedPreferences(Registrarse.this).edit().putInt("id", id).commit();

					Mensaje("Registro realizado con éxito.");

					Intent i = new Intent(Registrarse.this, Principal.class);
					startActivity(i);
					finish();
				}
			} else {
				Mensaje("No se pudo realizar el registro.");
			}
		}
	}
}
