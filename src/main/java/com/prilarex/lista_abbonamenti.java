/*
 * Loads the list of subscription packages from the server, shows them in a two-column grid, and
 * starts the payment screen for the tapped package. When payment returns, the result is checked
 * and, on a successful "stripe" payment, the purchase is recorded on the server; the saved
 * customer id is also pushed to the user's record. State is shared through fields: RemoteDataTask
 * fills contentList_Total off the UI thread and swaps it into contentList when done, the grid tap
 * sets Sub_Id and RecordSelect, and onActivityResult sets PayResult before RemoteUpdateTask reads
 * it. A one-second timer mirrors Global.UnreadMsg into the badge while the screen is visible.
 */
package com.prilarex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class lista_abbonamenti extends AppCompatActivity {
	/**
	 * Shared by the background tasks, each of which overwrites it with its own endpoint before its
	 * request; CGU uses a local of the same name instead.
	 */
	private static String url = "";
	/**
	 * Grid position of the last tapped package, written in the item click handler.
	 */
	int CellSelection;

	/**
	 * contentList backs the grid; contentList_Total is rebuilt by the tasks and only assigned to
	 * contentList in RemoteDataTask.onPostExecute, so the grid is never bound to a list still
	 * being filled.
	 */
	ArrayList<HashMap<String, Object>> contentList;
	ArrayList<HashMap<String, Object>> contentList_Total;
	/**
	 * Sub_Id and RecordSelect are set on a grid tap and read after the payment screen returns;
	 * PayResult is the payment feedback map plus a composed "id" entry.
	 */
	private int Sub_Id;
	private HashMap<String, Object> RecordSelect;
	private HashMap<String, Object> PayResult;
	private String Type;
	private Dialog progressDialog;
	private String Id_Shop;	private GridView simpleGrid;	int screenHeight;
	int screenWidth;
	ListView lv;
	/**
	 * The one badge timer; null means none is running, which show_badge relies on to avoid
	 * stacking timers.
	 */
	private Timer badgeRenew;
	/**
	 * One parser instance used by all three tasks.
	 */
	JSONParser jParser = new JSONParser();


	@Override
	protected void onStop() {
		// Cancelling here and nulling the field lets onRestart start a fresh timer through
		// show_badge; otherwise ticks keep posting badge updates while the screen is hidden.
		super.onStop();
		if (badgeRenew != null) {
			badgeRenew.cancel();
			badgeRenew=null;

		}

	}
	/**
	 * Starts immediately and repeats every 1000 ms; each tick hops to the AsyncTask executor and
	 * then back to the UI thread, because only the UI thread may change the badge view.
	 */
	private void show_badge(final TextView badge) {
		if (badgeRenew  == null) {
			badgeRenew = new Timer();
			badgeRenew.scheduleAtFixedRate( new TimerTask() {
				@Override
				public void run() {
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							try {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Zero hides the badge, any other count shows it, e.g.
										// UnreadMsg 3 gives a visible "3".
										if (Global.UnreadMsg == 0) {
											badge.setText("0");
											badge.setVisibility(View.INVISIBLE);
										} else {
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
	public void Lista_Chat(View v) {
		// Unregistered users get a message and stay here; registered users go to the chat list and
		// this screen is closed.
		if (Global.Registered) {
			Intent ChatActivity = new Intent(this, lista_chat.class);
			ChatActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(ChatActivity);
			finish();
		} else {
			Global.getSingleton().Show_Message(lista_abbonamenti.this, "Effettuate la registrazione per accedere alle funzionalità complete");
		}

	}

	public void Profilo(View v) {
		if (Global.Registered) {
			Intent ProfiloActivity = new Intent(this, profilo.class);
			ProfiloActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(ProfiloActivity);
			finish();
		} else {
			Global.getSingleton().Show_Message(lista_abbonamenti.this, "Effettuate la registrazione per accedere alle funzionalità complete");
		}

	}

	public void Main(View v) {
		// No registration check, unlike the chat and profile handlers.
		Intent mainActivity = new Intent(this, menu_cliente.class);
		mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainActivity);
		finish();
	}

	public void Options(View v) {
		Intent optionsActivity = new Intent(this, options.class);
		optionsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(optionsActivity);
		finish();
	}

	public void CGU(View v) {
		// Passes the PDF address as the "filename" extra and does not finish, so Back returns
		// here.
		Intent CGU = new Intent(this, show_pdf.class);
		String url = "http://www.sample-host.example/app/Folder/CGU.pdf";
		CGU.putExtra("filename",url);
		startActivity(CGU);
	}
	/**
	 * Full-screen transparent dialog on layout custom_2; variant 2 swaps the background image to
	 * base_verde, and a tap anywhere on the layout fades it out, dismisses it and finishes the
	 * activity.
	 */
	private void Show_Message(final Context c, String Messaggio, final int variant) {
		final Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		final Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		final Dialog dialog = new Dialog(c, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		final LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		dialog.setContentView(inflater.inflate(R.layout.custom_2, null), params);
		dialog.setTitle("Lo-Ver");
		Window window = dialog.getWindow();
		window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Without dimming, the screen behind stays visible through the transparent background.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));

		// set values for custom dialog components - text, image and button
		if (variant == 2) {
			ImageView Fondo = (ImageView) dialog.findViewById(R.id.imageFondo);
			Fondo.setBackgroundResource(R.drawable.base_verde);
		}
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(Messaggio);

		RelativeLayout relativelayout = (RelativeLayout) dialog.findViewById(R.id.Layout);
		relativelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup container = (ViewGroup) dialog.getWindow().getDecorView();
				View dialogView = container.getChildAt(0);
				// Dismiss follows at once rather than waiting for the fade-out to finish.
				dialogView.startAnimation(out);
				dialog.dismiss();
				finish();
			}
		});

		dialog.show();
		// The decor view is read after show(), when the dialog window has its content.
		ViewGroup container = (ViewGroup) dialog.getWindow().getDecorView();
		View dialogView = container.getChildAt(0);
		dialogView.startAnimation(in);	}
	/**
	 * Order: layout, screen size for the grid column width, tap handler, then the async list
	 * fetch, the background image load and the badge timer, none of which block this method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_abbonamenti);
		contentList = new ArrayList<HashMap<String, Object>>();
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) (getApplicationContext().getSystemService(Context.WINDOW_SERVICE)))
				.getDefaultDisplay().getMetrics(dm);
		// Used by Aggiorna_Lista2, which sets each grid column to half this width.
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		simpleGrid = (GridView) findViewById(R.id.simpleGridView); // init GridView
		simpleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				// i indexes contentList, the same list the adapter was built from, and the keys
				// read below are the ones RemoteDataTask fills; request code 1 is matched in
				// onActivityResult.
				HashMap<String, Object> abbonamento = contentList.get(i);
				CellSelection = i;
				// The id arrives as a string; a non-numeric value throws NumberFormatException
				// here.
				Sub_Id = Integer.valueOf(abbonamento.get("ID").toString());
				RecordSelect = abbonamento;
				Intent pagamento = new Intent(getApplicationContext(), pagamento.class);
				pagamento.putExtra("Descrizione",RecordSelect.get("DESCRIZIONE").toString());
				pagamento.putExtra("Costo",RecordSelect.get("PREZZO").toString());
				pagamento.putExtra("Giorni",RecordSelect.get("GIORNI").toString());
				pagamento.putExtra("productId",RecordSelect.get("PRODUCT_ID").toString());
				startActivityForResult(pagamento, 1);
			}
		});

		// The grid stays empty until the task's onPostExecute binds the results.
		new RemoteDataTask().execute();

		final ImageView imgSfondo = (ImageView) findViewById(R.id.imgView);

		// LoadFromUrl runs on a plain thread because it does network work; the bitmap is posted
		// back so the view is set on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bmp = Global.getSingleton().LoadFromUrl(Global.Foto);
				imgSfondo.post(new Runnable() {
					public void run() {
						imgSfondo.setImageBitmap(bmp);
					}
				});
			}
		}).start();
		show_badge((TextView)findViewById(R.id.badge));
	}

	@Override
	protected void onRestart() {
		// onCreate is not repeated when returning from a stopped state, so the badge timer
		// cancelled in onStop is restarted and the list is fetched again.
		super.onRestart();
		show_badge((TextView) findViewById(R.id.badge));
		new RemoteDataTask().execute();
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == RESULT_OK) && (requestCode == 1)) {
			try {
				HashMap<String,Object> map =( HashMap<String,Object>) data.getSerializableExtra("feedback");
				if (!map.get("status").toString().equals("Ko")) {
					if (map.get("pay").toString().equals("stripe") && (map.get("status").toString().equals("succeeded"))) {
						PayResult = map;
						String Id = String.format("%s - %s", map.get("client_secret").toString(), map.get("source").toString());
						PayResult.put("id", Id);
						new RemoteUpdateTask().execute();
					}
				} else {
					Global.getSingleton().Show_Message(lista_abbonamenti.this, "Pagamento non effettuato");
				}
				if (Global.customerId.length() > 0) {
					new lista_abbonamenti.RemoteSendDataTask().execute();
				}
			} catch(Exception e) {
				e.printStackTrace();

			}
		}
	}	private class RemoteSendDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Esito is true only when the server answers success "1"; Offline marks a null reply;
		 * ResultCode keeps the raw answer.
		 */
		boolean Esito;
		boolean Offline;
		String ResultCode;
		/**
		 * A field, so pairs accumulate across calls; an AsyncTask instance executes only once, so
		 * each task sends exactly the three pairs added below.
		 */
		List<NameValuePair> param = new ArrayList<NameValuePair>();

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject json;
			Esito = false;
			ResultCode = "";
			String url = String.format("%supdate_user2.php", Global.Http_Address);
			param.add(new BasicNameValuePair("id_rif", String.valueOf(Global.Id_Utente_Rif)));
			param.add(new BasicNameValuePair("campo", "stripeId"));
			param.add(new BasicNameValuePair("valore", Global.customerId));


			json = jParser.makeHttpRequest(url, "POST", param);
			try {
				if (json == null) {
					Offline = true;
				}
				// After a null reply getString throws, and the generic catch absorbs it, leaving
				// Esito false.
				ResultCode = json.getString("success").toString();
				if (ResultCode.contentEquals("1")) {
					Esito = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final Void unused) {
		}
	}
	/**
	 * Records the purchase via insert_abbonamento.php from Sub_Id and PayResult, which
	 * onActivityResult sets before execute; onPostExecute runs on the UI thread and, on success,
	 * refreshes global data with UpdateData before the message.
	 */
	private class RemoteUpdateTask extends AsyncTask<Void, Void, Void> {

		boolean Esito;

		@Override
		protected Void doInBackground(Void... params) {
			Esito = false;
			// Replacing contentList_Total does not touch the grid, which holds contentList, a
			// separate reference since the last swap.
			contentList_Total = new ArrayList<HashMap<String, Object>>();
			JSONObject json = new JSONObject();;

			List<NameValuePair> param = new ArrayList<NameValuePair>();
			url = String.format("%sinsert_abbonamento.php",Global.Http_Address);
			param.add(new BasicNameValuePair("id_utente", Integer.toString(Global.Id_Utente_Rif)));
			param.add(new BasicNameValuePair("id_sub", Integer.toString(Sub_Id)));
			param.add(new BasicNameValuePair("pay_type", PayResult.get("pay").toString()));
			param.add(new BasicNameValuePair("pay_id", PayResult.get("id").toString()));
			// "created" must be in the feedback map; if absent, toString throws and the catch
			// leaves Esito false.
			param.add(new BasicNameValuePair("pay_date", PayResult.get("created").toString()));

			json = jParser.makeHttpRequest(url, "POST", param);
			try {
				String ResultCode = json.getString("success").toString();
				if (ResultCode.contentEquals("1")) {
					Esito = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final Void unused) {
			if (Esito) {
				Global.getSingleton().UpdateData();
				Global.getSingleton().Show_Message(lista_abbonamenti.this, "Pagamento effettuato con successo");
			} else {
				Global.getSingleton().Show_Message(lista_abbonamenti.this, "Errore in fase di acquisto pacchetto");
			}
		}
	}

	/**
	 * Fetches packages for tipo "ANDROID", turning each item into a map, with a progress dialog
	 * shown in onPreExecute and dismissed in onPostExecute.
	 */
	private class RemoteDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Starts true and becomes false only once the server reports success "1".
		 */
		boolean EmptyList;

		@Override
		protected Void doInBackground(Void... params) {
			EmptyList = true;
			contentList_Total = new ArrayList<HashMap<String, Object>>();
			JSONObject json = new JSONObject();;
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			url = String.format("%sget_abbonamenti.php",Global.Http_Address);
			param.add(new BasicNameValuePair("tipo", "ANDROID"));
			json = jParser.makeHttpRequest(url, "POST", param);
			try {
				if (json.getString("success").toString().contentEquals("1")) {
					EmptyList = false;
					JSONArray itemsArray = json.getJSONArray("items");
					// Keys ID, DESCRIZIONE, PREZZO, GIORNI and PRODUCT_ID feed the tap handler;
					// TESTO and FOTO feed the grid cells.
					for (int i=0; i<   itemsArray.length(); i++) {
						JSONObject obj = itemsArray.getJSONObject(i);
						HashMap<String, Object> abbonamento = new HashMap<String, Object>();
						abbonamento.put("ID", obj.getString("id"));
						abbonamento.put("GIORNI", obj.getString("giorni"));
						abbonamento.put("PREZZO", obj.getString("prezzo"));
						abbonamento.put("PREZZO_STRINGA", "€ " + obj.getString("prezzo"));
						abbonamento.put("FOTO", obj.getString("foto"));
						abbonamento.put("PRODUCT_ID", obj.getString("product_id"));
						abbonamento.put("PREFERITO", obj.getString("preferito"));
						abbonamento.put("COLORE", obj.getString("colore"));
						abbonamento.put("DESCRIZIONE", obj.getString("testo"));
						// Default black; a present colore is uppercased and "#FF" becomes "#",
						// e.g. "#ff336699" becomes "#FF336699" then "#336699".
						String Colore1 = "#000000";

						try {
							Colore1 = obj.getString("colore").toUpperCase();
							try {
								Colore1 = Colore1.replace("#FF","#");
							} catch (Exception e) {}
						} catch (Exception e) {}
						String Valore1 = "";
						// Under 360 days the label is days plus price, e.g. giorni "30", prezzo
						// "9.99" gives "30 Giorni a € 9.99"; 360 or more gives the unlimited
						// label. A non-numeric giorni throws, the outer catch ends the loop, and
						// items already added remain.
						if (Integer.valueOf(obj.getString("giorni")) < 360) {
							Valore1 = String.format("<font color=\"%s\">%s Giorni a € %s</font>", Colore1,
									obj.getString("giorni"), obj.getString("prezzo"));
						} else {
							Valore1 = String.format("<font color=\"%s\">Lo-ver Unlimited a € %s", Colore1,
									obj.getString("prezzo"));
						}
						abbonamento.put("TESTO", Valore1);
						contentList_Total.add(abbonamento);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Stored in the field so onPostExecute can dismiss it; shown indeterminate and with no
			// title.
			progressDialog = ProgressDialog.show(lista_abbonamenti.this, "", "Un attimo di pazienza.....",true);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final Void unused) {
			// Runs on the UI thread, so the swap and rebind cannot race the grid's own drawing.
			contentList = contentList_Total;
			Aggiorna_Lista2(contentList);
			progressDialog.dismiss();
		}
	}

	/**
	 * Binds TESTO to txt_testo and FOTO to img_bottone with columns half the screen width, e.g.
	 * 1080 px gives 540. Image URLs load on a new thread, falling back to base_bottone when the
	 * bitmap is null; text is parsed as HTML so the font color shows. Returning false hands other
	 * cases to SimpleAdapter's default binding; any exception is swallowed and the grid keeps its
	 * old adapter.
	 */
	void Aggiorna_Lista2(ArrayList<HashMap<String, Object>> contentList) {
		try {
			simpleGrid.setFocusable(false);
			simpleGrid.setColumnWidth(screenWidth/2);
			SimpleAdapter adapter = new SimpleAdapter(
					this,
					contentList, // List of HashMaps
					R.layout.elenco_abbonamenti_new,
					new String[]{"TESTO","FOTO"}, // Keys in the HashMaps
					new int[]{R.id.txt_testo, R.id.img_bottone}); // Views in the cell layout
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				public boolean setViewValue(View view, Object data, String textRepresentation)
					{
					if ((view instanceof ImageView) & (data instanceof String)) {
						final ImageView iv = (ImageView) view;
						final String Url = (String) data;
						new Thread(new Runnable() {
							public void run() {
								final Bitmap bmp = Global.getSingleton().LoadFromUrl(Url);
								iv.post(new Runnable() {
									public void run() {
										if (bmp == null) {
											Resources res = getResources();
											Bitmap immagine2 = BitmapFactory.decodeResource(res, R.drawable.base_bottone);
											iv.setImageBitmap(immagine2);
										} else {
											iv.setImageBitmap(bmp);
										}
									}
								});
							}
						}).start();
						return true;
					}else  if ((view instanceof TextView) & (data instanceof String)) {

						String stringa = (String) data;
						TextView textview = (TextView) view;
						textview.setText(Html.fromHtml(stringa));
						return true;
					} else {
						return false;
					}
				}
				});

			simpleGrid.setAdapter(adapter);
		} catch (Exception e) {
		}
	}

	void Aggiorna_Lista(ArrayList<HashMap<String, Object>> contentList) {
		// ListView variant with three keys; the image view in elenco_abbonamenti must be a
		// CircleImageView or the cast throws, and a null bitmap is set as is, with no fallback.
		ListView lv = (ListView) findViewById(R.id.list);

		SimpleAdapter adapter = new SimpleAdapter(
				this,
				contentList, // List of HashMaps
				R.layout.elenco_abbonamenti,
				new String[]{"TESTO", "PREZZO_STRINGA", "FOTO"}, // Keys in the HashMaps
				new int[]{R.id.txt_titolo, R.id.txt_prezzo, R.id.imgView}); // Views in the row layout
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation)
			{
				if ((view instanceof TextView) & (data instanceof String)) {
					// A "0" value hides the view instead of showing the count.
					if (view.getId() == R.id.txt_toread) {
						TextView tv = (TextView) view;
						String testo = (String) data;
						if (testo.equals("0")) {
							tv.setVisibility(View.INVISIBLE);
						} else {
							tv.setText(testo);
						}
					} else {
						TextView tv = (TextView) view;
						String testo = (String) data;
						tv.setText(testo);
					}
					return true;
				} else if ((view instanceof ImageView) & (data instanceof String)) {
					final CircleImageView iv = (CircleImageView) view;
					final String Url = (String) data;
					new Thread(new Runnable() {
						public void run() {
							final Bitmap bmp = Global.getSingleton().LoadFromUrl(Url);
							iv.post(new Runnable() {
								public void run() {
									iv.setImageBitmap(bmp);
								}
							});
						}
					}).start();
					return true;
				} else {
					return false;
				}
			}
		});

		lv.setAdapter(adapter);
		// Tells the freshly set adapter to redraw from contentList.
		adapter.notifyDataSetChanged();
	}

	public void Back(View view) {
		finish();
	}

	/**
	 * Yes/no dialog on layout custom: "no" only dismisses, while "yes" dismisses and opens payment
	 * from RecordSelect, which must already be set by a grid tap or the get calls throw. The
	 * description here comes from TESTO, the HTML label, rather than DESCRIZIONE.
	 */
	private void Show_Message(final Context c, String Messaggio) {
		final Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		final Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		final Dialog dialog = new Dialog(c, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
		final LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		dialog.setContentView(inflater.inflate(R.layout.custom, null), params);
		dialog.setTitle("Lo-Ver");
		Window window = dialog.getWindow();
		window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));

		// set values for custom dialog components - text, image and button
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(Messaggio);
		TextView btn_si = (TextView) dialog.findViewById(R.id.btn_si);
		TextView btn_no = (TextView) dialog.findViewById(R.id.btn_no);

		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup container = (ViewGroup) dialog.getWindow().getDecorView();
				View dialogView = container.getChildAt(0);
				dialogView.startAnimation(out);
				dialog.dismiss();
			}
		});
		btn_si.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup container = (ViewGroup) dialog.getWindow().getDecorView();
				View dialogView = container.getChildAt(0);
				dialogView.startAnimation(out);
				dialog.dismiss();
				Intent pagamento = new Intent(getApplicationContext(), pagamento.class);
				// Same extras and request code 1 as the grid tap, so the result takes the same
				// path through onActivityResult.
				pagamento.putExtra("Descrizione",RecordSelect.get("TESTO").toString());
				pagamento.putExtra("Costo",RecordSelect.get("PREZZO").toString());
				pagamento.putExtra("Giorni",RecordSelect.get("GIORNI").toString());
				pagamento.putExtra("productId",RecordSelect.get("PRODUCT_ID").toString());
				startActivityForResult(pagamento, 1);
			}
		});

		dialog.show();
		ViewGroup container = (ViewGroup) dialog.getWindow().getDecorView();
		View dialogView = container.getChildAt(0);
		dialogView.startAnimation(in);
	}

}
