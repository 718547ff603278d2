package cn.com.dorrario.UMO;

import cn.com.dorrario.UMO.newmenu.NewMenuActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program: the stub server, then the app from its launcher under Robolectric, through the
 * splash and the guide to the main menu, printing each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
	public static void main(String[] args) {
		// The port comes from the first argument, default 8085. It is set before the run starts so
		// the stub server can take it.
		System.setProperty("stub.port", args.length > 0 ? args[0] : "8085");
		Result result = JUnitCore.runClasses(StartRun.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		// The exit code is 1 on any failure, so a calling script can tell.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		System.out.println("stub server: http://127.0.0.1:" + AppRun.server().getPort());
		UMOWelcomeActivity splash = AppRun.start(UMOWelcomeActivity.class, null);
		System.out.println("splash: " + AppRun.screen(splash));
		// Past the splash delay: StartTest shows the splash still up at 2900 ms and gone by 3100
		// ms.
		AppRun.idle(3100);
		UMOGuideActivity guide = AppRun.next(splash, UMOGuideActivity.class);
		System.out.println("guide: " + AppRun.screen(guide));
		AppRun.swipePastGuide(guide);
		NewMenuActivity menu = AppRun.next(guide, NewMenuActivity.class);
		System.out.println("main menu: " + AppRun.screen(menu));
	}
}
