/*
 * Exercises ParentModeActivity: tab switching, the two-book online bookrack and a book's preview.
 * It also covers downloading into the smartpen folder, pausing and continuing, running short of
 * space and failed downloads. Deletion behind a sum check and the bookrack rebuilt from
 * DownloadDatabase after a restart are tested too. Tests open parent mode from the launched
 * screen, act through clicks and wait with host.runUntil for asynchronous work. Downloaded files
 * are compared byte for byte with the stub books folder, while DownloadService's task list and
 * DownloadDatabase records show the download state.
 */
package hk.com.selsaza.disney_english_mobie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.selsaza.disney_english_mobie.bean.Book;
import hk.com.selsaza.disney_english_mobie.db.DownloadDatabase;
import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.service.DownloadService;
import hk.com.selsaza.disney_english_mobie.util.StorageUtils;
import hk.com.selsaza.disney_english_mobie.view.DialogDeleteBook;
import hk.com.selsaza.disney_english_mobie.view.DiskSpaceInsufficientDialog;
import hk.com.selsaza.disney_english_mobie.view.NoneBookDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ParentModeTest {
	/**
	 * The books folder under the stubs.dir system property, or under stubs in the working
	 * directory; downloads are compared with its copies.
	 */
	private static final File BOOKS = new File(System.getProperty("stubs.dir", "stubs"), "books");
	private AppHost host;
	private ParentModeActivity parent;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.signIn("parent-token");
	}

	/** A new process, whose services read the records kept before. */
	private void restart() throws Exception {
		host = new AppHost();
	}

	/**
	 * Parent mode is reached through the launched screen's parent-mode button, so each test passes
	 * through the launch path first.
	 */
	private void openParentMode() throws Exception {
		host.launch().findViewById(R.id.parent_mode_btn).performClick();
		host.pump();
		parent = (ParentModeActivity) host.front();
	}

	private void tab(int layoutId) throws Exception {
		parent.findViewById(layoutId).performClick();
		host.pump();
	}

	private int visibility(int id) {
		return parent.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the online tab and waits until both books are listed.
	 */
	private GridView online() throws Exception {
		tab(R.id.btn_online_bookrack_layout);
		GridView grid = parent.findViewById(R.id.gridview_online_bookrack);
		assertTrue(host.runUntil(() -> grid.getAdapter().getCount() == 2));
		return grid;
	}

	/**
	 * Clicks the cell at that position and returns the adapter's Book for it.
	 */
	private Book preview(GridView grid, int position) throws Exception {
		Book book = (Book) grid.getAdapter().getItem(position);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		host.pump();
		return book;
	}

	private File smartpen(String name) {
		return new File(StorageUtils.getPrimaryStoragePath(), "smartpen/" + name);
	}

	/**
	 * Download tasks held by the running DownloadService.
	 */
	private List<Book> tasks() {
		return host.service(DownloadService.class).getTotalTasks();
	}

	@Test
	public void tabsSwitchPanelsAboutShowsTheVersionAndNoBookIsSaid() throws Exception {
		openParentMode();
		// With nothing downloaded, opening parent mode shows NoneBookDialog and the offline panel.
		assertNotNull(host.dialog(NoneBookDialog.class));
		assertEquals(View.VISIBLE, visibility(R.id.rl_gridview_offline));
		tab(R.id.btn_about_layout);
		assertEquals(View.VISIBLE, visibility(R.id.rl_about));
		assertEquals(View.GONE, visibility(R.id.rl_gridview_offline));
		assertEquals("Version 1.0", text(R.id.tv_version_desc));
		assertTrue(parent.findViewById(R.id.btn_about).isSelected());
		tab(R.id.btn_online_bookrack_layout);
		assertEquals(View.VISIBLE, visibility(R.id.rl_gridview_online));
		assertEquals(View.GONE, visibility(R.id.rl_about));
		tab(R.id.btn_home_layout);
		assertTrue(host.front() instanceof HomeActivity);
	}

	@Test
	public void onlineBooksAreListedWithTheirIcons() throws Exception {
		openParentMode();
		GridView grid = online();
		View cell = grid.getAdapter().getView(0, null, grid);
		ImageView icon = cell.findViewById(R.id.iv_book_icon);
		assertTrue(host.runUntil(() -> icon.getDrawable() instanceof BitmapDrawable));
		// The icon is checked only once it has loaded as a bitmap, which is 150 pixels wide.
		assertEquals(150, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertEquals("Numbers", ((Book) grid.getAdapter().getItem(1)).getPreviewName());
	}

	@Test
	public void tappingABookShowsItsPreview() throws Exception {
		openParentMode();
		preview(online(), 0);
		assertEquals(View.VISIBLE, visibility(R.id.rl_preview));
		assertEquals("Name: Animals", text(R.id.tv_preview_name));
		assertEquals("Publisher: Reading Pen Press", text(R.id.tv_preview_publish_company));
		assertEquals("ISBN: 978-0-00-000001-1", text(R.id.tv_preview_ibsn_code));
		assertEquals("Published: 2024-09-01", text(R.id.tv_preview_publish_time));
		// The expected text for a size in megabytes has no zero before the point.
		assertEquals("Size: .01MB", text(R.id.tv_preview_size));
		assertTrue(text(R.id.tv_preview_introduce).startsWith("Cats, dogs"));
		assertEquals(View.VISIBLE, visibility(R.id.btn_preview_download_book));
	}

	private void downloadAnimals() throws Exception {
		openParentMode();
		preview(online(), 0);
		parent.findViewById(R.id.btn_preview_download_book).performClick();
		assertTrue(host.runUntil(() -> visibility(R.id.btn_preview_delete_book) == View.VISIBLE));
	}

	@Test
	public void downloadedBookIsMovedIntoSmartpenAndShownInMyBookrack() throws Exception {
		// Both subpackages of the first book land in smartpen with the same bytes as the stub
		// copies, and one finished record is stored.
		downloadAnimals();
		for (String name : new String[] {"animals_1.spd", "animals_2.spd"}) {
			assertArrayEquals(Files.readAllBytes(new File(BOOKS, "1/video/" + name).toPath()),
					Files.readAllBytes(smartpen(name).toPath()));
		}
		assertEquals(host.app.getString(R.string.already_download_finished), text(R.id.tv_preview_download_state));
		assertEquals(1, DownloadDatabase.getInstance(host.app).select(null, true).size());
		// After the preview closes, my bookrack lists the book with the finished status.
		parent.findViewById(R.id.btn_close_preview).performClick();
		tab(R.id.btn_my_bookrack_layout);
		GridView mine = parent.findViewById(R.id.gridview_offline_bookrack);
		assertEquals(1, mine.getAdapter().getCount());
		assertEquals(host.app.getString(R.string.already_download_finished),
				((Button) mine.getAdapter().getView(0, null, mine).findViewById(R.id.btn_download_status)).getText());
	}

	@Test
	public void downloadedBookPlaysOnHome() throws Exception {
		List<DataSource> played = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		DataSource.setFileDescriptorTransform((fd, offset) -> "file@" + offset);
		downloadAnimals();
		tab(R.id.btn_home_layout);
		HomeActivity home = (HomeActivity) host.front();
		// Home must have reloaded the book data with the new files before code 100003 can be
		// found.
		assertTrue(host.runUntil(() -> BookDataLoader.getInstance(host.app).isLoaded()
				&& BookDataLoader.getInstance(host.app).getCodeInfoMapModel().getCodeMap().get(100003) != null));
		home.onDataReceived(100003);
		host.pump();
		assertEquals(1, played.size());
		// The player is given the offset of the first resource of language 1 for that code.
		assertTrue(played.get(0).equals(DataSource.toDataSource("file@" + BookDataLoader.getInstance(host.app)
				.getCodeInfoMapModel().getCodeMap().get(100003).get(1).resList.get(0).offset)));
	}

	@Test
	public void pausedDownloadContinuesFromWhereItStopped() throws Exception {
		openParentMode();
		Book book = preview(online(), 1);
		parent.findViewById(R.id.btn_preview_download_book).performClick();
		// Waits until the task is actually downloading before pausing it.
		assertTrue(host.runUntil(() -> !tasks().isEmpty() && tasks().get(0).isDownloading()));
		View pauseContinue = parent.findViewById(R.id.btn_preview_download_pause_continue);
		pauseContinue.performClick();
		// The pause-continue button is unselected while paused and selected while running.
		assertFalse(pauseContinue.isSelected());
		assertTrue(host.runUntil(() -> !tasks().get(0).isDownloading()));
		host.run(200);
		assertEquals(host.app.getString(R.string.pauseing), text(R.id.tv_preview_download_state));
		// The stored record shows part of the book: more than zero bytes and fewer than the total.
		Book kept = DownloadDatabase.getInstance(host.app).select(book, false).get(0);
		assertTrue(kept.getCurrLength() > 0 && kept.getCurrLength() < kept.getTotalLength());

		pauseContinue.performClick();
		assertTrue(pauseContinue.isSelected());
		// Continuing completes the file, which then matches the stub copy in full.
		assertTrue(host.runUntil(() -> smartpen("numbers_1.spd").exists()));
		assertArrayEquals(Files.readAllBytes(new File(BOOKS, "2/video/numbers_1.spd").toPath()),
				Files.readAllBytes(smartpen("numbers_1.spd").toPath()));
	}

	@Test
	public void bookLargerThanTheFreeSpaceIsNotDownloaded() throws Exception {
		openParentMode();
		GridView grid = online();
		((Book) grid.getAdapter().getItem(0)).setTotalLength(Long.MAX_VALUE / 2);
		preview(grid, 0);
		parent.findViewById(R.id.btn_preview_download_book).performClick();
		host.run(300);
		// The space dialog appears and no task is created.
		assertNotNull(host.dialog(DiskSpaceInsufficientDialog.class));
		assertTrue(tasks().isEmpty());
	}

	@Test
	public void failedDownloadIsReported() throws Exception {
		openParentMode();
		GridView grid = online();
		String failure = host.app.getString(R.string.network_exception_download_failure);
		// A missing file, and a file sent without its length
		String[] urls = {"1/video/gone.spd", "2/video/numbers_1.spd?chunked=1"};
		for (int i = 0; i < urls.length; i++) {
			((Book) grid.getAdapter().getItem(i)).getSubpackageUrl().set(0, "https://api.bookstore.example/books/" + urls[i]);
			preview(grid, i);
			parent.findViewById(R.id.btn_preview_download_book).performClick();
			assertTrue(host.runUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(View.VISIBLE, visibility(R.id.btn_preview_download_book));
			parent.findViewById(R.id.btn_close_preview).performClick();
			// Clearing the toast stops the next round from matching the previous one.
			ShadowToast.reset();
		}
	}

	/**
	 * Builds a record with one 100-byte subpackage whose current length equals its total, so it
	 * counts as finished.
	 */
	private Book finishedBook(long id, String file) throws Exception {
		Book book = new Book();
		book.setBookId(id);
		book.setPreviewName("Book " + id);
		book.setSubpackageName(new ArrayList<>(Arrays.asList(file)));
		book.setSubpackageUrl(new ArrayList<>(Arrays.asList("https://api.bookstore.example/books/1/video/" + file)));
		book.setSubpackageLength(new ArrayList<>(Arrays.asList("100")));
		book.setTotalLength(100);
		book.setCurrLength(100);
		return book;
	}

	@Test
	public void deleteNeedsTheRightSum() throws Exception {
		// The finished record and its 100-byte file exist before the restart, so the bookrack
		// lists the book from the records.
		DownloadDatabase.getInstance(host.app).insert(finishedBook(9, "kept.spd"), true);
		smartpen("").mkdirs();
		Files.write(smartpen("kept.spd").toPath(), new byte[100]);
		restart();
		openParentMode();
		GridView mine = parent.findViewById(R.id.gridview_offline_bookrack);
		mine.performItemClick(mine.getAdapter().getView(0, null, mine), 0, 0);
		host.pump();
		parent.findViewById(R.id.btn_preview_delete_book).performClick();
		DialogDeleteBook dialog = (DialogDeleteBook) ShadowDialog.getLatestDialog();

		// A wrong sum, one more than the two shown factors add up to, gives a retype toast. The
		// dialog stays open, and after 300 ms the file is still there.
		answer(dialog, sum(dialog) + 1);
		assertEquals(host.app.getString(R.string.result_error_please_retype), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		host.run(300);
		assertTrue(smartpen("kept.spd").exists());

		// The right sum deletes both the file and the record, and the preview offers the download
		// again.
		answer(dialog, sum(dialog));
		assertTrue(host.runUntil(() -> visibility(R.id.btn_preview_download_book) == View.VISIBLE));
		assertFalse(smartpen("kept.spd").exists());
		assertTrue(DownloadDatabase.getInstance(host.app).select(null, true).isEmpty());
	}

	/**
	 * Adds the two factors shown in the dialog.
	 */
	private static int sum(DialogDeleteBook dialog) {
		return Integer.parseInt(((TextView) dialog.findViewById(R.id.tv_factor_one)).getText().toString())
				+ Integer.parseInt(((TextView) dialog.findViewById(R.id.tv_factor_two)).getText().toString());
	}

	private static void answer(DialogDeleteBook dialog, int value) {
		((TextView) dialog.findViewById(R.id.et_result)).setText(String.valueOf(value));
		dialog.findViewById(R.id.btn_commit).performClick();
	}

	@Test
	public void myBookrackComesBackFromTheRecordsAfterARestart() throws Exception {
		// Book 7 stops at 40 of 100 bytes and is inserted with false; book 8 is whole and inserted
		// with true.
		Book unfinished = finishedBook(7, "half.spd");
		unfinished.setCurrLength(40);
		DownloadDatabase.getInstance(host.app).insert(finishedBook(8, "whole.spd"), true);
		DownloadDatabase.getInstance(host.app).insert(unfinished, false);
		restart();
		openParentMode();
		assertNull(host.dialog(NoneBookDialog.class));
		GridView mine = parent.findViewById(R.id.gridview_offline_bookrack);
		assertEquals(2, mine.getAdapter().getCount());
		// The unfinished book is listed first with the paused status, and the whole one second as
		// finished.
		assertEquals(host.app.getString(R.string.pauseing),
				((Button) mine.getAdapter().getView(0, null, mine).findViewById(R.id.btn_download_status)).getText());
		assertEquals(host.app.getString(R.string.already_download_finished),
				((Button) mine.getAdapter().getView(1, null, mine).findViewById(R.id.btn_download_status)).getText());
	}
}
