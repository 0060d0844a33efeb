package com.norvazo.app.posprinterutility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.BluetoothPrinterShadow;
import standin.Host;
import standin.PrinterStandIn;
import standin.UsbPrinterShadow;

/**
 * The start: under Robolectric as the host, starts the printer stand-in on 127.0.0.1 (port 9100
 * and the discovery ports), points the discovery probes at it, attaches it as the host's USB
 * printer, puts a Bluetooth printer in range, launches MainActivity as the launcher does, prints what
 * the main screen shows and saves a screenshot as target/main-screen.png.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.setUp(RuntimeEnvironment.getApplication());
		// Set before MainActivity is built, so whatever reads this property during startup already
		// sees loopback.
		System.setProperty("discovery.address", "127.0.0.1");
		// Binds fixed ports 9100, 22093, 7303 and 427, so start or startDiscovery throws if
		// another process, or an earlier run in this JVM, still holds one.
		PrinterStandIn printer = new PrinterStandIn().start(9100).startDiscovery();
		UsbPrinterShadow.attach(RuntimeEnvironment.getApplication(), printer);
		// Must be filled before the app starts a Bluetooth discovery, since devices are reported
		// only when a discovery starts.
		BluetoothPrinterShadow.inRange.put("00:01:90:2A:3B:4C", "Receipt Printer");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		System.out.println("== " + activity.getTitle() + " ==");
		ListView list = activity.findViewById(R.id.listView_only_listView0001);
		for (int i = 0; i < list.getCount(); i++) {
			String[] row = MainActivityTest.row(activity, i);
			// The second column is printed only when it is non-empty.
			System.out.println("[" + i + "] " + row[0] + (row[1].isEmpty() ? "" : " | " + row[1]));
		}
		View root = activity.getWindow().getDecorView();
		// Depends on visible() having given the decor view a size; createBitmap throws on a zero
		// width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
