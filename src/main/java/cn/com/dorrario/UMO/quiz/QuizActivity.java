/*
 * Loads a set of quizzes from the server, shows one segment-bar item per quiz, and lets the user
 * answer the selected quiz by tapping option images. onCreate builds the image options and views,
 * then initData requests "/quiz/v1/take". The shared JSON handler parses the reply into quizList
 * and the static count, then setupView enables bar items, badges unfinished quizzes and shows the
 * last one. Bar clicks and horizontal flings swap the quizOptions container between an option
 * layout (setupQuizOptions, loadOptionImages) and a result layout (setupQuizResult). A tapped
 * option opens showDialog, which posts the choice for an unfinished quiz and, on OK, shows the
 * result; QuizHandler parses the same data arriving as Message objects.
 */
package cn.com.dorrario.UMO.quiz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOHttpTask;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.login.LoginActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnGestureListener so the detector built in setupQuizOptions reports flings to
 * onFling; the other gesture callbacks return false or do nothing.
 */
public class QuizActivity extends UMOActivity  implements GestureDetector.OnGestureListener{

    private static final String TAG = "cn.com.dorrario.UMO.QuizActivity";
    /**
     * Key handed to UMOUtil.showFrameIntro together with the intro drawable.
     */
    private static final String SHAREDPREFERENCES_NAME = "quiz_intro";

    /**
     * Number of quizzes taken from the response's "count" field. It is static so QuizHandler can
     * write it; setupView indexes quizList from 0 to count - 1, so after a parse error onSuccess
     * resets it to the number of quizzes actually read.
     */
    private static int count = 0;
    /**
     * Index of the quiz currently shown; set by the bar listener, by setupView and by onFling, and
     * read by onFling to find the neighbour.
     */
    private static int selectedItem = 0;
    /**
     * Number of images the current layout expects (3 for two or three options, 4 for four, 1 for a
     * result). It is passed to AnimateFirstDisplayListener, and showImage reads it when it
     * substitutes a placeholder.
     */
    public static int steps = 0;


    private List<Quiz> quizList = null;
    private SegmentBar segmentBar = null;
    private LinearLayout quizOptions = null;
    private LayoutInflater inflator = null;
    private HorizontalScrollView horizontalScrollView = null;
    /**
     * Built in onCreate: the same placeholder drawable is shown while loading, for an empty URI
     * and on failure, with memory and disk caching.
     */
    private DisplayImageOptions options = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Stays null until the first option layout is shown, so onTouchEvent returns false before
     * then.
     */
    private GestureDetector detector = null;

    /**
     * Replaced before each batch of image loads and passed to every displayImage call that
     * follows.
     */
    private ImageLoadingListener animateFirstListener;
    private DialogInterface.OnCancelListener cancelListener;


    /**
     * Minimum horizontal travel in pixels between the start and end of a fling. For example, a
     * start at x=200 and an end at x=160 gives 40 > 30, which flips to the previous quiz.
     */
    final int FLIP_DISTANCE = 30;
    /**
     * Reused by doError to open LoginActivity.
     */
    private Intent intent = new Intent();

    /**
     * initData cancels this task if it is set and not already cancelled.
     */
    private UMOHttpTask mHttpTask;
    /**
     * One handler serves both the take and the submit requests; onSuccess tells them apart by the
     * request URL.
     */
    private UMOJsonHttpResponseHandler jsonHttpResponseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
        * Set view
        */
        baseSetContentView(R.layout.quiz_activity_layout);

