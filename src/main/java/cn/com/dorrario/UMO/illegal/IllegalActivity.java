/*
 * Looks up parking violations for the typed plate and the chosen vehicle class through a SOAP
 * call, and shows them in a list. The query button checks the input, clears the list, then getData
 * starts AsyncCallWS, whose background thread runs getIllegals while the UI thread records the
 * plate in a history of at most five entries. getIllegals turns the response rows into IllegalItem
 * objects plus one trailing summary or no-data row and posts them to the handler, which refills
 * the shared list and refreshes the adapter. The history is kept in SharedPreferences as two
 * parallel list strings and mirrored in arrPlateCarType, so choosing a spinner entry restores both
 * the plate and the radio button. idate is written by the background call and read in
 * onPostExecute to decide on the timeout toast.
 */
package cn.com.dorrario.UMO.illegal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.component.ClearEditText;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOURL;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 违停查询：通过 doQueryCarparking SOAP 服务按车牌号、车类型查询违停记录
 */
@SuppressLint("HandlerLeak")
public class IllegalActivity extends UMOActivity implements IllegalAdapter.IllegalInterface, AdapterView.OnItemSelectedListener {

    private static final String tag = "cn.com.dorrario.UMO.illegal.IllegalActivity";
    /**
     * Preferences file holding the plate history under the keys "plate" and "cartype";
     * initPlateSpinner reads the same file and keys that saveAndRefreshPlateAndCartype writes.
     */
    private static final String SHAREDPREFERENCES_ILLEGAL_PLATE = "umo_preferences_illegal_plate";

    /**
     * Message code that handleMessage accepts; other codes are ignored.
     */
    private static final int REFRESH_GRIDVIEW = 1;

    // 本界面效果为，当前界面点击手动输入编辑+spinner下拉+ListView展示查询结果

    private IllegalAdapter illegalAdapter;

    /**
     * One list instance, created in onCreate and handed to IllegalAdapter by reference; it is only
     * cleared and refilled in place, so the adapter always sees the current rows.
     */
    private List<IllegalItem> illegalArrayList;

    // 上次查询的车牌、车类型（列表拼接成字符串保存）
    private String lastPlate = "";
    /**
     * Parallel histories in UMOUtil list-string form: entry n of lastCarType is the class used
     * with entry n of lastPlate.
     */
    private String lastCarType = "";

    /**
     * 查询结果列表
     */
    private ListView illegal_listView = null;
    /**
     * 手动输入的车牌号码
     */
    private ClearEditText mPlateInput = null;
    /**
     * 查询操作按钮
     */
    private Button queryButton = null;

