/*
 * Shows an Android EditText over the activity's content, sends its text to native code and hides
 * it again, with all state kept in static fields. PrepareFutureTextBox must run first: it stores
 * the layout and view ids and the LifeCycleEvents activity, builds the RelativeLayout holder, and
 * calls ResetFixedLayout to inflate the box and attach its listeners. CreateTextBox places and
 * shows the box, SetStrings and SetFontSizeLengthColor set it up, GetFocus raises the keyboard,
 * and KillTextBox hides it. View work is posted with LCE.runOnUiThread, so values a method returns
 * are read before its posted work has run.
 */
package com.dorralio.mynba2k21;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CDAndroidSystemTextbox  extends Activity {
	
	private static Context context;
	private static final String TAG = CDAndroidSystemTextbox.class.getSimpleName();
	private static final boolean DEBUG=true;
	private static RelativeLayout.LayoutParams TextBoxPosition;
	private static RelativeLayout TextBoxParent;	
	private static EditText TextBoxChild;
	private static boolean InFixedLayout=false;
	private static Boolean doingClear=false;
	private static int textboxResource=0;
	private static int edittextResource=0;
	private static  LifeCycleEvents LCE;
	private static float currentFont=-1;
	
	/**
	 * Adds 0.5 so that a later cast to int rounds; for example, density 2 and 10 dp give 20.5. The
	 * context field stays null until PrepareFutureTextBox sets it.
	 */
	public static float DPToPixel(float dp) 
	{
		    return dp * context.getResources().getDisplayMetrics().density + 0.5F; 
	}

	/**
	 * Undoes DPToPixel, so 20.5 px at density 2 gives back 10 dp.
	 */
	public static float PixelToDP(float px) 
	{
		return (px - 0.5F) / context.getResources().getDisplayMetrics().density;
	
	}
	
	
	
	//rebuild the textbox views from the layout resource
	public static void ResetFixedLayout()
	{
		
		if (TextBoxParent==null)
		{
			Log.e(TAG,"ResetFixedLayout: TextBoxParent needs to be set in OnCreate()");
			return;
		}
		
	
		// Views may only be changed on the UI thread, so the rebuild is posted there.
		LCE.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 
					if (TextBoxParent!=null)
					{
				        // A view that already has a parent throws IllegalStateException when added
				        // again, so the holder is emptied and detached before addContentView.
				        TextBoxParent.removeAllViews();
				        
				        //make sure it isn't already somewhere
				        ViewGroup parent = (ViewGroup)TextBoxParent.getParent();
				        if (parent!=null) {
				        parent.removeView(TextBoxParent);
				        }
				        
					}
					
					
					TextBoxPosition = new RelativeLayout.LayoutParams(
				             RelativeLayout.LayoutParams.MATCH_PARENT,
				             RelativeLayout.LayoutParams.WRAP_CONTENT);
					TextBoxPosition.setMargins(5, 5, 5 ,5);
					LCE.addContentView(TextBoxParent,TextBoxPosition);
				    
				    
					
				    TextBoxParent.setVisibility(View.VISIBLE);
				    
					// Inflated with attachToRoot false and then added by hand, so stv is the
					// inflated root rather than the holder.
					View stv = LayoutInflater.from(LCE).inflate(textboxResource, TextBoxParent, false);
				
					
					
					
					TextBoxParent.addView(stv);
					// Stays hidden until CreateTextBox makes it visible.
					TextBoxParent.setVisibility(View.GONE);
				    Log.e(TAG,"inflated");
				    // Looked up through the activity, which works only because the holder was just
				    // added to the content view.
				    TextBoxChild = LCE.findViewById(edittextResource);
				    TextBoxChild.setImeOptions(EditorInfo.IME_ACTION_SEND);
				    TextBoxChild.setRawInputType(InputType.TYPE_CLASS_TEXT); //normal text
				    
				    //send every change to native code and fit the font to the box
				    TextBoxChild.addTextChangedListener(new TextWatcher() {
				    	@Override
				    	public void afterTextChanged(Editable s)
				    	{
				    		// DoClear sets doingClear, so an empty result from clearing is not
				    		// sent to native code; any other change is sent.
				    		if (!doingClear || s.length()>0)
				    			CDAndroidNativeCalls.deliverString(74,s.toString());
				    		
				    		doingClear=false;
				    		
				    		//only resize free-floating boxes that have text
				    		if ((InFixedLayout)  || s.length()<=0)
				    			return;
				    			
				    		// The font is fitted only in free-floating boxes and never in
				    		// fixed-layout boxes. The size is a fraction of the holder height:
				    		// with a 100 px holder it starts at 34 px and drops about 4.2 px per
				    		// step toward about 25.6 px.
				    		boolean smaller=false;
				    		int visibleHeight = TextBoxParent.getHeight();
				    		int visibleWidth =TextBoxParent.getWidth();
				    		int neededLines = TextBoxChild.getLineCount();
				    		float desiredmax=0.34f;
				    		float desiredmin=0.256f;
				    		float tickChange=0.041999996f;

				    		
				    		//first time
				    		if (currentFont<0)
				    		{
				    			//start at the largest size
				    			currentFont=desiredmax;
				    			TextBoxChild.setTextSize(TypedValue.COMPLEX_UNIT_PX,currentFont*visibleHeight);
				    			
				    		
				    		float fwidth=TextBoxChild.getPaint().measureText(s.toString(),0,s.length());
				    		// The line count is estimated as the text width over the box width,
				    		// rounded. Text 250 px wide in a 100 px box gives (int)(0.5+2.5)=3
				    		// lines, so the loop below shrinks the font.
				    		neededLines=(int) (0.5+(fwidth/visibleWidth));
				    		}
				    		
				    		//too many lines, shrink the font
				    		while (neededLines>2 && currentFont>desiredmin)
				    		{
				    			// Each pass shrinks the font and measures the text again. Passes
				    			// stop once the estimate is 2 lines or fewer, or once the font is
				    			// no longer above desiredmin.
				    			currentFont-=tickChange;
				    			TextBoxChild.setTextSize(TypedValue.COMPLEX_UNIT_PX,currentFont*visibleHeight);
				    			
				    			float fwidth=TextBoxChild.getPaint().measureText(s.toString(),0,s.length());
					    		neededLines=(int) (0.5+(fwidth/visibleWidth));
					    		
				    			smaller=true;
				    		}
				    		
				    		
				    		float widthIT=TextBoxChild.getPaint().measureText(s.toString(),0,s.length());
				    		
				    		//we shrunk too much to quick, make sure we don't get it bigger again
				    		if (!smaller && currentFont<desiredmax && widthIT<visibleWidth*0.68*2.0)
				    		{
				    			// The font grows by one step only when this call did not shrink it
				    			// and the text is narrower than 1.36 box widths, that is, under
				    			// two lines each 68% full. With a 100 px box, 120 px of text grows
				    			// the font.
				    			currentFont+=tickChange;
				    			TextBoxChild.setTextSize(TypedValue.COMPLEX_UNIT_PX,currentFont*visibleHeight);
				    			
				    			float widthIT2=TextBoxChild.getPaint().measureText(s.toString(),0,s.length());
				    			Log.e(TAG,"text size "+widthIT+" > "+widthIT2);
				    			
				    		}
				    			
				    	    Log.e(TAG,"Vis: "+visibleWidth+","+visibleHeight+" Size: "+currentFont+"("+(visibleHeight*currentFont)+") Lines: "+neededLines+" width: "+widthIT);
				    		
				    	}  
				    	@Override
				    	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
				    	@Override
				    	public void onTextChanged(CharSequence s, int start, int before,int count) {}
				    	    
				    });
					
					
				  
				    TextBoxChild.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				        @Override
				        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				            boolean handled = false;
				            // This fires on the Send or Done action, or on any non-null key event
				            // whose action is ACTION_DOWN. Returning true consumes the action, so
				            // the IME skips its default handling.
				            if (actionId == EditorInfo.IME_ACTION_SEND || actionId==EditorInfo.IME_ACTION_DONE || ((event != null) && ((event.getAction() == KeyEvent.ACTION_DOWN) || (event.getAction() == KeyEvent.KEYCODE_ENTER) || (event.getAction() == KeyEvent.KEYCODE_TAB)))) {
				            	
				            	 	 CDAndroidNativeCalls.deliverString(75,"returned");
				                
				                handled = true; //event consumed
				            }
				            return handled;
				        }
				    });
				    
				    
				    // Turns off font fitting until SetFontSizeLengthColor, or CreateTextBox with
				    // positive x and y, clears the flag.
				    InFixedLayout=true;
				    
				}
			});
	}
	

	
	public static void PrepareFutureTextBox(LifeCycleEvents LCE_,int r_layout_textboxResource,int R_id_simpleEditText)
	{
		Log.e(TAG,"Called PrepareFutureTextbox");
		textboxResource=r_layout_textboxResource;
		edittextResource = R_id_simpleEditText;
	
		// A zero id means the layout or the EditText id was not found, and the box stays unbuilt.
		if (textboxResource==0 || edittextResource==0)
		{
			  Log.e(TAG,"r.layout.system_textbox does not exist or is missing simpleEditText. This game cannot use system textboxes.");
			  return;
		}
		
		//keep a copy of it to re-create it if needed
		LCE=LCE_;
		
		// The application context is used to build the holder and, in GetFocus, to get the input
		// method service.
		context = LCE.getApplicationContext();
		TextBoxParent=new RelativeLayout(context);  
		ResetFixedLayout();
	   
	}
	
	
	/**
	 * The single LengthFilter replaces any existing filters. Color.parseColor throws
	 * IllegalArgumentException for a color string it cannot parse.
	 */
	public static void SetFontSizeLengthColor(int fontsize,int length,String color)
	{
		if (TextBoxParent==null)
		{
			Log.e(TAG,"SetFontSizeLengthColor: TextBoxParent needs to be set in OnCreate()");
			return;
		}
		
		LCE.runOnUiThread(new Runnable() {
			@Override
			public void run() { 
			

				InputFilter[] TAD_FilterArray = new InputFilter[1];
				TAD_FilterArray[0] = new InputFilter.LengthFilter(length);
				TextBoxChild.setFilters(TAD_FilterArray);

			     TextBoxChild.setTextColor(Color.parseColor(color));
			    
			}
			
		});
		
		// This runs on the calling thread right away, before the posted filter and color changes.
		InFixedLayout=false;
	}
	
	
	/**
	 * setText sets off the TextWatcher, so native code receives currentStr unless it is empty and
	 * a clear is pending.
	 */
	static public void SetStrings(final String currentStr,final String promptStr)
	{
		if (TextBoxParent==null)
		{
			Log.e(TAG,"SetStrings: TextBoxParent needs to be set in OnCreate()");
			return;
		}
		
		LCE.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if (TextBoxChild!=null)
				{
					
					 TextBoxChild.setHint(promptStr);
					    TextBoxChild.setText(currentStr);

				} else 
				{
					Log.e(TAG,"TextBoxChild does not exist!");
				}
			}
			
		});
		
	}
	
	public static void DoClear() 
	{
		if (TextBoxChild==null)
		{
			Log.e(TAG,"DoClear: TextBoxChild does not exist!");
			return;
		}
		// The flag is set before setText so that the watcher sees it and then resets it.
		doingClear=true;
		TextBoxChild.setText("");
	}
	
	static public String KillTextBox(String inText)
	{
		// The text is read on the calling thread before the posted hide runs.
		String typedText=TextBoxChild!=null  ? TextBoxChild.getText().toString() : "";
		if (TextBoxParent==null)
			return typedText;
		
		LCE.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
		    TextBoxParent.setVisibility(View.GONE);
		
			}
		});
		
		return typedText;
	}
	
	static public String CreateTextBox(final String prompt,final int x,final int y,final int w,final int h)
	{
		//call create box before you can use it.
		
		currentFont=-1; 
		
		// Captured as final so that the posted Runnable can read it.
		final boolean needsPrep=TextBoxParent==null ;
				
		String theText="";
		
		if (TextBoxParent==null)
		{
			Log.e(TAG,"CreateTextBox: TextBoxParent needs to be set in OnCreate()");
			
			return "";
		}
		
		LCE.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (needsPrep)
				{
					//they should never hit this
					Log.e(TAG,"CreateTextBox: TextBoxParent needs to be set in OnCreate()");
					return;
				}
				 
				//bounds are set
				if (x>0 && y>0)
				{
				// The four values are used as left, top, right and bottom margins, so w and h are
				// gaps from the right and bottom edges, not sizes.
				TextBoxPosition.setMargins(x,y,w,h);
				
			    TextBoxChild.setTextColor(Color.parseColor("#BBBBBB")); //should be grey and grey cursor
			    TextBoxChild.setBackgroundColor(Color.parseColor("#1E1E1E")); //should be nearly blackish
			    
			    InFixedLayout=false;
				currentFont=-1;
				
				// A spacing multiplier of 0.85 packs lines closer, so two lines fit in a shorter
				// box.
				TextBoxChild.setLineSpacing(0f, 0.85f);
				
				
				TextBoxChild.setPadding(5,5,5,5);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				TextBoxChild.setLayoutParams(layoutParams); 
			    
				}
				
				TextBoxParent.setVisibility(View.VISIBLE);
				
				//remove so we don't get an illegal state exception
				if (TextBoxChild.getParent()!=null){    
					((ViewGroup)TextBoxChild.getParent()).removeView(TextBoxChild); 
	           	  
			    }
				
				TextBoxParent.addView(TextBoxChild);
				// The cast expects the holder's parent, set up by addContentView, to be a
				// FrameLayout. Removing the holder and adding it again applies the updated
				// TextBoxPosition margins.
				FrameLayout root = (FrameLayout)TextBoxParent.getParent();
				root.removeView(TextBoxParent);
				 root.addView(TextBoxParent,TextBoxPosition);
				root.invalidate();
				
				// SetStrings posts its own Runnable, so the box is cleared after this one
				// finishes.
				SetStrings("","");
				
				Log.e(TAG,"CreateTextBox: Created.");
				
			}
			
		});
		
		if (TextBoxChild!=null)
		{
			// The posted setup may not have run yet, so the text returned may be the text from
			// before, not the cleared box.
			theText= TextBoxChild.getText().toString();
		}
		return theText;
					
	}
	
	
	static public void  GetFocus ()
	{
		if (TextBoxParent==null || context==null)
		{
			Log.e(TAG,"GetFocus: TextBoxParent needs to be set in OnCreate()");
			
			return;
		}
		
		LCE.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				

				    TextBoxChild.requestFocus();
				    // Puts the cursor after the last character so typing appends.
				    TextBoxChild.setSelection(TextBoxChild.getText().length());
				    
			        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			        // SHOW_IMPLICIT asks for the keyboard as a request rather than a direct user
			        // demand, so the system may decline to show it.
			        imm.showSoftInput(TextBoxChild,InputMethodManager.SHOW_IMPLICIT);
	
			}
		});
		
		
	}	
}
