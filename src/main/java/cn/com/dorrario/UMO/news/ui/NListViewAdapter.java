/*
 * Binds a list of NewsItem objects to a ListView using two row layouts, one with a picture and one
 * without. getItemViewType and getView apply the same test to news_image, so the ListView only
 * hands back a recycled row of the matching layout, and the ViewHolder kept in its tag fits that
 * layout. A tap on a row is passed on, with its item, to whatever NewsInterface has been set.
 */
package cn.com.dorrario.UMO.news.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.news.NewsItem;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * ListView适配器
 */
public class NListViewAdapter extends BaseAdapter {
	//数据集合
	private List<NewsItem> list = null;
	//image缓存配置
	private DisplayImageOptions options = null;
	//image加载器
	private ImageLoader imageLoader = null;
	//条目布局加载器
	private LayoutInflater inflater;

	public NListViewAdapter(Context context, List<NewsItem> list,
			DisplayImageOptions options, ImageLoader imageLoader) {
		super();
		this.list = list;
		this.options = options;
		this.imageLoader = imageLoader;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView asks for no rows.
		return (list != null && list.size() > 0) ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * These are the values returned by getItemViewType; they must stay between 0 and
	 * getViewTypeCount() - 1.
	 */
	private interface ViewTypes {
		int CONTAIN_IMAGE = 0;
		int WITHOUT_IMAGE = 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		NewsItem bean = list.get(position);
		// A null, empty or "noImage" value gives WITHOUT_IMAGE; any other value, including the
		// string "null", gives CONTAIN_IMAGE.
		return (bean.getNews_image() == null || bean.getNews_image().length() <= 0 || bean
				.getNews_image().equals("noImage")) ? ViewTypes.WITHOUT_IMAGE
				: ViewTypes.CONTAIN_IMAGE;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * 实例化条目项容器
	 */
	static class ViewHolder {
		/** 图片 */
		ImageView news_image;
		/** 标题 */
		TextView news_title;
		/** 创建时间 */
		TextView news_time;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		NewsItem newsItem = list.get(position);
		ViewHolder viewHolder = null;
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// This is the same test as in getItemViewType. The two must agree, or a recycled row
			// of the wrong layout could arrive with a holder that lacks the image view.
			if (newsItem.getNews_image() == null || newsItem.getNews_image().length() <= 0 ||
					newsItem.getNews_image().equals("noImage")) {
				//没有图片的条目
				convertView = inflater.inflate(R.layout.news_list_item_no_image, null);
				viewHolder.news_time = (TextView) convertView.findViewById(R.id.news_item_time);
				// A null image view marks the text-only layout, and the binding step below checks
				// for it.
				viewHolder.news_image = null;
			} else {
				//有图片的条目
				convertView = inflater.inflate(R.layout.news_list_item, null);
				viewHolder.news_image = (ImageView) convertView.findViewById(R.id.news_imageView);
				viewHolder.news_time = (TextView) convertView.findViewById(R.id.news_item_time);
			}
			viewHolder.news_title = (TextView) convertView.findViewById(R.id.news_title_con);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 图片
		if (viewHolder.news_image != null) {
			imageLoader.displayImage(newsItem.getNews_image(), viewHolder.news_image,
					options);
		}
		//标题
		viewHolder.news_title.setText(newsItem.getTitle());
		// 日期
		if (newsItem.getCreate_time().length() >= 10) {
			viewHolder.news_time.setText(newsItem.getCreate_time().substring(0, 10));
		} else {
			viewHolder.news_time.setText(newsItem.getCreate_time());
		}
		// 进入新闻详情
		final NewsItem clickedItem = newsItem;
		// A new listener is set on every bind, because a recycled row must report the item it now
		// shows, not the one it was built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If no NewsInterface has been set, taps are ignored.
				if (newsInterface != null) {
					newsInterface.showDetails(clickedItem);
				}
			}
		});
		return convertView;
	}

	private NewsInterface newsInterface;
	
	public interface NewsInterface {
		//显示详细一栏
		void showDetails(NewsItem item);
	}
	
	public void setNewsInterface(NewsInterface newsInterface) {
		this.newsInterface = newsInterface;
	}
}
