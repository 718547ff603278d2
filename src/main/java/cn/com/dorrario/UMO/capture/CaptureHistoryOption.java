/*
 * Lets the user set filter conditions for the capture history list (a start date, an end date, a
 * category and a status) and hands them back to the calling screen. onCreate seeds the four values
 * from the launching intent and displays them. Each row's click listener either opens a date
 * picker that writes into start or end, or launches the choose screen whose result updates
 * category or status. Dates are held as eight-digit year-month-day strings, with "empty" meaning
 * unset; category and status use -1 for unset. Confirm checks the date order and returns all four
 * values, while cancel resets them.
 */
package cn.com.dorrario.UMO.capture;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;

import java.util.Calendar;

public class CaptureHistoryOption extends UMOActivity {
	/**
	 * Tell showDatePicker and its listener whether the picked date belongs to the start field or
	 * the end field.
	 */
	private static final int START = 1;
	private static final int END = 2;
	/**
	 * Sent as the "type" extra to the choose screen and matched against the "type" in its result
	 * to decide which field the selection updates.
	 */
	public static final int DOSSIER_CATEGORY = 10;
	public static final int DOSSIER_STATUS = 20;
	
	/**
	 * Indexed directly by category, so a category from the intent or the choose screen must be -1
	 * or 0 to 4.
	 */
	private static final int [] categoryArray = 
			new int[]{R.string.category_01, R.string.category_02,
			R.string.category_03, R.string.category_04,R.string.category_05};
	/**
	 * Indexed directly by status, so a status must be -1 or 0 to 2.
	 */
	private static final int [] statusArray = 
			new int[]{R.string.status_01,R.string.status_02,R.string.status_03};
	
	private TextView startTime = null;
	private TextView endTime = null;
	private TextView categoryDetail = null;
	private TextView statusDetail = null;
	private Button cancelButton = null;
	private Button confirmButton = null;
	private RelativeLayout startLayout = null;
	private RelativeLayout endLayout = null;
	private RelativeLayout categoryLayout = null;
	private RelativeLayout statusLayout = null;
	
