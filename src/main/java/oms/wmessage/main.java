/*
 * Start screen with three buttons, all handled by one listener that switches on the view id: one
 * opens the category screen and finishes this one, one closes the app screen, and one shows an
 * about dialog.
 */
package oms.wmessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class main extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // Must precede setContentView, because Android rejects window features once content has
	    // been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    setContentView(R.layout.main);
	    Button b01=(Button)findViewById(R.id.Button01);
	    Button b02=(Button)findViewById(R.id.Button02);
	    Button b03=(Button)findViewById(R.id.Button03);
	    b01.setOnClickListener(this);
	    b02.setOnClickListener(this);
	    b03.setOnClickListener(this);
	
	}
	public void onClick(View v) {
	    switch(v.getId())
	    {
	    case R.id.Button01:
			Intent intent = new Intent();
			intent.setClass(main.this,second.class);
			startActivity(intent);
			// Finished so that the start screen is not left under the category screen.
			main.this.finish();
	    	break;
	    case R.id.Button02:
	    	finish();
	    	break;
	    case R.id.Button03:
	    	// A null listener on the positive button just dismisses the dialog.
	    	new AlertDialog.Builder(main.this).setTitle("关于短信最流行").setMessage("版本：V1.1\r\n作者：李明\r\n MSN:author@mail.example").setPositiveButton("关闭", null).show();
	    	break;
	    }
	}


}
