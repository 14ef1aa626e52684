/*
 * Shows one stored message, looked up by the id that the list screen passes in, and lets the user
 * send it as SMS to a typed number. onCreate reads three extras and opens the database, copying
 * the bundled file to external storage first if it is missing. DisplayResult then puts the text
 * into tv, and the database is closed. The send button reads tv, so whatever is shown is what gets
 * sent. Return reopens CommList with the category and list position that came in, so the list
 * scrolls back to the row that was opened.
 */
package oms.wmessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.gsm.SmsManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evranex.adsdk.CaseeAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class detail extends Activity {
	
	private final String DatabasePath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/message";
	private final String Database_FileName="message.db";
	private SQLiteDatabase database;

	private String strPreCatory;
	/**
	 * Bound as the query parameter in DisplayResult, so it must equal an id value in the main
	 * table.
	 */
	private String strMessageId;
	/**
	 * Never read here, only handed back on return, where CommList parses it with Integer.parseInt
	 * for setSelection.
	 */
	private String strPrePosition;
	TextView tv=null;
	TextView tv2=null;
	EditText et=null;

	private CaseeAdView cav=null;
	
	private int nCount=0;
	
	/**
	 * Matches by the message id passed as "strposition2". If several rows match, the last one's
	 * text is left in tv.
	 */
	private void DisplayResult()
	{
		String strSQL_Query = "select id,message from  main where id=?";
		Cursor c=database.rawQuery(strSQL_Query, new String[]{String.valueOf(strMessageId)});
		nCount=c.getCount();
		// On an empty cursor moveToFirst returns false and the loop runs zero times, so tv keeps
		// the text from the layout.
		c.moveToFirst();
		for(int i=0;i<nCount;i++)
		{
	    	String message=c.getString(c.getColumnIndex("message"));
	    	tv.setText(message);
			c.moveToNext();
		}
		c.close();
		
	}


	// sends the shown message as SMS to the entered number
	private OnClickListener BtSend_listener = new OnClickListener() {
		public void onClick(View v) {

			// Trimming makes a number of only spaces count as empty.
			if(et.getText().toString().trim().length()==0)
			{
				new AlertDialog.Builder(detail.this).setTitle("信息提示！").setMessage("手机号码不能为空！").setPositiveButton("关闭", null).show();
				return;
			}

			SmsManager smsManager = SmsManager.getDefault(); 

			try
			{
				PendingIntent pi = PendingIntent.getBroadcast(detail.this, 0, new Intent(), 0);  

				String strContent=tv.getText().toString();
				// A 70-character text goes out in one sendTextMessage call; a 71-character one is
				// split by divideMessage, and each part is sent as its own message with the same
				// pending intent.
				if(strContent.length()>70)
				{
					ArrayList<String> contents=smsManager.divideMessage(strContent);
					for(String sms:contents)
					{
						smsManager.sendTextMessage(et.getText().toString(), null, sms, pi,null);
					}
						
				}
				else
				{
					smsManager.sendTextMessage(et.getText().toString(), null, strContent, pi,null);
				}
				// Shown as soon as the send calls return without throwing; deliveryIntent is null,
				// so delivery is never waited on.
				new AlertDialog.Builder(detail.this).setTitle("信息提示！").setMessage("发送成功！").setPositiveButton("关闭", null).show();
			}
			catch (Exception e) {  
				// Any exception from building the intent or sending lands here, so the user gets a
				// failure dialog instead of a crash.
				e.printStackTrace();  
				new AlertDialog.Builder(detail.this).setTitle("信息提示！").setMessage("发送失败！").setPositiveButton("关闭", null).show();
				return;
			}

		} 
	}; 
	
	// copies the bundled database to external storage on first use, then opens it
	private SQLiteDatabase openDatabase()
	{
		SQLiteDatabase db = null;
		try
		{
			String databaseFilename=DatabasePath + "/" + Database_FileName;

			// mkdir makes only the last directory level, so this relies on the external storage
			// root already existing.
			File dir = new File(DatabasePath);
			if (!dir.exists())
				dir.mkdir();
			if(!(new File(databaseFilename)).exists()) 
			{ 
				InputStream is = this.getResources().openRawResource(R.raw.message);

				// A failed copy leaves only the part file, never a partial database.
				File part = new File(databaseFilename + ".part");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(part);
					byte[] buffer = new byte[8192]; 
					int count = 0; 

					// read returns -1 at end of stream, which ends the loop.
					while ( (count = is.read(buffer)) > 0) { 
						fos.write(buffer, 0, count); 
					} 
				} finally {
					if (fos != null)
						fos.close(); 
					// The streams are closed even when the copy throws, and the exception then
					// reaches the outer catch.
					is.close(); 
				}
				part.renameTo(new File(databaseFilename));
			}

			db =SQLiteDatabase.openOrCreateDatabase(databaseFilename,null);
			return db;
		}
		catch(Exception e)
		{

			// Any failure to make the directory, copy or open returns null, which onCreate checks
			// before querying.
			return null;
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView, because Android refuses window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.detail);
		
		Bundle bundle = this.getIntent().getExtras();
		// These keys must match the ones CommList.onItemClick puts into the bundle.
		strMessageId = bundle.getString("strposition2");
		strPrePosition=bundle.getString("PrePosition"); 
		strPreCatory = bundle.getString("PreCatory"); 

		tv=(TextView)findViewById(R.id.TextView02);
		et=(EditText)findViewById(R.id.EditText01);
		database = openDatabase();
		// With no database, as when external storage is missing or read-only, no message is shown.
		if (database != null) {
			DisplayResult();
			// The text now lives in tv, so neither send nor return needs the database.
			database.close();
		}

		Button BtReturn=(Button)findViewById(R.id.BtReturn);
		BtReturn.setOnClickListener(BtReturn_listener);
	    Button BtSend=(Button)findViewById(R.id.Button04);
	    BtSend.setOnClickListener(BtSend_listener);

	    // findViewById returns null if the layout has no such view, which is why every lifecycle
	    // method checks cav.
	    cav=(CaseeAdView)findViewById(R.id.caseeAdView); 

	}
	
	
	@Override
	public void onPause() {
		// The ad view is marked unshown on pause and stop, and shown on start and resume.
		if(cav!=null)
			cav.onUnshown();
		super.onPause(); 
	}
	
	@Override
	public void onResume() {
		if(cav!=null)
			cav.onShown();
		super.onResume(); 
	}
	
	@Override
	public void onStart() {
		if(cav!=null)
			cav.onShown();
		super.onStart(); 
	}
	@Override
	public void onStop() {
		if(cav!=null)
			cav.onUnshown();
		super.onStop(); 
	}

	
	private OnClickListener BtReturn_listener = new OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(detail.this,CommList.class);
			Bundle bundle = new Bundle();
			// CommList.onCreate reads these same keys, and it needs both of them.
			bundle.putString("strPosition",strPrePosition); 
			bundle.putString("PreCatory",strPreCatory); 
			intent.putExtras(bundle);

			startActivity(intent);
			// Finishing keeps only one screen of this flow in the back stack.
			detail.this.finish();

		} 
	}; 

}