    RadioButton illegal_radiobutton_small;
    RadioButton illegal_radiobutton_big;
    RadioButton illegal_radiobutton_coach;
    RadioButton illegal_radiobutton_other;
    /**
     * getTypeCheckName and setTypeCheckByIndex read and set these four buttons by position: 0
     * small, 1 big, 2 coach, 3 other.
     */
    RadioGroup illegal_radiogroup = null;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            if (what == REFRESH_GRIDVIEW) {
                // The adapter's list is replaced only here, on the UI thread, before the refresh.
                if (illegalArrayList != null && illegalArrayList.size() > 0) {
                    illegalArrayList.clear();
                }
                // msg.obj is the fresh list built in getIllegals; its rows are copied into the
                // shared list rather than swapping the reference the adapter holds.
                illegalArrayList.addAll((List<IllegalItem>) msg.obj);
                // 2049 is the only code for which initListView calls notifyDataSetChanged.
                initListView(2049);
            }
        }
    };

    /**
     * 保存之前查询过的车牌以供选择到Spinner
     */
    Spinner spinner = null;
    // 上次车牌数组
    private String[] arrPlateCarType;

    /**
     * Holds the start time of the SOAP call. It is reset to 0 on success and replaced by the
     * elapsed milliseconds on failure, which onPostExecute compares with call_servive_timeout. For
     * example, a failure after 10500 ms gives 10500 ≥ 10000 and the toast is shown; a failure
     * after 200 ms shows none.
     */
    long idate = 0;
    /**
     * 10 000 ms, used both as the HttpTransportSE timeout and as the threshold for the timeout
     * toast.
     */
    int call_servive_timeout = 10 * 1 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseSetContentView(R.layout.illegal_layout);

        // 获取输入框中输入的车牌号码
        mPlateInput = (ClearEditText) findViewById(R.id.illegal_query_plate_edittext);

        mPlateInput.setDefaultHeadString("浙A");

        // 获取查询按钮并绑定事件

        queryButton = (Button) findViewById(R.id.illegal_query_button);

        illegal_listView = (ListView) findViewById(R.id.illegal_listView);

        // 设置MENU，BACK按钮
        mDownButton.setVisibility(View.GONE);

        // The menu button closes the screen.
        mMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        queryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Trimmed only here; getIllegals and buildPlateAndCartype also upper-case it.
                String carNo = mPlateInput.getText().toString().trim();

                // Old results are cleared and the list refreshed before validation, so a rejected
                // input still leaves an empty list; the first click also creates the adapter
                // through initListView.
                if (illegalArrayList != null && illegalArrayList.size() > 0) {
                    illegalArrayList.clear();
                }

                initListView(2049);

                // Empty input gives one toast, and fewer than 6 characters gives another: "浙A123"
                // has 5 characters and is rejected.
                if ("".equals(carNo)) {
                    UMOUtil.showToast(R.string.illegal_error_20705);
                } else if (carNo.length() < 6) {
                    UMOUtil.showToast(R.string.illegal_error_20710);
                } else {
                    getData();
                }
            }
        });

        // 设置标题
        mTextView.setText(getString(R.string.illegal_active_title));

        illegal_radiogroup = (RadioGroup) findViewById(R.id.illegal_radiogroup);

        illegal_radiobutton_small = (RadioButton) findViewById(R.id.illegal_radiobutton_small);
        illegal_radiobutton_big = (RadioButton) findViewById(R.id.illegal_radiobutton_big);
        illegal_radiobutton_coach = (RadioButton) findViewById(R.id.illegal_radiobutton_coach);
        illegal_radiobutton_other = (RadioButton) findViewById(R.id.illegal_radiobutton_other);

        illegalArrayList = new ArrayList<IllegalItem>();

        // The radio buttons are looked up above because onItemSelected, attached in
        // initPlateSpinner, calls setTypeCheckByIndex on them.
        initData();
    }

    /**
     * 初始化数据，主要是读取存储的车牌列表
     */
    private void initData() {

        initPlateSpinner();

    }

    /**
     * 获取数据
     */
    public void getData() {

        // The query runs on the AsyncTask's background thread, so the next line runs without
        // waiting for the result.
        AsyncCallWS task = new AsyncCallWS();
        task.execute();

        // The plate enters the history as soon as the query starts, whatever the service later
        // returns.
        buildPlateAndCartype();
    }

    private String getTypeCheckName() {
        // Falls back to "小型汽车" when no button is checked, matching getTypeIndex's default of 0.
        return illegal_radiobutton_small.isChecked() ? "小型汽车" : illegal_radiobutton_big.isChecked() ? "大型汽车" : illegal_radiobutton_coach.isChecked() ? "教练汽车" : illegal_radiobutton_other.isChecked() ? "其他" : "小型汽车";
    }

    /**
     * Any index outside 0–3 selects the small-car button.
     */
    private void setTypeCheckByIndex(int index) {
        Log.d("setTypeCheckByIndex", index + "");

        switch (index) {
            case 0:
                illegal_radiobutton_small.setChecked(true);
                break;
            case 1:
                illegal_radiobutton_big.setChecked(true);
                break;
            case 2:
                illegal_radiobutton_coach.setChecked(true);
                break;
            case 3:
                illegal_radiobutton_other.setChecked(true);
                break;
            default:
                illegal_radiobutton_small.setChecked(true);
                break;
        }
    }

    /**
     * Unknown or null names map to 0, the small-car index.
     */
    private int getTypeIndex(String typeName) {
        int i = 0;

        if ("小型汽车".equals(typeName)) {
            i = 0;
        } else if ("大型汽车".equals(typeName)) {
            i = 1;
        } else if ("教练汽车".equals(typeName)) {
            i = 2;
        } else if ("其他".equals(typeName)) {
            i = 3;
        }

        return i;
    }

    /**
     * ksoap2 serializes this object as child elements through the KvmSerializable methods, so
     * getProperty, setProperty and getPropertyInfo must agree on the index order 0 carNo, 1
     * carType, 2 pageNo, 3 pageSize, and on the count 4.
     */
    public class QueryCarparkingRequest implements KvmSerializable {

        private String carNo;

        private String carType;

        private Integer pageNo;

        private Integer pageSize;

        public QueryCarparkingRequest(String carNo, String carType, Integer pageNo, Integer pageSize) {

            this.carNo = carNo;
            this.carType = carType;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
        }

        public String getCarNo() {
            return carNo;
        }

        public void setCarNo(String carNo) {
            this.carNo = carNo;
        }

        public String getCarType() {
            return carType;
        }

        public void setCarType(String carType) {
            this.carType = carType;
        }

        public Integer getPageNo() {
            return pageNo;
        }

        public void setPageNo(Integer pageNo) {
            this.pageNo = pageNo;
        }

        public Integer getPageSize() {
            return pageSize;
        }

        public void setPageSize(Integer pageSize) {
            this.pageSize = pageSize;
        }

        @Override
        public Object getProperty(int index) {
            // An index outside 0–3 yields null.
            Object value = null;
            switch (index) {
                case 0:
                    value = carNo;
                    break;
                case 1:
                    value = carType;
                    break;
                case 2:
                    value = pageNo;
                    break;
                case 3:
                    value = pageSize;
                    break;
            }
            return value;
        }

        @Override
        public int getPropertyCount() {
            return 4;
        }

        @Override
        public void setProperty(int index, Object value) {
            switch (index) {
                case 0:
                    // Values are read through toString; for indexes 2 and 3, non-numeric text
                    // makes Integer.parseInt throw NumberFormatException.
                    carNo = value.toString();
                    break;
                case 1:
                    carType = value.toString();
                    break;
                case 2:
                    pageNo = Integer.parseInt(value.toString());
                    break;
                case 3:
                    pageSize = Integer.parseInt(value.toString());
                    break;
            }
        }

        @Override
        public void getPropertyInfo(int index, Hashtable properties, PropertyInfo propertyInfo) {
            switch (index) {
                case 0:
                    propertyInfo.name = "carNo";
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    break;
                case 1:
                    propertyInfo.name = "carType";
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    break;
                case 2:
                    propertyInfo.name = "pageNo";
                    propertyInfo.type = PropertyInfo.INTEGER_CLASS;
                    break;
                case 3:
                    propertyInfo.name = "pageSize";
                    propertyInfo.type = PropertyInfo.INTEGER_CLASS;
            }
        }

    }

    /**
     * Creates the adapter once, bound to illegalArrayList with this activity as its click
     * listener, then notifies it only when code is 2049; any other code only makes sure the
     * adapter exists.
     */
    private void initListView(int code) {
        if (illegalAdapter == null && illegalArrayList != null) {
            illegalAdapter = new IllegalAdapter(this, illegalArrayList);
            illegalAdapter.setIllegalInterface(this);
            illegal_listView.setAdapter(illegalAdapter);
        }

        if (code == 2049) {
            illegalAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // 在此添加停止新线程的意图，
        UMOHttpService.stop(this, true);

        super.onDestroy();
    }

    /**
     * A null code does nothing. Otherwise the code must be numeric, since parseInt throws on other
     * text. Codes 20705–20709 each get their own message, and anything else gets the generic one.
     */
    public void doError(String errorCode, String errorMsg) {
        if (errorCode == null) {
        } else {
            int error = Integer.parseInt(errorCode);

            switch (error) {
                case 20705:
                    UMOUtil.showToast(R.string.arrears_error_20705);
                    break;
                case 20706:
                    UMOUtil.showToast(R.string.arrears_error_20706);
                    break;
                case 20707:
                    UMOUtil.showToast(R.string.arrears_error_20707);
                    break;
                case 20708:
                    UMOUtil.showToast(R.string.arrears_error_20708);
                    break;
                case 20709:
                    UMOUtil.showToast(R.string.arrears_error_20709);
                    break;
                default:
                    UMOUtil.showToast(R.string.unknow_bonus_error);
                    break;
            }
        }
    }

    @Override
    public void showDetails(IllegalItem illegalItem) {

    }

    /**
     * Queries the tickets from the SOAP service and hands the rows to the handler, which puts them
     * in the list on the UI thread and refreshes it.
     */
    public void getIllegals() {
        // Runs on the AsyncTask worker thread; any UI update has to go through handler.
        SoapObject request = new SoapObject(UMOURL.kIllegal_NAMESPACE, UMOURL.kIllegal_METHOD_NAME);

        // Upper-cased so the sent plate matches the form saved by buildPlateAndCartype.
        String carNo = mPlateInput.getText().toString().trim().toUpperCase();
        String carType = getTypeCheckName();
        // One page of up to 200 rows is requested, starting at page 0.
        int pageNo = 0;
        int pageSize = 200;

        QueryCarparkingRequest queryRequest = new QueryCarparkingRequest(carNo, carType, pageNo, pageSize);

        PropertyInfo info = new PropertyInfo();
        // The four request fields travel inside a single element named "request".
        info.setName("request");
        info.setType(QueryCarparkingRequest.class);
        info.setValue(queryRequest);

        request.addProperty(info);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // With dotNet false, ksoap2 does not apply its .NET-style namespace handling to the
        // envelope.
        envelope.dotNet = false;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(UMOURL.kIllegal_URL, call_servive_timeout);

        // Start time, so the catch block can compute how long the failed call took.
        idate = System.currentTimeMillis();

        try {
            // 网络连接
            androidHttpTransport.call(UMOURL.kIllegal_SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.getResponse();

            // Success clears the timing, so onPostExecute shows no timeout toast.
            idate = 0;

            int count = response.getPropertyCount();

            List<IllegalItem> items = new ArrayList<IllegalItem>();

            // The first three response properties are not records; rows start at index 3. In each
            // row, attributes 1–6 give the number, type, date, address, status and squad, and
            // attribute 0 is not read. For example, count 5 yields the rows at indexes 3 and 4.
            for (int i = 3; i < count; i++) {

                // 循环查询出来的记录
                SoapObject values = (SoapObject) response.getProperty(i);

                String number = values.getAttribute(1).toString();
                String type = values.getAttribute(2).toString();
                String illegalDate = values.getAttribute(3).toString();
                String address = values.getAttribute(4).toString();
                String status = values.getAttribute(5).toString();
                String dowhere = values.getAttribute(6).toString();

                IllegalItem illegalItem = new IllegalItem(number, type, illegalDate, address, status, dowhere);

                items.add(illegalItem);

            }

            // The appended sentinel row is recognized by IllegalAdapter: "#查询总数#" carries the row
            // count in its type field (count 5 gives "2"), while "#无数据#" is added when there are
            // no rows beyond index 2.
            if (count - 3 > 0) {
                String number = "#查询总数#";
                String type = (count - 3) + "";
                String illegalDate = "";
                String address = "";
                String status = "";
                String dowhere = "";

                IllegalItem illegalItem = new IllegalItem(number, type, illegalDate, address, status, dowhere);

                items.add(illegalItem);

            } else {

                String number = "#无数据#";
                String type = "";
                String illegalDate = "";
                String address = "";
                String status = "";
                String dowhere = "";

                IllegalItem illegalItem = new IllegalItem(number, type, illegalDate, address, status, dowhere);

                items.add(illegalItem);

            }

            // Hands the list to the UI thread; it is not touched here afterwards.
            Message msg = new Message();
            msg.what = REFRESH_GRIDVIEW;
            msg.obj = items;
            handler.sendMessage(msg);
            // 发送
        } catch (Exception e) {
            // On any exception no message is sent, so the list stays as cleared by the click
            // handler. idate becomes the time since it was last set.
            idate = System.currentTimeMillis() - idate;
            e.printStackTrace();
        }

    }

    /**
     * 下拉选择了车牌
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // Each entry has the form "type#plate", at the same index as the spinner item. For
        // example, "大型汽车#浙A12345" fills 浙A12345 and selects index 1. A blank history entry splits
        // into a single part and falls back to "浙A" with the small-car button.
        String[] ss = arrPlateCarType[pos].split("#");

        if (ss.length > 1) {
            mPlateInput.setText(ss[1]);
            setTypeCheckByIndex(getTypeIndex(ss[0]));
        } else {
            mPlateInput.setText("浙A");
            setTypeCheckByIndex(0);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Selection cleared: only logged, and the plate and class inputs are left as they are.
        Log.e(tag, "onNothingSelected");
    }

    /**
     * 编译车牌并保存到本地。这里保存最多5个，如果超过5个，则去掉车牌列表中最老的一个
     */
    private void buildPlateAndCartype() {
        // The plate is upper-cased below so duplicates are found regardless of letter case.
        String plate = mPlateInput.getText().toString().trim();
        String carType = getTypeCheckName();

        plate = plate.toUpperCase();

        String[] ssPlateOld = UMOUtil.getArrayFromListString(lastPlate);
        String[] ssCarTypeOld = UMOUtil.getArrayFromListString(lastCarType);

        int i;

        // 循环判断是否重复，重复保存
        for (i = 0; i < ssPlateOld.length; i++) {
            if (plate.equals(ssPlateOld[i])) {

                int isize = ssPlateOld.length;

                String[] ssPlate = new String[isize];
                String[] ssCarType = new String[isize];

                // *********************************新车牌保持在第1位***********begin

                ssPlate[0] = plate;
                ssCarType[0] = carType;

                for (int j = 0; j < isize - 1; j++) {
                    ssPlate[j + 1] = j < i ? ssPlateOld[j] : ssPlateOld[j + 1];
                    ssCarType[j + 1] = j < i ? ssCarTypeOld[j] : ssCarTypeOld[j + 1];
                }

                // ********************************************************end
                // 保存并刷新界面
                saveAndRefreshPlateAndCartype(ssPlate, ssCarType, isize);

                return;
            }
        }

        // A new plate goes to the front, and at five entries the oldest is dropped: [A,B,C,D,E]
        // plus F gives [F,A,B,C,D], while a 2-entry history grows to 3.
        int isize = ssPlateOld.length == 5 ? 5 : ssPlateOld.length + 1;

        String[] ssPlate = new String[isize];
        String[] ssCarType = new String[isize];

        // *********************************新车牌保持在第1位***********begin

        ssPlate[0] = plate;
        ssCarType[0] = carType;

        for (i = 0; i < isize - 1; i++) {
            ssPlate[i + 1] = ssPlateOld[i];
            ssCarType[i + 1] = ssCarTypeOld[i];
        }

        // ********************************************************end
        // 保存并刷新界面
        saveAndRefreshPlateAndCartype(ssPlate, ssCarType, isize);
    }

    /**
     * 保存并刷新界面
     */
    private void saveAndRefreshPlateAndCartype(String[] ssPlate, String[] ssCarType, int isize) {

        // 保存到成员—字符串，即上次查询的车牌，车类型字符串
        lastPlate = UMOUtil.builderListString(ssPlate);
        // The in-memory strings are updated first, so the next buildPlateAndCartype sees this
        // order without reading preferences again.
        lastCarType = UMOUtil.builderListString(ssCarType);

        // 保存到SharedPreferences
        SharedPreferences preferences = UMOApplication.getInstance().getSharedPreferences(SHAREDPREFERENCES_ILLEGAL_PLATE, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("plate", lastPlate);
        editor.putString("cartype", lastCarType);

        // commit writes synchronously, so the history survives even if the screen closes right
        // after.
        editor.commit();

        // 保存到成员，即车牌下标对应的车牌有车类型结构
        arrPlateCarType = new String[isize];

        // Rebuilds the index-to-"type#plate" table so that onItemSelected positions match the new
        // spinner entries.
        for (int j = 0; j < isize; j++) {
            StringBuilder sb = new StringBuilder("");
            sb.append(ssCarType[j]).append("#").append(ssPlate[j]);
            arrPlateCarType[j] = sb.toString();
        }

        // 刷新界面
        setPlateSpinnerList(UMOUtil.builderListString(ssPlate));
    }

    /**
     * 初始化model－车牌到spinner
     */
    private void initPlateSpinner() {
        // Loads the history saved by saveAndRefreshPlateAndCartype; missing keys give empty
        // strings.
        SharedPreferences preferences = UMOApplication.getInstance().getSharedPreferences(SHAREDPREFERENCES_ILLEGAL_PLATE, MODE_PRIVATE);
        lastPlate = preferences.getString("plate", "");
        lastCarType = preferences.getString("cartype", "");

        // 数组
        String[] arr = UMOUtil.getArrayFromListString(lastPlate);
        String[] arrcartype = UMOUtil.getArrayFromListString(lastCarType);

        // 保存到成员，即车牌下标对应的车牌有车类型结构
        arrPlateCarType = new String[arr.length];

        for (int j = 0; j < arr.length; j++) {
            // A blank plate becomes a blank entry, which onItemSelected treats as "use the
            // defaults". The lookup assumes the cartype array is at least as long as the plate
            // array.
            if (!"".equals(arr[j])) {
                arrPlateCarType[j] = arrcartype[j] + "#" + arr[j];
            } else {
                arrPlateCarType[j] = "";
            }
        }

        spinner = (Spinner) findViewById(R.id.illegal_list_item_text);

        // Plates only are shown; their classes stay in arrPlateCarType under the same index.
        CustomAdapter<String> adapter = new CustomAdapter<String>(this, R.layout.arrears_spinner_dropdown_item, arr);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * 设置车牌下拉spinner
     */
    private void setPlateSpinnerList(String listString) {

        // Expects the pieces of the list string to be joined by "#,#". Replacing the adapter also
        // resets the spinner's selection.
        String[] ss = listString.split("#,#");

        CustomAdapter<String> adapter = new CustomAdapter<String>(this, R.layout.arrears_spinner_dropdown_item, ss);

        spinner.setAdapter(adapter);

    }

    /**
     * Only the collapsed spinner view is overridden: it always shows the fixed label "▲车牌号:" in
     * black, while the dropdown rows keep ArrayAdapter's default plate text.
     */
    private class CustomAdapter<T> extends ArrayAdapter<String> {

        public CustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Relies on the dropdown item layout giving its TextView the id android.R.id.text1.
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText("▲车牌号:");

            textView.setTextColor(Color.BLACK);

            return view;
        }

    }

    /**
     * onPreExecute shows progress on the UI thread, doInBackground runs getIllegals on a worker
     * thread, and onPostExecute hides progress and shows the timeout toast when the recorded idate
     * reaches call_servive_timeout.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            getIllegals();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            int l = (int) idate;

            if (l >= call_servive_timeout) {
                UMOUtil.showToast(R.string.other_io_exception);
            }
            hideProgress();
            Log.d("IllegalActivity.AsyncCallWS", "onPostExecute" + l);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
            Log.d("IllegalActivity.AsyncCallWS", "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.d("IllegalActivity.AsyncCallWS", "onProgressUpdate");
        }

    }

}
