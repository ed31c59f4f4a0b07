/*
 * An activity that shows the stored account credentials and lets the user update them, log out or
 * delete the account. onCreate fills the fields from the "auth" preferences and Global.Email, and
 * starts a one-second Timer that mirrors Global.UnreadMsg into a badge; onStop cancels that Timer
 * and onRestart starts a new one. Saving goes from PreparaDati, which validates the fields and
 * builds the shared param list, to RemoteSendDataTask, which posts that list. Logout and deletion
 * first show a confirmation dialog, then call the server and, on success, clear the stored
 * credentials and open login. Both tasks share the progressDialog field.
 */
package com.prilarex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class account extends AppCompatActivity {

	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();
	/**
	 * Each task's onPreExecute assigns this dialog and its onPostExecute dismisses it.
	 */
	private Dialog progressDialog;

	/**
	 * Null means no refresh is scheduled, and show_badge relies on that to avoid starting a second
	 * timer.
	 */
	private Timer badgeRenew;

	/**
	 * Cancelling stops badge updates while the activity is hidden. Nulling the field matters
	 * because a cancelled Timer cannot be rescheduled, so show_badge must build a new one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (badgeRenew != null) {
			badgeRenew.cancel();
			badgeRenew = null;
		}
	}

	/**
	 * onRestart follows onStop, so the badge timer cancelled there is recreated here. onCreate
	 * handles the first start.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		show_badge((TextView) findViewById(R.id.badge));
	}

	/**
	 * Schedules a tick with no initial delay and then every 1000 ms. A call made while a timer
	 * already exists does nothing.
	 */
	private void show_badge(final TextView badge) {
		
		if (badgeRenew == null)
		{		
			badgeRenew = new Timer();
			badgeRenew.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() 
				{
					// Each tick hands off to the AsyncTask executor and then to the UI thread,
					// because the badge view may only be changed on the UI thread.
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() 
						{
							try 
							{
								runOnUiThread(new Runnable() {
									  public void run() {
											// A count of zero hides the badge; INVISIBLE keeps its
											// layout space. A count of 3 shows "3".
											if(Global.UnreadMsg == 0)
											{
												badge.setText("0");
												badge.setVisibility(View.INVISIBLE);
											}
											else
											{
												badge.setText(String.format("%d", Global.UnreadMsg));
												badge.setVisibility(View.VISIBLE);
											}
								      }
								   });
							} catch (Exception e) {
								
							}
						}
					}); 
				}
			}, 0, 1000);
		}
	}
	
	
	public void Back(View view) {
		finish();
	}
	
	/**
	 * Opens show_pdf and passes the document address in the "filename" extra.
	 */
	public void CGU(View v)
	{
		Intent intent = new Intent(this,show_pdf.class);
		intent.putExtra("filename", "http://www.docs-host.example/app/Folder/CGU.pdf");
		startActivity(intent);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);	
		
	    // Recupera valori preferenze utente
	    SharedPreferences prefs = getSharedPreferences("auth", Context.MODE_PRIVATE);
	    String username = prefs.getString("username", "");
	    // The password is stored encrypted (RemoteSendDataTask.onPostExecute writes Encrypt of the
	    // field), so it is decrypted here before being shown.
	    String password = Global.getSingleton().Decrypt(prefs.getString("password", ""));	

	    Global.getSingleton().WriteEdit(findViewById(R.id.txt_user), username);
	    Global.getSingleton().WriteEdit(findViewById(R.id.txt_pass), password);
	    Global.getSingleton().WriteEdit(findViewById(R.id.txt_mail), Global.Email);
	    
		show_badge((TextView) findViewById(R.id.badge));
		
	}

	public void Lista_Chat(View view) {
		// Only registered users may open the chat list; others see a message. CLEAR_TOP plus
		// finish() means this activity does not stay on the back stack.
		if(Global.Registered == true)
		{
			Intent intent = new Intent(this,lista_chat.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(intent);
			finish();		
		}
		else
		{
			Global.getSingleton().Show_Message(this, "Effettuate la registrazione per accedere alle funzionalità complete");
		}
	}

	public void Profilo(View view) {
		// Same registration gate and stack handling as Lista_Chat.
		if(Global.Registered == true)
		{
			Intent intent = new Intent(this,profilo.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(intent);
			finish();		
		}
		else
		{
			Global.getSingleton().Show_Message(this, "Effettuate la registrazione per accedere alle funzionalità complete");
		}
	}	
	
	public void Main(View view) {
		Intent intent = new Intent(this,menu_cliente.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent);
		finish();		
	}
	
	public void Options(View view) {
		Intent intent = new Intent(this,options.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent);
		finish();		
	}
	
	public void Logout(View v)
	{
		// Only opens the confirmation dialog; nothing is sent until the user confirms.
		Request_Logout_Message(this,"Sei sicuro di voler uscire?");
	}
	
	/**
	 * Builds a full-screen dialog from R.layout.custom with the message and yes/no buttons. Yes
	 * posts id_rif to set_logout.php; no just closes the dialog.
	 */
	private void Request_Logout_Message(Context context, String text)
	{
		final Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		final Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		
		final Dialog dialog = new Dialog(context,android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		
		LayoutInflater inflater;
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout.LayoutParams starting_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		starting_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		dialog.setContentView(inflater.inflate(R.layout.custom, null),starting_layout);
		dialog.setTitle("Amoria");
		Window window = dialog.getWindow();
		window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		// Clearing the dim and using a transparent background leave only the custom layout visible
		// over the activity.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		final TextView messaggio = (TextView) dialog.findViewById(R.id.text);
		final TextView si = (TextView) dialog.findViewById(R.id.btn_si);
		final TextView no = (TextView) dialog.findViewById(R.id.btn_no);
		messaggio.setText(text);
		
		
		// The fade-out starts at once, while the network call runs off the UI thread.
		si.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((ViewGroup)dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(out);

		    // Operazione dispendiosa - non bloccare il thread della GUI
			AsyncTask.execute(new Runnable() {
			    @Override
			    public void run() 
			    {		    	
			    	try 
			    	{
						JSONObject json = new JSONObject();
						
						// Building Parameters
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						String _url = Global.Http_Address+"set_logout.php";
						params.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));  

						try
						{
							// getting JSON Object
							json = jParser.makeHttpRequest(_url,"POST", params);
							// The server's "success" value is compared as the string "1". Any
							// other value, or any exception, shows the error message and leaves
							// the stored credentials as they were.
							if(json.getString("success").contentEquals("1"))
							{
							    // Salva preferenza utente 
							    SharedPreferences prefs;
								// Credentials are cleared by overwriting them with empty strings.
								// commit() writes synchronously, which is acceptable on this
								// background thread.
								prefs = getSharedPreferences("auth", Context.MODE_PRIVATE);
						 		Editor editor = prefs.edit();
						 		editor.putString("username","");		
								editor.putString("password","");	
								editor.putString("telephone","");
						 		editor.commit();
						 		
							    // Inizializzo informazioni utente
								Global.Id_Utente=0;
								Global.Id_Utente_Rif=0;

								// The Handler is created inside runOnUiThread, so it posts to the
								// main looper. The 500 ms delay lets the fade-out finish before
								// login opens and the dialog closes.
								runOnUiThread(new Runnable() {
									  public void run() {

											// Torna al login dopo l'animazione
											new Handler().postDelayed(new Runnable() { 
												@Override 
												public void run() {
													Intent intent = new Intent(account.this,login.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
													startActivity(intent);
													dialog.dismiss();
												}
											}, 500);
											
								      }
								   });
							}
							else
							{
				    			Global.getSingleton().Show_Message(account.this,"Si è verificato un errore in fase di logout");
				    			dialog.dismiss();				
							}
						}
						catch (Exception e)
						{
			    			Global.getSingleton().Show_Message(account.this,"Si è verificato un errore in fase di logout");
			    			dialog.dismiss();			
						}
					} 
			    	catch (Exception e1) 
			    	{
		    			Global.getSingleton().Show_Message(account.this,"Si è verificato un errore in fase di logout");
		    			dialog.dismiss();				}
			    }
			});	        
		}});
		
		
		no.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}});
		
		dialog.show();
		((ViewGroup)dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(in);
	}
	
	public void delete(View view)
	{
		// Like Logout, this only asks for confirmation first.
		Request_Delete_Message(this,"Attenzione! Confermi l'eliminazione totale di tutti i tuoi dati e la rimozione dell'account?");
	}
	
	private void Request_Delete_Message(Context context, String text)
	{
		final Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		final Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		
		final Dialog dialog = new Dialog(context,android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		
		LayoutInflater inflater;
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout.LayoutParams starting_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		starting_layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		dialog.setContentView(inflater.inflate(R.layout.custom, null),starting_layout);
		dialog.setTitle("Amoria");
		Window window = dialog.getWindow();
		window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		final TextView messaggio = (TextView) dialog.findViewById(R.id.text);
		final TextView btn_si = (TextView) dialog.findViewById(R.id.btn_si);
		final TextView btn_no = (TextView) dialog.findViewById(R.id.btn_no);
		messaggio.setText(text);
		
		btn_si.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((ViewGroup)dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(out);
			// Waits 500 ms for the fade-out, then starts the delete task, which shows its own
			// progress dialog, and dismisses the confirmation.
			new Handler().postDelayed(new Runnable() { 
				@Override 
				public void run() {
					new RemoteDeleteUserTask().execute();
					dialog.dismiss();
				}
			}, 500);
		}});
		
		
		btn_no.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}});
		
		dialog.show();
		((ViewGroup)dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(in);		
	}
	
	
	// Testa se una mail e' valida
	public static boolean isValidEmail(CharSequence target) 
	{
	    // Null or empty input returns false because TextUtils.isEmpty checks both; anything else
	    // must fully match Patterns.EMAIL_ADDRESS.
	    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}	

	// Cripta i dati da inviare
	List<NameValuePair> param;
	/**
	 * Rebuilds param on every call, so RemoteSendDataTask always sends the latest submission. All
	 * three fields must be non-empty, and a non-empty email must be valid or the method returns
	 * early. For example, with user and pass filled and email empty, Requisiti is 2 and the
	 * "complete all fields" message is shown.
	 */
	public void PreparaDati(View view)
	{
		// Inizializzo lista parametri
		param = new ArrayList<NameValuePair>();					
		
	    // Controlla la validità dei dati inseriti
		int Requisiti = 0;
		
		if(Global.getSingleton().Read(findViewById(R.id.txt_mail)).length()>0)
		{
			if(!isValidEmail(Global.getSingleton().Read(findViewById(R.id.txt_mail))))
			{
				Global.getSingleton().Show_Message(this,"Campo email non valido");
				return;
			}	
			
			Requisiti++;
		}
		
		if(Global.getSingleton().Read(findViewById(R.id.txt_user)).length()>0)
		{
			Requisiti++;
		}
		
		
		if(Global.getSingleton().Read(findViewById(R.id.txt_pass)).length()>0)
		{
			Requisiti++;
		}

		if(Requisiti == 3)
		{
			try
			{
				// user, pass and mail are encrypted through Global; id goes as a plain number. If
				// encryption throws, the task is not started.
				param.add(new BasicNameValuePair("user", Global.getSingleton().Encrypt(Global.getSingleton().Read(findViewById(R.id.txt_user)))));  
				param.add(new BasicNameValuePair("pass", Global.getSingleton().Encrypt(Global.getSingleton().Read(findViewById(R.id.txt_pass)))));
				param.add(new BasicNameValuePair("mail", Global.getSingleton().Encrypt(Global.getSingleton().Read(findViewById(R.id.txt_mail)))));
				param.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente)));
				new RemoteSendDataTask().execute();
			}
			catch (Exception e) 
			{
				Global.getSingleton().Show_Message(this,"Si è verificato un errore durante la compilazione dei dati");
			} 
		}
		else
		{
			Global.getSingleton().Show_Message(this,"Completare tutti i campi obbligatori");
		}       
	}
	
	/**
	 * Posts param to set_account.php. The call succeeds only when "success" equals the string
	 * "true"; any other ResultCode is mapped to a message in onPostExecute.
	 */
	private class RemoteSendDataTask extends AsyncTask <Void,Void,Void>{
		boolean Offline;
		boolean Esito;
		String ResultCode;

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			JSONObject json = new JSONObject();
			
			// Reset on each run so that a failed request reports as a failure.
			Esito=false;
			ResultCode="";
			String _url = Global.Http_Address+"set_account.php";
			
			// getting JSON Object
			json = jParser.makeHttpRequest(_url,"POST", param);
			
			try {
				if(json==null)
				{
					Offline=true;
				}									
				
				// A missing or unreadable response ends in the catch blocks with Esito false and
				// ResultCode empty, which leads to the generic failure message.
				ResultCode = json.getString("success").toString();
			
				if (ResultCode.contentEquals("true"))
				{   
					Esito=true;   
				}

			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate because the task reports no progress.
			progressDialog = ProgressDialog.show(account.this,"", "Registrazione in corso...", true);
			super.onPreExecute();
		}

		@Override 
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override 
		protected void onPostExecute(Void result) 
		{
			try 
			{
				// Chiude la progress dialog    
				progressDialog.dismiss();

				// On success the email goes into Global.Email, and the username plus the encrypted
				// password go into "auth", the same keys onCreate reads back.
				if(Esito)
				{
					Global.getSingleton().Show_Message(account.this,"Registrazione avvenuta con successo");
					Global.Email = Global.getSingleton().Read(findViewById(R.id.txt_mail));
					Editor editor = getSharedPreferences("auth", Context.MODE_PRIVATE).edit();
					editor.putString("username", Global.getSingleton().Read(findViewById(R.id.txt_user)));
					editor.putString("password", Global.getSingleton().Encrypt(Global.getSingleton().Read(findViewById(R.id.txt_pass))));
					editor.commit();
				}
				else
				{
					// Known codes: "-1" email taken, "-2" username/password taken, "-3" phone
					// taken, "2" photo error. Any other value gets the generic message.
					if(ResultCode.contentEquals("-1"))
					{
						Global.getSingleton().Show_Message(account.this,"Email già presente");
					}
					else if(ResultCode.contentEquals("-2"))
					{
						Global.getSingleton().Show_Message(account.this,"Username e password già presenti");
					}		
					else if(ResultCode.contentEquals("-3"))
					{
						Global.getSingleton().Show_Message(account.this,"Numero di telefono già presente");
					}				
					else if(ResultCode.contentEquals("2"))
					{
						Global.getSingleton().Show_Message(account.this,"Errore in fase di registrazione foto");
					}				
					else
					{
						Global.getSingleton().Show_Message(account.this,"Registrazione fallita");
					}
				}
	        } 
	        catch (Exception e) 
	        {
	        	e.printStackTrace();    
	        }
		}
	}
	
	/**
	 * Posts id and id_rif to delete_user.php. Unlike the save task, success here is the string
	 * "1".
	 */
	private class RemoteDeleteUserTask extends AsyncTask <Void,Void,Void>{
		boolean Offline;
		boolean Esito;
		String ResultCode;

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			JSONObject json = new JSONObject();
			
			// Building Parameters
			List<NameValuePair> param = new ArrayList<NameValuePair>();					
		    
			Esito=false;
			ResultCode="";
			
			String _url = Global.Http_Address+"delete_user.php";
			
			param.add(new BasicNameValuePair("id", String.valueOf(Global.Id_Utente)));        
			param.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));      
			
			// getting JSON Object
			json = jParser.makeHttpRequest(_url,"POST", param);
			
			try {
				if(json==null)
				{
					Offline=true;
				}									
				
				ResultCode = json.getString("success").toString();
			
				if (ResultCode.contentEquals("1"))
				{   
					Esito=true;   
				}

			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(account.this,"", "Eliminazione in corso...", true);
			super.onPreExecute();
		}

		@Override 
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override 
		protected void onPostExecute(Void result) 
		{
			try 
			{
				// Chiude la progress dialog    
				progressDialog.dismiss();

				// onPostExecute runs on the UI thread, so the Handler below posts to the main
				// looper. Success clears the stored credentials, resets Global.Id_Utente and opens
				// login after 500 ms.
				if(Esito)
				{
					// Salva preferenza utente 
				    SharedPreferences prefs;
					prefs = getSharedPreferences("auth", Context.MODE_PRIVATE);
			 		Editor editor = prefs.edit();
			 		editor.putString("username","");		
					editor.putString("password","");	
					editor.putString("telephone","");
			 		editor.commit();
			 		
				    // Inizializzo informazioni utente
					Global.Id_Utente=0;
					
					new Handler().postDelayed(new Runnable() { 
						@Override 
						public void run() {
							Intent intent = new Intent(account.this,login.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
							startActivity(intent);
						}
					}, 500);
				
				}
				else
				{
					Global.getSingleton().Show_Message(account.this,"Errore in fase di eliminazione utente");
				}
	        } 
	        catch (Exception e) 
	        {
	        	e.printStackTrace();    
	        }
		}
	}
}
