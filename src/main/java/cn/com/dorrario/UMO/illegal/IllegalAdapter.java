/*
 * Fills the result ListView from a list of IllegalItem that is held by reference, so the owner
 * edits that list and calls notifyDataSetChanged. Each row view is inflated once and reused
 * through a ViewHolder. The two sentinel numbers "#无数据#" and "#查询总数#" get a one-line row, with the
 * no-data message or the total count; other items show the plate, the time cut to minutes, the
 * place, the status and the squad. Tapping a row passes its item to the registered
 * IllegalInterface.
 */
package cn.com.dorrario.UMO.illegal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.util.List;

public class IllegalAdapter extends BaseAdapter {

    public final static String TAG = "cn.com.dorrario.UMO.illegal。IllegalAdapter";

    /**
     * The caller's list, stored as given, so changes made by the caller show up after
     * notifyDataSetChanged.
     */
    private List<IllegalItem> list = null;

    private LayoutInflater inflater = null;

    private IllegalInterface illegalInterface;

    public IllegalAdapter(Context context, List<IllegalItem> list) {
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        final IllegalItem illegalItem = list.get(position);

        ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.illegal_list_item, null);

            viewHolder.illegal_number = (TextView) convertView.findViewById(R.id.illegal_number);
            viewHolder.illegal_type = (TextView) convertView.findViewById(R.id.illegal_type);
            // The type line is hidden in every row.
            viewHolder.illegal_type.setVisibility(View.GONE);

            viewHolder.illegal_lillegalDate = (TextView) convertView.findViewById(R.id.illegal_lillegalDate);
            viewHolder.illegal_address = (TextView) convertView.findViewById(R.id.illegal_address);
            viewHolder.illegal_status = (TextView) convertView.findViewById(R.id.illegal_status);
            viewHolder.illegal_dowhere = (TextView) convertView.findViewById(R.id.illegal_dowhere);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The number field tells sentinel rows from real records.
        String title = illegalItem.getNumber();

        // 拼接数据
        if ("#无数据#".equals(title)) {
            viewHolder.illegal_number.setText(R.string.illegal_error_20708);

            viewHolder.illegal_lillegalDate.setVisibility(View.GONE);
            viewHolder.illegal_address.setVisibility(View.GONE);
            viewHolder.illegal_status.setVisibility(View.GONE);
            viewHolder.illegal_dowhere.setVisibility(View.GONE);

        } else if ("#查询总数#".equals(title)) {

            viewHolder.illegal_number.setText("共 【 " + illegalItem.getType() + " 】条违停记录");

            viewHolder.illegal_lillegalDate.setVisibility(View.GONE);
            viewHolder.illegal_address.setVisibility(View.GONE);
            viewHolder.illegal_status.setVisibility(View.GONE);
            viewHolder.illegal_dowhere.setVisibility(View.GONE);

        } else {

            viewHolder.illegal_number.setText("车号 :" + illegalItem.getNumber());

            // Visibility is set in every branch because a recycled view may still carry the hidden
            // state of a sentinel row.
            viewHolder.illegal_lillegalDate.setVisibility(View.VISIBLE);
            viewHolder.illegal_address.setVisibility(View.VISIBLE);
            viewHolder.illegal_status.setVisibility(View.VISIBLE);
            viewHolder.illegal_dowhere.setVisibility(View.VISIBLE);

            String fDate = illegalItem.getIllegalDate();

            // 移除多余的时间字符串（精确到分即可）
            if (!"".equals(fDate)) {

                // 'T' becomes a space, everything from '+' on is removed, and the text is cut to
                // 16 characters, leaving "yyyy-MM-dd HH:mm". The checks use > 0, so a 'T' or '+'
                // in the first position is left alone.
                if (fDate.indexOf("T") > 0) {
                    fDate = fDate.replaceAll("T", " ");
                }

                if (fDate.indexOf("+") > 0) {
                    fDate = fDate.substring(0, fDate.indexOf("+"));
                }

                if (fDate.length() > 16) {
                    fDate = fDate.substring(0, 16);
                }
            }

            viewHolder.illegal_lillegalDate.setText("违停时间:" + fDate);

            viewHolder.illegal_address.setText("地点 :" + illegalItem.getAddress());
            viewHolder.illegal_status.setText("处理状态 :" + illegalItem.getStatus());
            viewHolder.illegal_dowhere.setText("查处中队:" + illegalItem.getDowhere());

        }

        // The listener is set again on every bind so that a recycled view reports its current
        // item; taps do nothing while no listener is registered.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (illegalInterface != null) {
                    illegalInterface.showDetails(illegalItem);
                }

            }
        });

        return convertView;
    }

    public void setIllegalInterface(IllegalInterface illegalInterface) {
        this.illegalInterface = illegalInterface;
    }

    public interface IllegalInterface {

        void showDetails(IllegalItem illegalItem);

    }

    /**
     * Caches the row's TextViews so a reused view skips findViewById.
     */
    static class ViewHolder {
        public TextView illegal_number;
        public TextView illegal_type;
        public TextView illegal_lillegalDate;
        public TextView illegal_address;
        public TextView illegal_status;
        public TextView illegal_dowhere;
    }

}