        // Must run before initData, which passes jsonHttpResponseHandler to the GET. It also
        // attaches the cancel listener to the loading dialog.
        initHttpHandler();

        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.image_holder_xh)
                .showImageForEmptyUri(R.drawable.image_holder_xh)
                .showImageOnFail(R.drawable.image_holder_xh)
                .cacheInMemory()
                .cacheOnDisc()
                .displayer(new SimpleBitmapDisplayer())
                .build();

        mTextView.setText(getString(R.string.quiz_title));
        // The menu button is made visible because its click listener below is the way to close
        // this screen.
        mDownButton.setVisibility(View.GONE);
        mMenuButton.setVisibility(View.VISIBLE);

        Log.d(TAG, "onCreate");

        /**
         * Showing intro for quiz page.
         */
        UMOUtil.showFrameIntro(SHAREDPREFERENCES_NAME, this, R.drawable.quiz_intro, mFrameLayout);
        inflator = (LayoutInflater) QuizActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        segmentBar = (SegmentBar)findViewById(R.id.segmentBar);
        // Items get their labels from the week string array and all start disabled; setupView
        // later enables only the first count items.
        segmentBar.setValue( QuizActivity.this,getResources().getStringArray(R.array.week));
        segmentBar.DisableAllItems();
        quizOptions = (LinearLayout)findViewById(R.id.quiz_options);
        horizontalScrollView = (HorizontalScrollView)findViewById(R.id.segment_scroll);

        // Hides the progress indicator before finishing so it is not left on screen.
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProgressBar();
                QuizActivity.this.finish();
            }
        });

        // Runs last because the response callbacks use segmentBar, quizOptions and
        // horizontalScrollView, which must already be found.
        initData();
    }

    private void initHttpHandler() {

        jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(QuizActivity.this) {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);

                // onSuccess does nothing unless isExist() returns true.
                if (isExist()) {

                    // The request URL decides whether this is a quiz list or a submit reply.
                    String url = getRequestURI().toString();

                    // A response that arrives after the loading dialog has closed, for example
                    // after the user cancelled it, is dropped.
                    if (QuizActivity.this.getmLoadingDialog().isShowing()) {

                        if (url.contains("/quiz/v1/take")) {

                            try {
                                // Each load builds a fresh list, so earlier quizzes and their
                                // finished flags are discarded.
                                quizList = new ArrayList<Quiz>();
                                // Read before the list is parsed, so count can differ from the
                                // list length until the catch block corrects it.
                                count = response.getInt("count");

                                JSONArray list = response.getJSONArray("list");

                                for (int i = 0 ; i < list.length(); i ++) {

                                    JSONObject obj = list.getJSONObject(i);

                                    // Numeric ids become strings by concatenation, e.g. id 17
                                    // gives "17"; submitResult later places them in the URL.
                                    String quiz_id = obj.getInt("id") + "";
                                    String quiz_content = obj.getString("questionBody");
                                    String quiz_point = obj.getInt("points") +"";
                                    boolean quiz_status = obj.getBoolean("finished");

                                    /**
                                     *    Get options from json array.
                                     */
                                    JSONArray optionlist = obj.getJSONArray("options");
                                    int countOfOptions = optionlist.length();
                                    List<Option> options = new ArrayList<Option>(countOfOptions);
                                    for(int j = 0; j < countOfOptions; j++) {

                                        JSONObject op_obj = optionlist.getJSONObject(j);
                                        String op_id = op_obj.getInt("optionId") + "";
                                        String op_content = op_obj.getString("optionContent");
                                        Option optionItem = new Option(op_id, op_content);
                                        options.add(optionItem);
                                    }

                                    // "noImage" is the marker that showImage recognises to show
                                    // the placeholder instead of loading a URL.
                                    String quiz_image = "noImage";

                                    /**
                                     * Get question image, only used by two-option quizzes.
                                     */
                                    if (countOfOptions == 2 && obj.has("questionImg")) {

                                        quiz_image = obj.getString("questionImg");
                                    }

                                    // A missing "answer" object throws JSONException, which falls
                                    // to the catch below and ends parsing at this quiz.
                                    JSONObject answerObject = obj.getJSONObject("answer");

                                    String answer_id = answerObject.getInt("answerId") + "";
                                    String answer_content = answerObject.getString("answerExposition");
                                    // The "answerContent" field becomes the answer image, which
                                    // setupQuizResult shows for three- and four-option quizzes.
                                    String answer_image = answerObject.getString("answerContent");

                                    Answer answer = new Answer(answer_id, answer_content, answer_image);

                                    // The loop index i is stored as the position, which showDialog
                                    // uses to put the quiz back into quizList.
                                    Quiz quiz = new Quiz(quiz_id, quiz_content, quiz_image, quiz_point, quiz_status, options, answer, "", i);
                                    quizList.add(quiz);
                                }

                            } catch (Exception e) {
                                // Only the quizzes read so far are shown.
                                count = quizList.size();
                                // The toast tells the user the list is incomplete; whatever was
                                // parsed is still shown by setupView below.
                                UMOUtil.showToast(R.string.loading_failed);
                                e.printStackTrace();
                            }

                            // Runs after both success and failure of parsing, so the bar reflects
                            // whatever quizList holds.
                            setupView();
                        } else if (url.contains("/quiz/v1/submit/")) {

                            // The returned message is only logged; a missing "message" key shows
                            // the submit-failed toast.
                            String result_message = null;
                            try {
                                result_message = response.getString("message");
                                Log.d(TAG, "return message is " + result_message);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                UMOUtil.showToast(R.string.submit_failed);
                            }

                        }
                    }


                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                // The superclass handling runs first; then, if isExist() returns true, the error
                // is handled through doError and the progress indicator is hidden.
                super.onFailure(statusCode, e, errorResponse);

                if (isExist()) {
                    QuizActivity.this.doError(errorCode, errorMsg);
                    QuizActivity.this.hideProgress();
                }
            }
        };

        // Cancelling the loading dialog stops this activity's HTTP requests through
        // UMOHttpService.
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UMOHttpService.stop(QuizActivity.this, true);
            }
        };
        getmLoadingDialog().setOnCancelListener(cancelListener);
    }

    /**
     * Cancels a previous task if one is pending, shows the progress dialog (which onSuccess
     * requires to be showing) and requests the quiz list with no parameters.
     */
    private void initData() {

        if (mHttpTask != null && !mHttpTask.isCancelled()) {
            mHttpTask.cancel(true);
        }

        showProgress();
        UMOHttpService.get("/quiz/v1/take", null, jsonHttpResponseHandler);

    }

    /**
     * Enables, styles and badges the bar items for the loaded quizzes, shows the last quiz,
     * installs the bar click listener and scrolls the bar when needed.
     */
    private void setupView() {

        Log.d(TAG, "count of quizList is " + count);

        if (quizList != null) {

            // Enables one bar item per quiz; with count 5, items 0 to 4 become clickable.
            for (int i = 0; i < count; i++) {
                segmentBar.enableItem(i);
            }

            segmentBar.setTextSize(13);
            segmentBar.setTextColor(getResources().getColor(R.color.deep_gray));

            // Unfinished quizzes get a badge, which option clicks later dismiss.
            for (int i = 0; i < count; i++){
                if (quizList.get(i).getStatus() == false)
                    segmentBar.setBadges(QuizActivity.this, i);
            }

            // For 1 to 7 quizzes the last item is selected and shown; e.g. count 5 selects index
            // 4, showing options if unfinished or the result if finished. Outside that range
            // nothing is shown.
            if (count > 0 && count <= 7) {
                segmentBar.setDefaultBarItem(count-1);
                selectedItem = count -1;
                if (quizList.get(count-1).getStatus() == false)
                    setupQuizOptions(quizList.get(count - 1));
                else if (quizList.get(count -1).getStatus() == true)
                    setupQuizResult(quizList.get(count - 1));
            }

            segmentBar.setOnSegmentBarChangedListener(new SegmentBar.OnSegmentBarChangedListener() {

                @Override
                public void onBarItemChanged(int segmentItemIndex) {

                    // Recorded first so that later flings start from the clicked item.
                    selectedItem = segmentItemIndex;

                    Log.d(TAG, "click on " + segmentItemIndex + "item");
                    // The progress indicator shown here is hidden through showImage or the
                    // listener passed to the image loader once the new layout's images are
                    // handled.
                    showProgress();
                    if (quizList.get(segmentItemIndex).getStatus() == false)
                        setupQuizOptions(quizList.get(segmentItemIndex));
                    else
                        setupQuizResult(quizList.get(segmentItemIndex));
                }
            });

            // With 5 to 7 items the bar scrolls so the last four are visible: count 6 scrolls by
            // two segment widths. The scroll runs 300 ms later rather than at once.
            if (count > 4 && count <=7) {
                Log.d(TAG, "run here ! scroll to");
                horizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        horizontalScrollView.smoothScrollTo(segmentBar.getSegmentWidth() * (count - 4), 0);
                    }
                }, 300);
            }
        }
    }

    /*
     *  show quiz options by click on bar item.
     * */
    private void setupQuizOptions(Quiz quizItem) {

        // Inflates the layout that matches the number of options, fills it and replaces whatever
        // quizOptions held.
        ImageButton[] buttons;
        View view = null;

        int size = quizItem.getOptions().size();

        Log.d(TAG, "size is " + size);

        // For two options the first button shows the question image and the option buttons follow
        // it, so three images are expected; three and four options expect one image per option.
        switch (size) {
            case 2:
                view = inflator.inflate(R.layout.quiz_option_two, null);
                ImageButton quizImage = (ImageButton)view.findViewById(R.id.quiz_image);
                buttons= new ImageButton[]{ quizImage, (ImageButton)view.findViewById(R.id.option_2_A), (ImageButton)view.findViewById(R.id.option_2_B)};
                steps = 3;
                break;
            case 3:
                view = inflator.inflate(R.layout.quiz_options_three, null);
                buttons= new ImageButton[]{ (ImageButton)view.findViewById(R.id.option_3_A), (ImageButton)view.findViewById(R.id.option_3_B), (ImageButton)view.findViewById(R.id.option_3_C)};
                steps = 3;
                break;
            case 4:
                view = inflator.inflate(R.layout.quiz_option_four, null);
                buttons= new ImageButton[]{ (ImageButton)view.findViewById(R.id.option_A), (ImageButton)view.findViewById(R.id.option_B), (ImageButton)view.findViewById(R.id.option_C), (ImageButton)view.findViewById(R.id.option_D)};
                steps = 4;
                break;
            default:
                buttons= null;
                // No layout holds this many options: nothing is shown for the quiz.
                hideProgress();
                return;
        }

        // A new detector is built for each option layout so flings over it reach onFling.
        detector = new GestureDetector(view.getContext(), this);

        if (buttons != null)
            loadOptionImages(buttons, quizItem);

        TextView tx_quiz_content = (TextView) view.findViewById(R.id.tv_quiz_content);
        tx_quiz_content.setText(quizItem.getContent());

        // Clearing before adding keeps at most one quiz layout in the container.
        if (view != null) {
            if (quizOptions.getChildCount() != 0) {
                quizOptions.removeAllViews();
            }
        }
        quizOptions.addView(view);
    }

    /**
     * Load images
     * @param buttons buttons showing the option images
     * @param quizItem quiz whose options are shown
     */
    private void loadOptionImages(ImageButton[] buttons, final Quiz quizItem) {

        // steps is 3 or 4 whenever this is called from setupQuizOptions, so the listener is built
        // with the image count.
        if (steps >= 1) {
            animateFirstListener = new UMOUtil.AnimateFirstDisplayListener(QuizActivity.this, steps);
        } else {
            animateFirstListener = new UMOUtil.AnimateFirstDisplayListener(QuizActivity.this);
        }

        int size = buttons.length;

        // Kept final so the click listeners can reach the quiz and its position in quizList.
        final Quiz tmp = quizItem;
        final int rightAnswer;
        String right;
        int rightNumber = 0;

        /**
         * Loop to find right answer.
         */
        for (Option option : quizItem.getOptions()) {


            if (option.getId().equals(quizItem.getAnswer().getId())) {

                break;
            }

            rightNumber += 1;
        }

        // Turns the index into the letter shown in the wrong-answer message: 0 to A, 1 to B, 2 to
        // C, 3 to D.
        switch (rightNumber) {

            case 0:
                right = getResources().getString(R.string.optionA);
                break;
            case 1:
                right = getResources().getString(R.string.optionB);
                break;
            case 2:
                right = getResources().getString(R.string.optionC);
                break;
            case 3:
                right = getResources().getString(R.string.optionD);
                break;
            default:
                right = getResources().getString(R.string.none);
                break;
         }

        // Copied into a final variable so the click listeners can compare the tapped index against
        // it.
        rightAnswer = rightNumber;
        final String showRight = right;

        Log.d(TAG, "right number is " +rightNumber);

        // For three or four options, button i shows option i and reports index i when tapped.
        if (quizItem.getOptions().size() > 2 && quizItem.getOptions().size() <= 4) {
            for (int i = 0; i < size; i++) {

                showImage(quizItem.getOptions().get(i).getImage(), buttons[i]);

                final int finalI = i;
                // The right-answer letter is appended to the wrong-answer text so the user learns
                // the correct choice.
                String s = showRight;
                buttons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String title;
                        String content;

                        if (finalI == rightAnswer) {
                            Log.d(TAG, "your answer is correct!");
                            title = QuizActivity.this.getResources().getString(R.string.right);
                            content = QuizActivity.this.getResources().getString(R.string.right_detail);
                        } else {
                            Log.d(TAG, "your answer is wrong");
                            title = QuizActivity.this.getResources().getString(R.string.wrong);
                            content = QuizActivity.this.getResources().getString(R.string.wrong_detail) + s;
                        }
                        // The badge is removed from the quiz's bar item as soon as any option is
                        // tapped.
                        segmentBar.dismissBadge(QuizActivity.this, quizList.indexOf(tmp));
                        showDialog(title, content, tmp.getId(), tmp, finalI);
                    }
                });
            }
        } else if (quizItem.getOptions().size() == 2) {

            // For two options the question image goes to the first button and the options fill the
            // second and third, but each listener still reports the option index 0 or 1 so it
            // matches rightAnswer.
            showImage(quizItem.getContent_image(), buttons[0]);

            for (int i = 0; i < 2; i++) {
                showImage(quizItem.getOptions().get(i).getImage(), buttons[i+1]);
                final int finalI = i;
                String s = showRight;
                buttons[i+1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title;
                        String content;

                        if (finalI == rightAnswer) {
                            Log.d(TAG, "your answer is correct!");
                            title = QuizActivity.this.getResources().getString(R.string.right);
                            content = QuizActivity.this.getResources().getString(R.string.right_detail);
                        } else {
                            Log.d(TAG, "your answer is wrong");
                            title = QuizActivity.this.getResources().getString(R.string.wrong);
                            content = QuizActivity.this.getResources().getString(R.string.wrong_detail) + s;
                        }
                        segmentBar.dismissBadge(QuizActivity.this, quizList.indexOf(tmp));
                        showDialog(title, content, tmp.getId(), tmp, finalI);
                    }
                });
            }
        }

        Log.d(TAG, "out step is " + steps );
    }

    /**
     * show quiz result by clicking on bar item
     * @param quizItem quiz whose result is shown
     */
    private void setupQuizResult(final Quiz quizItem) {

        // Inflates a result layout, fills the answer text and question, replaces the container
        // content and loads one image when the option count allows.
        String image_url;

        int size = quizItem.getOptions().size();

        View resultView;

        // Two-option quizzes use their own result layout; every other count uses the general one.
        if (size == 2)
            resultView = inflator.inflate(R.layout.quiz_result_two, null);
        else
            resultView = inflator.inflate(R.layout.quiz_result, null);

        TextView answerContent = (TextView)resultView.findViewById(R.id.answer_content);
        answerContent.setTextColor(Color.WHITE);
        answerContent.setText(quizItem.getAnswer().getContent());

        TextView quizContent = (TextView)resultView.findViewById(R.id.tv_quiz_content);
        quizContent.setText(quizItem.getContent());

        ImageButton imageButton = (ImageButton)resultView.findViewById(R.id.answer_image);

        if (resultView != null) {

            if (quizOptions.getChildCount() != 0) {
                quizOptions.removeAllViews();
            }

            image_url = null;
            // Two-option results show the question image; three- and four-option results show the
            // answer image; other counts load no image.
            switch (size) {
                case 2:
                    image_url = quizItem.getContent_image();
                    break;
                case 3:
                    image_url = quizItem.getAnswer().getImage();
                    break;
                case 4:
                    image_url = quizItem.getAnswer().getImage();
                    break;
                default:
                    break;
            }

            if (image_url != null) {
                Log.d(TAG, "image url is " + image_url);
                // The listener is rebuilt to expect exactly one image for the result view.
                steps = 1;
                animateFirstListener = new UMOUtil.AnimateFirstDisplayListener(QuizActivity.this, steps);
                showImage(image_url, imageButton);
            }
        }

        quizOptions.addView(resultView);
    }

    //show answer dialog
    // and submit the choice if the quiz was not done before
    private void showDialog(String title, String content, String selectID, Quiz tmp, int iUserSelected) {

        if (tmp.getStatus() == false) {
            Log.d(TAG, "submit by selectID" + selectID + "tmp id " + tmp.getAnswer().getId() + "user " +
                    tmp.getOptions().get(iUserSelected).getId());
            // selectID is the quiz id and the option id is looked up by the tapped index, giving
            // the two parts of the submit URL.
            submitResult(selectID, tmp.getOptions().get(iUserSelected).getId());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(QuizActivity.this);
        builder
                .setTitle(title).setMessage(content);

        // Marked finished before the dialog appears, so if it is dismissed without OK the options
        // stay visible but a later tap will not submit again.
        tmp.setStatus(true);
        final Quiz quizTmp = tmp;
        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d(TAG, "click on " );
                quizOptions.removeAllViews();
                Log.d(TAG, "remove all views " );
                // Writes the quiz back at its stored position, then OK shows its result layout in
                // place of the options.
                quizList.set(quizTmp.getPosition(), quizTmp);
                setupQuizResult(quizTmp);
            }
        });
        builder.create().show();
    }

    //post result to server
    private void  submitResult(String quiz_id, String selectedAnswer) {

        // Any running request of this activity is stopped before the answer is posted.
        UMOHttpService.stop(QuizActivity.this, true);
        // Fills the URL template; quiz "12" with option "40" gives "/quiz/v1/submit/12/40", which
        // onSuccess recognises by its "/quiz/v1/submit/" part.
        String submitURL = "/quiz/v1/submit/<quizID>/<optionID>".replace("<quizID>", quiz_id).replace("<optionID>", selectedAnswer);
        UMOHttpService.post(submitURL, null, jsonHttpResponseHandler);

    }

    /**
     * Shows the placeholder for the "noImage" marker and loads any other URL through the image
     * loader with the shared options and listener.
     */
    public void showImage(String url, ImageButton imageButton) {

        if (url.equals("noImage")) {
            imageButton.setBackgroundResource(R.drawable.image_holder_xh);
            imageButton.setScaleType(ImageView.ScaleType.FIT_XY);

            // No load runs for a placeholder, so the listener is rebuilt expecting steps - 1
            // images; when steps is 1 or less no image load is left, so the progress is hidden
            // here.
            if (steps > 1) {
                animateFirstListener = new UMOUtil.AnimateFirstDisplayListener(QuizActivity.this,steps - 1);
            } else {
                hideProgress();
            }

        } else {
            if (!url.equals("noImage"))
                imageLoader.displayImage(url, imageButton, options, animateFirstListener);
        }
    }

    /**
     * Scrolls the bar so the given item is visible: indexes 0 to 3 scroll to the start, and 4 to
     * count - 1 scroll by count - 4 segments. With count 7 and index 5 the bar moves three segment
     * widths, leaving the last four visible.
     */
    private void scrollToWithItem(int index) {

        int tmp = 0;

        if (index >= 0 && index < 4)
            tmp = 0;
        else if (index >=4 && index < count)
            tmp = count - 4;

        // Copied into a final variable because the delayed Runnable reads it.
        final int distance = tmp;

        horizontalScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.smoothScrollTo(segmentBar.getSegmentWidth() * distance, 0);
            }
        }, 300);

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touches reach the gesture detector only after an option layout has created it.
        if(detector != null)
            return detector.onTouchEvent(event);
        return false;
    }

    @Override
    //use a horizontal fling to flip to the previous or next quiz.
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Returns true for any fling longer than FLIP_DISTANCE, even when the first or last quiz
        // is already shown and nothing changes.
        boolean flipable = false;

        // The finger moved left: show the previous quiz. Example: start x 300, end x 250 gives 50
        // > 30; at item 0 the guard below stops the move.
        if (e1.getX() - e2.getX() > FLIP_DISTANCE) {
            if (selectedItem >= 1 && selectedItem <= count) {
                Log.d(TAG, "flip left");
                segmentBar.setSelectBarItem(selectedItem - 1);
                if (quizList.get(selectedItem - 1).getStatus() == false)
                    setupQuizOptions(quizList.get(selectedItem - 1));
                else if (quizList.get(selectedItem - 1).getStatus() == true)
                    setupQuizResult(quizList.get(selectedItem - 1));

                // Updated after the neighbour has been shown, because the lines above still index
                // it as selectedItem - 1.
                selectedItem -= 1;

                scrollToWithItem(selectedItem);
            }
            flipable = true;
        } else if (e2.getX() - e1.getX() > FLIP_DISTANCE){
            if (selectedItem < (count-1)) {
                Log.d(TAG, "flip right");
                segmentBar.setSelectBarItem(selectedItem + 1);
                if (quizList.get(selectedItem + 1).getStatus() == false)
                    setupQuizOptions(quizList.get(selectedItem + 1));
                else if (quizList.get(selectedItem + 1).getStatus() == true)
                       setupQuizResult(quizList.get(selectedItem + 1));

                selectedItem += 1;
                scrollToWithItem(selectedItem);
            }
            flipable = true;
        }

        return flipable;
    }

    /**
     * Public wrapper around hideProgress, called by the menu button before finishing.
     */
    public void hideProgressBar() {
        hideProgress();
    }

   /**
    * Maps a server error code to an action; a null code does nothing.
    */
   public void doError(String errorCode, String errorMsg) {
    if (errorCode != null) {
            // errorCode must be a decimal number; Integer.parseInt throws NumberFormatException
            // otherwise.
            int error = Integer.parseInt(errorCode);
            switch (error) {
                // Code 20119 clears the stored login, then opens LoginActivity with "isLogin" set
                // to true.
                case 20119:
                    //Clear the login and go back to the login page.
                    UMOUtil.clearLoginInformation(QuizActivity.this);
                    intent.setClass(QuizActivity.this, LoginActivity.class);
                    intent.putExtra("isLogin", true);
                    startActivity(intent);
                    break;
                case 21002:
                    UMOUtil.showToast(R.string.quiz_id_error);
                    break;
                case 21001:
                    UMOUtil.showToast(R.string.user_is_not_exist);
                    break;
                default:
                    UMOUtil.showToast(R.string.unknow_quiz_error);
                    break;
            }
        }
    }

    /**
     * Handles load and submit results delivered as Message objects, with the UMOResponse in
     * msg.obj and the request kind in msg.what.
     */
    static class QuizHandler extends Handler {

        /**
         * A weak reference lets the activity be collected while messages are pending;
         * handleMessage does nothing once it is gone.
         */
        WeakReference<QuizActivity> mActivity;

        QuizHandler(QuizActivity activity) {
            mActivity = new WeakReference<QuizActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            QuizActivity theActivity = mActivity.get();

            if (theActivity != null) {
                UMOResponse response;

                // result of submitting an answer
                if (msg.what == MessageCode.QUIZ_SUBMIT) {

                    response = (UMOResponse) msg.obj;

                    // An error response is handled through doError and the progress is hidden; a
                    // finished one only has its message logged.
                    if (response.isError()) {

                        theActivity.doError(response.getErrorCode(), response.getErrorMsg());
                        theActivity.hideProgress();

                    } else if (response.isFinished()) {
                        String body = response.getContent();
                        try {

                            JSONObject quizJsonObject = new JSONObject(body);
                            String result_message = quizJsonObject.getString("message");
                            Log.d(TAG, "return message is " + result_message);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                // result of loading the quiz list
                if (msg.what == MessageCode.QUIZ_LOAD) {

                    response = (UMOResponse) msg.obj;

                    // An error response is reported and processing stops before any parsing.
                    if (response.isError()) {
                        theActivity.doError(response.getErrorCode(), response.getErrorMsg());
                        theActivity.hideProgress();
                        return;
                    } else if (response.isFinished()) {
                        String body = response.getContent();
                        try {
                            // Parsing matches onSuccess but writes into the activity's quizList
                            // and the static count; on an exception the stack trace is printed and
                            // setupView still shows whatever was read.
                            theActivity.quizList = new ArrayList<Quiz>();
                            JSONObject quizJsonObject = new JSONObject(body);
                            count = quizJsonObject.getInt("count");

                            JSONArray list = quizJsonObject.getJSONArray("list");

                            for (int i = 0 ; i < list.length(); i ++) {

                                JSONObject obj = list.getJSONObject(i);

                                String quiz_id = obj.getInt("id") + "";
                                String quiz_content = obj.getString("questionBody");
                                String quiz_point = obj.getInt("points") +"";
                                boolean quiz_status = obj.getBoolean("finished");

                                /**
                                 *    Get options from json array.
                                 */
                                JSONArray optionlist = obj.getJSONArray("options");
                                int countOfOptions = optionlist.length();
                                List<Option> options = new ArrayList<Option>(countOfOptions);
                                for(int j = 0; j < countOfOptions; j++) {

                                    JSONObject op_obj = optionlist.getJSONObject(j);
                                    String op_id = op_obj.getInt("optionId") + "";
                                    String op_content = op_obj.getString("optionContent");
                                    Option optionItem = new Option(op_id, op_content);
                                    options.add(optionItem);
                                }

                                String quiz_image = "noImage";

                                /*
                                * Get question image, only used by two-option quizzes.
                                * */

                                if (countOfOptions == 2) {

                                    quiz_image = obj.getString("questionImg");
                                }

                                Log.d(TAG, "quiz img is " + quiz_image + "  and count is" + countOfOptions);

                                JSONObject answerObject = obj.getJSONObject("answer");

                                String answer_id = answerObject.getInt("answerId") + "";
                                String answer_content = answerObject.getString("answerExposition");
                                String answer_image = answerObject.getString("answerContent");

                                Answer answer = new Answer(answer_id, answer_content, answer_image);

                                Quiz quiz = new Quiz(quiz_id, quiz_content, quiz_image, quiz_point, quiz_status, options, answer, "", i);
                                theActivity.quizList.add(quiz);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        theActivity.setupView();
                    } else
                    {
                        theActivity.hideProgress();
                        UMOUtil.showToast(theActivity, theActivity.getString(R.string.load_wrong));
                    }
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Stops this activity's HTTP requests before the superclass teardown runs.
        UMOHttpService.stop(this, true);
        super.onDestroy();
    }
}
