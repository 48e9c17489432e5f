/*
 * Shows a static instructions screen: it loads an ad banner into the layout's AdView, then renders
 * a fixed Spanish HTML text with the raffle rules in a WebView.
 */
package com.dorvaria.recargasgratis;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Instrucciones extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instrucciones);
		
		// The ad request is built and sent once each time the activity is created. findViewById
		// returns null if the layout lacks this id, and loadAd would then throw.
		AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
		
        
        // Accented letters are written as HTML entities such as &aacute;, so the markup stays
        // plain ASCII and displays correctly whatever charset the WebView decodes it with.
        String html = "<h3>Instrucciones.</h3>" +
        		"<p style='text-align:justify;'>" +
			"    Pasos a seguir:<br><br>" +
			"    La din&aacute;mica es sencilla<br>" +
			"    <b>1.</b> Descargar la aplicaci&oacute;n <br>" +
			"    <b>2.</b> Registrarse  <br>" +
			"    <b>3.</b> Tienes oportunidad de participar un vez por hora <br>" +
			"    <b>4.</b> En la aplicaci&oacute;n sale publicidad la cual deja dinero por cada visita <br>" +
			"    <b>5.</b> Con el dinero de la publicidad se rifan las las recargas, la rifas son al azar<br>" +
			"    <b>6.</b> Cuando un usuario gan&aacute; se le envia un correo de confirmaci&oacute;n, el cual debe contestar o en la p&aacute;gina de facebook  <br><br><br>" +
			"    Los sorteos por lo pronto son cada semana d&iacute;as, entre m&aacute;s usuarios tengan la aplicaci&oacute;n se rifaran m&aacute;s recargas y de mayor monto <br>" +
			"    siguan participando y suerte. " +
			"    Entre m&aacute;s veces participes en las rifas m&aacute;s oportunidades tienes de ganar.<br><br>" +
			"    <b>Nota:</b> Solo se puede participar una vez cada hora y solo aplica para n&uacute;meros de M&eacute;xico<br>" +
			"    Cada vez que se hace un sorteo se reinician las entradas, esto aumentara las probabilidades de ganar de los usuarios que participan constantemente.<br><br>" +
			"    <b>Sugerencias o negocios al correo:</b> contacto@correo.example o la p&aacute;gina de facebook <br>" +
			"</p>";
        
        WebView wbreglas = findViewById(R.id.wbReglas);
        
        // The default encoding and the charset passed to loadData both name ISO-8859-1. The text
        // is entity-encoded, so any raw non-ASCII letter added to the string would have to fit
        // that charset.
        wbreglas.getSettings().setDefaultTextEncodingName("ISO-8859-1");
		wbreglas.loadData(html, "text/html", "ISO-8859-1");
	}
}
