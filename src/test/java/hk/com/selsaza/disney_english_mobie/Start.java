package hk.com.selsaza.disney_english_mobie;

import hk.com.selsaza.disney_english_mobie.util.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, with the sample book data on the phone, and prints each
 * screen that comes to the front. Run it through the README's start command; start.seconds sets
 * how long it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		File smartpen = new File(StorageUtils.getPrimaryStoragePath(), "smartpen");
		smartpen.mkdirs();
		File sample = new File(System.getProperty("stubs.dir", "stubs"), "books/1/video/animals_1.spd");
		Files.copy(sample.toPath(), new File(smartpen, sample.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		host.launch();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
		String shown = "";
		while (System.currentTimeMillis() < end) {
			host.run(200);
			String screen = host.screen();
			if (!screen.equals(shown)) {
				System.out.println("== " + screen);
				shown = screen;
			}
		}
	}
}
