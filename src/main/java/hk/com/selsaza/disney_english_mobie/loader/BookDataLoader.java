/*
 * Builds an in-memory index that maps codes to resources, using data files in a "smartpen"
 * directory on each storage volume and a serialized video URL map from the app's assets. One
 * shared instance runs each load on a background thread under mLock. update() resets the model,
 * loads the URL map and calls readAll() for each volume; readAll() calls read() for each file, and
 * read() parses a header and then a body into the current model. The fields mPath, mHeader and
 * mBody hold per-file state between those calls, so files are parsed one at a time. The getters
 * take the same lock and so wait for a running load to finish.
 */
package hk.com.selsaza.disney_english_mobie.loader;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import hk.com.selsaza.disney_english_mobie.model.CodeInfoMapModel;
import hk.com.selsaza.disney_english_mobie.util.ByteUtils;
import hk.com.selsaza.disney_english_mobie.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookDataLoader {
	private static final String TAG = BookDataLoader.class.getSimpleName();
	private static final String URL_MAP_FILEPATH = "video_urls.txt";
	private static BookDataLoader mInstance = null;
	private Context mContext;
	private CodeInfoMapModel mModel = new CodeInfoMapModel();
	private OnLoadListener mListener;
	private HashMap<String, String> mVideoUrlMap;
	/**
	 * Held for the whole background load and by both getters. readAll() and read() do not take it
	 * themselves.
	 */
	private Object mLock = new Object();
	/**
	 * Set by update() and cleared by the worker thread. update() reads it without the lock.
	 */
	private volatile boolean mIsLoading = false;
	private volatile boolean mIsLoadCompleted = false;

	// Store tmp data for each file
	private String mPath;
	/**
	 * Overwritten by each file's header and body, so only the last file's values remain after a
	 * load.
	 */
	private CodeInfoMapModel.Header mHeader = new CodeInfoMapModel.Header();
	private CodeInfoMapModel.Body mBody = new CodeInfoMapModel.Body();

	public interface OnLoadListener {
		public void onComplete();
	}
	
	protected BookDataLoader(Context context) {
		mContext = context;
		initDataDir();
	}
	
	/**
	 * Creates the instance on the first call. Later calls return that instance and ignore their
	 * context argument.
	 */
	public static BookDataLoader getInstance(Context context){
		if(mInstance == null){
			mInstance = new BookDataLoader(context);
		}
		return mInstance;
	}
	
	/**
	 * Keeps one listener, so a new call replaces the previous one. Returns the instance for
	 * chaining.
	 */
	public BookDataLoader setOnLoadListener(OnLoadListener listener) {
		mListener = listener;
		return mInstance;
	}
	
	/**
	 * Blocks while a load holds mLock, so callers never see a half-built model. A reload builds a
	 * new model, so one that a caller holds is never changed.
	 */
	public CodeInfoMapModel getCodeInfoMapModel() {
		synchronized(mLock) {
			return mModel;
		}
	}
	
	public HashMap<String, String> getVideoUrlMap() {
		synchronized(mLock) {
			return mVideoUrlMap;
		}
	}

	public boolean isLoaded() {
		return mIsLoadCompleted;
	}

	/**
	 * Returns at once while a load is running. Otherwise it starts a worker thread and returns;
	 * isLoaded() stays false until that worker finishes.
	 */
	public BookDataLoader update() {
		if (mIsLoading) {
			return mInstance;
		}
		
		mIsLoading = true;
		mIsLoadCompleted = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The lock spans the whole load, so getCodeInfoMapModel() and getVideoUrlMap()
				// block until both the model and the map are complete.
				synchronized(mLock) {
					reset();

					loadVideoUrlMap();

					List<String> volumeList = StorageUtils.getExtStoragePathList();
					// Volumes are read in list order. A code and language found on a later volume
					// replace the entry from an earlier one.
					for (int i = 0; i < volumeList.size(); i++) {
						readAll(volumeList.get(i));
					}

					mIsLoading = false;
					mIsLoadCompleted = true;
					// onComplete() runs on the worker thread while mLock is still held.
					if (mListener != null) {
						mListener.onComplete();
					}
				}
			}
		}).start();
		return mInstance;
	}

	/**
	 * Drops the URL map before reloading, so the map stays null if the asset read below fails.
	 */
	private void reset() {
		if (mVideoUrlMap != null) {
			mVideoUrlMap.clear();
			mVideoUrlMap = null;
		}
		
		mModel = new CodeInfoMapModel();
	}
	
	private void initDataDir() {
		// Init data directory on primary storage
		String storagePath = StorageUtils.getPrimaryStoragePath();
		// mkdir creates only the last level of the path, so this relies on the primary storage
		// path already existing.
		File dataDir = new File(storagePath + "/" + "smartpen");
		if (!dataDir.exists()) {
			dataDir.mkdir();
		}
	}

	private void loadVideoUrlMap() {
		Log.v(TAG, "loadVideoUrlMap");
		InputStream is = null;
		try {
			is = mContext.getAssets().open(URL_MAP_FILEPATH);
			ObjectInputStream objInputStream = new ObjectInputStream(is);
			mVideoUrlMap = (HashMap<String,String>)objInputStream.readObject();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} catch (ClassNotFoundException e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/*
	 * resourceFile format:
	 * header   [ 8(string) + 4(int) + 2(short) ]
	 * body     4[int] [ (4[int] + 4[int] + n*(4[int] + 4[int] + m*(4[int] + 8[long] + 8[long] + 1[byte])))... ]
	 */
	private boolean readHeader(InputStream is) throws IOException {
		boolean returnVal = false;
		byte[] buffer = new byte[8];
		int readLen = 0;

		// Get the signature
		if ((readLen = is.read(buffer, 0, buffer.length)) == 8) {
			mHeader.signature = new String(buffer, 0, readLen);
			if (CodeInfoMapModel.isValidSignature(mHeader.signature)) {
				Log.v(TAG, "signature = " + mHeader.signature);
				// Get the version
				buffer = new byte[4];
				if (((readLen = is.read(buffer, 0, buffer.length)) == 4)) {
					mHeader.version = ByteUtils.byteArrayToInt(buffer);
					Log.v(TAG, "version = " + mHeader.version);
					// Get the reserved
					buffer = new byte[2];
					if (((readLen = is.read(buffer, 0, buffer.length)) == 2)) {
						mHeader.reserved = ByteUtils.byteArrayToShort(buffer);
						Log.v(TAG, "reserved = " + mHeader.reserved);
						returnVal = true;
					}
				}
			}
		}
		return returnVal;
	}

	private boolean readBody(InputStream is) throws IOException {
		byte[] buffer = new byte[4];
		int readLen = 0;

		// Get the langCount
		if (((readLen = is.read(buffer, 0, buffer.length)) != 4)) {
			return false;
		}

		mBody.langCount = ByteUtils.byteArrayToInt(buffer);
		Log.v(TAG, "langCount = " + mBody.langCount);
		// A count of zero or below rejects the file even though its header was valid.
		if (mBody.langCount <= 0) {
			return false;
		}

		// Read block
		for (int i = 0; i < mBody.langCount; i++) {
			CodeInfoMapModel.LangBlock block = new CodeInfoMapModel.LangBlock();

			// Get langNo
			buffer = new byte[4];
			if (((readLen = is.read(buffer, 0, buffer.length)) != 4)) {
				return false;
			}
			block.langNo = ByteUtils.byteArrayToInt(buffer);
			Log.v(TAG, "langNo = " + block.langNo);

			// Get code count
			buffer = new byte[4];
			if (((readLen = is.read(buffer, 0, buffer.length)) != 4)) {
				return false;
			}
			block.codeCount = ByteUtils.byteArrayToInt(buffer);
			Log.v(TAG, "codeCount = " + block.codeCount);
			if (block.codeCount > 0) {
				block.codeList = new ArrayList<CodeInfoMapModel.Code>();
			}

			// This per-language code list is shared across all files. Each code below that has at
			// least one resource is appended to it.
			List<Integer> codeIndexList = mModel.getCodeListMap().get(block.langNo);
			if (codeIndexList == null) {
				codeIndexList = new ArrayList<Integer>();
				mModel.getCodeListMap().put(block.langNo, codeIndexList);
			}

			// Read code
			for (int j = 0; j < block.codeCount; j++) {
				CodeInfoMapModel.Code code = new CodeInfoMapModel.Code();

				// Get code
				buffer = new byte[4];
				if (((readLen = is.read(buffer, 0, buffer.length)) != 4)) {
					return false;
				}
				code.code = ByteUtils.byteArrayToInt(buffer);
				Log.v(TAG, "code = " + code.code);

				// Get resource count
				buffer = new byte[4];
				if (((readLen = is.read(buffer, 0, buffer.length)) != 4)) {
					return false;
				}
				code.resCount = ByteUtils.byteArrayToInt(buffer);
				Log.v(TAG, "resCount = " + code.resCount);
				if (code.resCount > 0) {
					code.resList = new ArrayList<CodeInfoMapModel.ResourceItem>();
				}

				// A code's map holds each language read for it; a later block or file with the same
				// code and language replaces only that language's entry.
				SparseArray<CodeInfoMapModel.MediaItem> langMap = mModel.getCodeMap().get(code.code);
				if (langMap == null) {
					langMap = new SparseArray<CodeInfoMapModel.MediaItem>();
				}
				CodeInfoMapModel.MediaItem mediaItem = new CodeInfoMapModel.MediaItem();
				mediaItem.path = mPath;
				mediaItem.resList = new ArrayList<CodeInfoMapModel.ResourceItem>();

				// Read resource item
				for (int z = 0; z < code.resCount; z++) {
					// Each item header is 21 bytes: 4 type, 8 offset, 8 length and 1 flag. Take an
					// item with type 3, length 100 and flag 0: its 100 data bytes after the header
					// are skipped. With flag 1 nothing is skipped, and the next item header is
					// read straight away.
					CodeInfoMapModel.ResourceItem item = new CodeInfoMapModel.ResourceItem();

					// Get type
					buffer = new byte[4];
					if (((readLen = is.read(buffer, 0, buffer.length)) != 4)) {
						return false;
					}
					item.type = ByteUtils.byteArrayToInt(buffer);
					Log.v(TAG, "type = " + item.type);

					// Get offset
					buffer = new byte[8];
					if (((readLen = is.read(buffer, 0, buffer.length)) != 8)) {
						return false;
					}
					item.offset = ByteUtils.byteArrayToLong(buffer);
					Log.v(TAG, "offset = " + item.offset);

					// Get length
					buffer = new byte[8];
					if (((readLen = is.read(buffer, 0, buffer.length)) != 8)) {
						return false;
					}
					item.len = ByteUtils.byteArrayToLong(buffer);
					// Get skip flag (0 means the data follows and is skipped)
					buffer = new byte[1];
					if (((readLen = is.read(buffer, 0, buffer.length)) != 1)) {
						return false;
					}
					boolean isSkip = buffer[0] == 0x00;

					// Type 5 carries a path string of len bytes, which replaces the file path as
					// this media item's path. It is read whatever the flag holds.
					if ((item.type == 5)) {
						// Read the path string
						if (item.len < 0 || item.len > is.available()) {
							return false;
						}
						buffer = new byte[(int) item.len];
						if (((readLen = is.read(buffer, 0, buffer.length)) != buffer.length)) {
							return false;
						}
						mediaItem.path = new String(buffer);
					} else if (isSkip) {
						// is.skip(value) returns the number of actually skipped bytes
						long skip_result = is.skip(item.len);
						Log.v(TAG, "len = " + item.len + ",skip len = " + skip_result);
					}

					code.resList.add(item);
					mediaItem.resList.add(item);
				}
				block.codeList.add(code);

				// A code with no resources is kept in the block but never enters the code map or
				// the language's code list.
				if (code.resCount > 0) {
					langMap.put(block.langNo, mediaItem);
					mModel.getCodeMap().put(code.code, langMap);

					// Appended once per block read, so a code found in two files is listed twice
					// for that language.
					codeIndexList.add(Integer.valueOf(code.code));
				}
			}
		}

		return true;
	}

	/**
	 * Parses every regular file in devicePath/smartpen and returns how many parsed fully. A
	 * missing directory is created and 0 is returned. File.list() gives no fixed order, so when
	 * two files define the same code and language, which one wins is not fixed.
	 */
	public int readAll(String devicePath) {
		int count = 0;
		String resDir = devicePath + "/" + "smartpen";
		File dir = new File(resDir);
		Log.v(TAG, "readAll:" + devicePath);
		if (dir.exists()) {
			String[] list = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return new File(dir, filename).isFile();
				}
			});

			if (list == null) {
				return 0;
			}

			for (int i = 0; i < list.length; i++) {
				// A file that fails partway keeps whatever codes it added to the model before the
				// failure.
				if (read(resDir + "/" + list[i])) {
					count++;
				} else {
					// mPath still holds this file's path, because read() set it.
					Log.w(TAG, mPath + " is invalid data file!");
				}

			}
		} else {
			dir.mkdirs();
		}

		return count;
	}

	/**
	 * Sets mPath first so that readBody() stores this file as the default media path. The body is
	 * parsed only if the header passed.
	 */
	private boolean read(String filepath) {
		boolean returnVal = true;
		InputStream is = null;

		mPath = filepath;
		Log.v(TAG, "Parse data for " + mPath);

		try {
			is = new FileInputStream(filepath);
			if (!readHeader(is) || !readBody(is)) returnVal = false;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			returnVal = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return returnVal;
	}
}
