/*
 * Shows a nine-row list of profile fields as label/value pairs, plus a photo, and sends them to a
 * remote PHP endpoint. The "Profilo" intent extra picks the mode: "true" loads the current user
 * through RemoteGetData so the data can be updated, and any other value starts with empty rows for
 * a new registration. Tapping a row opens edit_value for a result, and the returned text is
 * written into contentList at Selection before AggiornaLista rebuilds the adapter. The gallery or
 * camera picture goes through CropImage into imgView, where PreparaDati reads it back. PreparaDati
 * checks age, email and that all rows are filled, then builds the shared param list.
 * RemoteSendDataTask posts that list and, on success, chains RemoteUpdateLocalDataTask, which
 * refreshes Global fields and, in profile mode, stores the credentials in the "auth" preferences.
 */
package com.prilarex;

import android.Manifest;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ListActivity, getListView works only if the profilo_2 layout contains a ListView with the
 * id android:id/list.
 */
public class profilo_2  extends ListActivity {
	
	/**
	 * One parser instance is shared by all three background tasks, and those tasks only run one
	 * after another.
	 */
	JSONParser jParser = new JSONParser();
	/**
	 * Each task's onPreExecute overwrites this field, and its onPostExecute dismisses it. This is
	 * consistent because each task is started only after the previous one has finished.
	 */
	ProgressDialog progressDialog;
	/**
	 * Each map holds a "Label" key and a "Value" key, both strings. PreparaDati and
	 * RemoteUpdateLocalDataTask find rows by label text, not by position, so labels must match
	 * exactly, including "Città".
	 */
	ArrayList<HashMap<String, Object>> contentList;
	/**
	 * PreparaDati replaces this list on each call. RemoteSendDataTask then reads it on its
	 * background thread and, in profile mode, appends id_rif to it.
	 */
	List<NameValuePair> param;
	/**
	 * The request codes are matched in the onActivityResult switch and must stay distinct from
	 * each other and from CropImage's request code.
	 */
	private static final int RESULT_LOAD_IMG = 1;
	private static final int RESULT_CAMERA_IMG = 2;
	private static final int RESULT_LOCATION = 3;
	private static final int VALUE_RETURN = 4;
	String Sesso;
	/**
	 * Set once in onCreate. The dialog, the tasks and onCreate itself read it to choose between
	 * updating an existing profile and registering a new user.
	 */
	boolean Profilo;
	/**
	 * Index of the last tapped row, read back when the VALUE_RETURN result arrives.
	 */
	int Selection;
	
	public void Privacy(View v)
	{
		Intent myIntent = new Intent(this, show_pdf.class);   
		// show_pdf receives the document location through the "filename" extra.
		myIntent.putExtra("filename","http://www.app-host.example/app/Folder/Privacy.pdf"); 
		this.startActivity(myIntent);
	}
	
