/*
 * News list screen backed by a local NewsDAO cache and a pull-to-refresh list. Startup shows
 * cached items, then requests "/news/v1/list", passing the create_time of the first cached item.
 * The shared jsonHttpResponseHandler answers each request by branching on initFlag, which must be
 * set just before every get. It parses the items, stores them through the DAO, and rebuilds the
 * list from the DAO. Pulling the footer needs no network: it posts LOAD_MORE to NewsHandler, which
 * reads older items from the DAO. The same handler also receives BANNER_SWITCH ticks from a Timer
 * that runs between onStart and onStop.
 */
package cn.com.dorrario.UMO.news;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.menu.PageControlView;
import cn.com.dorrario.UMO.news.ui.NListView;
import cn.com.dorrario.UMO.news.ui.NListViewAdapter;
import cn.com.dorrario.UMO.news.ui.PullToRefreshView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends UMOActivity implements
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener,
        NListViewAdapter.NewsInterface, ViewPager.OnPageChangeListener {

    private PullToRefreshView pullToRefreshView = null;

    private NListView nListView = null;

    private NListViewAdapter nListViewAdapter = null;

    private ViewPager viewPager;

    public static final String TAG = "cn.com.dorrario.UMO.news";

    private List<View> views = null;

    /**
     * Index of the current banner page; onPageSelected sets it and rightScroll pre-increments it.
     */
    private int mCurrentIndex = 0;

    /**
     * Captions for the banner pages, indexed by page position in onPageSelected.
     */
    private String[] topText = new String[4];

    private DisplayImageOptions options = null;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private TextView topTextView;

    private PageControlView pageControlView;

    public static final String SHAREDPREFERENCES_NAME = "news_intro";

    /**
     * Tells the response handler which request it is answering: 0 for the initial load and 1 for a
     * header pull. The handler also has a branch for 2.
     */
    private int initFlag = 0;

    /**
     * Passed to newsDAO.findAll and beforTargetTime and replaced by what they return; the adapter
     * receives it when it is first created.
     */
    private List<NewsItem> newsList;

    private NewsDAO newsDAO;

    /**
     * The "count" field of the latest response, used as the loop bound when reading "list".
     */
    private int newsCount;

    /**
     * create_time of the first item for load and refresh requests, or of the last item for
     * load-more.
     */
    private String lastRefreshTime;

    private Timer mTimer;

    private int topCount;

    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Created during field initialisation on the main thread, so messages and delayed runnables
     * posted to it run on the UI thread.
     */
    private NewsHandler newsHandler = new NewsHandler(this);

    private UMOJsonHttpResponseHandler jsonHttpResponseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseSetContentView(R.layout.news_activity_layout);
        initHttpHandler();
        // Shows image_holder while loading, for an empty URI and on failure, and caches images in
        // memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.image_holder)
                .showImageForEmptyUri(R.drawable.image_holder)
                .showImageOnFail(R.drawable.image_holder).cacheInMemory()
                .cacheOnDisc().displayer(new SimpleBitmapDisplayer()).build();
        UMOUtil.showFrameIntro(SHAREDPREFERENCES_NAME, this, R.drawable.news_intro, mFrameLayout);
        
        pullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        nListView = (NListView) findViewById(R.id.news_listView);
        pullToRefreshView.setOnHeaderRefreshListener(this);
        pullToRefreshView.setOnFooterRefreshListener(this);

        mTextView.setText(getString(R.string.news_title));
        mMenuButton.setVisibility(View.VISIBLE);
        // In this screen the menu button acts as back and finishes the activity.
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mDownButton.setVisibility(View.GONE);
        
        // Both must exist before initBaseData, which reads the cache into newsList.
        newsList = new ArrayList<NewsItem>();
        newsDAO = new NewsDAO(this);
        initBaseData();
    }
    
    private void initHttpHandler() {
        jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                // Results are used only while the activity exists, and either the loading dialog
                // is showing or initFlag is non-zero. If the user cancels the dialog during the
                // initial load, initFlag stays 0 and the result is dropped.
                if (isExist()
                        && (getmLoadingDialog().isShowing() || initFlag != 0)) {
                    hideProgress();
                    if (initFlag == 0 || initFlag == 1) {
                        // On a header refresh the old list is cleared first; setupListView then
                        // refills it from the DAO, including the items just stored.
                        if (initFlag == 1 && newsList != null
                                && newsList.size() > 0) {
                            newsList.clear();
                        }
                        List<NewsItem> newsItemList = new ArrayList<NewsItem>();
                        try {
                            newsCount = response.getInt("count");
                            JSONArray list = response.getJSONArray("list");
                            // The loop runs to "count", not to the array length. If count is
                            // larger, getJSONObject throws, the catch below ends parsing, and the
                            // items read so far are still stored.
                            for (int i = 0; i < newsCount; i++) {
                                JSONObject obj = list.getJSONObject(i);
                                int id = obj.getInt("id");
                                String news_image = "noImage";
                                // An item without "news_image" gets "noImage".
                                if (obj.has("news_image")) {
                                    news_image = obj.getString("news_image");
                                }
                                String summary = obj.getString("summary");
                                String title = obj.getString("title");
                                String detail = obj.getString("detail");
                                String create_time = obj.getString("create_time");
                                NewsItem newsItem = new NewsItem(id, news_image,
                                        title, summary, detail, create_time);
                                newsItemList.add(newsItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (newsDAO != null) {
                            newsDAO.add(newsItemList);
                        }
                        // An initial load refreshes the list at once; a header refresh goes
                        // through the delayed path in setupListView, which also ends the header
                        // animation.
                        if (initFlag == 0) {
                            setupListView(NewsHandler.LOAD_CACHE);
                        } else if (initFlag == 1) {
                            setupListView(NewsHandler.LOAD_REF);
                        }
                    } else if (initFlag == 2) {
                        // This branch passes the whole response text to the DAO as the time bound,
                        // as LOAD_MORE does with a timestamp.
                        String time = response.toString();
                        if (newsDAO != null) {
                            newsList = newsDAO.beforTargetTime(newsList, time);
                            nListViewAdapter.notifyDataSetChanged();
                            pullToRefreshView.onFooterRefreshComplete();
                        }
                    }
                }
            }
            
            @Override
            public void onFailure(int statusCode, Throwable e,
                    JSONObject errorResponse) {
                // On failure, the base handler's errorCode and errorMsg are mapped to a toast. For
                // a load or a refresh, the header animation is also ended and the footer hidden.
                super.onFailure(statusCode, e, errorResponse);
                if (isExist()) {
                    doError(errorCode, errorMsg);
                    hideProgress();
                    if (initFlag == 0 || initFlag == 1) {
                        UMOUtil.showToast(NewsActivity.this,
                                getString(R.string.load_failed));
                        hideProgress();
                        pullToRefreshView.onHeaderRefreshComplete();
                        pullToRefreshView.getFootView().setVisibility(View.GONE);
                    }
                }
            }
        };
        
        // Cancelling the loading dialog stops this activity's pending requests through
        // UMOHttpService.
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UMOHttpService.stop(NewsActivity.this, true);
            }
        };
        getmLoadingDialog().setOnCancelListener(cancelListener);
    }

    /**
     * When the cache has items, they are shown first and the first item's create_time becomes
     * lastRefreshTime. With an empty cache, only the footer is hidden. The progress dialog is
     * shown in both cases.
     */
    private void initBaseData() {
        int count = newsDAO.getNewsCount();
        if (count > 0) {
            newsList = newsDAO.findAll(newsList);
            lastRefreshTime = newsList.get(0).getCreate_time();
            // -1 matches neither LOAD_CACHE nor LOAD_REF, so this call only builds the list and
            // adapter without a notify.
            setupListView(-1);
            showProgress();
        } else {
            pullToRefreshView.getFootView().setVisibility(View.GONE);
            showProgress();
        }

        topCount = newsDAO.getTopCount();
        // Every get in this class is preceded by stop, so at most one list request from here is in
        // flight.
        UMOHttpService.stop(this, true);
        // Without a cached time the request is sent with no parameters.
        if (lastRefreshTime != null) {
            RequestParams params = new RequestParams();
            params.add("lastRefreshTime", lastRefreshTime);
            initFlag = 0;
            UMOHttpService.get("/news/v1/list", params, jsonHttpResponseHandler);
        } else {
            initFlag = 0;
            UMOHttpService.get("/news/v1/list", null, jsonHttpResponseHandler);
        }
    }

    /**
     * Rebuilds newsList from the DAO, sets the footer by item count, and creates the adapter on
     * the first non-empty load. It then notifies the adapter at once for LOAD_CACHE, after a delay
     * for LOAD_REF, or not at all for other codes.
     */
    private void setupListView(int code) {
        hideProgress();
        pullToRefreshView.getFootView().setVisibility(View.VISIBLE);

        newsList = newsDAO.findAll(newsList);

        // With 1 to 3 items there is no footer for load-more, from 4 items up there is; with none,
        // the footer is hidden and the method returns before any adapter is created.
        if (newsList.size() > 0 && newsList.size() <= 3) {
            if (pullToRefreshView != null) {
                pullToRefreshView.hideFootView();
            }
        } else if (newsList.size() >= 4) {
            if (pullToRefreshView != null
                    && pullToRefreshView.getFootVisibility() != View.VISIBLE) {
                pullToRefreshView.showFootView();
            }
        } else {
            pullToRefreshView.hideFootView();
            return;
        }
        // The adapter is created once and bound to nListView; later calls reuse it and only notify
        // it.
        if (nListViewAdapter == null) {
            nListViewAdapter = new NListViewAdapter(this, newsList, options,
                    imageLoader);
            nListViewAdapter.setNewsInterface(this);
            nListView.setAdapter(nListViewAdapter);
        }

        if (code == NewsHandler.LOAD_CACHE) {
            nListViewAdapter.notifyDataSetChanged();
            if (newsList != null && newsList.size() > 0) {
                lastRefreshTime = newsList.get(0).getCreate_time();
            }
        } else if (code == NewsHandler.LOAD_REF) {
            // LOAD_REF waits 2000 ms before redrawing and ending the header animation; it is
            // posted on newsHandler, so it runs on the UI thread.
            newsHandler.postDelayed(new Runnable() {
                public void run() {
                    nListViewAdapter.notifyDataSetChanged();
                    pullToRefreshView.onHeaderRefreshComplete();
                }
            }, 2000);
        }
    }

    /**
     * Resets the banner page list, clearing it when it already holds pages and creating it
     * otherwise.
     */
    private void initViewFlow(View headView) {
        if (views != null && views.size() > 0) {
            views.clear();
        } else {
            views = new ArrayList<View>();
        }
    }

    /**
     * Uses the last item's create_time as the bound and posts LOAD_MORE, so older items come from
     * the DAO inside NewsHandler rather than from the server.
     */
    public void onFooterRefresh(PullToRefreshView view) {
        lastRefreshTime = newsList.get(newsList.size() - 1).getCreate_time();
        if (newsDAO != null) {
            Message message = Message.obtain();
            message.what = NewsHandler.LOAD_MORE;
            Log.d(TAG, "load more time is " + lastRefreshTime);
            message.obj = lastRefreshTime;
            newsHandler.sendMessage(message);
        }
    }

    /**
     * Refreshes using the first item's create_time. An empty list sends no parameters. initFlag is
     * set to 1 before the get so that the response clears and reloads the list.
     */
    public void onHeaderRefresh(PullToRefreshView view) {
        lastRefreshTime = newsList.isEmpty() ? null : newsList.get(0).getCreate_time();
        UMOHttpService.stop(this, true);
        RequestParams params = new RequestParams();
        if (lastRefreshTime != null) {
            params.add("lastRefreshTime", lastRefreshTime);
        } else {
            params = null;
        }
        initFlag = 1;
        UMOHttpService
                .get("/news/v1/list", params, jsonHttpResponseHandler);
    }

    /**
     * Passes the item's fields to NewsDetailActivity as extras under the keys title, time, image
     * and detail.
     */
    public void showDetails(NewsItem newsItem) {
        Intent intent = new Intent();
        intent.setClass(this, NewsDetailActivity.class);
        intent.putExtra("title", newsItem.getTitle());
        intent.putExtra("time", newsItem.getCreate_time());
        intent.putExtra("image", newsItem.getNews_image());
        intent.putExtra("detail", newsItem.getDetail());
        startActivity(intent);
    }

    public void onPageScrollStateChanged(int state) {

    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Folds the position into the page range: with 4 views, position 6 becomes 2, which selects
     * both the page-control dot and the caption.
     */
    public void onPageSelected(int position) {
        mCurrentIndex = position;
        if (position > views.size()) {
            position = position % views.size();
        }
        if (pageControlView != null) {
            pageControlView.generatePageControl(position % views.size(), 1);
        }
        if (topTextView != null) {
            topTextView.setText(topText[position]);
        }
    }

    /**
     * Fires immediately and then every 5000 ms on the Timer thread. It only sends BANNER_SWITCH,
     * so rightScroll runs on the UI thread. Any existing timer is cancelled first so that two
     * timers never tick together.
     */
    private void startTimer() {
        if (mTimer != null) {
            stopTimer();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                newsHandler.sendMessage(Message.obtain(newsHandler,
                        NewsHandler.BANNER_SWITCH));
            }
        }, 0, 5000);
    }

    /**
     * Callers check for a non-null mTimer before calling this.
     */
    private void stopTimer() {
        mTimer.cancel();
        mTimer = null;
    }

    /**
     * The banner timer runs only between onStart and onStop.
     */
    protected void onStart() {
        startTimer();
        super.onStart();
    }

    protected void onStop() {
        if (mTimer != null) {
            stopTimer();
        }
        super.onStop();
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
     * activity alive; once it is collected, messages are ignored.
     */
    static class NewsHandler extends Handler {
        WeakReference<NewsActivity> mActivity;

        NewsHandler(NewsActivity activity) {
            mActivity = new WeakReference<NewsActivity>(activity);
        }

        public static final int LOAD_REF = MessageCode.NEWS_REFRESH;

        public static final int LOAD_CACHE = MessageCode.NEWS_INIT;
        
        public static final int LOAD_MORE = MessageCode.NEWS_LOAD;

        public static final int BANNER_SWITCH = 9989;

        public void handleMessage(Message msg) {
            NewsActivity newsActivity = mActivity.get();
            if (newsActivity != null) {
                // LOAD_CACHE and LOAD_REF messages carry a UMOResponse in obj. A LOAD_REF clears
                // the list before the response is checked. An error is shown through doError. A
                // finished response is parsed, stored and redrawn with the same code. Anything
                // else shows a load failure and resets the header and footer.
                if (msg.what == LOAD_CACHE || msg.what == LOAD_REF) {
                    if (msg.what == LOAD_REF && newsActivity.newsList != null
                            && newsActivity.newsList.size() > 0) {
                        newsActivity.newsList.clear();
                    }
                    UMOResponse response = (UMOResponse) msg.obj;
                    if (response.isError()) {
                        newsActivity.doError(response.getErrorCode(),
                                response.getErrorMsg());
                    } else if (response.isFinished()) {
                        String body = response.getContent();
                        List<NewsItem> newsItemList = new ArrayList<NewsItem>();
                        try {
                            JSONObject newsObject = new JSONObject(body);
                            newsActivity.newsCount = newsObject.getInt("count");
                            JSONArray list = newsObject.getJSONArray("list");
                            for (int i = 0; i < newsActivity.newsCount; i++) {
                                JSONObject obj = list.getJSONObject(i);
                                int id = obj.getInt("id");
                                String news_image = "noImage";
                                if (obj.has("news_image")) {
                                    news_image = obj.getString("news_image");
                                }
                                String summary = obj.getString("summary");
                                String title = obj.getString("title");
                                String detail = obj.getString("detail");
                                String create_time = obj.getString("create_time");
                                NewsItem newsItem = new NewsItem(id, news_image,
                                        title, summary, detail, create_time);
                                newsItemList.add(newsItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (newsActivity.newsDAO != null) {
                            newsActivity.newsDAO.add(newsItemList);
                        }
                        newsActivity.setupListView(msg.what);
                    } else {
                        UMOUtil.showToast(newsActivity,
                                newsActivity.getString(R.string.load_failed));

                        newsActivity.hideProgress();
                        newsActivity.pullToRefreshView.onHeaderRefreshComplete();
                        newsActivity.pullToRefreshView.getFootView()
                                .setVisibility(View.GONE);
                    }
                } else if (msg.what == LOAD_MORE) {
                    // LOAD_MORE carries a time string. newsList is replaced by what
                    // beforTargetTime returns for it, the adapter is notified, and the footer
                    // animation is ended.
                    String time = (String) msg.obj;
                    if (newsActivity.newsDAO != null) {
                        newsActivity.newsList = newsActivity.newsDAO.beforTargetTime(newsActivity.newsList, time);
                        newsActivity.nListViewAdapter.notifyDataSetChanged();
                        newsActivity.pullToRefreshView.onFooterRefreshComplete();
                    }
                } else if (msg.what == BANNER_SWITCH) {
                    newsActivity.rightScroll();
                }
            }
        }
    }

    /**
     * Pre-increments the index and scrolls smoothly to it: index 2 moves to page 3. An index
     * reaching Integer.MAX_VALUE selects page 0.
     */
    public void rightScroll() {
        if (viewPager != null) {
            viewPager
                    .setCurrentItem(++mCurrentIndex >= Integer.MAX_VALUE ? 0
                            : mCurrentIndex, true);
        }
    }

    /**
     * A null code is ignored. A non-numeric code makes Integer.parseInt throw
     * NumberFormatException. Code 20501 shows illegal_news_lastrefreshtime, and every other code
     * shows the generic error message.
     */
    public void doError(String errorCode, String errorMsg) {
        if (errorCode != null) {
            int error = Integer.parseInt(errorCode);
            switch (error) {
            case 20501:
                UMOUtil.showToast(R.string.illegal_news_lastrefreshtime);
                break;
            default:
                UMOUtil.showToast(R.string.unknow_bonus_error);
                break;
            }
        }
    }

    /**
     * Stops this activity's requests before teardown; any callback that still arrives is filtered
     * by the isExist checks in the response handler.
     */
    protected void onDestroy() {
        UMOHttpService.stop(this, true);
        super.onDestroy();
    }
}
