package com.dorvaria.recargasgratis;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servicio.Servicio;

// The start, run by `mvn -q test -Dtest=Ejemplo`: does the host's part and no more. It starts the service
// stand-in with the draw below, points the "servicio" setting at it, launches the launcher activity and prints its screen.
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

	@Test
	public void iniciar() throws Exception {
		// Port 0 lets the system choose a free port, and url() reports the one bound. The last
		// argument is the last prize, which is shown below.
		Servicio servicio = new Servicio(0, "19/12/2026 20:00", "Recarga de $100", "100",
				"Juan Pérez", "Recarga de $50");
		System.setProperty("servicio", servicio.url());
		// Using the package's launch intent starts Principal the way the launcher would.
		Intent inicio = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dorvaria.recargasgratis");
		Principal p = Robolectric.buildActivity(Principal.class, inicio).setup().get();
		// Principal fills the probability asynchronously. Printing waits until it is non-empty,
		// for up to 200 × 25 ms = 5 s.
		RecargasTest.esperar(() -> RecargasTest.texto(p, R.id.tVProbabilidad).length() > 0);
		System.out.println("Probabilidad: " + RecargasTest.texto(p, R.id.tVProbabilidad));
		System.out.println(RecargasTest.texto(p, R.id.tVProximoSorteo));
		System.out.println("Premio: " + RecargasTest.texto(p, R.id.tVPremio));
		System.out.println("Último ganador: " + RecargasTest.texto(p, R.id.tVUltimoGanador));
		System.out.println("Último premio: " + RecargasTest.texto(p, R.id.tVUltimoPremio));
		servicio.detener();
	}
}
