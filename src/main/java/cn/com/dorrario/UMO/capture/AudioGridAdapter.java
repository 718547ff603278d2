/*
 * Binds a list of VoiceDossier items to grid cells: an item whose record length is the text
 * "default" becomes the record button, and every other item becomes a playable clip showing its
 * length. The adapter does no recording or playback itself. Touches on the record cell, taps on a
 * clip and long presses on a clip all go to the AudioInterface set through setAudioInterface, and
 * are dropped while none is set. The list is held by reference, so the count and the items follow
 * whatever the owner puts in it.
 */
package cn.com.dorrario.UMO.capture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.util.List;

/**
 * 
 * @desc 音频GridView 适配器
 */
public class AudioGridAdapter extends BaseAdapter {
	private Context context = null;
	private List<VoiceDossier> list = null;
	private LayoutInflater inflater = null;

	private AudioInterface audioInterface = null;

	public AudioGridAdapter(Context context, List<VoiceDossier> list) {
		this.context = context;
		this.list = list;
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
		return position;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		final VoiceDossier item = list.get(pos);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.audio_grid_item, null);

			holder.imageView = (ImageView) convertView
					.findViewById(R.id.audio_item);
			holder.audioLength = (TextView) convertView
					.findViewById(R.id.audio_length);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (item.getRecordLength().equals("default")) {// 录音图标
			holder.imageView.setImageResource(R.drawable.add_audio);
			holder.audioLength.setVisibility(View.GONE);

			final ViewHolder recordHolder = holder;

			// Returning true consumes every touch event, even while no interface is set, so this
			// cell never raises click or long-click events; the interface gets the raw events
			// together with the cell's icon.
			convertView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (audioInterface != null) {
						audioInterface.recordAudio(v, event, recordHolder.imageView);
					}
					return true;
				}
			});

			// Cells are recycled between the two kinds, so the other kind's listeners are cleared
			// here, and the touch listener is cleared for clips below; otherwise a reused cell
			// would keep acting as the kind it showed before.
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
		} else if (!item.getRecordLength().equals("default")
				&& item.getRecordLength() != null) {// 播放图标也是删除功能长按
			holder.audioLength.setText(item.getRecordLength() + "″");
			holder.imageView.setImageResource(R.drawable.capture_audio_item_bg);
			holder.audioLength.setVisibility(View.VISIBLE);

			final TextView lengthText = holder.audioLength;

			final String path = item.getPath();
			// Parsed once when the cell is bound: a length of "12" gives 12, while non-numeric
			// text makes parseInt throw NumberFormatException out of getView.
			final int timeLimit = Integer.parseInt(item.getRecordLength());

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (audioInterface != null) {// 播放动画，播放音频
						audioInterface.audioPlay(lengthText, path, timeLimit);
					}
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (audioInterface != null) {// 删除音频
						// Reports the position this cell had when it was bound.
						audioInterface.removeAudio(pos);
					}
					return true;
				}
			});

			convertView.setOnTouchListener(null);
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView imageView;
		TextView audioLength;
	}

	public void setAudioInterface(AudioInterface audioInterface) {
		this.audioInterface = audioInterface;
	}

	public interface AudioInterface {
		void recordAudio(View v, MotionEvent me, ImageView imageView);// 录音更新UI

		void audioPlay(TextView textView, String path, int timeLimit);// 播放更新UI

		void removeAudio(int index);// 删除音频

		void audioStop();
	}
}
