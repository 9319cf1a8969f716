package hk.com.selsaza.disney_english_mobie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import hk.com.selsaza.disney_english_mobie.bean.User;
import hk.com.selsaza.disney_english_mobie.db.DownloadDatabase;
import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.service.DownloadService;
import hk.com.selsaza.disney_english_mobie.util.Constants;
import hk.com.selsaza.disney_english_mobie.util.StorageUtils;
import hk.com.selsaza.disney_english_mobie.util.Tools;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import sun.misc.Unsafe;

/**
 * Android's part, for the start and the tests: the phone's features (Bluetooth LE on, the
 * permissions allowed), one running instance of each service that the app starts or binds, the
 * activities that the app starts, in a stack, and the main looper run in step with real time.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private int startId = 0;
	/** Every activity started, in order. */
	public final List<Activity> started = new ArrayList<>();
	/** Activities the app asked the system for that are not its own, such as the installer. */
	public final List<Intent> otherActivities = new ArrayList<>();

	public AppHost() throws Exception {
		resetProcess();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		for (ServiceInfo serviceInfo : info.services) {
			ComponentName name = new ComponentName(app, serviceInfo.name);
			Intent intent = new Intent().setComponent(name);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
					service(serviceInfo.name).onBind(intent));
		}
	}

	/** A new process: no singleton or static list kept from an earlier one. */
	private static void resetProcess() throws Exception {
		setStatic(BookDataLoader.class, "mInstance", null);
		setStatic(DownloadDatabase.class, "instance", null);
		setStatic(Tools.class, "instance", null);
		setStatic(DownloadService.class, "totalTasks", new CopyOnWriteArrayList<>());
		setStatic(DownloadService.class, "pauseTasks", new CopyOnWriteArrayList<>());
		setStatic(DownloadService.class, "unFinishTasks", new ArrayList<>());
		// Paths that a process takes from its storage once: the installer's file roots, the APK's path
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Field apk = Constants.class.getField("APK_SAVE_PATH");
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Unsafe unsafe = (Unsafe) theUnsafe.get(null);
		unsafe.putObject(unsafe.staticFieldBase(apk), unsafe.staticFieldOffset(apk),
				StorageUtils.getPrimaryStoragePath() + "/video_pen_cache/upgrade.apk");
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The file where BaseActivity and LoginActivity keep the signed-in user. */
	public File userFile() {
		return new File(android.os.Environment.getDataDirectory() + "/data/" + app.getPackageName() + "/login_account.txt");
	}

	public void signIn(String token) {
		User user = new User();
		user.setToken(token);
		userFile().getParentFile().mkdirs();
		Tools.writeUser(user, userFile());
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return (T) service;
	}

	public <T extends Service> T service(Class<T> cls) {
		return service(cls.getName());
	}

	/** Starts the launcher activity, as the home screen does. */
	public Activity launch() throws Exception {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) throws Exception {
		if (!stack.isEmpty() && !front().isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		stack.add(controller);
		started.add(controller.get());
		controller.setup();
		return controller.get();
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Hands on what the app asked of the system, until nothing more is asked. */
	public void pump() throws Exception {
		boolean busy = true;
		while (busy) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (ours(intent)) {
					service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
					busy = true;
				}
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (ours(intent)) {
					start(intent);
					busy = true;
				} else {
					otherActivities.add(intent);
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = stack.get(i);
				if (controller.get().isFinishing()) {
					boolean wasFront = i == stack.size() - 1;
					stack.remove(i);
					controller.pause().stop().destroy();
					if (wasFront && !stack.isEmpty()) {
						stack.get(stack.size() - 1).restart().resume();
					}
					busy = true;
				}
			}
		}
	}

	private boolean ours(Intent intent) {
		return intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName());
	}

	/** Runs the app for the given time, the looper's clock in step with real time. */
	public void run(long millis) throws Exception {
		for (long t = 0; t < millis; t += 50) {
			pump();
			step();
		}
		pump();
	}

	/** Runs the app until the condition holds, for 10 seconds at most. */
	public boolean runUntil(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			step();
		}
		return false;
	}

	/** 50 ms of the app's time, with the same of real time for its worker threads. */
	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(50);
	}

	/** The dialog of that class that is showing, or null. */
	public <T extends Dialog> T dialog(Class<T> cls) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (cls.isInstance(dialog) && dialog.isShowing()) {
				return cls.cast(dialog);
			}
		}
		return null;
	}

	/** The screen in front: the activity, then each dialog showing, with the texts they show. */
	public String screen() {
		Activity activity = front();
		if (activity == null) {
			return "(no screen)";
		}
		StringBuilder b = new StringBuilder(activity.getClass().getSimpleName());
		texts(activity.getWindow().getDecorView(), b);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				b.append("\n  dialog ").append(dialog.getClass().getSimpleName());
				texts(dialog.getWindow().getDecorView(), b);
			}
		}
		return b.toString();
	}

	private static void texts(View view, StringBuilder b) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			b.append("\n    ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), b);
			}
		}
	}
}
