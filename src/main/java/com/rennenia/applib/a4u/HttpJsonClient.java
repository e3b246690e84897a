/*
 * Sends an HTTP POST through Apache's DefaultHttpClient, reads the whole response body as text and
 * parses it into a JSONObject. fetchJson posts with no body, and postForm first attaches
 * URL-encoded form fields. After that both follow the same three steps: execute the request and
 * take the entity stream, read the stream into json, then parse json into jsonObject. The steps
 * hand data to each other through the shared fields is, json and jsonObject, so one instance holds
 * one call's state at a time.
 */
package com.rennenia.applib.a4u;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response state lives in fields, and each call clears what the last one left. If the request or
 * parsing fails, null is returned.
 */
public class HttpJsonClient {

    /**
     * Static, so every instance sends this same value as the http.useragent parameter on each
     * request.
     */
    private static String userAgent = "APPLIB/APPS 4 YOU";
    private InputStream is = null;
    private JSONObject jsonObject = null;
    /**
     * Stays empty when reading fails, which makes the later new JSONObject("") throw and the call
     * return null.
     */
    private String json = "";

    public JSONObject fetchJson(String url) {

        // Resetting jsonObject before the request means a failed parse returns null rather than
        // the previous call's object.
        json = "";
        jsonObject = null;
        // Making HTTP request
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(url);
            // Set on the client parameters before execute, so it applies to this request.
            httpClient.getParams().setParameter("http.useragent", userAgent);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Decoding as ISO-8859-1 maps each byte to one char. If is is null here, the
            // constructor throws, the catch below logs it and json stays empty.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators and each line gets "\n" back, so "{}" becomes
            // "{}\n", which JSONObject still accepts.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            json = sb.toString();
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        } finally {
            // Shutdown runs in finally and only after the stream is fully read, because it
            // releases the connection the stream reads from.
            httpClient.getConnectionManager().shutdown();
        }

        try {
            // Any text that is not a JSON object, including the empty string left by a failed
            // read, throws here and leaves jsonObject null.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        return jsonObject;

    }

    /**
     * Sends params[i]=values[i] pairs as the form body. values needs at least params.length
     * entries; a shorter array throws ArrayIndexOutOfBoundsException out of this method, since the
     * try below catches only I/O-related exceptions.
     */
    public JSONObject postForm(String url, String[] params, String[] values) {

        json = "";
        jsonObject = null;
        // Making HTTP request
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(url);
            httpClient.getParams().setParameter("http.useragent", userAgent);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(params.length);

            for(int x = 0; x<params.length; x++){
                nameValuePairs.add(new BasicNameValuePair(params[x], values[x]));
            }

            // Fields are percent-encoded as UTF-8, while the reply below is decoded as ISO-8859-1.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Same read, shutdown and parse sequence as fetchJson.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            json = sb.toString();
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        return jsonObject;

    }
}