	/**
	 * Shows a full-screen dialog built from the custom_2 layout with the given text. Tapping its
	 * root finishes the activity in profile mode. In registration mode it instead goes back to
	 * login after a short delay.
	 */
	private void Show_Message(final Context context, String message) {
		
		Animation fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		Animation fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		
		final Dialog dialog = new Dialog(context,android.R.style.Theme_DeviceDefault_Light_NoActionBar);		
		LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		RelativeLayout.LayoutParams lprms = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lprms.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);			
		dialog.setContentView(inflater.inflate(R.layout.custom_2,null),lprms);			
		dialog.setTitle("Lo-Ver");
	
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT); 
		// Removing the dim and using a transparent window background lets the custom layout draw
		// its own backdrop over the activity.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		TextView objMessage = (TextView) dialog.findViewById(R.id.text);
		objMessage.setText(message);
		
		RelativeLayout RL = (RelativeLayout)dialog.findViewById(R.id.Layout);
		RL.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	
		    	((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(fade_out);
		    	
		    	// In profile mode, finishing returns to the screen that opened this one. The
		    	// dialog is not dismissed first.
		    	if(Profilo==true)
		    	{
			    	finish();
		    	}
		    	else
		    	{
			    	// Reindirizza
					final Handler handler = new Handler();
					// The 500 ms delay gives the fade-out started above time to play before login
					// is shown and the dialog is dismissed.
					handler.postDelayed(new Runnable() 
					{
					    @Override
					    public void run() 
					    {
					    	Intent intent = new Intent(profilo_2.this, login.class);
							// With CLEAR_TOP, if login is already in the task, every activity
							// above it, this one included, is removed.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
					    	dialog.dismiss();
					    }
					}, 500);
		    	}
		    }
		});
		dialog.show();
		((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(fade_in);
	
	}
	
	public void Back(View v)
	{
		finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
	    String info = i.getStringExtra("Profilo");
	    
	    // Only the exact string "true" selects profile mode. Any other value means registration.
	    if(info.equals("true"))
	     {
	    	Profilo=true;
	     }
		    else
		     {
		    	Profilo=false;
		     }
		   
		contentList = new ArrayList<HashMap<String, Object>>();
		setContentView(R.layout.profilo_2);
		
		LinearLayout ln = (LinearLayout) findViewById(R.id.back);
		if(!Profilo)
		{
			// INVISIBLE hides the back button but keeps its space in the layout, so the rest of
			// the layout does not shift.
			ln.setVisibility(View.INVISIBLE);
		}
		
		if(Profilo)
		{
			// In profile mode the list stays empty until RemoteGetData fills it in onPostExecute.
			RemoteGetData G = new RemoteGetData();
			G.execute();
		}
		else
		{
			// Registrazione: le stesse voci, vuote
			for (String Label : new String[]{"Username", "Password", "Nome", "Città", "Email", "Nazione", "Professione", "Nascita", "Sesso"})
			{
				// These nine labels and their order must match the rows RemoteGetData builds,
				// because PreparaDati requires exactly nine non-empty values.
				HashMap<String,Object> named_map = new HashMap<String,Object>();
				named_map.put("Label",Label);
				named_map.put("Value","");
				contentList.add(named_map);
			}
			AggiornaLista();
		}
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
			
			// Stored so that onActivityResult knows which row the edited value belongs to.
			Selection = position;
			HashMap<String,Object> obj_map = contentList.get(position);
			
			Intent next = new Intent(getApplicationContext(), edit_value.class);  
	    	next.putExtra("label", obj_map.get("Label").toString());
	    	next.putExtra("value", obj_map.get("Value").toString());
			// edit_value must return the edited text in a "value" extra with RESULT_OK, or nothing
			// changes.
			startActivityForResult(next, VALUE_RETURN);
			
		    }
		}); 
		
	}
	
	 public void loadImagefromGallery(View view) {	
		 
		 // If the permission is missing, on API 23 and above this only requests it and returns.
		 // The picker opens only on a later call, once permission has been granted.
		 if (ContextCompat.checkSelfPermission(profilo_2.this,  Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
		 {
			 Intent galleryIntent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Start the Intent
				startActivityForResult(galleryIntent, RESULT_LOAD_IMG); 
	        } 
		 else 
		 {
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			 {
		            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
		     }
	        }
		}
	 
	 public void loadImagefromCamera(View view) 
	  {
		 Context context = view.getContext();
		 
		 try
		 {
		 
		 // The photo is written to temp.jpg in the root of external storage. onActivityResult
		 // rebuilds the same file and authority for RESULT_CAMERA_IMG, so both places must change
		 // together.
		 if (ContextCompat.checkSelfPermission(profilo_2.this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
		 {
		
		 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	     File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
	     
	     // getUriForFile throws when the file lies outside the provider's configured paths. That
	     // exception, like any other here, is shown as the permission warning below.
	     intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", f));
	     
	     intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	     startActivityForResult(intent, RESULT_CAMERA_IMG); 

         } 
		     else 
		     {
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			 {
		            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		     }
	        }
		 }
		 catch(Exception ex)
		 {
			 Global.getSingleton().Show_Message(profilo_2.this, "Attenzione controllare le autorizzazioni di scrittura");
		 }
	  }
	 
	 
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	 
	       
	        // Only RESULT_OK results are handled, so a cancelled pick, crop or edit leaves all
	        // state unchanged.
	        if(resultCode == RESULT_OK)
	        {
	            switch (requestCode) {
	                case RESULT_LOAD_IMG: {
	                    try {
	                    	
	                    	 try
	                         {
	                    		 Context context = getApplicationContext();
	                    		 // The minimum crop of 1050x1334 has a ratio of about 0.787, close
	                    		 // to the enforced 78:100 ratio of 0.78. A crop at the minimum
	                    		 // size is therefore almost exactly that shape.
	                    		 startActivityForResult(CropImage.activity(data.getData())
		                                .setMinCropResultSize(1050, 1334)
		                                .setAspectRatio(78, 100)
		                                .getIntent(context), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
	                         }
	                         catch (Exception e) 
	                         {
	                              e.printStackTrace();
	                         }
	                    	 
	                    } catch (Exception e) { }
	                    break;
	                }
	                case RESULT_CAMERA_IMG: 
	                {
	                	try
	                    {
	                		Context context = getApplicationContext();
	                		// When EXTRA_OUTPUT is set, the camera result may carry no data. The
	                		// URI is therefore rebuilt from the same temp.jpg path that was passed
	                		// to the camera.
	                		File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
	                		Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", f);
	                		
	                		startActivityForResult(CropImage.activity(uri)
	                                .setMinCropResultSize(1050, 1334)
	                                .setAspectRatio(78, 100)
	                                .getIntent(context), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
	                    }
	                    catch (Exception e) { }
	                	
	                	 break;
	                }
	                        
	               
	                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
	                
	                	try 
	                	{	
	                		// The cropped image exists only as the content of imgView. PreparaDati
	                		// reads the bitmap back from this view to send it.
	                		ImageView imgView = (ImageView) findViewById(R.id.imgView);
	                		CropImage.ActivityResult result = CropImage.getActivityResult(data);
	                		imgView.setImageURI(result.getUri());
	                		
	                	}
	                	 catch (Exception e) { }
	                
	            	break;
	                
	            	
	            case VALUE_RETURN:
		           
		            try
		            {
		            	HashMap<String,Object> obj_map = contentList.get(Selection);
		            	String result = data.getStringExtra("value");
		            	// An empty returned value is ignored, so a field cannot be cleared back to
		            	// empty from edit_value.
		            	if(result.length()>0)
		            	{
		            		obj_map.put("Value", result);
		            		AggiornaLista();	
		            	}
				            
		            }
		            catch(Exception ex){ }
		            
		          break;
	                
	        }

	    }
	}
	 
	 
	
	public void Get_Photo(View v)
	{
		Intent next = new Intent(getApplicationContext(), get_photo.class); 
		startActivity(next);
	}
	
	public void Gallery(View v)
	{
		Intent next = new Intent(getApplicationContext(), gallery.class); 
		startActivity(next);
	}
	
	public static boolean isValidEmail(final CharSequence target) {
		  // Returns false for null or empty input. Otherwise the whole text must match
		  // Patterns.EMAIL_ADDRESS.
		  return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	
	/**
	 * Expects month as a 0-based Calendar month. The year difference is lowered by one if today's
	 * month and day fall before the birth month and day. For example, a birthday on day 15 of the
	 * current month gives one year less when today is day 10.
	 */
	private int getAge(int year, int month, int day) 
	{
		  Calendar dob = Calendar.getInstance();
		  Calendar today = Calendar.getInstance();
	 
		  // dob keeps the current time of day. Only year, month and day are compared afterwards,
		  // so the time does not affect the result.
		  dob.set(year, month, day);
	 
		  int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
	 
		  if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))){
	 
	    age--;}
	 
		  return age;
    }
	
	
	/**
	 * The first pass counts filled rows, reads the email, and parses Nascita with fixed positions.
	 * Characters 0-1 are the day, 3-4 the month and 6-9 the year, so the value must be in
	 * DD/MM/YYYY form. It is then rebuilt as an 8-digit YYYYMMDD string for sending.
	 */
	public void PreparaDati(View v)
	{
		String Email="";
		String Nascita ="";
		int ParamCount = 0;
		int Year=0,Month=0,Day=0;
		
		param = new ArrayList<NameValuePair>();
		
		for (int i = 0; i < contentList.size(); i++) 
		{
			HashMap<String,Object> obj_map = contentList.get(i);
			
			if(obj_map.get("Value").toString().length()>0 )
	     	{
				ParamCount++;
	     	}
			
			if(obj_map.get("Label").toString().equals("Nascita"))
			{
				Nascita = obj_map.get("Value").toString(); 
				Year= Integer.valueOf(Nascita.substring(6, 10));
				Month= Integer.valueOf(Nascita.substring(3, 5));
				Day= Integer.valueOf(Nascita.substring(0, 2));
				Nascita = String.format("%04d", Year) + String.format("%02d", Month) + String.format("%02d", Day);
			}
			
			
			if(obj_map.get("Label").toString().equals("Email"))
			{
				Email = obj_map.get("Value").toString();
			}
			
		 }
		
		// Calendar usa i mesi a partire da 0
		int DifferenzaAnni = getAge(Year,Month - 1,Day);
		
		// The checks run in a fixed order: age first, then email, then completeness. Only the
		// first failing check shows a message.
		if(DifferenzaAnni<18)
		{
			Global.getSingleton().Show_Message(profilo_2.this, "Attenzione!! Per usufruire del servizio devi essere maggiorenne");
			return;
		}
		
		if(!isValidEmail(Email))
		{
			Global.getSingleton().Show_Message(profilo_2.this, "Campo email non valido");
			return;
		}
		
		//N.B: 9 campi obbligatori a prescindere
		if(ParamCount== 9)
		{
			String encodedString="";
			
			ImageView ImgLoadFoto = (ImageView)findViewById(R.id.imgView);
			// imgView's drawable is read back as a BitmapDrawable. If it holds no bitmap, the logo
			// resource is sent instead, after Global's Resize with 640.
			BitmapDrawable drawable = (BitmapDrawable) ImgLoadFoto.getDrawable();
			Bitmap bitmap = drawable.getBitmap();
			
			if(bitmap==null)
			{
				Resources res = getResources();
				bitmap = BitmapFactory.decodeResource(res, R.drawable.logo);
			}
			
			Bitmap Foto = Global.getSingleton().Resize(bitmap, 640);
			
			try
			{
				ByteArrayOutputStream objByteArrayOutputStream = new ByteArrayOutputStream();
				// The photo is sent as JPEG at quality 80, Base64-encoded with DEFAULT flags,
				// which adds line breaks. If encoding throws, encodedString stays empty and an
				// empty "image" value is sent.
				Foto.compress(Bitmap.CompressFormat.JPEG, 80, objByteArrayOutputStream);
				byte[] byteArray = objByteArrayOutputStream.toByteArray();
				encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
				
			}
		    catch(Exception e){ }
			
			param.add(new BasicNameValuePair("uuid",Global.Uuid));
			
			for (int i = 0; i < contentList.size(); i++) 
			{
				HashMap<String,Object> obj_map = contentList.get(i);
				
				// The second pass maps each label to its request key. Username, password, name,
				// email and profession go through Global's Encrypt. City, country and sex are sent
				// as typed, and the birth date uses the YYYYMMDD form built in the first pass.
				if(obj_map.get("Label").toString().equals("Username"))
				{
					param.add(new BasicNameValuePair("user",Global.getSingleton().Encrypt(obj_map.get("Value").toString())));
				}
				
				if(obj_map.get("Label").toString().equals("Password"))
				{
					param.add(new BasicNameValuePair("pass",Global.getSingleton().Encrypt(obj_map.get("Value").toString())));
				}
				
				if(obj_map.get("Label").toString().equals("Nome"))
				{
					param.add(new BasicNameValuePair("nome",Global.getSingleton().Encrypt(obj_map.get("Value").toString())));
				}
				
				if(obj_map.get("Label").toString().equals("Città"))
				{
					param.add(new BasicNameValuePair("citta",obj_map.get("Value").toString()));
				}
				
				if(obj_map.get("Label").toString().equals("Email"))
				{
					param.add(new BasicNameValuePair("email",Global.getSingleton().Encrypt(obj_map.get("Value").toString())));
				}
				
				if(obj_map.get("Label").toString().equals("Nazione"))
				{
					param.add(new BasicNameValuePair("nazione",obj_map.get("Value").toString()));
				}
				
				if(obj_map.get("Label").toString().equals("Nascita"))
				{
					param.add(new BasicNameValuePair("nascita",Nascita));
				}
				
				if(obj_map.get("Label").toString().equals("Professione"))
				{
					param.add(new BasicNameValuePair("professione",Global.getSingleton().Encrypt(obj_map.get("Value").toString())));
				}
				
				if(obj_map.get("Label").toString().equals("Sesso"))
				{
					param.add(new BasicNameValuePair("sesso",obj_map.get("Value").toString()));
				}
				
			}
			
			//Foto
			param.add(new BasicNameValuePair("image",encodedString));
			
			//Id dell'utente corrente
			param.add(new BasicNameValuePair("id",String.valueOf(Global.Id_Utente)));
			
			// The task reads the param field built above, so param must be complete before execute
			// is called.
			RemoteSendDataTask G = new RemoteSendDataTask ();
			G.execute();
			
		}
		else
		{
			Global.getSingleton().Show_Message(profilo_2.this, "Completare tutti i campi obbligatori");
		}
		
	}
	
	/**
	 * Posts the current user id to get_user.php. On a "1" success it copies each item's fields
	 * into map, and with several items the last one wins. Name, email and profession are
	 * decrypted, and nascita is turned from YYYYMMDD into DD/MM/YYYY, the reverse of what
	 * PreparaDati sends.
	 */
	private class RemoteGetData extends AsyncTask<Void, Void, Void> {
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		/**
		 * Esito becomes true only after at least one item has been parsed completely.
		 */
		boolean Esito=false,EmptyList;
		
	    @Override
	    protected Void doInBackground(Void... params) {
	    	
	    	 JSONArray jArray;
	    	 JSONObject json = new JSONObject();
	    	 List<NameValuePair> param = new ArrayList<NameValuePair>();
	    	 String url = Global.Http_Address + "get_user.php";
	    	 param.add(new BasicNameValuePair("id",String.valueOf(Global.Id_Utente)));
	    	 
	         json = jParser.makeHttpRequest(url, "POST", param);
	         
	         try {
	             if (json.getString("success").toString().contentEquals("1")) {
	            	 EmptyList = false;
	                 jArray = json.getJSONArray("items");

	                      for (int i = 0; i < jArray.length(); i++) {
	                             JSONObject c = jArray.getJSONObject(i);
	                             
	                             map.put("nome", Global.getSingleton().Decrypt(c.getString("nome")));
	                             map.put("citta", c.getString("citta"));
	                             map.put("email", Global.getSingleton().Decrypt(c.getString("email")));
	                             map.put("nazione", c.getString("nazione"));
	                             
	                             String Data_Nascita = c.getString("nascita");
	                             int Y= Integer.valueOf(Data_Nascita.substring(0, 4));
	                             int m= Integer.valueOf(Data_Nascita.substring(4, 6));
	                             int d= Integer.valueOf(Data_Nascita.substring(6, 8));
	                             // An input of the form YYYYMMDD becomes DD/MM/YYYY. The day comes
	                             // from characters 6-7, the month from 4-5 and the year from 0-3.
	                             String NascitaFormat = String.format("%02d", d) + "/" + String.format("%02d", m) + "/" + String.format("%04d",Y);
	                       
	                             map.put("nascita", NascitaFormat);
	                             map.put("sesso", c.getString("sesso"));
	                             map.put("professione", Global.getSingleton().Decrypt(c.getString("professione")));
	                             map.put("foto", c.getString("foto"));
	                             
	                             Esito=true;
	                    	  
	                      }
	                    	 
	                }

	     	           
	             } catch (JSONException e) {
	                 e.printStackTrace();
	             }
	             catch(Exception e) {
	                 e.printStackTrace();
	             }
	      return null;
	    }

	    @Override
	    protected void onPreExecute() {
	    	
	        progressDialog = ProgressDialog.show(profilo_2.this, "",
	                "Un attimo di pazienza....", true);
	        super.onPreExecute();
	    }

	    @Override
	    protected void onProgressUpdate(Void... values) {
	        super.onProgressUpdate(values);
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	
	        progressDialog.dismiss();
	        
	        if(Esito)
	         {
	        
	              // Username and password come from the "auth" preferences, not from the server.
	              // The password is decrypted because RemoteUpdateLocalDataTask stores it
	              // encrypted.
	              SharedPreferences sharedPref = getSharedPreferences("auth", Context.MODE_PRIVATE);
	        	
	        	  HashMap<String,Object> named_map = new HashMap<String,Object>();
		          named_map.put("Label","Username");
			      named_map.put("Value",sharedPref.getString("username", ""));
			      contentList.add(named_map);
			      
			      named_map = new HashMap<String,Object>();
		          named_map.put("Label","Password");
			      named_map.put("Value",Global.getSingleton().Decrypt(sharedPref.getString("password", "")));
			      contentList.add(named_map);
	        	  
	         	  named_map = new HashMap<String,Object>();
	              named_map.put("Label","Nome");
		          named_map.put("Value",map.get("nome").toString());
		          contentList.add(named_map);
		          
		          named_map = new HashMap<String,Object>();
	              named_map.put("Label","Città");
		          named_map.put("Value",map.get("citta").toString());
		          contentList.add(named_map);
		          
		          named_map = new HashMap<String,Object>();
	              named_map.put("Label","Email");
		          named_map.put("Value",map.get("email").toString());
		          contentList.add(named_map);
		          
		          named_map = new HashMap<String,Object>();
	              named_map.put("Label","Nazione");
		          named_map.put("Value",map.get("nazione").toString());
		          contentList.add(named_map);
		          
		          named_map = new HashMap<String,Object>();
	              named_map.put("Label","Professione");
		          named_map.put("Value",map.get("professione").toString());
		          contentList.add(named_map);
		          
		          named_map = new HashMap<String,Object>();
	              named_map.put("Label","Nascita");
		          named_map.put("Value",map.get("nascita").toString());
		          contentList.add(named_map);
		          
		          named_map = new HashMap<String,Object>();
	              named_map.put("Label","Sesso");
		          named_map.put("Value",map.get("sesso").toString());
		          contentList.add(named_map);
		          
		          final ImageView imgSfondo = (ImageView) findViewById(R.id.imgView);
		          
		          // The download runs on its own thread. The result is then posted to imgSfondo so
		          // the view is only changed on the UI thread.
		          new Thread(new Runnable() 
				  {
				   	public void run() 
				   	{ 
				   		
				   	 final Bitmap bitmap = Global.getSingleton().LoadFromUrl(map.get("foto").toString());
				   	 
						imgSfondo.post(new Runnable(){
			                public void run(){
			                	imgSfondo.setImageBitmap(bitmap);
			                    
			                }
			                					    
				   	    });
				   	}
				 }).start();
		          
		          
	         }
	        
	        // Runs even when loading failed, so the list is bound, though it may be empty.
	        AggiornaLista();
	         
	   
		 
	    }

	}
	
	/**
	 * Builds a new SimpleAdapter over contentList on every call, mapping Label and Value to the
	 * two row views. The binder loads string data into ImageView targets through Universal Image
	 * Loader. For any other view it returns false, so SimpleAdapter's default binding sets the
	 * text.
	 */
	private void AggiornaLista()
	{
		ListView listView = getListView();

		 
		SimpleAdapter adapter = new SimpleAdapter(
                this, contentList,
                R.layout.elenco_profilo, new String[]{"Label", "Value"},
	            new int[]{R.id.txt_titolo, R.id.txt_valore});
		
		adapter.setViewBinder(new SimpleAdapter.ViewBinder()
		{
		    @Override
		    public boolean setViewValue(View view, Object data, String textRepresentation)
		    {
		        if((view instanceof ImageView) && (data instanceof String))
		        {
		            ImageView iv = (ImageView) view;
		            String uri = (String) data;
		            // Clearing the bitmap first stops a reused row from showing its old image
		            // while the new one loads.
		            iv.setImageBitmap(null);
		            ImageLoader.getInstance().displayImage(uri, iv);
		            return true;
		        }
		        else
		            return false;
		    }
		});
        
       listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
       
	}
	
	/**
	 * Posts param to update_user.php in profile mode or Insert_User.php in registration mode. A
	 * "1" result chains RemoteUpdateLocalDataTask. Other codes are mapped to messages, and "-1"
	 * means a missing user or an existing email depending on the mode.
	 */
	private class RemoteSendDataTask extends AsyncTask<Void, Void, Void> {
		
		boolean Esito,Offline;
		String ResultCode;
		
	    @Override
	    protected Void doInBackground(Void... params) {
	    	
	    	 JSONObject json = new JSONObject();
	    	 Esito=false;
	    	 ResultCode="";
	    	 
	    			 
	    	 String url="";
	    	
	    	 if(Profilo)
	    	 {
	    	    url = Global.Http_Address + "update_user.php";
	    	    // id_rif is added only for updates, and it is appended to the same list
	    	    // PreparaDati built.
	    	    param.add(new BasicNameValuePair("id_rif",String.valueOf(Global.Id_Utente_Rif)));
	    	 }
	    	 else
	    	 {
	    	 	url = Global.Http_Address + "Insert_User.php";		
	    	 }
	    	 
	         json = jParser.makeHttpRequest(url, "POST", param);
	         
	         try 
	         {
	        	 if (json == null) 
                 { 
         		 Offline =true;
                 }
	        	 
                 // If the request yields no usable JSON, the exception is caught and ResultCode
                 // stays empty, which leads to the generic failure message.
                 ResultCode = json.getString("success").toString();
                 
                 if (ResultCode.contentEquals("1")) 
                 { 
               	  Esito = true;
                 }            
             } 
	         catch (JSONException e) 
	         {
                 e.printStackTrace();
             }
             catch(Exception e) 
             {
                 e.printStackTrace();
             }
	        
	    	return null;
	    }

	    @Override
	    protected void onPreExecute() {
	    	
	        progressDialog = ProgressDialog.show(profilo_2.this, "",
	                "Registrazione in corso...", true);
	        super.onPreExecute();
	    }

	    @Override
	    protected void onProgressUpdate(Void... values) {
	        super.onProgressUpdate(values);
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	
	    	try
	    	{
	    		progressDialog.dismiss();
	    		
	    		if(Esito)
	    		{
	    			RemoteUpdateLocalDataTask G = new RemoteUpdateLocalDataTask();
				    G.execute();
	    		 
	    		}
	    		else
	    		{
	    			if(ResultCode.contentEquals("-1"))
	                {
	    				if(Profilo)
	    	    		{
	    	    		 Global.getSingleton().Show_Message(profilo_2.this, "Utente non presente");
	    	    		}
	    	    		else
	    	    		{
	    	    		 Global.getSingleton().Show_Message(profilo_2.this, "Email già presente");
	    	    		}
	    		    
	                }
	    			else if(ResultCode.contentEquals("-2"))
	                {
	    				Global.getSingleton().Show_Message(profilo_2.this, "Username e password già presenti");
	                }
	    			else if(ResultCode.contentEquals("-3"))
	                {
	    				Global.getSingleton().Show_Message(profilo_2.this, "Numero di telefono già presente"); 
	                }
	    			else if(ResultCode.contentEquals("2"))
	                {
	    			      // Unlike the other errors, this code uses the activity's own dialog.
	    			      // Tapping it finishes the activity in profile mode or goes to login in
	    			      // registration mode.
	    			      Show_Message(profilo_2.this, "Errore in fase di registrazione foto");
	                }
	    			else
	    			{
	    				Global.getSingleton().Show_Message(profilo_2.this, "Registrazione fallita");   
	    			}
	    		}
	    		
	    	}
	    	catch(Exception ex){ex.printStackTrace();}
	    	
	    	
	    }

	}
	
	
	/**
	 * Queries get_user.php by the "telephone" value from the "auth" preferences and copies stato,
	 * id, sesso, giorni and foto into Global's static fields. With several items the last one
	 * wins. Esito is set on any "1" result, even with zero items.
	 */
	private class RemoteUpdateLocalDataTask extends AsyncTask<Void, Void, Void> {
		
	    boolean Esito,Offline;
		@Override
	    protected Void doInBackground(Void... params) {
			
	    	 JSONArray jArray;
	    	 JSONObject json = new JSONObject();
	    	 List<NameValuePair> param = new ArrayList<NameValuePair>();
	    	 Esito = false;
	    	 Offline=false;
	    	 
	    	 SharedPreferences sharedPref = getSharedPreferences("auth", Context.MODE_PRIVATE);
	         String Telefono = sharedPref.getString("telephone", "");
	    	
	         String url = Global.Http_Address + "get_user.php";
	         param.add(new BasicNameValuePair("tel",Telefono));
	    	 
	         json = jParser.makeHttpRequest(url, "POST", param);
	    	 
	         try {
	        	 
	        	 
	        	 if (json == null) 
		         {
	        		 Offline =true;
		         }
	        	 
	             if (json.getString("success").toString().contentEquals("1")) {
	            	 
	            	 jArray = json.getJSONArray("items");
	            	 
                    for (int i = 0; i < jArray.length(); i++) {
                           JSONObject c = jArray.getJSONObject(i);
                            
                            // Details
                            Global.Stato_Utente= Integer.parseInt(c.getString("stato"));
                            // Global.Id_Utente is replaced here, so any later save from this
                            // activity sends the refreshed id.
                            Global.Id_Utente = Integer.parseInt(c.getString("id"));
                            Global.Sesso = c.getString("sesso");
                            Global.Giorni = Integer.valueOf(c.getString("giorni"));
                            Global.Foto= c.getString("foto");
	                }
                    
                    Esito = true;
	            	 
	           }
           
	           } catch (JSONException e) {
	               e.printStackTrace();
	           }
	           catch(Exception e) {
	               e.printStackTrace();
	           }
	    	
	      return null;
	    }
		
		@Override
	    protected void onPreExecute() {
	    	
	        progressDialog = ProgressDialog.show(profilo_2.this, "",
	                "Aggiornamento dati in corso...", true);
	        super.onPreExecute();
	    }

	    @Override
	    protected void onProgressUpdate(Void... values) {
	        super.onProgressUpdate(values);
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    
	    	progressDialog.dismiss();
	    			    
		    // In profile mode the username is stored as typed and the password is stored
		    // encrypted. These are the forms RemoteGetData's onPostExecute reads back. In
		    // registration mode nothing is stored here.
		    if(Profilo)
		    {
		    	
		    	 SharedPreferences sharedPref = getSharedPreferences("auth", Context.MODE_PRIVATE);
	         	 SharedPreferences.Editor editor = sharedPref.edit();
	         	 
		    	for (int i = 0; i < contentList.size(); i++) 
				{
					HashMap<String,Object> obj_map = contentList.get(i);
					
					if(obj_map.get("Label").toString().equals("Username"))
					{
					  editor.putString("username",obj_map.get("Value").toString());
					}
					
					if(obj_map.get("Label").toString().equals("Password"))
					{
					 editor.putString("password",Global.getSingleton().Encrypt(obj_map.get("Value").toString()));
					}
					
					
			    }
		    	
		    	
	    		// commit writes synchronously on the UI thread before the success dialog is shown.
	    		editor.commit();
	    	  
		    }
		   
		    // The success message is shown whether or not this refresh succeeded, since Esito is
		    // not checked here.
		    Show_Message(profilo_2.this, "Registrazione avvenuta con successo");
	    	
	    }

	}
		
}
