package oms.wmessage;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evranex.adsdk.CaseeAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the messages of one category from the shared database file. Tapping a row opens detail and
 * finishes this screen; detail's return button starts it again.
 */
public class CommList extends Activity implements OnItemClickListener {

	private final String DatabasePath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/message" ;
	private final String Database_FileName="message.db";

	private SQLiteDatabase database;
	private List<String> list = null;
	private ListView listview;

	private int nCount=0;
	private String strCatory;
	private String strContent;

	private String strPosition=null;

	// ids of the listed messages, by list position
	ArrayList<String> alMessageId=new ArrayList<String>();

	
	private CaseeAdView cav=null;

	private int nValue;
	/**
	 * Each row is shown as "n) message", numbered from 1, and the row's id goes into alMessageId at
	 * the same index, so a list position is also an alMessageId index. With no rows, one placeholder
	 * entry is added and alMessageId stays empty.
	 */
	private void DisplayResult()
	{
		String strSQL_Query = "select id,message from  main where type=?";
		Cursor c=database.rawQuery(strSQL_Query, new String[]{String.valueOf(strCatory)});
		nCount=c.getCount();
		c.moveToFirst();
		
		for(int i=0;i<nCount;i++)
		{
	    	String message=c.getString(c.getColumnIndex("message"));

	    	list.add(Integer.toString(i+1)+") "+message);
	    	String strid=c.getString(c.getColumnIndex("id"));
			alMessageId.add(strid);
			c.moveToNext();

		}
		c.close();
		if(nCount==0)
		{
			list.add("查无记录！");
			return;
		}
		
	}


	
	// copies the bundled database to external storage on first use, then opens it
	private SQLiteDatabase openDatabase()
	{
		SQLiteDatabase db = null;
		try
		{
			String databaseFilename=DatabasePath + "/" + Database_FileName;

				File dir = new File(DatabasePath);
				if (!dir.exists())
					dir.mkdir();
				// The copy happens only when the file is missing. An existing file is kept as it
				// is, so a changed raw resource never replaces it.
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

						while ( (count = is.read(buffer)) > 0) { 
							fos.write(buffer, 0, count); 
						} 
					} finally {
						if (fos != null)
							fos.close(); 
						is.close(); 
					}
					part.renameTo(new File(databaseFilename));
				}

			// Any exception during the copy or the open makes this method return null.
			db =SQLiteDatabase.openOrCreateDatabase(databaseFilename,null);
			return db;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // This must come before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 

	    setContentView(R.layout.list);
	    
	    Bundle bundle = this.getIntent().getExtras();
	    strCatory = bundle.getString("PreCatory"); 
	    strPosition=bundle.getString("strPosition");
	   
	    TextView tv=(TextView)findViewById(R.id.TextTitle);
	    tv.setText("分类："+strCatory);

	    listview=(ListView)findViewById(R.id.MyListView);
	    listview.setOnItemClickListener(this);
	    list = new ArrayList<String>();

		database = openDatabase();
		// With no database, as when external storage is missing or read-only, the list stays empty.
		if (database != null) {
			DisplayResult();
			// All rows are already in list and alMessageId, so nothing later reads the database.
			database.close();
		}
		showList();
		// strPosition must be a decimal integer string. Callers pass "0", or the position detail
		// hands back.
		listview.setSelection(Integer.parseInt(strPosition));
		
	    Button BtReturn=(Button)findViewById(R.id.BtReturn);
	    BtReturn.setOnClickListener(BtReturn_listener);
	    
	    cav=(CaseeAdView)findViewById(R.id.caseeAdView); 
	
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The placeholder row has no id in alMessageId, so it must not be opened.
		if(nCount==0)
			return;
		Intent intent = new Intent();
		intent.setClass(CommList.this,detail.class);
		Bundle bundle = new Bundle();
		// Detail receives the row's id, its position for restoring the scroll, and the category
		// for the return trip.
		bundle.putString("strposition2",alMessageId.get(position)); 
		bundle.putString("PrePosition",position+""); 
		bundle.putString("PreCatory",strCatory); 

		intent.putExtras(bundle);
		startActivity(intent);

		CommList.this.finish(); 
	}


	public void showList() {
		ArrayAdapter adapter = new ArrayAdapter(CommList.this,
				android.R.layout.simple_list_item_1, list);

		listview.setAdapter(adapter);
	}



	
	@Override
	public void onPause() {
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
	
	/**
	 * onStart and onResume both call onShown, so it runs twice on coming to the foreground. The
	 * same applies to onUnshown in onPause and onStop.
	 */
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
			intent.setClass(CommList.this,second.class);
			startActivity(intent);		      
			CommList.this.finish();
		} 
	}; 


}
