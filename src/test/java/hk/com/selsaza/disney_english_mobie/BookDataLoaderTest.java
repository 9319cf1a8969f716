/*
 * Checks how BookDataLoader reads smartpen data files. Each test writes files with DataFile into a
 * fresh temporary folder and calls readAll on that folder. It then looks codes up in the loader's
 * code map, which maps a code to its entries keyed by language number. The tests expect readAll's
 * count to include only files that have a good signature and are read to their end.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.model.CodeInfoMapModel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of reading the smartpen data files. */
@RunWith(RobolectricTestRunner.class)
public class BookDataLoaderTest {
	private BookDataLoader loader;
	private File volume;

	@Before
	public void setUp() throws Exception {
		new AppHost();
		loader = BookDataLoader.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		// Files go into a smartpen folder inside this temporary folder, and readAll is handed the
		// outer folder. A new folder per test keeps files from other tests out of the count.
		volume = Files.createTempDirectory("volume").toFile();
	}

	/**
	 * Returns the entries of a code keyed by language number, or null when no file read so far
	 * held that code.
	 */
	private SparseArray<CodeInfoMapModel.MediaItem> languages(int code) {
		return loader.getCodeInfoMapModel().getCodeMap().get(code);
	}

	@Test
	public void aCodeKeepsEveryLanguageOfTheFile() throws Exception {
		// Languages 1 and 2 each list code 7 with one eight-byte video, so the same code appears
		// once per language.
		new DataFile("SMARTPEN", 2).lang(1, 1).code(7, 1).video(8).lang(2, 1).code(7, 1).video(8)
				.writeTo(new File(volume, "smartpen/two.spd"));
		assertEquals(1, loader.readAll(volume.getPath()));
		assertNotNull(languages(7).get(1));
		assertNotNull(languages(7).get(2));
		// The code list of language 2 holds the one code that language declared.
		assertEquals(1, loader.getCodeInfoMapModel().getCodeListMap().get(2).size());
	}

	@Test
	public void badSignatureAndShortBodyAreRejected() throws Exception {
		// Eight bytes other than SMARTPEN fail the signature check, so code 8 is never added.
		new DataFile("NOTAPEN!", 1).lang(1, 1).code(8, 1).video(8).writeTo(new File(volume, "smartpen/bad.spd"));
		// The full file is 100 bytes: an 18-byte header, 8 bytes for the language, then 8 + 21 + 8
		// per code. Cutting 20 leaves 80 bytes, which ends inside the resource header of code 10,
		// which starts at byte 71.
		new DataFile("SMARTPEN", 1).lang(1, 2).code(9, 1).video(8).code(10, 1).video(8)
				.writeTruncated(new File(volume, "smartpen/short.spd"), 20);
		assertEquals(0, loader.readAll(volume.getPath()));
		assertNull(languages(8));
		// codes read before the cut stay
		assertNotNull(languages(9));
		assertNull(languages(10));
	}

	@Test
	public void typeFivePathNamesTheMediaFile() throws Exception {
		// Code 11 has two resources: a type-5 entry whose bytes are a path, then a video. The path
		// becomes the entry's path, and both resources stay in resList.
		File data = new DataFile("SMARTPEN", 1).lang(1, 1).code(11, 2).path("/sdcard/video/11.mp4").video(8)
				.writeTo(new File(volume, "smartpen/path.spd"));
		File plain = new DataFile("SMARTPEN", 1).lang(1, 1).code(12, 1).video(8)
				.writeTo(new File(volume, "smartpen/plain.spd"));
		assertEquals(2, loader.readAll(volume.getPath()));
		assertEquals("/sdcard/video/11.mp4", languages(11).get(1).path);
		assertEquals(2, languages(11).get(1).resList.size());
		// Without a type-5 resource, the entry's path is the data file it came from.
		assertEquals(plain.getPath(), languages(12).get(1).path);
		assertNotNull(data);
	}
}
