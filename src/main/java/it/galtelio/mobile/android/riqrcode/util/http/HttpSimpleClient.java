/*
 * Sends HTTP POST and GET requests through Apache HttpClient, building a fresh DefaultHttpClient
 * on every call, so no connection or cookie state carries over between requests. The shorter
 * overloads pass a null AuthScope and null credentials to the full versions. Each request uses the
 * caller's headers or, when the list is null, default headers. When an AuthScope is given,
 * credentials are registered before the request runs. POST returns whatever the caller's
 * ResponseHandler produces, while GET reads the whole body into a String through
 * httpResponseToString.
 */
package it.galtelio.mobile.android.riqrcode.util.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class HttpSimpleClient
{
	/**
	 * Created lazily on the first call to instance(). The class has no other state.
	 */
	private static HttpSimpleClient instance;
	private static final String TAG = "HttpSimpleClient";
	
	private HttpSimpleClient() {}
	
	public static HttpSimpleClient instance(){
		if (instance==null)
		{
			instance = new HttpSimpleClient();
		}
		return instance;	
	}


	/**
	 * Overload without authentication, delegating with a null AuthScope and null credentials.
	 */
	public <T>T post( URL url, List<NameValuePair> header, List<NameValuePair> params, 
			ResponseHandler<T> bodyHandler) throws IOException
	{
		return post(url, header, params, bodyHandler, null, null);
	}
	
	
	public <T>T post( URL url, List<NameValuePair> header, List<NameValuePair> params, 
			ResponseHandler<T> bodyHandler, AuthScope authScope, UsernamePasswordCredentials credentials) throws IOException
	{		
		HttpClient session = new DefaultHttpClient();
		HttpPost post	= new HttpPost(url.toString());
		
		// A non-null header list replaces the defaults entirely, so Content-Type is set only if
		// the list contains it. setHeader replaces by name, so a later duplicate wins. An empty
		// list leaves the request with no headers.
		if (header!=null )
		{
			for (NameValuePair h : header)
			{
				post.setHeader(h.getName(), h.getValue());
			}
			Log.d(TAG, "Aggiunti header: " + header.size());
		}
		else
		{
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			Log.d(TAG, "Aggiunti header di defautl");
		}
		
		// Params are form-encoded as UTF-8, e.g. [(a,"1"),(b,"x y")] becomes the body a=1&b=x+y.
		// With null params the POST has no body.
		if ( params!= null )
		{
				post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				Log.d(TAG, "Aggiunti parametri: " + params.size());
		}
		
		// Credentials are registered only when a scope is given. The cast works because
		// DefaultHttpClient extends AbstractHttpClient.
		if (authScope!=null)
		{
			if (credentials!=null)
			{			
				((AbstractHttpClient)session).getCredentialsProvider().setCredentials(authScope, credentials);
			}
			else 
			{
				((AbstractHttpClient)session).getCredentialsProvider().setCredentials(authScope, null);
			}
			Log.d(TAG, "Impostato Proxy per la connessione");
		}
		// The handler turns the response into the result, and HttpClient releases the entity once
		// the handler returns.
		return session.execute(post, bodyHandler);
	}

	/**
	 * Reads the entity in chunks of at most bufferSize bytes and closes the stream even if a read
	 * throws. With 2500 bytes and bufferSize 1024, the reads return 1024, 1024, 452 and then -1.
	 * The response must carry an entity. The bytes are decoded with the platform default charset.
	 */
	public static String httpResponseToString(HttpResponse response, int bufferSize) throws IOException {
		InputStream is = response.getEntity().getContent();
		byte [] buffer = new byte [bufferSize];
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		try {
			int n;
			while ((n = is.read( buffer )) != -1) {
				baos.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		
		return new String(baos.toByteArray());
	}

	/**
	 * Overload without authentication, delegating with a null AuthScope and null credentials.
	 */
	public String get( URL url, List<NameValuePair> header, 
			ResponseHandler<String> bodyHandler) throws IOException
	{
		return get(url, header, bodyHandler, null, null);
	}
	
	
	public String get( URL url, List<NameValuePair> header, 
			ResponseHandler<String> bodyHandler, AuthScope authScope, UsernamePasswordCredentials credentials) throws IOException
	{		
		HttpClient session = new DefaultHttpClient();
		HttpGet request	= new HttpGet(url.toString());
		
		if (header!=null )
		{
			for (NameValuePair h : header)
			{
				request.setHeader(h.getName(), h.getValue());
			}
			Log.d(TAG, "Aggiunti header: " + header.size());
		}
		else
		{
			// The GET defaults also send a User-Agent taken from the http.agent system property.
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			request.setHeader("User-Agent", System.getProperty("http.agent"));
			Log.d(TAG, "Aggiunti header di defautl");
		}
		
		if (header!=null )
		{
			for (NameValuePair h : header)
			{
				request.setHeader(h.getName(), h.getValue());
			}
			Log.d(TAG, "Aggiunti header: " + header.size());
		}
		else
		{
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			request.setHeader("User-Agent", System.getProperty("http.agent"));
			Log.d(TAG, "Aggiunti header di defautl");
		}

		if (authScope!=null)
		{
			if (credentials!=null)
			{			
				((AbstractHttpClient)session).getCredentialsProvider().setCredentials(authScope, credentials);
			}
			else 
			{
				((AbstractHttpClient)session).getCredentialsProvider().setCredentials(authScope, null);
			}
			Log.d(TAG, "Impostato Proxy per la connessione");
		}

		// The body is read here with a 1024-byte buffer, and the stream is closed after reading.
		HttpResponse sessionResponse = session.execute(request);
		String response = httpResponseToString(sessionResponse, 1024);
		return response;
		
	}
}
