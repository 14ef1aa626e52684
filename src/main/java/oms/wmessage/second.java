/*
 * Category picker. Five buttons each open CommList with a fixed category string and a start
 * position of "0", and a sixth returns to main. Every branch finishes this activity, so only one
 * screen of the flow stays on the back stack.
 */
package oms.wmessage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class second extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    setContentView(R.layout.second);
	
	    Button b01=(Button)findViewById(R.id.Button01);
	    Button b02=(Button)findViewById(R.id.Button02);
	    Button b03=(Button)findViewById(R.id.Button03);
	    Button b04=(Button)findViewById(R.id.Button04);
	    Button b05=(Button)findViewById(R.id.Button05);
	    Button b06=(Button)findViewById(R.id.Button06);

	    b01.setOnClickListener(this);
	    b02.setOnClickListener(this);
	    b03.setOnClickListener(this);
	    b04.setOnClickListener(this);
	    b05.setOnClickListener(this);
	    b06.setOnClickListener(this);

	}
	public void onClick(View v) {
	    switch(v.getId())
	    {
	    // Braces give each case its own intent variable. The Button06 case declares one directly
	    // in the switch's scope, which compiles only because all the other declarations are
	    // block-local.
	    case R.id.Button04:{
			Intent intent = new Intent();
			intent.setClass(second.this,CommList.class);

			Bundle bundle = new Bundle();
			// CommList binds this string as the type parameter in its query, so it must match the
			// stored type values exactly, or the list shows only the placeholder row.
			bundle.putString("PreCatory","调侃搞笑"); 
			// Parsed with Integer.parseInt before setSelection, so it must be a decimal integer
			// string; "0" scrolls to the first row.
			bundle.putString("strPosition","0"); 

			intent.putExtras(bundle);
			startActivity(intent);
			second.this.finish();

	    	}
	    	break;
	    case R.id.Button03:{
			Intent intent = new Intent();
			intent.setClass(second.this,CommList.class);

			Bundle bundle = new Bundle();
			bundle.putString("PreCatory","整蛊专家"); 
			bundle.putString("strPosition","0"); 

			intent.putExtras(bundle);
			startActivity(intent);
			second.this.finish();
	    	}
	    	break;
	    case R.id.Button02:{
			Intent intent = new Intent();
			intent.setClass(second.this,CommList.class);
		
			Bundle bundle = new Bundle();
			bundle.putString("PreCatory","甜蜜心语"); 
			bundle.putString("strPosition","0"); 

			intent.putExtras(bundle);
			startActivity(intent);
			second.this.finish();
	    	}
		    break;
	    case R.id.Button01:{
			Intent intent = new Intent();
			intent.setClass(second.this,CommList.class);
			Bundle bundle = new Bundle();
			bundle.putString("PreCatory","真情告白"); 
			bundle.putString("strPosition","0"); 

			intent.putExtras(bundle);
	    	startActivity(intent);
	    	second.this.finish();
	    	}
	    	break;
	    case R.id.Button05:{
			Intent intent = new Intent();
			intent.setClass(second.this,CommList.class);
			Bundle bundle = new Bundle();
			bundle.putString("PreCatory","雷人童言"); 
			bundle.putString("strPosition","0"); 

			intent.putExtras(bundle);

			
	    	startActivity(intent);
	    	second.this.finish();
	    	}
	    	break;
	    // Goes back to the start screen; no extras are passed because main reads none.
	    case R.id.Button06:
			Intent intent = new Intent();
			intent.setClass(second.this,main.class);
			startActivity(intent);
			second.this.finish();
	    	break;
	    }
	}


}
