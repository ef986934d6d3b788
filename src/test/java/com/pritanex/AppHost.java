/*
 * Hosts the app inside a Robolectric test so that lines typed on standard input, or a test calling
 * the same methods, drive it as on a phone. start clears the app's static singletons, binds
 * PritanexService and sets up the launcher activity. step then runs the main looper for the
 * wall-clock time since the last step and turns intents the app started into activities on a
 * stack. Every command and wait ends in step. screen, find, tap and pick walk one view tree,
 * skipping hidden views, the action bar container and off-screen pager pages.
 */
package com.pritanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pritanex.ui.PritanexAppActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Android's part for the app under Robolectric: starts the launcher activity, lets bindService
 * reach the app's own PritanexService, runs the main looper in real time while background threads
 * work, starts and finishes activities as they ask, and shows the screen as text.
 * <p>
 * Run by main() (see README) it reads commands from standard input: screen, tap &lt;text or id&gt;,
 * type &lt;id&gt; &lt;text&gt;, pick &lt;spinner id&gt; &lt;item&gt;, tab &lt;name&gt;, back,
 * wait &lt;seconds&gt;, headset &lt;1 or 0&gt;, scan &lt;code&gt;, phonebattery &lt;percent&gt; [plugged],
 * quit. Tests drive the same methods. With --configuration the app starts with its Configuration tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	/**
	 * The activity stack, oldest first; the last entry is the top that screen, tap and back act
	 * on.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/** The activities that another covers, which are paused and stopped already. */
	private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
	/** Sets the app's setting DisplayPritanexConfiguration before it starts. */
	public boolean configuration = Boolean.getBoolean("pritanex.configuration");
	/** An outside scanner app's request that waits for its code, and the activity that asked. */
	private Intent scanRequest;
	private Activity scanRequester;
	/**
	 * Wall-clock milliseconds of the last step; step idles the looper for the gap since then.
	 */
	private long lastStep;
	/**
	 * Toasts already reported, so screen shows each new toast once; of two shown between screens,
	 * only the latest's text appears.
	 */
	private int toastsShown;

	/**
	 * Set before JUnitCore makes the test instance, since the configuration field's initializer
	 * reads the property then.
	 */
	public static void main(String[] args) {
		if (Arrays.asList(args).contains("--configuration"))
			System.setProperty("pritanex.configuration", "true");
		Result result = new JUnitCore().run(AppHost.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Lines come from a reader thread through a queue, so this thread never blocks on input and
	 * keeps stepping the looper.
	 */
	@Test
	public void run() throws Exception {
		final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
		Thread reader = new Thread() {
			@Override
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
					for (String line; (line = in.readLine()) != null;)
						commands.add(line);
				} catch (Exception ignored) {
				}
				// End of input or a read error quits as a typed quit would.
				commands.add("quit");
			}
		};
		reader.setDaemon(true);
		reader.start();
		start();
		System.out.println("Started; commands: screen, tap, type, pick, tab, back, wait, headset, scan, phonebattery, quit");
		while (true) {
			// Waits at most 20 ms, then steps whether or not a line came, so timers run between
			// commands.
			String line = commands.poll(20, TimeUnit.MILLISECONDS);
			step();
			if (line == null || line.trim().isEmpty())
				continue;
			System.out.println("> " + line);
			if (line.trim().equals("quit"))
				break;
			try {
				System.out.println(command(line.trim()));
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
		}
		System.out.flush();
	}

	/**
	 * Binds the service to the app as Android would and starts the launcher activity, in a fresh
	 * process as far as the SDK's and service's static state is concerned.
	 */
	public void start() throws Exception {
		// Each name splits at its last dot, e.g. "com.pritanex.Pritanex" and "instance", and the
		// static is nulled so each start in one JVM builds new instances.
		for (String field : new String[] { "com.pritanex.Pritanex.instance", "com.pritanex.PritanexRemote.remotePritanex" }) {
			int dot = field.lastIndexOf('.');
			Field f = Class.forName(field.substring(0, dot)).getDeclaredField(field.substring(dot + 1));
			f.setAccessible(true);
			f.set(null, null);
		}
		// as on Android, BitmapFactory makes no image of bytes it cannot read (such as JPEG 2000)
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		PritanexSmartcard.reset();
		Application app = RuntimeEnvironment.getApplication();
		// the phone's storage, where the app writes its files, lasts beyond the host: sdcard/ here
		ShadowEnvironment.setExternalStorageDirectory(new File("sdcard").getAbsoluteFile().toPath());
		new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs(); // a phone's camera folder
		// Every bind from the app to this component reaches this one service's binder.
		PritanexService service = Robolectric.buildService(PritanexService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PritanexService.class), service.onBind(new Intent()));
		if (configuration)
			Util.writePref(app, "DisplayPritanexConfiguration", 1);
		// the phone's battery
		phoneBattery(100, false);
		// Without this, the first step would idle the looper for the whole time since the epoch.
		lastStep = System.currentTimeMillis();
		activities.add(Robolectric.buildActivity(PritanexAppActivity.class).setup());
		step();
	}

	/** Ends the service's work, as the process ends, freeing the network bridge's ports. */
	public void stop() {
		PritanexBase.instance.dispose();
	}

	/**
	 * Robolectric gives an ordered broadcast's result to its receiver when the broadcast is sent,
	 * not when it is delivered, so two sent at once to one receiver (as the firmware upgrade's
	 * progress is) finish one result twice. The receiver has run by then; Android delivers both.
	 */
	@Implements(BroadcastReceiver.class)
	public static class BroadcastReceiverShadow extends ShadowBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			try {
				super.onReceive(context, intent, abort);
			} catch (IllegalStateException e) {
				// Only the exception with exactly this message is swallowed; any other
				// IllegalStateException still fails the receive.
				if (!"Broadcast already finished".equals(e.getMessage()))
					throw e;
			}
		}
	}

	/** Runs the main looper for the real time that has passed, then starts and finishes activities. */
	public void step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
		lastStep = now;
		Intent started;
		// Handles every intent started since the last step, including ones started while an
		// earlier one was being set up.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			startActivity(started);
		// Goes top down, so removing an entry doesn't shift the indices still to visit.
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = activities.get(i);
			if (c.get().isFinishing()) {
				boolean top = i == activities.size() - 1;
				// A covered activity was paused and stopped already, so it is only taken off the
				// stopped list.
				if (!stopped.remove(c))
					c.pause().stop();
				c.destroy();
				activities.remove(i);
				// Only a finished top uncovers the one below; if the top two both finish, the
				// second is restarted, then paused, stopped and destroyed on the next turn.
				if (top && !activities.isEmpty()) {
					stopped.remove(top());
					top().restart().resume();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		if ("com.google.zxing.client.android.SCAN".equals(intent.getAction())) {
			scanRequest = intent;
			// Step handles intents right after they start, so the top now is the activity that
			// asked.
			scanRequester = activity();
			System.out.println("(the scanner app waits for a code: scan <code>)");
			return;
		}
		// Only intents naming a component class open an activity; others are reported and dropped.
		if (intent.getComponent() == null) {
			System.out.println("(no activity answers " + intent.getAction() + ")");
			return;
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// Listed as stopped so step doesn't pause it a second time when it finishes.
			if (!activities.isEmpty()) {
				top().pause().stop();
				stopped.add(top());
			}
			activities.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			System.out.println("(no activity " + intent.getComponent() + ")");
		}
	}

	/**
	 * Throws IndexOutOfBoundsException once no activity is left.
	 */
	private ActivityController<? extends Activity> top() {
		return activities.get(activities.size() - 1);
	}

	public Activity activity() {
		return top().get();
	}

	/** Another app comes in front of this one, as far as the top activity is concerned. */
	public void pause() {
		top().pause();
		step();
	}

	public void resume() {
		top().resume();
		step();
	}

	/** Runs work off the main thread, as the app's API asks, while the main looper runs. */
	public <T> T call(final Callable<T> work) throws Exception {
		// This thread keeps stepping the looper every 20 ms meanwhile, so work that waits on the
		// main thread can finish; get rethrows a failure inside an ExecutionException.
		FutureTask<T> task = new FutureTask<>(work);
		new Thread(task).start();
		while (!task.isDone())
			waitFor(0.02);
		return task.get();
	}

	/** Runs the main looper for the given time. */
	public void waitFor(double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// Even waitFor(0) sleeps 20 ms and steps once, which is how call polls.
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException ignored) {
			}
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the screen shows the text, or the time is up; returns the screen. */
	public String waitForText(String text, double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		String s;
		// The last screen read is returned even on timeout, so callers test it with contains; each
		// read also uses up any new toast.
		while (!(s = screen()).contains(text) && System.currentTimeMillis() < end)
			waitFor(0.1);
		return s;
	}

	public String command(String line) {
		// Splits into at most three words, so the third keeps its spaces: "type editSerial a b"
		// gives w[2] "a b".
		String[] w = line.split("\\s+", 3);
		switch (w[0]) {
		case "screen":
			return screen();

		case "tap":
			tap(line.substring(4).trim());
			break;
		case "type":
			// the text, then the keyboard's Done
			EditText field = (EditText) find(w[1]);
			field.setText(w.length > 2 ? w[2] : "");
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
			break;
		case "pick":
			// The item is everything after the spinner id, spaces kept.
			pick(w[1], line.split("\\s+", 3)[2]);
			break;
		case "tab":
			tab(line.substring(4).trim());
			break;
		case "back":
			// If this finishes the activity, the step below destroys it and uncovers the one
			// underneath.
			activity().onBackPressed();
			break;
		case "wait":
			waitFor(Double.parseDouble(w[1]));
			break;
		case "headset":
			// Android's broadcast as a plug goes into (1) or out of (0) the audio jack
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", Integer.parseInt(w[1])));
			break;
		case "scan":
			// A typed backslash-n becomes a newline, so "scan 11112222\nS-50000-SIG" gives a
			// two-line code.
			scan(line.substring(4).trim().replace("\\n", "\n"));
			break;
		case "phonebattery":
			phoneBattery(Integer.parseInt(w[1]), w.length > 2 && w[2].equals("plugged"));
			break;
		default:
			return "unknown command: " + w[0];
		}
		// Every command but screen and an unknown one ends in a step, so its effects show on the
		// next screen.
		step();
		return "ok";
	}

	private Dialog dialog() {
		// Only the latest dialog counts.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return null;
		// a dialog of a finished or covered activity stays "showing" here, but not on screen
		Context owner = d.getOwnerActivity() != null ? d.getOwnerActivity() : d.getContext();
		while (owner instanceof ContextWrapper && !(owner instanceof Activity))
			owner = ((ContextWrapper) owner).getBaseContext();
		// A dialog tied to no activity counts as on screen over any activity.
		return !(owner instanceof Activity) || owner == activity() ? d : null;
	}

	private View root() {
		Dialog d = dialog();
		// A showing dialog takes finds and taps instead of the activity.
		return d != null ? d.getWindow().getDecorView() : activity().getWindow().getDecorView();
	}

	/** The texts of the visible views (with their ids), of a showing dialog and of new toasts. */
	public String screen() {
		// The first line looks like "== PritanexAppActivity [General] Demos Preferences", with the
		// selected tab bracketed.
		StringBuilder s = new StringBuilder("== " + activity().getClass().getSimpleName());
		if (activity() instanceof SherlockFragmentActivity) {
			ActionBar bar = ((SherlockFragmentActivity) activity()).getSupportActionBar();
			for (int i = 0; i < bar.getTabCount(); i++) {
				String t = String.valueOf(bar.getTabAt(i).getText());
				s.append(bar.getSelectedNavigationIndex() == i ? " [" + t + "]" : " " + t);
			}
		}
		s.append('\n');
		describe(activity().getWindow().getDecorView(), s);
		Dialog d = dialog();
		if (d != null) {
			s.append("-- dialog\n");
			describe(d.getWindow().getDecorView(), s);
		}
		if (ShadowToast.shownToastCount() > toastsShown) {
			toastsShown = ShadowToast.shownToastCount();
			s.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return s.toString();
	}

	private static String name(View v) {
		// Ids made at runtime by View.generateViewId have a zero package byte and no resource
		// entry; a failed lookup also gives null.
		if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) {
			try {
				return v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException ignored) {
			}
		}
		return null;
	}

	/** The action bar is shown by the tabs line. */
	private static boolean shown(View v) {
		// describe, matches and lists stop at any view this rejects, so nothing inside a hidden
		// group appears.
		return v.getVisibility() == View.VISIBLE && !v.getClass().getName().endsWith(".ActionBarContainer");
	}

	private void describe(View v, StringBuilder s) {
		if (!shown(v))
			return;
		String id = name(v);
		String label = id != null ? id + ": " : "";
		if (v instanceof Spinner) {
			s.append(label).append('<').append(((Spinner) v).getSelectedItem()).append(">\n");
			return;
		}
		// Every adapter item shows, scrolled off or not, and the row views aren't visited; tap
		// reaches the items through lists.
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getCount(); i++)
				s.append(label).append("- ").append(list.getItemAtPosition(i)).append('\n');
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			// Empty texts show only on views with a resource name, e.g. "editSerial: ".
			if (text.length() > 0 || id != null) {
				String checked = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
				// Clickable text other than an edit field shows as a button, e.g. "[Write
				// serial]".
				boolean button = v.isClickable() && !(v instanceof EditText);
				s.append(label).append(checked).append(button ? "[" + text + "]" : text).append('\n');
			}
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			s.append(label).append("(image ").append(((ImageView) v).getDrawable().getIntrinsicWidth()).append('x')
					.append(((ImageView) v).getDrawable().getIntrinsicHeight()).append(")\n");
		} else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
			// The raw progress gets a percent sign whatever the bar's maximum.
			s.append(label).append("progress ").append(((ProgressBar) v).getProgress()).append("%\n");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View child = g.getChildAt(i);
				if (!offPage(g, child))
					describe(child, s);
			}
		}
	}

	/** Only the pager's current page is on screen; pages lie side by side, a page width apart. */
	private static boolean offPage(ViewGroup g, View child) {
		if (!(g instanceof ViewPager))
			return false;
		ViewPager pager = (ViewPager) g;
		// With width 480 and no margin, page 2 starts at 960, so children at 0 or 480 are skipped.
		return child.getLeft() != pager.getCurrentItem() * (pager.getWidth() + pager.getPageMargin());
	}

	private List<View> matches(View v, String key, List<View> found) {
		if (!shown(v))
			return found;
		// Matches by resource name or the whole text, and keeps searching below a match, so
		// results are in depth-first order.
		if (key.equals(name(v)) || (v instanceof TextView && key.contentEquals(((TextView) v).getText())))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View child = ((ViewGroup) v).getChildAt(i);
				if (!offPage((ViewGroup) v, child))
					matches(child, key, found);
			}
		return found;
	}

	public View find(String key) {
		List<View> found = matches(root(), key, new ArrayList<View>());
		if (found.isEmpty())
			throw new IllegalArgumentException("nothing on screen is " + key);
		// The first match wins, so a label found before a same-text view further down is chosen.
		return found.get(0);
	}

	/** The outside scanner app reads a code and hands it to the app that asked for it. */
	public void scan(String code) {
		if (scanRequest == null)
			throw new IllegalStateException("no app asks for a scan");
		// The request is forgotten, so a second scan without a new one throws.
		shadowOf(scanRequester).receiveResult(scanRequest, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		scanRequest = null;
	}

	/** Android tells the apps the phone's battery level and whether it is plugged in. */
	public void phoneBattery(int percent, boolean plugged) {
		// The broadcast is sticky, so a receiver registered later still gets the last level; with
		// scale 100 the level is the percent.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
	}

	/** Clicks the view or the list item with this text or id; a touch on a label reaches the row that takes clicks. */
	public void tap(String key) {
		// List items come first: the first visible list item whose string equals the key gets an
		// item click with no row view.
		for (View list : lists(root(), new ArrayList<View>())) {
			ListView l = (ListView) list;
			for (int i = 0; i < l.getCount(); i++)
				if (key.equals(String.valueOf(l.getItemAtPosition(i)))) {
					l.performItemClick(null, i, l.getItemIdAtPosition(i));
					return;
				}
		}
		// as a touch does, the tap goes to the innermost clickable view under it
		View v = find(key);
		// If nothing up to the root takes clicks, the root's performClick is still called.
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	private List<View> lists(View v, List<View> found) {
		if (shown(v) && v instanceof ListView)
			found.add(v);
		else if (shown(v) && v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (!offPage((ViewGroup) v, ((ViewGroup) v).getChildAt(i)))
					lists(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	/** Selects an item of the spinner with this id or showing this item. */
	public void pick(String spinnerId, String item) {
		// Either the spinner's id or its shown item's text leads up to the Spinner; with none
		// above, the cast throws.
		View v = find(spinnerId);
		while (!(v instanceof Spinner) && v.getParent() instanceof View)
			v = (View) v.getParent();
		Spinner spinner = (Spinner) v;
		for (int i = 0; i < spinner.getCount(); i++)
			if (String.valueOf(spinner.getItemAtPosition(i)).equals(item)) {
				spinner.setSelection(i);
				return;
			}
		throw new IllegalArgumentException(spinnerId + " has no item " + item);
	}

	public void tab(String name) {
		// Unlike command, this doesn't step, so tests step after it.
		ActionBar bar = ((SherlockFragmentActivity) activity()).getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			if (name.contentEquals(bar.getTabAt(i).getText())) {
				bar.getTabAt(i).select();
				return;
			}
		throw new IllegalArgumentException("no tab " + name);
	}
}
