/*
 * Checks the quiz screen against the app server's store under Robolectric. Answers are scored in
 * the store's user record, which the tests read and reset directly. openQuiz opens the screen from
 * the menu tile, signIn saves a fresh sign-in for the citizen user, and segment returns the
 * clickable view inside the i-th entry of the segment bar. Pictures load behind the loading
 * dialog, so each wait checks both that the expected option view exists and that the dialog has
 * closed.
 */
package cn.com.dorrario.UMO.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dorrario.UMO.AppRun;
import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.login.LoginActivity;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;
import cn.com.dorrario.UMO.newmenu.UMORectangleButton;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {
	/**
	 * The test holds the store's own record for citizen, so it sees the points and answers change
	 * as the server handles the screen's requests.
	 */
	private final Store.User citizen = AppRun.server().store.users.get("citizen");

	private QuizActivity openQuiz() {
		NewMenuActivity menu = AppRun.start(NewMenuActivity.class, null);
		UMORectangleButton tile = (UMORectangleButton) menu.findViewById(R.id.newmenu_quiz);
		tile.getmOnClickListener().onClick(tile);
		return AppRun.next(menu, QuizActivity.class);
	}

	private void signIn() {
		UMOUtil.saveLoginInformation(RuntimeEnvironment.getApplication(),
				AppRun.server().store.signIn("citizen"), "citizen", "secret1");
	}

	private static View segment(QuizActivity quiz, int i) {
		// Each bar entry is a group whose first child is the button, so index 2 is the third
		// entry.
		return ((ViewGroup) ((ViewGroup) quiz.findViewById(R.id.segmentBar)).getChildAt(i)).getChildAt(0);
	}

	@Test
	public void answeringEarnsPointsOnceAndShowsTheExplanation() {
		signIn();
		// Clearing the answers and reading the points first means the +10 check below does not
		// depend on earlier tests.
		citizen.quizAnswers.clear();
		int points = citizen.points;
		QuizActivity quiz = openQuiz();
		LinearLayout options = (LinearLayout) quiz.findViewById(R.id.quiz_options);
		// the week's newest quiz comes first: four options, all pictures loaded
		AppRun.waitFor(() -> options.findViewById(R.id.option_D) != null && !quiz.getmLoadingDialog().isShowing());
		// Segment 2, the newest quiz, is enabled, while segment 3 is not.
		assertTrue(segment(quiz, 2).isEnabled() && !segment(quiz, 3).isEnabled());

		options.findViewById(R.id.option_B).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Right!", shadowOf(dialog).getTitle());
		// The score is polled because it changes in the store only after the screen's request is
		// handled; a right answer adds exactly 10.
		AppRun.waitFor(() -> citizen.points == points + 10);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(100);
		assertTrue(AppRun.screen(quiz).contains("WC marks a public toilet"));

		// two and three options; a wrong answer tells the right letter and earns nothing
		segment(quiz, 0).performClick();
		AppRun.waitFor(() -> options.findViewById(R.id.option_2_B) != null && !quiz.getmLoadingDialog().isShowing());
		assertNotNull(options.findViewById(R.id.quiz_image));
		options.findViewById(R.id.option_2_A).performClick();
		assertEquals("The right answer is B", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		segment(quiz, 1).performClick();
		AppRun.waitFor(() -> options.findViewById(R.id.option_3_C) != null && !quiz.getmLoadingDialog().isShowing());
		// The test first waits until the store holds 1011 for quiz 101, so the wrong answer has
		// been recorded before the points are checked as unchanged.
		AppRun.waitFor(() -> "1011".equals(citizen.quizAnswers.get("101")));
		assertEquals(points + 10, citizen.points);

		// answered quizzes stay answered: the result shows again, the open one keeps its options
		QuizActivity again = openQuiz();
		LinearLayout shown = (LinearLayout) again.findViewById(R.id.quiz_options);
		AppRun.waitFor(() -> shown.findViewById(R.id.answer_content) != null && !again.getmLoadingDialog().isShowing());
		segment(again, 1).performClick();
		// The still unanswered three-option quiz shows its option views again straight after the
		// tap.
		assertNotNull(shown.findViewById(R.id.option_3_A));
		AppRun.waitFor(() -> !again.getmLoadingDialog().isShowing());
		segment(again, 0).performClick();
		assertEquals("No: the sign forbids any stopping on the pavement.",
				((TextView) shown.findViewById(R.id.answer_content)).getText().toString());
		// pictures still loading would hide this screen's progress during the next test
		AppRun.waitFor(() -> !again.getmLoadingDialog().isShowing());
	}

	/** A quiz with no layout for its options shows nothing; an unreadable entry leaves the ones before it. */
	@Test
	public void oddQuizzesLeaveTheOthersShown() throws Exception {
		signIn();
		citizen.quizAnswers.clear();
		org.json.JSONArray quizzes = AppRun.server().store.data.getJSONArray("quizzes");
		// The copy is made from the JSON text, so removing its second option leaves quiz 0
		// untouched. It is given id 104.
		org.json.JSONObject odd = new org.json.JSONObject(quizzes.getJSONObject(0).toString()).put("id", 104);
		odd.getJSONArray("options").remove(1);
		quizzes.put(odd);
		try {
			QuizActivity single = openQuiz();
			AppRun.waitFor(() -> segment(single, 3).isEnabled() && !single.getmLoadingDialog().isShowing());
			// The added quiz is now the newest, at segment 3, and its options area stays empty.
			assertEquals(0, ((LinearLayout) single.findViewById(R.id.quiz_options)).getChildCount());

			// With its points field removed, the added entry can no longer be read. Segment 3
			// stays disabled, while the quizzes before it still show.
			odd.remove("points");
			QuizActivity partial = openQuiz();
			LinearLayout options = (LinearLayout) partial.findViewById(R.id.quiz_options);
			AppRun.waitFor(() -> options.findViewById(R.id.option_D) != null && !partial.getmLoadingDialog().isShowing());
			assertFalse(segment(partial, 3).isEnabled());
		} finally {
			// The added quiz was appended at the end, so index 3 removes it only if the store
			// began with three quizzes.
			quizzes.remove(3);
		}
	}

	@Test
	public void signedOutAsksForSignIn() {
		UMOUtil.clearLoginInformation(RuntimeEnvironment.getApplication());
		QuizActivity quiz = openQuiz();
		// The login screen is started only after the screen's own check, so the test polls for it.
		AppRun.waitFor(() -> shadowOf(quiz).peekNextStartedActivity() != null);
		Intent intent = shadowOf(quiz).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// The intent asks for login through the isLogin extra, and the loading dialog is left
		// closed.
		assertTrue(intent.getBooleanExtra("isLogin", false));
		assertFalse(quiz.getmLoadingDialog().isShowing());
	}
}
