/*
 * Shows recorded voice clips as list rows of start time and length, backed by the caller's own
 * list. Tapping a row asks the registered PlayAudioInterface to play that clip's file. A long
 * press asks for confirmation, then stops playback, removes the clip, refreshes the list and
 * lowers the shared CaptureVoice.numberVoice count. When that count reaches zero, the registered
 * UIRefreshInterface is told to show the normal view. Both callbacks are optional and are set
 * after construction.
 */
package cn.com.dorrario.UMO.capture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.util.List;

public class VoiceListAdapter extends BaseAdapter {

	public static final String TAG = "cn.com.dorrario.UMO.capture_voice";
	/**
	 * Same list object the caller passed in, so removals here change the caller's list too.
	 */
	private List<VoiceDossier> voiceList;
	private LayoutInflater inflater;
	private PlayAudioInterface playAudioInterface = null;
	private UIRefreshInterface uiRefreshInterface = null;
	private Context context;

	public VoiceListAdapter(Context context, List<VoiceDossier> voiceList) {
		this.context = context;
		this.voiceList = voiceList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return voiceList.size();
	}

	@Override
	public Object getItem(int position) {
		return voiceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after a deletion.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final VoiceDossier voiceItem = voiceList.get(position);
		final String audioPath = voiceItem.getPath();
		ViewHolder viewHolder = null;
		// Rows are recycled: a new row is inflated and its holder stored in the tag only when no
		// old row is given.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.capture_voice_list_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.voice_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Characters 11 to 15 of the time; for a value in the form yyyy-MM-dd HH:mm:ss that is
		// HH:mm. A string shorter than 16 characters makes substring throw.
		viewHolder.content.setText(voiceItem.getTime().substring(11, 16) + "  " + voiceItem.getRecordLength());
		// Listeners are set again on every bind, so a recycled row acts on its current item rather
		// than the one it showed before.
		viewHolder.content.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.confirm_audio_del);
				builder.setNegativeButton(R.string.confirm_no, null);
				builder.setPositiveButton(R.string.confirm_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								if (playAudioInterface != null) {
									// This stops whatever is playing, not only this clip.
									playAudioInterface.stopPlay();
								}
								// Removed by object rather than by index, so the right clip goes
								// even if positions changed while the dialog was open.
								voiceList.remove(voiceItem);
								VoiceListAdapter.this.notifyDataSetChanged();
								// The static counter is kept in step with the list; only a count
								// of exactly zero triggers the refresh.
								CaptureVoice.numberVoice--;
								if (CaptureVoice.numberVoice == 0
										&& uiRefreshInterface != null) {
									// 刷新省略UI
									uiRefreshInterface.showNormal();
								}
							}

						});
				builder.create().show();
				// Returning true consumes the long press, so the click listener does not also
				// start playback.
				return true;
			}
			
		});
		viewHolder.content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (playAudioInterface != null) {
					playAudioInterface.playAudio(audioPath);
				}
			}
		});
		return convertView;
	}
	
	static class ViewHolder {
		public TextView content;
	}
	
	
	/**
	 * stopPlay is called before each deletion, playAudio with the file path on each tap.
	 */
	public interface PlayAudioInterface {
		void playAudio(String audioPath);

		void stopPlay();
	}

	// 刷新省略UI
	public interface UIRefreshInterface {
		void showNormal();
	}

	// 录音播放接口
	public void setPlayAudioInterface(PlayAudioInterface playAudioInterface) {
		this.playAudioInterface = playAudioInterface;
	}

	public void setUiRefreshInterface(UIRefreshInterface uiRefreshInterface) {
		this.uiRefreshInterface = uiRefreshInterface;
	}
}
