/*
 * Binds each reward item to a row in the exchange list. Each row shows the price in points, the
 * validity period and an image loaded by the shared ImageLoader with the given options. A tap on
 * the image calls showDetails, and a tap on the button calls exchangeGoods, on the fragment held
 * through a weak reference. The adapter reads the list instance it was given, so changes the
 * fragment makes appear after notifyDataSetChanged.
 */
package cn.com.dorrario.UMO.bonus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class BonusExchangeGoodsAdapter extends BaseAdapter {

	public static final String TAG = "cn.com.dorrario.UMO.bonus。BonusExchangeGoodsAdapter";
	private List<BonusExchangeGoodsItem> list;
	private DisplayImageOptions options = null;
	private ImageLoader imageLoader = null;
	private LayoutInflater inflater;
	/**
	 * A WeakReference does not keep the fragment reachable, so get() is called at click time
	 * rather than at construction.
	 */
	protected WeakReference<BonusExchangeFlagment> exchangeFragment;

	public BonusExchangeGoodsAdapter(Context context, List<BonusExchangeGoodsItem> list,
			DisplayImageOptions options,ImageLoader imageLoader,
			BonusExchangeFlagment flagment) {
		this.list = list;
		this.options = options;
		this.imageLoader = imageLoader;
		exchangeFragment=new WeakReference<>(flagment);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across a refresh that reorders
		// items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final BonusExchangeGoodsItem goodsItem = list.get(position);
		// A new row is inflated only when there is no recycled view; its child views are cached in
		// the tag so a recycled row skips findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.bonus_exchange_list_item, null);
			viewHolder.bonus_exchange_image = (ImageView) convertView.findViewById(R.id.bonus_exchange_image);
			viewHolder.bonus_exchange_button = (TextView) convertView.findViewById(R.id.bonus_exchange_button);
			viewHolder.bonus_exchange_valid_date = (TextView) convertView.findViewById(R.id.bonus_exchange_valid_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every field is rebound on each call, because a recycled row still shows the previous
		// item's values and listeners.
		viewHolder.bonus_exchange_button.setBackgroundResource(R.drawable.bonus_his_value_text);
		// For example, a point value of "500" shows as "500兑".
		viewHolder.bonus_exchange_button.setText(goodsItem.getPoint()+"兑");
		viewHolder.bonus_exchange_valid_date.setText("有效期限:"+goodsItem.getActiveDate());
		imageLoader.displayImage(goodsItem.getImgSrc(), viewHolder.bonus_exchange_image, options);
		// Listeners are created on each bind and capture this row's item, replacing those from the
		// row's earlier item.
		viewHolder.bonus_exchange_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exchangeFragment.get().showDetails(goodsItem);
			}
		});
		viewHolder.bonus_exchange_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exchangeFragment.get().exchangeGoods(goodsItem);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		public ImageView bonus_exchange_image;
		public TextView bonus_exchange_button;
		public TextView bonus_exchange_valid_date;
	}

	/**
	 * Callbacks for the row taps; the adapter calls them through its concrete fragment reference.
	 */
	public interface ExchangeGoodsInterface {
		public void showDetails(BonusExchangeGoodsItem goodsItem);
		public void exchangeGoods(BonusExchangeGoodsItem goodsItem);
	}

}
