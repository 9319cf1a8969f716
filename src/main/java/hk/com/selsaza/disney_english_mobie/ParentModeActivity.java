/*
 * Runs the parent screen, where four bottom tabs switch between home, a shelf of download tasks,
 * an online catalogue and an about page, with a preview panel that covers the shelves to show one
 * book's details and its download, pause or delete controls. In onCreate it binds to
 * DownloadService. Once connected, it registers a callback, reads the task list, fetches the
 * catalogue as JSON on a worker thread, and starts a one-second polling loop while any task is
 * downloading. Service callbacks and the fetched list are passed as Messages to handlers, so
 * arrayBookOnline, previewBook and both adapters change only on the thread that created the
 * activity. Grid and panel sizes are set once, on the first layout pass after each panel is first
 * shown.
 */
package hk.com.selsaza.disney_english_mobie;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.selsaza.disney_english_mobie.bean.Book;
import hk.com.selsaza.disney_english_mobie.bean.User;
import hk.com.selsaza.disney_english_mobie.service.DownloadService;
import hk.com.selsaza.disney_english_mobie.service.IDownloadService;
import hk.com.selsaza.disney_english_mobie.service.IDownloadServiceCallback;
import hk.com.selsaza.disney_english_mobie.util.AsynImageLoader;
import hk.com.selsaza.disney_english_mobie.util.StorageUtils;
import hk.com.selsaza.disney_english_mobie.util.Tools;
import hk.com.selsaza.disney_english_mobie.view.BookShelfGridView;
import hk.com.selsaza.disney_english_mobie.view.DialogDeleteBook;
import hk.com.selsaza.disney_english_mobie.view.DiskSpaceInsufficientDialog;
import hk.com.selsaza.disney_english_mobie.view.NoneBookDialog;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks for the bottom tabs and the preview buttons, item taps on both shelves, and
 * image-load completion, which refreshes both shelves.
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class ParentModeActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener, AsynImageLoader.ImageLoadCallback {
	private final static String TAG = ParentModeActivity.class.getSimpleName();
	// Keys under which initDialog stores its dialogs in mDialogSparseArray, so showCustomDialog
	// can find them.
	protected static final int NONE_BOOK_DIALOG_ID = 2;
	protected static final int DISK_INSUFFICIENT_DIALOG_ID = 3;
	private ImageButton btn_home;
	private ImageButton btn_my_bookrack;
	private ImageButton btn_online_bookrack;
	private ImageButton btn_about;
	private ImageButton btn_preview_delete_book;
	private ImageButton btn_preview_download_book;
	private ImageButton btn_preview_download_pause_continue;
	private ImageView iv_preview_download_progress;
	private TextView tv_preview_download_state;
	private DisplayMetrics metrics;
	private BookShelfGridView gridview_online_bookrack;
	private BookShelfGridView gridview_offline_bookrack;
	// Both shelf layout listeners write these shared size fields, and the preview listener writes
	// the height too, so the last listener to run wins. The adapter reads the column width and
	// height only when it inflates a new cell.
	private int gridViewLayoutWidth;
	private int gridViewLayoutHeight;
	private int gridViewColumnWidth;
	private int gridViewColumnHeight;
	private int gridViewColumnVerticalSpace;
	private RelativeLayout rl_title_online;
	private RelativeLayout rl_gridview_online;
	private RelativeLayout rl_title_offline;
	private RelativeLayout rl_gridview_offline;
	private RelativeLayout rl_about;
	private AdapterGridView adapterGridViewOffline;
	private AdapterGridView adapterGridViewOnline;
	// Its token goes into the Authorization header of the catalogue request in getBooksJson.
	private User currUser;// 获取书籍列表用
	private File fileUserInfo;
	
	private IDownloadService downloadService;
	private RelativeLayout rl_preview;
	private Book previewBook;
	private ImageView iv_preview_icon;
	private TextView tv_preview_name;	 
	private TextView tv_preview_publish_company;
	private TextView tv_preview_ibsn_code;
	private TextView tv_preview_publish_time;
	private TextView tv_preview_size;
	private TextView tv_preview_introduce;
	// Holds a copy of the service task list, set on connection and again after the catalogue
	// loads. Most other code asks the service for a fresh list instead.
	private List<Book> arrayTasks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parent_mode);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		btn_home = (ImageButton) findViewById(R.id.btn_home);
		
		btn_my_bookrack = (ImageButton) findViewById(R.id.btn_my_bookrack);
		btn_online_bookrack = (ImageButton) findViewById(R.id.btn_online_bookrack);
		btn_about = (ImageButton) findViewById(R.id.btn_about);

		// Gives initial focus to the "my bookshelf" tab, which matches the default indexBtn of 1.
		btn_my_bookrack.requestFocus();

		// The order must be home, my bookshelf, online, about, because updateBtnState pairs these
		// buttons with the text list by index and compares that index to indexBtn.
		listBottomBtn.add(btn_home);
		listBottomBtn.add(btn_my_bookrack);
		listBottomBtn.add(btn_online_bookrack);
		listBottomBtn.add(btn_about);

		tv_home = (TextView) findViewById(R.id.tv_home);
		tv_my_bookrack = (TextView) findViewById(R.id.tv_my_bookrack);
		tv_online_bookrack = (TextView) findViewById(R.id.tv_online_bookrack);
		tv_about = (TextView) findViewById(R.id.tv_about);
		
		listBottomBtnText.add(tv_home);
		listBottomBtnText.add(tv_my_bookrack);
		listBottomBtnText.add(tv_online_bookrack);
		listBottomBtnText.add(tv_about);
		
		// Registers the dialogs before the service can connect, since onServiceConnected may show
		// the no-book dialog at once.
		initDialog();
		initView();
		
		// 读取“登陆账号”对象
		fileUserInfo = new File(Environment.getDataDirectory()
				+ "/data/"+ getPackageName()+"/login_account.txt");
		// Loads the saved login account from the app's private data directory. Only its token is
		// used here.
		currUser = Tools.readUser( fileUserInfo );

		rl_title_offline = (RelativeLayout) findViewById(R.id.rl_title_offline);
		rl_gridview_offline = (RelativeLayout) findViewById(R.id.rl_gridview_offline);
		gridview_offline_bookrack = (BookShelfGridView) findViewById(R.id.gridview_offline_bookrack);
		gridview_offline_bookrack.setVerticalScrollBarEnabled(false);
		gridview_offline_bookrack.setOnItemClickListener(this);
		
		rl_title_online = (RelativeLayout) findViewById(R.id.rl_title_online);
		rl_gridview_online = (RelativeLayout) findViewById(R.id.rl_gridview_online);
		gridview_online_bookrack = (BookShelfGridView) findViewById(R.id.gridview_online_bookrack);
		gridview_online_bookrack.setVerticalScrollBarEnabled(false);
		gridview_online_bookrack.setOnItemClickListener(this);
		
		// The online adapter can exist at once because it reads only the local arrayBookOnline.
		// The offline adapter reads from the service, so it is created in onServiceConnected.
		if (adapterGridViewOnline == null){
			adapterGridViewOnline = new AdapterGridView(true);
		}
		gridview_online_bookrack.setAdapter( adapterGridViewOnline );
		
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		
		//预览界面
		rl_preview = (RelativeLayout) findViewById(R.id.rl_preview);
		iv_preview_icon = (ImageView) findViewById(R.id.iv_preview_icon);
		tv_preview_name = (TextView) findViewById(R.id.tv_preview_name);
		tv_preview_size = (TextView) findViewById(R.id.tv_preview_size);
		tv_preview_publish_company = (TextView) findViewById(R.id.tv_preview_publish_company);
		tv_preview_ibsn_code = (TextView) findViewById(R.id.tv_preview_ibsn_code);
		tv_preview_publish_time = (TextView) findViewById(R.id.tv_preview_publish_time);
		tv_preview_introduce = (TextView) findViewById(R.id.tv_preview_introduce);
		btn_preview_delete_book = (ImageButton) findViewById(R.id.btn_preview_delete_book);
		btn_preview_download_book = (ImageButton) findViewById(R.id.btn_preview_download_book);
		iv_preview_download_progress = (ImageView) findViewById(R.id.iv_preview_download_progress);
		btn_preview_download_pause_continue = (ImageButton) findViewById(R.id.btn_preview_download_pause_continue);
		tv_preview_download_state = (TextView) findViewById(R.id.tv_preview_download_state);
	
		Intent intentService = new Intent(this,DownloadService.class);
		// Binding is asynchronous, so downloadService stays null until onServiceConnected runs.
		bindService(intentService, serviceConn, BIND_AUTO_CREATE);
		
		// Passing false keeps updateBtnState from notifying the offline adapter, which is still
		// null at this point. With indexBtn at 1, this only shows the offline shelf and lays it
		// out.
		updateBtnState( false );
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds, then cancels any pending polling tick and clears the flag so the loop cannot be
		// restarted from stale state.
		unbindService( serviceConn );
		handlerUpdateDownloadProgress.removeCallbacks( runnableUpdateDownloadProgress );
		updateDowloadProgressing = false;
		Log.e(TAG, "onDestroy parent mode");
	}
	
	// Holds the service stub while it is connected. On disconnect, downloadService goes back to
	// null.
	private ServiceConnection serviceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				 downloadService = IDownloadService.Stub.asInterface(service);
				 // The callback is registered before the tasks are read, so finish, error and
				 // delete events that follow this read reach the activity.
				 downloadService.setCallback( downloadCallback );
				 arrayTasks = downloadService.getTotalTasks();
				 // An empty task list means nothing is downloaded or queued, so the user sees the
				 // no-book dialog.
				 if( arrayTasks.size() == 0 ){
					 showCustomDialog(NONE_BOOK_DIALOG_ID);
				 }
				 // Starts the progress loop as soon as one downloading task is found, unless it is
				 // already running, then stops the scan.
				 for (Book book : arrayTasks ) {
					 if( book.isDownloading() ){
						 if( !updateDowloadProgressing ){
							 handlerUpdateDownloadProgress.post( runnableUpdateDownloadProgress );
						 }
						 break;
					 }
				 }
				 // Fetches the catalogue only when it is empty, so a reconnect keeps the list
				 // already loaded. It runs here because getBooksJson merges progress from
				 // downloadService.
				 if( arrayBookOnline.size() < 1){
					 getBooksJson();
				 }
				 if ( adapterGridViewOffline == null ){
					 adapterGridViewOffline = new AdapterGridView(false);
				 }
				 gridview_offline_bookrack.setAdapter( adapterGridViewOffline );
				 adapterGridViewOffline.notifyDataSetChanged();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	
	// Receives download events from the service and forwards each one to the matching public
	// method, which turns it into a Message for a handler.
	private IDownloadServiceCallback.Stub downloadCallback = new IDownloadServiceCallback.Stub() {
		@Override
		public void downloadServiceDowloadFinish(Book book) throws RemoteException {
			ParentModeActivity.this.downloadServiceDowloadFinish(book);
		}
		
		@Override
		public void downloadServiceDowloadError(Book book) throws RemoteException {
			ParentModeActivity.this.downloadServiceDowloadError( book );
		}
		
		@Override
		public void downloadServiceDeleteFile(Book book) throws RemoteException {
			ParentModeActivity.this.downloadServiceDeleteFile(book);
		}
	};
	
	private List<ImageButton> listBottomBtn = new ArrayList<ImageButton>();
	// Tab index used by updateBtnState: 0 home, 1 my bookshelf, 2 online catalogue, 3 about.
	private int indexBtn = 1;// 默认选中“我的书架”

	private TextView tv_home;
	private TextView tv_my_bookrack;
	private TextView tv_online_bookrack;
	private TextView tv_about;
	private List<TextView> listBottomBtnText = new ArrayList<TextView>();	 
	private List<Book> arrayBookOnline = new ArrayList<Book>();
	// One flag per panel, so each layout method adds its one-time global layout listener only
	// once.
	private boolean beforeLayoutGridviewOnline = false;
	private boolean beforeLayoutGridviewOffline = false;
	private boolean beforeLayoutGridviewAbout = false;
	private boolean beforeLayoutPreview = false;
	private List<ImageView> woods = new ArrayList<ImageView>();
	// Takes the list built by the catalogue thread and appends it to arrayBookOnline on this
	// handler's thread, then refreshes the online shelf.
	private Handler handlerUpdateGridview = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			arrayBookOnline.addAll((List<Book>) msg.obj);
			adapterGridViewOnline.notifyDataSetChanged();
		}
	};
	
	// True while the one-second polling loop is scheduled. The runnable sets it, and
	// checkNeedUpdateProgress and onDestroy clear it. Starters check it so that two loops do not
	// run at once.
	private boolean updateDowloadProgressing = false;
	// One polling tick. It refreshes the preview progress, copies task state into the catalogue,
	// redraws the visible shelves, and schedules the next tick.
	private Handler handlerUpdateDownloadProgress = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			//预览picture
			if( rl_preview.getVisibility() == View.VISIBLE ){
				try {
					for (Book book : downloadService.getTotalTasks() ) {
						// Only the task matching the previewed book id and still downloading
						// updates the preview. previewBook is replaced with that task's copy.
						if( book.isDownloading() && book.getBookId() == previewBook.getBookId() ){
							previewBook = book;
							// Converts progress to a 0 to 10 drawable level, using float division
							// so a partial download does not become 0. For example, 3,500,000 of
							// 10,000,000 bytes gives 3.5, which becomes 3.
							int progress = (int)( book.getCurrLength() / (float)book.getTotalLength() * 10 );
							iv_preview_download_progress.setImageLevel( progress );
							// A level of 10 shows the finished text. Otherwise the percentage is
							// shown, computed the same way times 100, so the example gives 35.
							if( progress >= 10 ){
								tv_preview_download_state.setText( R.string.already_download_finished );
							}else{
								tv_preview_download_state.setText(
										getString( R.string.downloading_percent,  
												(int)(previewBook.getCurrLength() / (float)previewBook.getTotalLength() * 100 ) ) );
							}
							Log.w(TAG, "update preview " + book.getPreviewName() + " progres " + progress + " index " + book.getDownloadIndex() );
							break;
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			//online picture
			if( rl_gridview_online.getVisibility() == View.VISIBLE ){
				try {
					// Copies the downloading flag, current length and total length from each
					// service task into every catalogue entry with the same id, so the online
					// cells show live progress.
					for (Book book : downloadService.getTotalTasks() ) {
						Log.w(TAG, "update online " + book.getPreviewName() + " isdownloading " + book.getDownloadIndex() );
						for (Book item : arrayBookOnline ) {
							if( book.getBookId() == item.getBookId() ){
								item.setDownloading( book.isDownloading() );
								item.setCurrLength( book.getCurrLength() );
								item.setTotalLength(book.getTotalLength());
								Log.e(TAG, "update online " + book.getPreviewName() + " isdownloading " + item.getDownloadIndex() );
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			//离线picture
			if( rl_gridview_offline.getVisibility() == View.VISIBLE ){
				adapterGridViewOffline.notifyDataSetChanged();
			}
			if( rl_gridview_online.getVisibility() == View.VISIBLE ) {
				adapterGridViewOnline.notifyDataSetChanged();
			}
			// Reschedules the runnable, so the loop keeps going until removeCallbacks in
			// checkNeedUpdateProgress or onDestroy cancels the pending post.
			handlerUpdateDownloadProgress.postDelayed( runnableUpdateDownloadProgress , 1000 );
		}
	};
	
	// Marks the loop as running and sends the tick message. Posting this runnable is how every
	// caller starts the loop.
	private Runnable runnableUpdateDownloadProgress = new Runnable() {
		@Override
		public void run() {
			updateDowloadProgressing = true;
			handlerUpdateDownloadProgress.sendEmptyMessage( 1 );
		}
	};
	
	// Runs on this handler's thread after a download finishes. It copies the finished state into
	// the catalogue, updates the preview if it shows that book, and stops polling when nothing
	// else is downloading.
	private Handler handlerUpdateDownloadFinish = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Book book = (Book) msg.obj;
			for (Book item : arrayBookOnline ) {
				if( item.getBookId() == book.getBookId() ){
					item.setDownloading( book.isDownloading() );
					item.setCurrLength( book.getCurrLength() );
					item.setTotalLength(book.getTotalLength());
				}
			}
			adapterGridViewOnline.notifyDataSetChanged();

			//预览
			if( previewBook != null ){
				// The preview switches to its finished state only when the book is complete and
				// has the same id: a light icon, progress and download controls hidden, and delete
				// shown.
				if( book.getCurrLength() >= book.getTotalLength() &&
					previewBook.getBookId() == book.getBookId() ){
					previewBook = book;
					Tools.getInstance().loadImage( iv_preview_icon, book.getUrlIconLight(), R.drawable.default_book, null);
					iv_preview_download_progress.setVisibility(View.GONE );
					btn_preview_download_pause_continue.setVisibility(View.GONE );
					btn_preview_download_book.setVisibility( View.GONE );
					btn_preview_delete_book.setVisibility( View.VISIBLE );
					tv_preview_download_state.setText( R.string.already_download_finished );
					Log.e(TAG, "handlerUpdateDownloadFinish (previewBook != null)" );
				}
			}
			
			adapterGridViewOffline.notifyDataSetChanged();
			adapterGridViewOnline.notifyDataSetChanged();
			// Checked after the views are refreshed, so the last finished download can stop the
			// one-second loop.
			checkNeedUpdateProgress();
		}
	};
	
	// Once only, after the first layout gives the about panel its real width, narrows it to 80
	// percent of that width. For example, 1000 px becomes 800 px.
	private void layoutAbout(){
		if( !beforeLayoutGridviewAbout ){
			beforeLayoutGridviewAbout = true;
			ViewTreeObserver rl_aboutViewTreeObserver = rl_about.getViewTreeObserver();
			rl_aboutViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {	
					// The listener removes itself first, so the layout pass started by
					// setLayoutParams does not run this code again.
					rl_about.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int rl_about_origin_width = rl_about.getWidth();
					int widthNew = (int) (rl_about_origin_width * 0.8f);
					ViewGroup.LayoutParams layout = rl_about.getLayoutParams();
					layout.width = widthNew;
					rl_about.setLayoutParams(layout);
				}
			});
		}
	}
	
	//布局我的书架
	private void layoutGridviewOffline() {
		// Registered before the shelf is made visible in updateBtnState, so the listener sees the
		// width from the next layout pass.
		if( !beforeLayoutGridviewOffline ){
			beforeLayoutGridviewOffline = true;
			ViewTreeObserver gridViewParentViewTreeObserver = rl_gridview_offline.getViewTreeObserver();
			gridViewParentViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {	
					rl_gridview_offline.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int rl_gridview_origin_width = rl_gridview_offline.getWidth();
					int widthNew = (int) (rl_gridview_origin_width * 0.8f);
					// The container's height is stored in the shared field before the shelf and
					// its title are narrowed to 80 percent of the container width.
					gridViewLayoutHeight = rl_gridview_offline.getHeight();
					ViewGroup.LayoutParams layout = gridview_offline_bookrack.getLayoutParams();
					layout.width = widthNew;
					gridview_offline_bookrack.setLayoutParams(layout);
	
					layout = rl_title_offline.getLayoutParams();
					layout.width = widthNew;
					rl_title_offline.setLayoutParams(layout);
	
					gridViewLayoutWidth = widthNew;
					int gridViewColumnHorizontalSpace = (int) getResources().getDimension(R.dimen.book_gridview_horizontal_space);
					gridViewColumnVerticalSpace = (int) getResources().getDimension(R.dimen.book_gridview_vertical_space);
					int gridViewPaddingLeft = (int) getResources().getDimension(R.dimen.book_gridview_layout_padding_left);
					int gridViewPaddingRight = (int) getResources().getDimension(R.dimen.book_gridview_layout_padding_right);
					gridview_offline_bookrack.setHorizontalSpacing(gridViewColumnHorizontalSpace);
					gridview_offline_bookrack.setVerticalSpacing(gridViewColumnVerticalSpace);
					gridview_offline_bookrack.setPadding(gridViewPaddingLeft, 0, gridViewPaddingRight, 0);
					gridViewColumnWidth = (int) ((gridViewLayoutWidth - gridViewColumnHorizontalSpace * 3 - gridViewPaddingLeft - gridViewPaddingRight) / 4f);
					gridViewColumnHeight = (int) (gridViewColumnWidth / 0.75f);
					gridview_offline_bookrack.setDefaultColumnHeight(gridViewColumnHeight);
					gridview_offline_bookrack.setColumnWidth(gridViewColumnWidth);
					gridview_offline_bookrack.setNumColumns(4);
				}
			});
		}

	}

	// 布局书店gridview相关参数
	private void layoutGridviewOnline() {
		// Same sizing as the offline shelf, applied to the online catalogue. With equal container
		// widths, it produces the same shared column sizes.
		if( !beforeLayoutGridviewOnline ){
			beforeLayoutGridviewOnline = true;
			ViewTreeObserver gridViewParentViewTreeObserver = rl_gridview_online.getViewTreeObserver();
			gridViewParentViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {	
					rl_gridview_online.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int rl_gridview_origin_width = rl_gridview_online.getWidth();
					int widthNew = (int) (rl_gridview_origin_width * 0.8f);
					gridViewLayoutHeight = rl_gridview_online.getHeight();
					ViewGroup.LayoutParams layout = gridview_online_bookrack.getLayoutParams();
					layout.width = widthNew;
					gridview_online_bookrack.setLayoutParams(layout);
	
					layout = rl_title_online.getLayoutParams();
					layout.width = widthNew;
					rl_title_online.setLayoutParams(layout);
	
					gridViewLayoutWidth = widthNew;
					int gridViewColumnHorizontalSpace = (int) getResources().getDimension(R.dimen.book_gridview_horizontal_space);
					gridViewColumnVerticalSpace = (int) getResources().getDimension(R.dimen.book_gridview_vertical_space);
					int gridViewPaddingLeft = (int) getResources().getDimension(R.dimen.book_gridview_layout_padding_left);
					int gridViewPaddingRight = (int) getResources().getDimension(R.dimen.book_gridview_layout_padding_right);
					gridview_online_bookrack.setHorizontalSpacing(gridViewColumnHorizontalSpace);
					gridview_online_bookrack.setVerticalSpacing(gridViewColumnVerticalSpace);
					gridview_online_bookrack.setPadding(gridViewPaddingLeft, 0, gridViewPaddingRight, 0);
					gridViewColumnWidth = (int) ((gridViewLayoutWidth - gridViewColumnHorizontalSpace * 3 - gridViewPaddingLeft - gridViewPaddingRight) / 4f);
					gridViewColumnHeight = (int) (gridViewColumnWidth / 0.75f);
					gridview_online_bookrack.setDefaultColumnHeight(gridViewColumnHeight);
					gridview_online_bookrack.setColumnWidth(gridViewColumnWidth);
					gridview_online_bookrack.setNumColumns(4);
				}
			});
		}
	}
	
	//预览
	private void layoutPreview(){
		// Once only, after the first layout of the preview panel, narrows the panel itself to 80
		// percent of its width and stores its height in the shared field.
		if( !beforeLayoutPreview ){
			beforeLayoutPreview = true;
			ViewTreeObserver previewObserver = rl_preview.getViewTreeObserver();
			previewObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					rl_preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int rl_preview_origin_width = rl_preview.getWidth();
					int widthNew = (int) (rl_preview_origin_width * 0.8f);
					gridViewLayoutHeight = rl_preview.getHeight();
					ViewGroup.LayoutParams layout = rl_preview.getLayoutParams();
					layout.width = widthNew;
					rl_preview.setLayoutParams(layout);
				}
			});
		}
	}
	
	// 更新四个按钮状态
	private void updateBtnState( boolean clickSwitch ) {
		// Selects the button at indexBtn and whitens its label, and greys out the rest. Both lists
		// must have the same size and order.
		for (int i = 0; i < listBottomBtn.size(); i++) {
			if (indexBtn == i) {
				listBottomBtn.get(i).setSelected( true );
				listBottomBtnText.get(i).setTextColor( Color.WHITE );
			} else {
				listBottomBtn.get(i).setSelected( false );
				listBottomBtnText.get(i).setTextColor( getResources().getColor( R.color.color_btn_text_unselected ) );
			}
		}
		
		// Both shelves are re-enabled because showPreview disables them and switching tabs hides
		// the preview.
		gridview_online_bookrack.setEnabled( true );
		gridview_offline_bookrack.setEnabled( true );
		switch (indexBtn) {
		case 1:
			rl_gridview_online.setVisibility( View.GONE );
			rl_preview.setVisibility( View.GONE );
			rl_about.setVisibility( View.GONE );
			// The offline adapter is refreshed only on user clicks, because at the call from
			// onCreate it has not been created yet.
			if( clickSwitch ){
				adapterGridViewOffline.notifyDataSetChanged();
				Log.e("", "switch download list ");
			}
			layoutGridviewOffline();// 布局书架布局
			rl_gridview_offline.setVisibility( View.VISIBLE );
			break;
		case 2:
			layoutGridviewOnline();
			rl_gridview_online.setVisibility(View.VISIBLE);
			rl_preview.setVisibility( View.GONE );
			rl_gridview_offline.setVisibility( View.GONE );
			rl_about.setVisibility( View.GONE );
			break;
		case 3:
			layoutAbout();
			rl_gridview_online.setVisibility(View.GONE);
			rl_preview.setVisibility( View.GONE );
			rl_gridview_offline.setVisibility( View.GONE );
			rl_about.setVisibility( View.VISIBLE );
			break;
		default:
			break;
		}
	}

	
	// Stops the polling loop when the service reports no downloading task. If the service call
	// throws, hasTask stays false, so the loop is also stopped.
	private void checkNeedUpdateProgress(){
		boolean hasTask = false;
		try {
			for (Book book : downloadService.getTotalTasks() ) 
				if( book.isDownloading() ){
					hasTask = true;
					break;
				}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if( !hasTask ){
			if( updateDowloadProgressing ){
				handlerUpdateDownloadProgress.removeCallbacks( runnableUpdateDownloadProgress );
				updateDowloadProgressing = false;
				Log.e("", "checkNeedUpdateProgress without download task remove handler");
			}
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first closes an open preview and shows the shelf of the current tab again. It
		// reaches the default handling only when no preview is open. previewBook keeps its value
		// on this path.
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			if( rl_preview.getVisibility() == View.VISIBLE ){
				rl_preview.setVisibility(View.GONE);
				gridview_online_bookrack.setEnabled( true );
				gridview_offline_bookrack.setEnabled( true );
				if( indexBtn == 1 ){
					rl_gridview_offline.setVisibility( View.VISIBLE );
				}else if( indexBtn ==2 ){
					rl_gridview_online.setVisibility( View.VISIBLE );
				}
			}else{
				handled = super.onKeyDown(keyCode, event);
			}
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public void onClick(View v) {
		 // The tab cases set indexBtn and redraw through updateBtnState. Home goes straight to
		 // HomeActivity with code -1 instead.
		 switch (v.getId()) {
		case R.id.btn_home_layout:
			startHomeActivity( -1 );
			break;
		case R.id.btn_my_bookrack_layout: {
			indexBtn = 1;
			updateBtnState( true );
		}
			break;
		case R.id.btn_online_bookrack_layout: 
			indexBtn = 2;
			updateBtnState( true );
			break;
		case R.id.btn_about_layout :
			indexBtn = 3;
			updateBtnState( true );
			break;
		case  R.id.btn_close_preview: {
			gridview_online_bookrack.setEnabled( true );
			gridview_offline_bookrack.setEnabled( true );
			rl_preview.setVisibility( View.GONE );
			if( indexBtn == 1 ){
				rl_gridview_offline.setVisibility( View.VISIBLE );
			}else if( indexBtn == 2 ){
				rl_gridview_online.setVisibility( View.VISIBLE );
			}
			// Clearing previewBook stops the finish, error and delete handlers from updating a
			// preview that is closed.
			previewBook = null;
		}
			break;
		case R.id.btn_preview_download_book:{
			Log.e("", "preview download");
			if( previewBook != null ){
				//判断是否磁盘空间是否允许
				File externalFile = new File( StorageUtils.getPrimaryStoragePath() );
				Log.w(TAG, "book.getTotalLength()" + previewBook.getTotalLength() + " externalFile" + externalFile.getAbsolutePath() +
						" externalFile.getFreeSpace() " + externalFile.getFreeSpace() );
				// Refuses to start when the book's total size is at least the free space on
				// primary storage. For example, a 2 GB book with 1.5 GB free shows the disk
				// dialog, and break skips the download.
				if( previewBook.getTotalLength() >= externalFile.getFreeSpace() ){
					showCustomDialog( DISK_INSUFFICIENT_DIALOG_ID );
					break;
				}
				downloadBook( previewBook );
				btn_preview_download_book.setVisibility(View.GONE);
				// A selected pause/continue button means downloading. The download and delete
				// buttons are hidden until a callback or the next preview changes the state.
				btn_preview_download_pause_continue.setSelected( true );
				btn_preview_download_pause_continue.setVisibility(View.VISIBLE );
				iv_preview_download_progress.setVisibility( View.VISIBLE );
				btn_preview_delete_book.setVisibility( View.GONE );
				
				if( !updateDowloadProgressing ){
					handlerUpdateDownloadProgress.post( runnableUpdateDownloadProgress );
				}
			}
		}
			break;
		case R.id.btn_preview_delete_book:{
			deleteBook( previewBook );
		}
			break;
		case R.id.btn_preview_download_pause_continue:{
			Log.e("", "preview pause continue");
			if( previewBook != null ){
				// pauseOrContinue returns whether the book was downloading before the click, so
				// the button takes the opposite state. A paused book shows unselected with the
				// pausing text.
				btn_preview_download_pause_continue.setSelected(
						!pauseOrContinue( previewBook ) );
				if( !btn_preview_download_pause_continue.isSelected() ){
					tv_preview_download_state.setText( R.string.pauseing );
				}
			}
		}
			break;
		default:
			break;
		}
	}
	
	// Sends the book to DownloadService as an intent extra. pauseOrContinue also uses this to
	// resume a paused book.
	private void downloadBook(Book book ){
		Intent intent = new Intent( this, DownloadService.class );
		intent.putExtra(DownloadService.BUNDLE_DOWNLOAD_BOOK, book );
		startService( intent );
	}
	
	// Looks up the book's task by id. If it is downloading, it is paused. Otherwise it is started
	// again through downloadBook. Both actions use previewBook. The return value is the state
	// before the click.
	private boolean pauseOrContinue(Book book){
		boolean downloading = false;
		try {
			for (Book item : downloadService.getTotalTasks() )
				if( item.getBookId() == book.getBookId() && item.isDownloading() ) {
					downloading = true;
					break;
				}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if( downloading ){
			try {
				downloadService.pauseTask( previewBook );
				tv_preview_download_state.setText( getString( R.string.pauseing ) );
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
			downloadBook( previewBook );
		}
		// Makes sure polling runs after either action, so the preview and shelves show the new
		// state.
		if( !updateDowloadProgressing ){
			handlerUpdateDownloadProgress.post( runnableUpdateDownloadProgress );
		}
		return downloading;
	}
	
	private void deleteBook(Book book){
		// The book is deleted only after the dialog reports successful validation. The screen
		// changes later, when the service sends downloadServiceDeleteFile.
		DialogDeleteBook dialog = new DialogDeleteBook.Builder( this ).create();
		dialog.setCallback(new DialogDeleteBook.DialogDeleteFileCallback() {
			@Override
			public void dialogDeleteFileValidateSuccess() {
				Log.e("", "validate success callback");
				try {
					downloadService.deleteDownloadItem( book );
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		dialog.show();
	}
	
	private void showPreview(Book book){
		// 当前父容器设置不可用
		gridview_online_bookrack.setEnabled(false);
		gridview_offline_bookrack.setEnabled(false);
		previewBook = book;

		// A light icon means fully downloaded, which needs a current length above 1 that is at
		// least the total. Any other state uses the dark icon.
		Tools.getInstance().loadImage(
				iv_preview_icon,  
				book.getCurrLength() > 1
				&& book.getCurrLength() >= book.getTotalLength() ? 
				book.getUrlIconLight() : book.getUrlIconDark(), 
				R.drawable.default_book,
				null );
		tv_preview_name.setText(getString( R.string.preview_book_name , 
				book.getPreviewName() ));
		tv_preview_publish_company.setText( getString(R.string.preview_book_publish_compaay, 
				book.getPreviewPublishCompany() ));
		tv_preview_ibsn_code.setText( getString(R.string.preview_book_ibsn_code, 
				book.getPreviewIbsnCode() ));
		tv_preview_publish_time.setText( getString( R.string.preview_book_publish_time, 
				book.getPreviewPublishTime() ));
		tv_preview_size.setText(getString( R.string.preview_book_content_size, 
				book.getPreviewSize() ));
		tv_preview_introduce.setText( book.getPreviewIntroduce() );
		
		ScrollView scrollView = (ScrollView) findViewById( R.id.preview_scrollview );
		// Scrolls back to the top so the new book does not open at the previous book's scroll
		// position.
		scrollView.fullScroll(ScrollView.FOCUS_UP);

		// All four controls are hidden first, then the branch below shows the ones for this book's
		// state.
		btn_preview_download_book.setVisibility( View.GONE );
		btn_preview_download_pause_continue.setVisibility( View.GONE );
		iv_preview_download_progress.setVisibility( View.GONE );
		btn_preview_delete_book.setVisibility( View.GONE );
		
		Log.w(TAG, "show preview " + previewBook );
		iv_preview_download_progress.setImageLevel(
				(int)(previewBook.getCurrLength() / (float)previewBook.getTotalLength() * 10 ) );
		
		// Finished books show delete. A partly downloaded book shows progress and pause/continue,
		// selected while downloading. With 0 bytes, only the download button shows. The check for
		// more than 1 keeps a book with length 0 of 0 out of the finished branch.
		if( previewBook.getCurrLength() > 1 &&
			previewBook.getCurrLength() >= previewBook.getTotalLength() ){
			btn_preview_delete_book.setVisibility( View.VISIBLE );
			tv_preview_download_state.setText( R.string.already_download_finished );
			Log.w(TAG, "show preview btn_preview_delete_book.setVisibility(View.VISIBLE)");
		}else if( previewBook.getCurrLength() > 0 ){
			iv_preview_download_progress.setVisibility( View.VISIBLE );
			btn_preview_download_pause_continue.setVisibility( View.VISIBLE );
			btn_preview_download_pause_continue.setSelected( previewBook.isDownloading() );
			if( previewBook.isDownloading() ){
				tv_preview_download_state.setText(
					getString( R.string.downloading_percent,  
							(int)(previewBook.getCurrLength() / (float)previewBook.getTotalLength() * 100 ) ) );
			}else{
				tv_preview_download_state.setText( R.string.pauseing );
			}
		}else{
			btn_preview_download_book.setVisibility( View.VISIBLE );
			tv_preview_download_state.setText( "" );
		}
		// Called before the panel becomes visible, so its one-time listener measures it on the
		// next layout pass.
		layoutPreview();
		rl_preview.setVisibility( View.VISIBLE );
		rl_gridview_online.setVisibility( View.GONE );
		rl_gridview_offline.setVisibility( View.GONE );
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Book book = null;
		// The tapped book comes from the visible panel: the catalogue when the online shelf shows,
		// and the service's task list otherwise.
		if( rl_gridview_online.getVisibility() == View.VISIBLE ){
			book = arrayBookOnline.get( position );
		}else{
			try {
				book = downloadService.getTotalTasks().get( position );
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		try {
			// If the service has a task with this id, its lengths and downloading flag are copied
			// onto the book first. That way a catalogue entry opens with live progress. The first
			// match returns.
			for (Book item : downloadService.getTotalTasks() )
				if( book.getBookId() == item.getBookId() ){
					Log.e(TAG, "onItemClick show preview from download task " +
							item);
					book.setCurrLength( item.getCurrLength() );
					book.setTotalLength( item.getTotalLength() );
					book.setDownloading(item.isDownloading());
					showPreview( book );
					return;
				}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "onItemClick show preview from  book respository " +
				book);
		showPreview( book );
	}
	
	@Override
	protected void initDialog() {
		super.initDialog();
		NoneBookDialog dialog = new NoneBookDialog.Builder( this ).
			  setNegativeButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			  }).create();
		mDialogSparseArray.put( NONE_BOOK_DIALOG_ID, dialog  );
		
		
		DiskSpaceInsufficientDialog diskInsufficienetDialog = new DiskSpaceInsufficientDialog.Builder( this ).setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		mDialogSparseArray.put( DISK_INSUFFICIENT_DIALOG_ID, diskInsufficienetDialog  );
	}
	
	private void initView(){
		//version desc
		TextView versionTextView = (TextView) findViewById( R.id.tv_version_desc );
		PackageInfo info;
		try {
			// Shows the installed version name on the about page. If the package lookup fails, the
			// text stays as laid out.
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionTextView.setText( getString( R.string.version_desc, info.versionName ) );
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	// Serves both shelves. isOnline selects arrayBookOnline, or else the service's task list,
	// which is fetched again on each getCount, getItem and getView call. A failed service call
	// gives a count of 0 or a null item.
	private class AdapterGridView extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private boolean isOnline = false;

		public AdapterGridView(boolean isOnline) {
			this.isOnline = isOnline;
			layoutInflater = LayoutInflater.from(ParentModeActivity.this);
		}
		
		@Override
		public int getCount() {
			int count = 0;
			try {
				count = isOnline ? arrayBookOnline.size() : downloadService.getTotalTasks().size();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			Book book = null;
			try {
				book = isOnline ?  arrayBookOnline.get( position ) : downloadService.getTotalTasks().get( position );
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return book;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent) {
			BookHolder holder;
			// New cells get the shared column size at inflation time, and recycled cells keep the
			// size they were made with. The holder stores the icon and status views so they are
			// not looked up again.
			if (convertView == null) {
				holder = new BookHolder();
				convertView = layoutInflater.inflate(R.layout.item_book_gridview, null);
				AbsListView.LayoutParams layout = new AbsListView.LayoutParams( gridViewColumnWidth, gridViewColumnHeight);
				convertView.setLayoutParams(layout);
				holder.iv_book_icon = (ImageView) convertView.findViewById(R.id.iv_book_icon);
				holder.btn_download_status = (Button) convertView.findViewById(R.id.btn_download_status);
				convertView.setTag(holder);
			} else {
				holder = (BookHolder) convertView.getTag();
			}

			Book book = null;
			if( isOnline ){
				book = arrayBookOnline.get( position );
			}else{
				try {
					book = downloadService.getTotalTasks().get( position );
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Passes the activity as the load callback, so imageLoadComplete refreshes both
			// shelves when a cover arrives.
			Tools.getInstance().loadImage( holder.iv_book_icon, 
					book.getCurrLength() > 1 && 
					book.getCurrLength() >= book.getTotalLength() ?
					book.getUrlIconLight() : book.getUrlIconDark(),
					R.drawable.default_book, ParentModeActivity.this );
			// The label checks are ordered: downloading first, then complete when current length
			// is at least total, then paused when some bytes exist. With no label, the status
			// button is hidden. For example, 40 of 100 bytes while not downloading shows the
			// pausing text.
			String titleBtn = null;
			if( book.isDownloading() ){
				titleBtn = getString( R.string.downloading );
			}else if( book.getCurrLength() >= book.getTotalLength() ){
				titleBtn = getString( R.string.already_download_finished );
			}else if( book.getCurrLength() > 0 ){
				titleBtn = getString( R.string.pauseing );
			}
			
			holder.btn_download_status.setVisibility( titleBtn == null ? View.GONE : View.VISIBLE  );
			if( titleBtn != null ){
				holder.btn_download_status.setText( titleBtn );
			}
			return convertView;
		}
		
		private class BookHolder {
			ImageView iv_book_icon;
			Button btn_download_status;
		}
	}

	// Finds the first subpackage whose cumulative end is past the current length. For sizes 100,
	// 200 and 300 with 250 downloaded, the running sums are 100 and then 300, so the index is 1.
	// If the book is complete, no sum exceeds it and the index stays 0.
	private void setBookDownloadIndex(Book book) {
		int index = 0;
		long count = 0L;
		for (int i = 0; i < book.getSubpackageLength().size(); i++) {
			String size = book.getSubpackageLength().get( i );
			count += Long.parseLong(size);
			if (book.getCurrLength() < count) {
				index = i;
				break;
			}
		}
		book.setDownloadIndex( index );
	}

	private void getBooksJson() {
		// The list is cleared on the calling thread before the worker starts, so the handler
		// appends to an empty list.
		arrayBookOnline.clear();
		new Thread() {
			public void run() {
				Log.e(TAG, "get Books Json  before token");
				InputStream input = null;
				InputStreamReader reader = null;
				try {
					String path = "https://api.bookstore.example/book.index?platform=android";
					HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
					conn.setRequestMethod("GET");
					// Sends the logged-in user's token as a bearer credential. The timeout bounds
					// only the connection, not the read.
					conn.setRequestProperty("Authorization", "Bearer " + currUser.getToken());
					conn.setConnectTimeout(5000);
					conn.connect();
					input = conn.getInputStream();
					reader = new InputStreamReader(input);
					char[] buff = new char[1024];
					int len = 0;
					StringBuffer sb = new StringBuffer();
					// Reads the whole response body in 1024-char chunks before parsing it as one
					// JSON object with a book_list array.
					while ((len = reader.read(buff)) != -1) {
						sb.append(buff, 0, len);
					}
					JSONObject json = new JSONObject( sb.toString() );
					JSONArray jsons = json.getJSONArray("book_list");
					// Built here and handed to the main thread, which alone changes arrayBookOnline
					List<Book> books = new ArrayList<Book>();
					for (int i = 0; i < jsons.length(); i++) {
						JSONObject obj = jsons.getJSONObject(i);
						Book book = new Book();
						// The id arrives as a string and is parsed to a long. A non-numeric id
						// throws, which the catch-all below turns into the network hint.
						book.setBookId(Long.parseLong(obj.getString("id")));
						book.setPreviewName( obj.getString("name") );// 名称
						book.setPreviewPublishCompany( obj.getString("publisher_mer"));// 发行商
						book.setPreviewIbsnCode( obj.getString("ibsn"));// ibsn号码
						book.setPreviewPublishTime( obj.getString("publisher_time"));// 出版时间
						book.setPreviewIntroduce( obj.getString("introduce"));// 介绍
						book.setUrlIconLight( obj.getString("icon_light"));// 亮色图标
						book.setUrlIconDark( obj.getString("icon_dark")); // 灰色图标
						List<String> subpackageName = new ArrayList<String>();
						List<String> subpackageUrl = new ArrayList<String>();
						List<String> subpackageLength = new ArrayList<String>();
						long totalLength = 0l;
						JSONArray urlArray = obj.getJSONArray("video");
						for (int j = 0; j < urlArray.length(); j++) {
							JSONObject item = (JSONObject) urlArray.get(j);
							String size = item.getString("size");
							subpackageLength.add(size);
							totalLength += Long.parseLong(size);
							String url = item.getString("url");
							subpackageUrl.add( url );
							// The file name is the text after the last slash of the URL. For
							// example, x/y/part1.mp4 gives part1.mp4.
							String name = url.substring( url.lastIndexOf("/") + 1 );//分解地址得到文件名称
							subpackageName.add( name );
						}
						book.setSubpackageName( subpackageName );
						book.setSubpackageUrl( subpackageUrl );
						book.setSubpackageLength(subpackageLength);
						for (Book item : downloadService.getTotalTasks() ) {
							if( item.getBookId() == book.getBookId() ){
								book.setCurrLength(item.getCurrLength() );
								Log.e("", item.getPreviewName() + " get book json setcurrent " + item.getCurrLength() +
										" total " + item.getTotalLength() );
							}
						}
						setBookDownloadIndex( book );
						book.setTotalLength(totalLength);
						// Sizes over 1 GB are shown in GB and others in MB, with two decimals. For
						// example, 1,610,612,736 bytes gives 1.50GB, and 524,288,000 bytes gives
						// 500.00MB. The pattern prints no leading zero, so half a megabyte shows
						// as .50MB.
						boolean greaterThanGB = totalLength / 1024f / 1024f / 1024f > 1;
						DecimalFormat format = new DecimalFormat(".00");
						book.setPreviewSize( greaterThanGB ? 
								format.format( totalLength / 1024f / 1024f / 1024f ) + "GB" :
								format.format( totalLength / 1024f / 1024f   ) + "MB" );
						books.add(book);
					}
					// For books already in the task list, this second pass overwrites both current
					// and total length with the service's values, replacing the total summed from
					// the JSON.
					if( downloadService != null && downloadService.getTotalTasks() != null ){
						arrayTasks = downloadService.getTotalTasks();
						for (Book book : arrayTasks ) {
							for( Book entry : books )
								if( book.getBookId() == entry.getBookId() ){
									entry.setCurrLength( book.getCurrLength() );
									entry.setTotalLength( book.getTotalLength() );
								}
						}
					}
					// The list was built on a worker thread. This message adds it and makes the
					// adapter refresh on the thread that created the handler, which is the thread
					// that built the activity.
					handlerUpdateGridview.obtainMessage( 1, books ).sendToTarget();
				} catch (Exception e) {
					// Any failure in connecting, reading, parsing or number conversion ends the
					// fetch and shows the network hint. Nothing is added to the list in that case.
					e.printStackTrace();
					Tools.showToast(ParentModeActivity.this, getString( R.string.disconnect_network_hint ));
				} finally {
					// The reader and the stream are closed in the finally block whether the fetch
					// succeeded or not, and errors on close are only logged.
					try {
						if (reader != null)
							reader.close();
						if (input != null)
							input.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}
	
	// Called through downloadCallback. It passes the book to the finish handler so the view
	// changes run on that handler's thread.
	public void downloadServiceDowloadFinish(Book book) {
		Log.w("", "download call finish " + book );
		Message msg = handlerUpdateDownloadFinish.obtainMessage();
		msg.obj  = book;
		handlerUpdateDownloadFinish.sendMessage(msg );
	}

	// Passes the failed book to the error handler in the same way.
	public void downloadServiceDowloadError(Book book) {
		Message msg = handlerUpdateDownloadError.obtainMessage();
		msg.obj  = book;
		handlerUpdateDownloadError.sendMessage(msg );
	}
	
	// Passes the deleted book to the delete handler in the same way.
	public void downloadServiceDeleteFile(Book book) {
		Message msg = handlerUpdateDownloadServiceDeleteFile.obtainMessage();
		msg.obj  = book;
		handlerUpdateDownloadServiceDeleteFile.sendMessage(msg );
	}
	
	// After a failed download, shows a toast and resets matching catalogue entries to zero bytes
	// and not downloading. If the book is previewed, the preview goes back to its download button
	// while keeping the pausing text.
	private Handler handlerUpdateDownloadError = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Book book = (Book) msg.obj;
			Toast.makeText(ParentModeActivity.this, getString( R.string.network_exception_download_failure ), Toast.LENGTH_LONG).show();
			for (Book item : arrayBookOnline ) {
				if( item.getBookId() == book.getBookId() ){
					item.setCurrLength(0L);
					item.setDownloading( false );
				}
			}
			adapterGridViewOnline.notifyDataSetChanged();

			//预览
			if( previewBook != null ){
				if( previewBook.getBookId() == book.getBookId() ){
					previewBook = book;
					iv_preview_download_progress.setVisibility(View.GONE );
					btn_preview_download_pause_continue.setVisibility(View.GONE );
					btn_preview_download_book.setVisibility( View.VISIBLE );
					btn_preview_delete_book.setVisibility( View.GONE );
					tv_preview_download_state.setText( R.string.pauseing );
				}
			}
			
			adapterGridViewOffline.notifyDataSetChanged();
		}
	};
	
	// After a delete, resets matching catalogue entries to zero bytes. If the book is previewed,
	// the preview shows the dark icon and only the download button, with no state text.
	private Handler handlerUpdateDownloadServiceDeleteFile = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Book book = (Book) msg.obj;
			//online
			for (Book item : arrayBookOnline ) {
				if( item.getBookId() == book.getBookId() ){
					item.setCurrLength(0L);
					Log.e(TAG, "delete callback repository reset curr length " + 
							item  );
				}
			}
			if( previewBook != null ){
				if( previewBook.getBookId() == book.getBookId() ){
					Tools.getInstance().loadImage( iv_preview_icon, book.getUrlIconDark(), R.drawable.default_book, null);
					previewBook = book;
					btn_preview_delete_book.setVisibility( View.GONE );
					btn_preview_download_pause_continue.setVisibility( View.GONE );
					iv_preview_download_progress.setVisibility(View.GONE );
					btn_preview_download_book.setVisibility( View.VISIBLE );
					tv_preview_download_state.setText( "" );
					Log.e(TAG, "delete callback update preview " + 
							book  );
				}
			}
			
			
			adapterGridViewOffline.notifyDataSetChanged();
			adapterGridViewOnline.notifyDataSetChanged();
		}
	};
	
	// 启动首页
	private void startHomeActivity(int code) {
		Intent intent = new Intent(ParentModeActivity.this,HomeActivity.class);
		intent.putExtra("transfer_code", code);
		startActivity(intent);
		finish();
	}

	@Override
	public void onDataReceived(int code) {
		super.onDataReceived(code);
		startHomeActivity(code);
	}

	@Override
	public void imageLoadComplete() {
		adapterGridViewOnline.notifyDataSetChanged();
		adapterGridViewOffline.notifyDataSetChanged();
	}
}
