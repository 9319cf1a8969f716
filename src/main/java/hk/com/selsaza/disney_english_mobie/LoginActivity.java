/*
 * Runs a login screen with two ways to obtain an access token, which is stored in a private user
 * file and passed to HomeActivity. On start, a background thread fetches a QR image URL for a
 * per-launch id and shows the image. handlerOperation then polls a scan endpoint every 2 seconds
 * until a token comes back. Alternatively, the button opens a code dialog, and AuthorizeThread
 * posts the typed code, reporting through mHandler. Both paths write the token with
 * Tools.writeUser before leaving.
 */
package hk.com.selsaza.disney_english_mobie;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.selsaza.disney_english_mobie.bean.User;
import hk.com.selsaza.disney_english_mobie.util.Tools;
import hk.com.selsaza.disney_english_mobie.view.AuthorizeCodeDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends PermissionsActivity implements View.OnClickListener {

	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Shares the value 1 with MESG_TOAST, but the two go to different handlers, so they never
	 * meet.
	 */
	private static final int MSG_ONLINE_AUTHORIZE = 1;

	private WifiManager wifiMgr;
	/**
	 * Built once in onCreate and sent both when fetching the QR code and when polling for its
	 * scan, so both requests refer to the same session.
	 */
	private String qrId;
	private SharedPreferences shared;
	private ImageView iv_qr;
	private File fileUserInfo;
	/**
	 * Overwritten in onCreate with the image view's layout width and used as the target edge when
	 * downsampling the QR image.
	 */
	private static int QR_SIZE = 300;
	private static final int MESG_TOAST = 1;
	private static final int MESG_UPDATE_QR = 2;
	private static final int MESG_GET_TOKEN = 3;

	private AuthorizeCodeDialog mAuthorizeCodeDialog;
	
	/**
	 * Read on the dialog callback to skip starting a new AuthorizeThread while one is running; set
	 * and cleared inside that thread.
	 */
	private boolean mIsAuthorizing = false;

	/**
	 * Receives AuthorizeThread's outcome in arg1, compared against this class's own RESULT_OK (0)
	 * and RESULT_FAIL (1).
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ONLINE_AUTHORIZE:
				int result = msg.arg1;
				if (result == RESULT_OK) {
					Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
					intent.putExtra("login_account.txt", currUser);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(LoginActivity.this, R.string.authorize_fail, Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};

	private Handler handlerOperation = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Once the screen is gone, a late QR code or poll reply is dropped and polling ends
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case MESG_TOAST:
				Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case MESG_UPDATE_QR:
				// The dialog path hides the QR view, so a QR code arriving while the dialog is up
				// stays hidden until onDismiss shows all views again.
				if (!mAuthorizeCodeDialog.isShowing()) {
					iv_qr.setVisibility(View.VISIBLE);
				}
				Bitmap bitmap=(Bitmap) msg.obj;

				bitmap=  getRoundedCornerBitmap(bitmap);
				iv_qr.setImageBitmap(bitmap);
				break;
			case MESG_GET_TOKEN:				
				// Each poll is delayed 2 s on the main thread, and the request itself runs in
				// runnableGetToken's own thread.
				handlerOperation.postDelayed(runnableGetToken, 2000);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Makes one scan-status request per run; every outcome except success sends MESG_GET_TOKEN,
	 * which re-posts this runnable, forming the polling loop.
	 */
	private Runnable runnableGetToken = new Runnable() {

		@Override
		public void run() {
			new Thread() {
				@Override
				public void run() {
					try {
						// Polls only while the stored user has no token; if one is already set,
						// the thread sends nothing and the loop ends.
						if (currUser.getToken() == null || "".equals(currUser.getToken().trim())) {

							HttpGet request = new HttpGet("https://api.service.example/wechat.qrscan?qrid=" + qrId);
							HttpClient client = new DefaultHttpClient();
							HttpResponse response = client.execute(request);
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {// 返回码为200时正常
								String strJson = EntityUtils.toString(response.getEntity());
								Log.w("", "runnableGetToken response received");
								if (strJson == null || "".equals(strJson)) {
									Message msg = handlerOperation.obtainMessage();
									msg.what = MESG_GET_TOKEN;
									handlerOperation.sendMessage(msg);
								} else {
									JSONObject jsonObject = new JSONObject(strJson);
									String strToken = jsonObject.getString("access-token");
									if (strToken == null || "".equals(strToken.trim())) {
										Message msg = handlerOperation.obtainMessage();
										msg.what = MESG_GET_TOKEN;
										handlerOperation.sendMessage(msg);
									} else {
										if (currUser == null) {
											currUser = new User();
										}
										currUser.setToken(strToken);
										// Saved before HomeActivity starts, so the token is in the
										// user file as well as in the extra.
										Tools.writeUser(currUser, fileUserInfo);
										Log.e("", "currUser " + currUser);
										Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
										intent.putExtra("login_account.txt", currUser);
										startActivity(intent);
										finish();
									}
								}
							} else {
								Message msg = handlerOperation.obtainMessage();
								msg.what = MESG_GET_TOKEN;
								handlerOperation.sendMessage(msg);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						handlerOperation.sendEmptyMessage(MESG_GET_TOKEN);
					} catch (JSONException e) {
						e.printStackTrace();
						handlerOperation.sendEmptyMessage(MESG_GET_TOKEN);
					}
				}
			}.start();
		}
	};

	private User currUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		//android:keepScreenOn
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		initAuthorizeCodeDialog();
		
		iv_qr=(ImageView) findViewById(R.id.iv_qr);
		// Pixel width from the layout; a match_parent or wrap_content width gives a negative
		// number, which the scale check below turns into 1.
		QR_SIZE = iv_qr.getLayoutParams().width;
		
		shared = getSharedPreferences("mobile_shared_preference", MODE_PRIVATE);

		// 创建个人信息文件,先尝试读取
		fileUserInfo = new File(Environment.getDataDirectory() + "/data/" + getPackageName() + "/login_account.txt");
		// Seeds a blank User file on first run so readUser below always has a file to read.
		if (!fileUserInfo.exists()) {
			fileUserInfo.getParentFile().mkdirs();
			Tools.writeUser(new User(), fileUserInfo);
		}
		currUser = Tools.readUser(fileUserInfo);

		wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		// Id is the Wi-Fi MAC string (or empty if null), then the current milliseconds, then a
		// random long in hex, so each launch asks for a fresh QR code.
		qrId = wifiInfo.getMacAddress();
		qrId = (qrId == null ? "" : qrId);
		qrId += System.currentTimeMillis();
		qrId += Long.toHexString(new SecureRandom().nextLong());

		getQRCode(qrId);
	}

	/**
	 * Runs off the main thread: fetch JSON, read "qrcode" as an image URL, decode the image to
	 * about QR_SIZE, then hand it to handlerOperation and start polling.
	 */
	private void getQRCode(final String key) {
		new Thread() {
			@Override
			public void run() {
				String rs = "";
				try {
					Log.e("", "get qr url "+"https://api.service.example/wechat.qrcode?qrid=" + key);
					HttpGet post = new HttpGet("https://api.service.example/wechat.qrcode?qrid=" + key);
					HttpClient client = new DefaultHttpClient();
					// Only the connect step is bounded at 3 s; reading the body has no timeout set
					// here.
					client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
					HttpResponse response = client.execute(post);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {// 返回码为200时正常
						rs = EntityUtils.toString(response.getEntity());
						Log.w("", "getQRCode response rs " + rs);
						JSONObject jsonObject = new JSONObject(rs);
						String url = jsonObject.getString("qrcode");
						if (url == null || "".equals(url.trim())) {
							Log.e("", "getQRCode null");
							try {
								Thread.sleep(2000);
								// Retries after 2 s by calling itself, which starts a new thread
								// while this one ends; the same key is reused.
								getQRCode(key);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							BitmapFactory.Options option = new BitmapFactory.Options();
							//只读取尺寸，不加载到内存中
							option.inJustDecodeBounds = true;
							InputStream qrStream = new URL(url).openStream();
							BitmapFactory.decodeStream(qrStream, null, option);
							qrStream.close();
							float widthReal = option.outWidth;
							float heightReal = option.outHeight;
							// Uses the longer side: a 900x600 image with QR_SIZE 300 gives 900/300
							// = 3.
							widthReal = (widthReal > heightReal ? widthReal : heightReal);
							int scale = (int) (widthReal / QR_SIZE);
							if (scale <= 0) {
								scale = 1;
							}
							// BitmapFactory rounds inSampleSize down to a power of two, so 3
							// decodes at half size.
							option.inSampleSize = scale;
							option.inJustDecodeBounds = false;
							// The bounds pass consumed the first stream, so the image is opened
							// again for the real decode.
							qrStream = new URL(url).openStream();
							Bitmap qrBitmap = BitmapFactory.decodeStream(qrStream, null, option);
							qrStream.close();

							Message msg = handlerOperation.obtainMessage();
							msg.obj = qrBitmap;
							msg.what = MESG_UPDATE_QR;
							handlerOperation.sendMessage(msg);

							// Polling starts only once a QR image has been handed to the screen.
							msg = handlerOperation.obtainMessage();
							msg.what = MESG_GET_TOKEN;
							handlerOperation.sendMessage(msg);
						}
					} else {
						Log.e("", "getQRCode response.getStatusLine() failure");
						try {
							Thread.sleep(2000);
							getQRCode(key);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A network error shows a toast and does not retry, so neither the QR image
					// nor polling starts.
					Message msg=handlerOperation.obtainMessage();
					msg.obj=getString(R.string.disconnect_network_hint);
					msg.what=MESG_TOAST;
					handlerOperation.sendMessage(msg);
					Log.e("", "catch (IOException e) " + e.getMessage());
				} catch (JSONException e) {
					// A JSON error, such as a missing "qrcode" key, ends the thread without retry
					// or message.
					e.printStackTrace();
				}
			}
		}.start();
	}


	/**
	 * Paints an opaque rounded rectangle, radius 14 px, then draws the source with SRC_IN, so
	 * source pixels survive only inside it and the corners become transparent.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {    
		Bitmap output = null;    
		       
		try {    
		    output =    
		        Bitmap.createBitmap(    
		            bitmap.getWidth(),    
		            bitmap.getHeight(),    
		            Bitmap.Config.ARGB_8888);    
		    Canvas canvas = new Canvas(output);    
		               
		    final int color = 0xff000000;    
		    final Paint paint = new Paint();    
		    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());    
		    final RectF rectF =    
		      new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));    
		    final float roundPx = 14;    
		               
		    paint.setAntiAlias(true);    
		    canvas.drawARGB(0, 0, 0, 0);    
		    paint.setColor(color);    
		       
		    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);    
		           
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));    
		               
		    canvas.drawBitmap(bitmap, rect, rect, paint);    
		} catch (Exception e) {    
		    // Any failure, including a null input bitmap, returns the input unchanged.
		    output = bitmap;    
		}    
		           
		return output;    
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_wechat_login:
			// Hides the QR view, prompt text and button while the code dialog is shown; onDismiss
			// restores them.
			showAllViews(false);
			showAuthorizeCodeDialog();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending delayed runnableGetToken, so no new poll starts after the screen is
		// destroyed.
		handlerOperation.removeCallbacksAndMessages(null);
		destoryAuthorizeCodeDialog();
		Log.e("", "onDestroy");
	}
	
	private void initAuthorizeCodeDialog() {
		// The dialog is given mHandler, the same handler AuthorizeThread reports to.
		mAuthorizeCodeDialog = new AuthorizeCodeDialog.Builder(this, mHandler)
				.setOnTypingFinishListener(new AuthorizeCodeDialog.OnTypingFinishListener() {
					@Override
					public void onFinish(String codes) {
						Log.e(TAG, "Typed codes finished,mIsAuthorizing=" + mIsAuthorizing);
						if (!mIsAuthorizing) {
							AuthorizeThread authorizeThread = new AuthorizeThread(codes);
							authorizeThread.start();
						}
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						showAllViews(true);
					}
				}).create();
	}
	
	
	/**
	 * 显示验证码输入Dialog
	 */
	protected void showAuthorizeCodeDialog() {
		if (mAuthorizeCodeDialog != null && !mAuthorizeCodeDialog.isShowing()) {
			mAuthorizeCodeDialog.show();
		}
	}
	
	/**
	 * 关闭验证码输入Dialog
	 */
	protected void dismissAuthorizeCodeDialog() {
		if (mAuthorizeCodeDialog != null && mAuthorizeCodeDialog.isShowing()) {
			mAuthorizeCodeDialog.dismiss();
		}
	}
	
	private void destoryAuthorizeCodeDialog() {
		dismissAuthorizeCodeDialog();
		// Cleared so showAuthorizeCodeDialog and dismissAuthorizeCodeDialog do nothing after
		// destruction.
		mAuthorizeCodeDialog = null;
	}
	
	private void showAllViews(boolean isShow) {
		ImageView qrCodeImageView = (ImageView) findViewById(R.id.iv_qr);
		TextView contentTextView = (TextView) findViewById(R.id.scanf_qrcode_textview);
		Button authorizeBtn = (Button) findViewById(R.id.btn_wechat_login);
		if (isShow) {
			qrCodeImageView.setVisibility(View.VISIBLE);
			contentTextView.setVisibility(View.VISIBLE);
			authorizeBtn.setVisibility(View.VISIBLE);
		} else {
			qrCodeImageView.setVisibility(View.INVISIBLE);
			contentTextView.setVisibility(View.INVISIBLE);
			authorizeBtn.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Posts the typed code as a form body to the authorize endpoint and, on a token, saves it to
	 * the user file. The finally block always posts an outcome to mHandler.
	 */
	class AuthorizeThread extends Thread {
		private String mCode = "";
		
		public AuthorizeThread(String code) {
			this.mCode = code;
		}
		
		@Override
		public void run() {
			HttpURLConnection conn = null;
			// The code is appended as typed, without URL encoding.
			String params = "authorizeCode=" + mCode;
			mIsAuthorizing = true;
			boolean isSuccess = false;
			try {
				URL httpUrl = new URL("https://api.service.example/wechat.authorize");
				conn = (HttpURLConnection) httpUrl.openConnection();
				conn.setUseCaches(false);
				conn.setDoInput(true); // Input
				conn.setDoOutput(true); // Output
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				
				// Writing the body with doOutput set makes HttpURLConnection send a POST.
				conn.getOutputStream().write(params.getBytes());
				conn.getOutputStream().flush();
				conn.getOutputStream().close();
				
				if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
					
					InputStream is = conn.getInputStream();
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				    StringBuilder response = new StringBuilder(); 
				    String line; 
				    while ((line = reader.readLine()) != null) 
				    {  
				        response.append(line);  
				    } 
				    
					String strJson = response.toString();
					// An empty body reports failure here, and the finally block reports failure as
					// well.
					if (TextUtils.isEmpty(strJson)) {
						mHandler.sendMessage(mHandler.obtainMessage(MSG_ONLINE_AUTHORIZE, RESULT_FAIL, 0));
						return;
					}
					JSONObject jsonObject = new JSONObject(strJson);
					String strToken = jsonObject.getString("access-token");
					// An empty token returns without setting isSuccess, so finally reports
					// failure.
					if (strToken == null || "".equals(strToken.trim())) {
						return;
					} else {
						if (currUser == null) {
							currUser = new User();
						}
						currUser.setToken(strToken);
						Tools.writeUser(currUser, fileUserInfo);
						Log.e(TAG, "currUser " + currUser);
						isSuccess = true;
					}
					
				} else {
					Log.e(TAG, "post authorize error:" + conn.getResponseCode());
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, e.toString());
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			} finally {
				// Cleared before posting the result, so a retry typed after a failure can start a
				// new thread.
				mIsAuthorizing = false;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ONLINE_AUTHORIZE, 
						isSuccess ? RESULT_OK : RESULT_FAIL, 0));
				
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
	
	/**
	 * These shadow Activity's RESULT_OK within this class; 0 means success, and arg1 in
	 * MSG_ONLINE_AUTHORIZE carries one of the two.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_FAIL = 1;
}
