/*
 * Posts a byte array as a JSON body to a URL and returns the reply as a string; failures also come
 * back as strings rather than exceptions. send picks postOverHttps for URLs starting with "https:"
 * and postOverHttp otherwise. Both run the same steps: configure a fixed-length POST carrying the
 * AppConstants auth token, write the body, decode the reply as UTF-8 on status 200, and map each
 * failure to a user-facing message, with details also stored on the ErrorSingletone instance. The
 * Runnable side reads from the static inputStream, which callers assign before the thread runs.
 */
package com.ralvario.finosdk.network;

import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.helpers.Logger;
import com.ralvario.finosdk.helpers.Utils;
import com.ralvario.finosdk.models.ErrorSingletone;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpPoster implements Runnable {

	private static final String tag = HttpPoster.class.getSimpleName();
	private static HttpURLConnection connection = null;
	private static InputStream errorStream = null;
	private static OutputStream requestStream = null;
	/**
	 * Public and shared by all instances; run reads inputStream, so if it is still null when run
	 * starts, the resulting NullPointerException is only printed.
	 */
	public static InputStream inputStream = null;
	public static OutputStream outputStream = null;

	@Override
	public void run() {
		System.out.println("inside run");

		InputStream is = null;
		byte[] bytes;

		try {
			is = inputStream;
			bytes = new byte[1024]; // size of buffer...
			// available() keeps the read from blocking; when nothing is buffered, or fewer than
			// 1024 bytes arrive, the rest of the buffer stays zero.
			if (is.available() > 0) {
				is.read(bytes);
			}
			// The whole 1024-byte buffer is passed, not just the bytes actually read.
			Utils.toHexString(bytes);

		} catch (Exception exp) {
			System.out.println("exp in run : " + exp);
		}
	}

	public static String send(String Url, byte[] request) {
		String response = "";
		if (Url.startsWith("https:")) {
			response = HttpPoster.postOverHttps(Url, request);
		} else {
			response = HttpPoster.postOverHttp(Url, request);
		}
		return response;
	}

	public static String postOverHttp(String Url, byte[] request) {
		// This local shadows the static field of the same name, so each call has its own
		// connection and concurrent calls do not share one.
		HttpURLConnection connection = null;
		OutputStream output = null;
		InputStream input = null;

		String resposneString = "";
		StringBuffer sb = null;

		try {
			Logger.logError("Url: "+Url);
			Logger.log("Server_Url: "+Url);
			connection = (HttpURLConnection) new URL(Url).openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type","application/json");
			connection.setRequestProperty("Content-Length",Integer.toString(request.length));
			connection.setRequestProperty("Authentication", AppConstants.AUTH_TOKEN);
			
			// Fixed-length mode streams the body unbuffered and expects exactly request.length
			// bytes, matching the Content-Length header set above.
			connection.setFixedLengthStreamingMode(request.length);
			output = connection.getOutputStream();
			output.write(request);
			
			// getInputStream sends the request and waits for the reply; for status 400 and above
			// it throws, so those replies reach the catch blocks rather than the else branch.
			input = connection.getInputStream();
			Logger.log("hc Response code: "+connection.getResponseCode());
			sb = new StringBuffer();
			
			// Only 200 is decoded as a body; another success code such as 201 returns "Error:"
			// plus the reason phrase, e.g. "Error:Created".
			if (connection.getResponseCode() == 200) {
				int c;
				// The body is decoded as UTF-8: byte 0x41 gives 'A', and a two-byte character gives
				// one char.
				InputStreamReader reader = new InputStreamReader(input, "UTF-8");
				while((c = reader.read()) != -1){
					sb.append((char) c);
				}
				resposneString = sb.toString();
			} else {
				resposneString = "Error:" + connection.getResponseMessage();
			}

		}
		catch (SecurityException exp) 
		{
			ErrorSingletone.getInstance().setErrorDtlsMessage(exp.toString());
			resposneString = "Error HTTP: GPRS Access Denied. Please restart application." + " Error Code : "+"104"+"."; 
		} 
		catch (SocketTimeoutException exp) 
		{
			// SocketTimeoutException and FileNotFoundException are subclasses of IOException, so
			// their catches must stay above the generic IOException catch; HttpURLConnection
			// raises FileNotFoundException for a 404 or 410 reply.
			ErrorSingletone.getInstance().setErrorDtlsMessage("SocketTimeoutException");
			resposneString = "Error: Please check GPRS availablity or the service is currently unavailable." + " Error Code : "+"105"+"."; 
		}
        catch (FileNotFoundException exp)
        {
           ErrorSingletone.getInstance().setErrorDtlsMessage("FileNotFoundException");
           resposneString = "Error: Please check GPRS availablity or the service is currently unavailable." + " Error Code : "+"105"+"."; 
        }
		catch (IOException exp) 
		{
			Logger.log(tag + "IO exc" + exp.toString());
			try
			{
				String errorResponse = "";
				sb = new StringBuffer();

				// classify the failure from the server's error body
				InputStream errorStream = connection.getErrorStream();
				// getErrorStream gives null when there is no error body, and connection is still
				// null if new URL rejected the address; either way the read below throws a
				// NullPointerException, which lands in the inner catch and gives IO8.
				Logger.log("input :" + errorStream);
				int c;
				// Each byte is cast straight to a char, so this body is read as single-byte
				// characters rather than UTF-8; the keyword checks below only need ASCII.
				while ((c = errorStream.read()) != -1) {
					sb.append((char) c);
				}
				errorResponse = sb.toString();
				Logger.log("response : " + errorResponse);
				// Checks run in order and the first match wins: a body "<html>504 Gateway
				// Time-out</html>" contains "504" and yields IO2 before the "html" test for IO7 is
				// reached. The status numbers match anywhere in the text; the later tests ignore
				// case.
				if (errorResponse.contains("502")) {
					resposneString = "Issuer Bank is down, please try after sometime.";
				} else if (errorResponse.contains("504")) {
					resposneString = "Error: Connection Timed Out. - (IO2)";
				} else if (errorResponse.toLowerCase().contains("connection time")) {
					resposneString = "Error: Connection Timed Out. - (IO3)";
				} else if (errorResponse.toLowerCase().contains("failure in ssl")) {
					resposneString = "Error: Connection Timed Out. - (IO4)";
				} else if (errorResponse.toLowerCase().contains("reset by peer")) {
					resposneString = "Error: Connection Timed Out. - (IO5)";
				} else if (errorResponse.toLowerCase().contains("end of stream")) {
					resposneString = "Error: Connection Timed Out. - (IO6)";
				} else if (errorResponse.toLowerCase().contains("html")) {
					resposneString = "Error: Connection Timed Out. - (IO7)";
				} else {
					resposneString = "Error: There are issues connecting to server. Please try again "+"- (IO9)";
				}
			}
			catch(Exception e)
			{
				Logger.log("ExceptionJordan :"+e.toString());
				Logger.log(AppConstants.LOG_PREFIX + " : " +exp.getMessage());
				Logger.log(AppConstants.LOG_PREFIX + " : " +exp.toString());
				// Among the IOException outcomes, only this one sets the main error message on
				// ErrorSingletone.
				ErrorSingletone.getInstance().setErrorMessage("Error: Please check GPRS availablity or the service is currently unavailable." + " Error Code : "+"105"+".");
				resposneString = "Error: There are issues connecting to server. Please try again "+"- (IO8)";
			}
			
		} 
		catch (IllegalArgumentException exp) 
		{
			resposneString = "Error HTTP: Illegal Argument. Error Code : "+"106"+".";
			ErrorSingletone.getInstance().setErrorMessage("Error HTTP: Illegal Argument. Error Code : "+"106"+".");
			ErrorSingletone.getInstance().setErrorDtlsMessage(exp.toString());
		}
		finally 
		{
			try 
			{
				// Close failures are swallowed so the message computed above is still returned.
				if(output != null)
					{output.close();}

				if (input != null) 
					{input.close();}

				if (connection != null) 
					{connection.disconnect();}
			} 
			catch (IOException e) 
			{
			}
		}
		// Starts as "" and every caught path assigns a message, so callers tell success from
		// failure by content alone.
		return resposneString;
	}
	
	/**
	 * Same flow as postOverHttp over an HttpsURLConnection; the one difference in results is that
	 * a FileNotFoundException returns "Error: FileNotFoundException" instead of the code-105
	 * message.
	 */
	public static String postOverHttps(String Url, byte[] request) 
	{
		HttpsURLConnection connection = null;
		OutputStream output = null;
		InputStream input = null;

		String resposneString = "";
		StringBuffer sb = null;

		String errorResponse = "";

		try {
			Logger.logError("Url: "+Url);
			Logger.log("Server_Url: "+Url);
			// No socket factory or hostname verifier is set, so the connection uses the platform's
			// default TLS setup.
			connection = (HttpsURLConnection) new URL(Url).openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type","application/json");
			connection.setRequestProperty("Content-Length",Integer.toString(request.length));
			connection.setRequestProperty("Authentication", AppConstants.AUTH_TOKEN);
			
			connection.setFixedLengthStreamingMode(request.length);
			output = connection.getOutputStream();
			output.write(request);
			
			input = connection.getInputStream();
			Logger.log("hc Response code: "+connection.getResponseCode());
			sb = new StringBuffer();
			
			if (connection.getResponseCode() == 200) {
				int c;
				InputStreamReader reader = new InputStreamReader(input, "UTF-8");
				while((c = reader.read()) != -1){
					sb.append((char) c);
				}
				resposneString = sb.toString();
			} else {
				resposneString = "Error:" + connection.getResponseMessage();
			}

		}
		catch (SecurityException exp) 
		{
			ErrorSingletone.getInstance().setErrorDtlsMessage(exp.toString());
			resposneString = "Error HTTP: GPRS Access Denied. Please restart application." + " Error Code : "+"104"+"."; 
		} 
		catch (SocketTimeoutException exp) 
		{
			ErrorSingletone.getInstance().setErrorDtlsMessage("SocketTimeoutException");
			resposneString = "Error: Please check GPRS availablity or the service is currently unavailable." + " Error Code : "+"105"+"."; 
		}
        catch (FileNotFoundException exp)
        {
           ErrorSingletone.getInstance().setErrorDtlsMessage("FileNotFoundException");
           resposneString = "Error: FileNotFoundException"; 
        }
		catch (IOException exp) 
		{
			Logger.log(tag + "IO exc" + exp.toString());
			try
			{
				sb = new StringBuffer();
				// classify the failure from the server's error body
				InputStream errorStream = connection.getErrorStream();
				// As in postOverHttp, a missing error body or a null connection ends in the inner
				// catch with IO8.
				Logger.log("input :" + errorStream);
				int c;
				while ((c = errorStream.read()) != -1) {
					sb.append((char) c);
				}
				errorResponse = sb.toString();
				Logger.log("response : " + errorResponse);
				// Same ordered table as postOverHttp, so a reply containing both "502" and "html"
				// reports the issuer-bank message on either scheme.
				if (errorResponse.contains("502")) {
					resposneString = "Issuer Bank is down, please try after sometime.";
				} else if (errorResponse.contains("504")) {
					resposneString = "Error: Connection Timed Out. - (IO2)";
				} else if (errorResponse.toLowerCase().contains("connection time")) {
					resposneString = "Error: Connection Timed Out. - (IO3)";
				} else if (errorResponse.toLowerCase().contains("failure in ssl")) {
					resposneString = "Error: Connection Timed Out. - (IO4)";
				} else if (errorResponse.toLowerCase().contains("reset by peer")) {
					resposneString = "Error: Connection Timed Out. - (IO5)";
				} else if (errorResponse.toLowerCase().contains("end of stream")) {
					resposneString = "Error: Connection Timed Out. - (IO6)";
				} else if (errorResponse.toLowerCase().contains("html")) {
					resposneString = "Error: Connection Timed Out. - (IO7)";
				} else {
					resposneString = "Error: There are issues connecting to server. Please try again "+"- (IO9)";
				}
			}
			catch(Exception e)
			{
				Logger.log("ExceptionJordan :"+e.toString());
				Logger.log(AppConstants.LOG_PREFIX + " : " +exp.getMessage());
				Logger.log(AppConstants.LOG_PREFIX + " : " +exp.toString());
				ErrorSingletone.getInstance().setErrorMessage("Error: Please check GPRS availablity or the service is currently unavailable." + " Error Code : "+"105"+".");
				resposneString = "Error: There are issues connecting to server. Please try again "+"- (IO8)";
			}
			
		} 
		catch (IllegalArgumentException exp) 
		{
			// Unlike the other catches, this one sets both the main and the detail message on
			// ErrorSingletone.
			resposneString = "Error HTTP: Illegal Argument. Error Code : "+"106"+".";
			ErrorSingletone.getInstance().setErrorMessage("Error HTTP: Illegal Argument. Error Code : "+"106"+".");
			ErrorSingletone.getInstance().setErrorDtlsMessage(exp.toString());
		}
		finally 
		{
			try 
			{
				if(output != null)
					{output.close();}

				if (input != null) 
					{input.close();}

				if (connection != null) 
					{connection.disconnect();}
			} 
			catch (IOException e) 
			{
			}
		}
		// Returned only after the finally block has closed the streams and disconnected.
		return resposneString;
	}
}