	/**
	 * Eight-digit yyyyMMdd text, or "empty" when no date is set; onCreate never leaves either one
	 * null.
	 */
	private String start = null;
	private String end = null;
	/**
	 * -1 means nothing chosen; otherwise the value is an index into categoryArray or statusArray.
	 */
	private int category = -1;
	private int status = -1;
	private String defaultDate = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.capture_history_all_option);
		
		// Placeholder for an unset date: the year, month and day labels separated by spaces, with
		// no digits.
		defaultDate = "  " + getString(R.string.capture_year) + "  " + 
					getString(R.string.capture_month) + "  " + 
					getString(R.string.capture_day);
		
		startLayout = (RelativeLayout) findViewById(R.id.capture_start_layout);
		endLayout = (RelativeLayout) findViewById(R.id.capture_end_layout);
		categoryLayout = (RelativeLayout) findViewById(R.id.capture_category_layout);
		statusLayout = (RelativeLayout) findViewById(R.id.capture_status_layout);
		
		// Missing extras leave start and end null and category and status at -1; category is read
		// from "type" here but returned as "category" by confirmOptions.
		Intent intent = getIntent();
		this.start = intent.getStringExtra("start");
		this.end = intent.getStringExtra("end");
		this.category = intent.getIntExtra("type", -1);
		this.status = intent.getIntExtra("status", -1);
		
		mTextView.setText(getString(R.string.choose_condition));
		mMenuButton.setVisibility(View.VISIBLE);
		mDownButton.setVisibility(View.GONE);
		startTime = (TextView) findViewById(R.id.capture_option_start);
		endTime = (TextView) findViewById(R.id.capture_option_end);
		categoryDetail = (TextView) findViewById(R.id.capture_option_category);
		statusDetail = (TextView) findViewById(R.id.capture_option_status);
		cancelButton = (Button) findViewById(R.id.capture_option_cancel);
		confirmButton = (Button) findViewById(R.id.capture_option_confirm);
		
		// Null becomes "empty" so the equals calls in showDatePicker and checkDate have a string
		// to work on.
		if(start == null){
			start = "empty";
			startTime.setText(defaultDate);
		}else if(start != null){
			// Splits the stored yyyyMMdd text into year (chars 0 to 3), month (4 to 5) and day (6
			// on), putting each unit label after its part.
			startTime.setText(start.substring(0, 4) + getString(R.string.capture_year)
					+ start.substring(4, 6) + getString(R.string.capture_month)
					+ start.substring(6) + getString(R.string.capture_day));
		}
		if(end == null){
			end = "empty";
			endTime.setText(defaultDate);
		}else if(end != null){
			endTime.setText(end.substring(0, 4) + getString(R.string.capture_year)
					+ end.substring(4, 6) + getString(R.string.capture_month)
					+ end.substring(6) + getString(R.string.capture_day));
		}
		if(category == -1){
			categoryDetail.setText(getString(R.string.category_default));
		}else{
			categoryDetail.setText(categoryArray[category]);
		}
		if(status == -1){
			statusDetail.setText(getString(R.string.status_default));
		}else{
			statusDetail.setText(statusArray[status]);
		}
		
		setListeners();
	}

	private void setListeners()
	{
		startLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				showDatePicker(START);
			}
		});
		
		endLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				showDatePicker(END);
			}
		});
		
		categoryLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				chooseData(DOSSIER_CATEGORY);
			}
		});
		
		statusLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				chooseData(DOSSIER_STATUS);
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				cleanData();
			}
		});
		
		confirmButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				confirmOptions();
			}
		});
	}
	
	/**
	 * Opens the picker on today's date, or on the date already chosen for that side; on selection
	 * it stores the date both as display text and as yyyyMMdd in start or end.
	 */
	private void showDatePicker( final int type)
	{
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		if(type == END && !end.equals(defaultDate) && !end.equals("empty")){
			year = Integer.parseInt(end.substring(0, 4));
			// Calendar and DatePickerDialog count months from 0, so the stored month 01 to 12 is
			// reduced by 1.
			month = Integer.parseInt(end.substring(4, 6))-1;
			day = Integer.parseInt(end.substring(6));
		}
		if(type == START && !start.equals(defaultDate) && !start.equals("empty")){
			year = Integer.parseInt(start.substring(0, 4));
			month = Integer.parseInt(start.substring(4, 6))-1;
			day = Integer.parseInt(start.substring(6));
		}
		DatePickerDialog pickerDialog = new DatePickerDialog(CaptureHistoryOption.this,
				new DatePickerDialog.OnDateSetListener() 
				{
			
					@Override
					public void onDateSet(DatePicker view, 
							int year, int month, int day) 
					{
						String monthString = null;
						String dayString = null;

						// The picker's month is 0-based, so it is shifted by 1 and padded to two
						// digits: month 8 becomes "09" and month 9 becomes "10". The day is only
						// padded, so day 7 becomes "07".
						if (month < 9) {
							monthString = "0" + (month + 1);
						} else {
							monthString = "" + (month + 1);
						}
						
						if (day < 10) {
							dayString = "0" + day;
						} else {
							dayString = "" + day;
						}
						if (type == END) {
							endTime.setText("" + year
									+ getString(R.string.capture_year)
									+ monthString
									+ getString(R.string.capture_month)
									+ dayString
									+ getString(R.string.capture_day));
							// Padding keeps the stored value at eight digits, which checkDate
							// relies on when it compares dates as integers.
							end = year + monthString + dayString;
						} else if (type == START) {
							startTime.setText("" + year
									+ getString(R.string.capture_year)
									+ monthString
									+ getString(R.string.capture_month)
									+ dayString
									+ getString(R.string.capture_day));
							start = year + monthString + dayString;
						}
					}
				}, year, month, day);
		pickerDialog.show();
	}
	
	/**
	 * An end before the start gives a toast and keeps the screen open; otherwise the four values
	 * go back with result code OPTION_RETURN and the screen closes.
	 */
	private void confirmOptions(){
		if(!checkDate()){
			UMOUtil.showToast(this, getString(R.string.capture_history_start_end));
			Log.d("cn.com.dorrario", "error date");
		}else{
			Intent intent = new Intent();
			intent.setClass(this, CaptureHistoryAll.class);
			intent.putExtra("start", start);
			intent.putExtra("end", end);
			intent.putExtra("category", category);
			intent.putExtra("status", status);
			// result code for the chosen options
			setResult(MessageCode.OPTION_RETURN, intent);
			finish();
		}
	}
	
	/**
	 * Any unset side passes. Otherwise both strings are eight-digit year-month-day numbers, so
	 * integer order matches calendar order, and an equal start and end also pass.
	 */
	private boolean checkDate(){
		return (start.equals("empty") || end.equals("empty") || 
				(Integer.parseInt(start) <= Integer.parseInt(end)));
	}
	
	/**
	 * Resets display and values to their unset forms without closing the screen; the caller sees
	 * the reset only if confirm is pressed afterwards.
	 */
	private void cleanData(){
		startTime.setText(defaultDate);
		endTime.setText(defaultDate);
		categoryDetail.setText(getString(R.string.category_default));
		statusDetail.setText(getString(R.string.status_default));
		category = -1;
		status = -1;
		start = "empty";
		end = "empty";
	}
	
	/**
	 * Sends the current selection as "selected"; the answer comes back through onActivityResult
	 * under the CAPTURE_CHOOSE request code.
	 */
	private void chooseData(int type){
		Intent intent = new Intent();
		intent.setClass(CaptureHistoryOption.this, CaptureChoose.class);
		intent.putExtra("type", type);
		if(type == DOSSIER_CATEGORY){
			intent.putExtra("selected", category);
		}else if(type == DOSSIER_STATUS){
			intent.putExtra("selected", status);
		}
		// request code for the choose screen
		startActivityForResult(intent, MessageCode.CAPTURE_CHOOSE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only the choose screen's own result (1094) carries data; a cancel, such as leaving it
		// with nothing chosen, brings none and changes nothing.
		if (requestCode == MessageCode.CAPTURE_CHOOSE && resultCode == MessageCode.CHOOSE_RETURN) {
			// A missing "data" extra yields -1, which sets the field back to its default text.
			int returnType = data.getIntExtra("type", -1);
			int selected = data.getIntExtra("data", -1);
			if(returnType != -1){
				if(returnType == DOSSIER_CATEGORY){
					category = selected;
					if(category == -1){
						categoryDetail.setText(getString(R.string.category_default));
					}else{
						categoryDetail.setText(categoryArray[category]);
					}
				}if(returnType == DOSSIER_STATUS){
					status = selected;
					if(status == -1){
						statusDetail.setText(getString(R.string.status_default));
					}else{
						statusDetail.setText(statusArray[status]);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
