/*
 * Asks a remote endpoint at app start whether the app may keep running. The Application's onCreate
 * records the instance, sets the endpoint and app id, and starts RemoteSendDataTask. The task
 * posts the id in the background, and onPostExecute ends the whole process unless the reply
 * reports success with a status other than "0".
 */
package com.prilarex;

import android.app.Application;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class security extends Application {

    /**
     * Set in onCreate, so it is null until the Application has been created.
     */
    private static security singleton;
    private static String Http_Address;
    private static String Uuid;
    public static security getSingleton(){
        return singleton;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        Http_Address = "http://app-check.example/php5/check.php";
        Uuid = "APP_ID_PLACEHOLDER";

        new RemoteSendDataTask().execute();
    }
    /***********************************************************************************************
     *
     *   RemoteSendDataTask
     *
     **********************************************************************************************/
    private class RemoteSendDataTask extends AsyncTask<Void, Void, Void> {

        JSONParser jParser = new JSONParser();
        boolean Esito;
        boolean Offline;
        String  ResultCode;
        String Status;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... Void) {
            JSONObject json= new JSONObject();
            Esito = false;
            ResultCode="";

            String url = Http_Address;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id_app", Uuid));

            json = jParser.makeHttpRequest(url, "POST" ,params );
            // With a null reply, Offline is set and then json.getString throws. The generic catch
            // takes that exception and Esito stays false.
            try {
                if (json==null) {
                    Offline = true;
                }
                ResultCode = json.getString("success").toString();
                // Only a success value of exactly "1" marks the check as passed and reads the
                // status.
                if (ResultCode.contentEquals("1")) {
                    Esito = true;
                    Status = json.getString("status").toString();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Kills the process when the server answered "1" with status "0". It also kills it
                // when the check did not pass, so a reply without success "1", or no reply at all,
                // ends the app.
                if (Esito) {
                    if (Status.equals("0")) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }
}
