package cn.com.dorrario.UMO;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.dorrario.UMO.menu.MenuActivity;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/**
 * Drives the app as a user would: starts screens, lets time pass, follows the screen each one opens.
 */
public class AppRun {
	/**
	 * One server serves every test in the JVM. A test that changes its store must put it back.
	 */
	private static StubServer server;

	/** The stub server, started once: on the port of the system property stub.port, or a free one. */
	public static synchronized StubServer server() {
		if (server == null) {
			try {
				// Integer.getInteger gives 0 when stub.port is missing or not a number.
				server = StubServer.start(Integer.getInteger("stub.port", 0));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	public static void idle(long millis) {
		// Advances the main looper's clock and runs every task that comes due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, for at most ten seconds of real time. */
	public static void waitFor(BooleanSupplier condition) {
		// The budget is in real time because replies arrive on other threads, which advancing the
		// looper clock does not wait for.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Runs the tasks already queued. The sleep then gives background threads time to post
			// their results.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the screen through create, start and resume until it is visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the screen the activity opened last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A null intent makes the message read "opened null".
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getName() + ", opened " + intent);
		}
		return start(expected, intent);
	}

	/** Leaves the last guide page with a left swipe, as a finger would. */
	public static void swipePastGuide(UMOGuideActivity guide) {
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		// Starting on the last page means a left swipe can only move past the guide.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		long t = SystemClock.uptimeMillis();
		// A 200-px drag to the left, from x 400 to x 200 within 50 ms.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 300, 0));
	}

	/** The old menu, opened with the main menu's "More" button; a new screen each time. */
	public static MenuActivity more(NewMenuActivity home) {
		home.findViewById(R.id.down).performClick();
		return next(home, MenuActivity.class);
	}

	/** The old menu's item with the title, looked for page by page. */
	public static View menuItem(MenuActivity menu, String title) {
		for (View item : menuItems(menu)) {
			if (title.equals(((TextView) item.findViewById(R.id.apptitle)).getText().toString())) {
				return item;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Every item on the old menu's pages, each page once. */
	public static List<View> menuItems(MenuActivity menu) {
		ViewPager pager = (ViewPager) menu.findViewById(R.id.menu_viewpager);
		// The pager keeps neighbouring pages as children, so the same grid shows up on several
		// passes. The identity set lets each grid be counted once.
		Set<View> grids = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
		List<View> items = new ArrayList<View>();
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			// Without a smooth scroll, idling the looper is enough to lay out the page.
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int c = 0; c < pager.getChildCount(); c++) {
				GridView grid = (GridView) pager.getChildAt(c).findViewById(R.id.menu_up_content);
				if (!grids.add(grid)) {
					continue;
				}
				for (int i = 0; i < grid.getAdapter().getCount(); i++) {
					// A null convertView makes the adapter build a new item view rather than
					// return one already on screen.
					items.add(grid.getAdapter().getView(i, null, grid));
				}
			}
		}
		return items;
	}

	/** The texts the screen shows, top to bottom. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		// Hidden or gone views and everything inside them are skipped, and so are empty texts.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
