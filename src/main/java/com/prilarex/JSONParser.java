package com.prilarex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends the fields to a page of the back end, form-encoded in UTF-8: in the body with "POST", in
 * the query with "GET". Returns the answer as a JSONObject, or null when there is no answer or it
 * is not JSON.
 */
public class JSONParser {

    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            StringBuilder query = new StringBuilder();
            for (NameValuePair param : params) {
                if (query.length() > 0) query.append("&");
                query.append(URLEncoder.encode(param.getName(), "UTF-8")).append("=");
                query.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            boolean post = method.equals("POST");
            HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(query.toString().getBytes("UTF-8"));
                os.close();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append("\n");
            }
            reader.close();
            conn.disconnect();
            return new JSONObject(body.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
