/*
 * Main screen of the raffle app. On start it loads an ad banner and reads the user id from default
 * shared preferences. Online, it fetches the odds and draw info from the JSON web service through
 * ObtenerProbabilidad; offline, it shows the values cached by the last successful fetch. Tapping
 * the entry image sends an entry through EnviarEntrada, but only with a registered id, a
 * connection and a stored timestamp more than an hour old; an accepted entry saves a new timestamp
 * and fetches the odds again. Both tasks fill the activity's fields on a background thread and
 * read them in onPostExecute, so those fields carry the results between threads.
 */
package com.dorvaria.recargasgratis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Principal extends Activity {

	TextView tvPorcentaje, tvProximoSorteo, tvPremio, tvUltimoGanador, tvUltimoPremio;
	ImageView iVEntradaSorteo, iVRegistrarse, iVInstrucciones;

	/**
	 * Holds the last HTTP status from whichever task ran most recently; both tasks write it from
	 * their background threads.
	 */
	int StatusCode = 0;
	/**
	 * Filled by ObtenerProbabilidad.doInBackground and shown by its onPostExecute; a JSON null
	 * arrives here as the literal string "null".
	 */
	String cantidad = "", premio = "", ultimoGanador = "", ultimoPremio = "",
			fechaProximoSorteo = "";
	double porcentaje;

	/**
	 * id is the registered user id, loaded once in onCreate, and 0 means not registered. folio is
	 * the entry number parsed from the last EnviarEntrada reply.
	 */
	Integer id, folio;

	SharedPreferences sp;

	/**
	 * Last accepted entry time in dd/MM/yyyy HH:mm:ss, reloaded from preferences before each use.
	 */
	String fechaUltimaEntrada;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_principal);

		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		this.tvPorcentaje = findViewById(R.id.tVProbabilidad);
		this.tvProximoSorteo = findViewById(R.id.tVProximoSorteo);
		this.tvPremio = findViewById(R.id.tVPremio);
		this.tvUltimoGanador = findViewById(R.id.tVUltimoGanador);
		this.tvUltimoPremio = findViewById(R.id.tVUltimoPremio);

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// The id is read only here, so an id stored by another screen takes effect only in a new
		// instance; Recuperar starts a fresh Principal after storing it.
		this.id = sp.getInt("id", 0);

		if (isNetworkAvailable(this)) {
			// Runs even when id is 0, which requests ObtenerProbabilidad/0.
			new ObtenerProbabilidad().execute();
		} else {
			// The offline fallback reads the keys written by ObtenerProbabilidad. Before any
			// successful fetch each key is empty, so the percentage reads just "%".
			this.tvPorcentaje.setText(sp.getString("porcentaje", "") + "%");
			this.tvProximoSorteo.setText("Próximo sorteo " + sp.getString("fechaProximoSorteo", ""));
			this.tvPremio.setText(sp.getString("premio", ""));

			String lastWinner = sp.getString("ultimoGanador", "");
			// The cached value keeps the string "null" from org.json, so it is blanked here the
			// same way onPostExecute blanks it.
			if ("null".equals(lastWinner)) {
				lastWinner = "";
			}
			this.tvUltimoGanador.setText(lastWinner);

			String lastPrize = sp.getString("ultimoPremio", "");
			if ("null".equals(lastPrize)) {
				lastPrize = "";
			}
			this.tvUltimoPremio.setText(lastPrize);
		}

		this.iVEntradaSorteo = findViewById(R.id.iVParticipar);

		// Captured so the anonymous listener can pass the activity as a Context to
		// isNetworkAvailable.
		final Context principal = this;
		this.iVEntradaSorteo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Each tap requests a fresh ad banner before any of the entry checks run.
				AdView mAdView = findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);

				// An entry needs, in order, a registered id, a connection, and more than 60
				// minutes since the stored entry time.
				if (id != 0) {
					if (isNetworkAvailable(principal)) {

						fechaUltimaEntrada = sp.getString("fechaUltimaEntrada", "");

						DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						Date fechaActual = new Date();
						Date ultimaEntrada = new Date();

						// With no stored date, the 1900 date puts the difference far above 60
						// minutes. If parsing fails, ultimaEntrada keeps its initial value of now,
						// so the difference is 0 and the wait message shows 61 minutes.
						if (fechaUltimaEntrada.length() > 0) {
							try {
								ultimaEntrada = dateFormat.parse(fechaUltimaEntrada);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else {
							try {
								ultimaEntrada = dateFormat.parse("01/01/1900 00:00:00");
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

						// Whole minutes elapsed, cut down by integer division; for example, 59 min
						// 50 s gives 59.
						long minutosDiff = (fechaActual.getTime() - ultimaEntrada.getTime()) / (60 * 1000);

						// The test is strictly greater than 60, so 61 minutes is the first value
						// that passes. After 45 minutes the message asks for 61 - 45 = 16 more.
						if (minutosDiff > 60) {
							new EnviarEntrada().execute();
						} else {
							Mensaje("Favor de esperar: " + (61 - minutosDiff) + " minutos para volver a participar.");
						}

					} else {
						Mensaje("Debes tener conexión a internet.");
					}
				} else {
					Mensaje("Debe registrarse, antes de poder participar en el sorteo.");
				}
			}
		});

		this.iVRegistrarse = findViewById(R.id.iVRegristrarse);

		this.iVRegistrarse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Principal.this, Registrarse.class);
				startActivity(i);
				// finish removes this screen, so coming back from registration needs a new
				// Principal, which reads the id again.
				finish();
			}
		});
		
		ImageView ivFacebook = findViewById(R.id.iVFacebook);
		ivFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = Principal.getOpenFacebookIntent(v.getContext());
			    startActivity(i);
			}
		});
		
		this.iVInstrucciones = findViewById(R.id.iVInstrucciones);
		this.iVInstrucciones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Principal.this, Instrucciones.class);
				startActivity(i);
			}
		});
	}
	
	/**
	 * getPackageInfo throws when the app package is absent, so the catch opens the page in a
	 * browser instead. Any other exception also leads to the web fallback.
	 */
	public static Intent getOpenFacebookIntent(Context context) {
	    Intent intent;
	    try {
	        context.getPackageManager().getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
	        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + "000000000000000")); //Trys to make intent with FB's URI
	    } catch (Exception e) {
	        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/paginaejemplo")); //catches and opens a url to the desired page
	    }
	    return intent;
	}

	/**
	 * Every status and error message on this screen goes through this long toast.
	 */
	public void Mensaje(String error) {
		Toast.makeText(this.getApplicationContext(), error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns true if either of the first two entries from getAllNetworkInfo is CONNECTED. Later
	 * entries are not checked, and an empty array gives false.
	 */
	private boolean isNetworkAvailable(Context ctx) {
		boolean bConectado = false;
		ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No sólo wifi, también GPRS
		NetworkInfo[] redes = connec.getAllNetworkInfo();
		// Revisa a lo más las dos primeras redes
		for (int i = 0; i < 2 && i < redes.length; i++) {
			// ¿Tenemos conexión? ponemos a true
			if (redes[i].getState() == NetworkInfo.State.CONNECTED) {
				bConectado = true;
			}
		}
		return bConectado;
	}

	/**
	 * Notice shown after an accepted entry; setCancelable(false) means only the Ok button closes
	 * it.
	 */
	public void MostrarDialogo() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(Html.fromHtml("<b>" + "Las oportunidades de ganar son más" + "</b>"));

		alertDialogBuilder
				.setMessage(
						Html.fromHtml("<p>" + "Ahora tienes la posibilidad de participar cada HORA en los sorteos." + "</p>" +
								"<p><b>" + "Suerte a todos." + "</b></p>"))
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Sends one entry for the current id with GET AgregarEntrada/<id>. doInBackground returns the
	 * raw body only on HTTP 200 with a parsable Folio, which it stores in folio. Any caught
	 * failure returns null.
	 */
	public class EnviarEntrada extends AsyncTask<String, Void, String> {

		public EnviarEntrada() {

		}

		@Override
		protected String doInBackground(String... params) {
			// The system property "servicio" can replace the default base URL; the id is added as
			// the last path segment.
			String url = System.getProperty("servicio", "https://servicio.example/JSON/Servicio.svc/") + "AgregarEntrada/"
					+ id;
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-type", "application/json");
				HttpResponse response = httpClient.execute(request);

				// A status other than 200 skips the body and falls through to return null, which
				// onPostExecute reports as a failed send.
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
					JSONObject uniObject = mainObject.getJSONObject("AgregarEntradaResult");
					// Folio comes as text and is parsed to an Integer; onPostExecute treats 0 as a
					// refused entry.
					folio = Integer.valueOf(uniObject.getString("Folio"));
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
				// A Folio of 0 leaves the local timestamp unchanged and shows the stored last
				// entry time, if there is one.
				if (folio == 0) {

					fechaUltimaEntrada = sp.getString("fechaUltimaEntrada", "");

					if (fechaUltimaEntrada.length() > 0) {
						Mensaje("Tu ultima participarción fue: " + fechaUltimaEntrada);
					} else {
						Mensaje("Ya participaste hace menos de 1 hora.");
					}

				} else {

					DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					Date fechaActual = new Date();

					SharedPreferences.Editor editor = sp.edit();
					// The timestamp is saved only after the server accepts the entry, in the same
					// format the click handler parses, so the hourly limit counts from this
					// moment.
					editor.putString("fechaUltimaEntrada", dateFormat.format(fechaActual));
					editor.commit();

					Mensaje("Entrada al sorteo agregada con éxito.");

					MostrarDialogo();

					// Fetches again so the shown percentage includes the new entry.
					new ObtenerProbabilidad().execute();
				}
			} else {
				Mensaje("No se pudo enviar la entrada.");
			}
		}
	}

	/**
	 * Fetches the user's odds, next draw date, prize and last winner with GET
	 * ObtenerProbabilidad/<id>. The results are copied into the activity fields and cached in
	 * preferences on the background thread, then shown on the UI thread.
	 */
	public class ObtenerProbabilidad extends AsyncTask<String, Void, String> {

		public ObtenerProbabilidad() {

		}

		@Override
		protected String doInBackground(String... params) {
			String url = System.getProperty("servicio", "https://servicio.example/JSON/Servicio.svc/") + "ObtenerProbabilidad/"
					+ id;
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
					JSONObject uniObject = mainObject.getJSONObject("ObtenerProbabilidadResult");
					// The percentage is cached as String.valueOf(double), so a reply of "3" is
					// saved and later shown as "3.0".
					porcentaje = Double.valueOf(uniObject.getString("Porcentaje"));
					fechaProximoSorteo = uniObject.getString("FechaProximoSorteo");
					premio = uniObject.getString("Premio");
					cantidad = uniObject.getString("Cantidad");
					ultimoGanador = uniObject.getString("UltimoGanador");
					ultimoPremio = uniObject.getString("UltimoPremio");

					// commit writes synchronously on the background thread. These keys are the
					// ones the offline branch in onCreate reads back.
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("porcentaje", String.valueOf(porcentaje));
					editor.putString("fechaProximoSorteo", fechaProximoSorteo);
					editor.putString("premio", premio);
					editor.putString("cantidad", cantidad);
					editor.putString("ultimoGanador", ultimoGanador);
					editor.putString("ultimoPremio", ultimoPremio);
					editor.commit();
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

			// null covers replies other than 200 and caught exceptions; the views keep their
			// earlier text.
			if (result == null) {
				Mensaje("No se pudo obtener la probabilidad.");
				return;
			}

			tvPorcentaje.setText(String.valueOf(porcentaje) + "%");
			tvProximoSorteo.setText("Próximo sorteo " + fechaProximoSorteo);
			tvPremio.setText(premio);

			// The display shows blank for a JSON null, while the cached preference still holds
			// "null".
			if ("null".equals(ultimoGanador)) {
				ultimoGanador = "";
			}

			tvUltimoGanador.setText(ultimoGanador);

			if ("null".equals(ultimoPremio)) {
				ultimoPremio = "";
			}

			tvUltimoPremio.setText(ultimoPremio);
		}
	}
}
