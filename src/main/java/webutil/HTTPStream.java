/*
 * Base HTTP client for the file service: it opens POST connections carrying common headers and an
 * optional token, sends a body in fixed-length or chunked streaming mode, and reads the reply as
 * UTF-8 text, unwrapping gzip or deflate. sendPostRequest form-encodes a JSONObject and retries
 * doPostRequest. doPostRequest opens a connection, writes the body, parses the reply through
 * JSONUtil and always calls closeConnection. The connection and stream fields are shared with
 * subclasses, which override setHTTPProfile or drive the connection themselves, so one instance
 * serves one request at a time.
 */
package webutil;

import action.FileStationHandler;
import action.fileaction.ICancel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javautil.Version;

import jsonutil.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPStream {
    /**
     * Stays null on Java before 1.7 or if the lookup fails, which makes setStreamingMode fall back
     * to the int or chunked modes.
     */
    private static Method setLongFixedLengthStreamingMode = null;
    // On Java 1.7+ look up setFixedLengthStreamingMode(long) so lengths above 2 GB can be streamed
    static {
    	Version javaVersion = new Version(System.getProperty("java.version"));
    	if(javaVersion.compare(new Version("1.7.0")) >= 0) {
	        try {
	            Class<?> type = Class.forName("java.net.HttpURLConnection");
	            Class<?> types[] = new Class[1];
	            types[0] = long.class;
	            setLongFixedLengthStreamingMode = type.getDeclaredMethod("setFixedLengthStreamingMode", types);
	        } catch (Throwable e) {
	        }
    	}
    }

	/**
	 * 128 KB; the copy loops in subclasses read up to twice this and write at most this much per
	 * chunk.
	 */
	protected static int BUFFERSIZE = 128 * 1024;
	protected String _ServerAddr = null;
	protected String _Boundary = null;
	protected HttpURLConnection _ServerConnection = null;
	protected OutputStream _OutputStream;
	protected InputStream _InputStream;
	protected InputStreamReader _InputStreamReader = null;
    /**
     * Loaded from the applet's token parameter the first time a profile is set while it is still
     * null.
     */
    protected String _strToken = null;

	public HTTPStream(String addr) {
		_ServerAddr = addr;
	}
	
	protected HttpURLConnection openConnection() throws MalformedURLException, IOException, ProtocolException {
		HttpURLConnection ret = (HttpURLConnection) new URL(_ServerAddr).openConnection();
		setHTTPProfile(ret);
		return ret;
	}
	
	/**
	 * Each field is nulled after closing, so a second call does nothing; an IOException is logged
	 * and skips the steps after it.
	 */
	public void closeConnection() {
		try {
			if(null != _OutputStream) {
				_OutputStream.close();
				_OutputStream = null;
			}
			if(null != _InputStream) {
				_InputStream.close();
				_InputStream = null;
			}
			if(null != _ServerConnection) {
				_ServerConnection.disconnect();
				_ServerConnection = null;
			}
		} catch (IOException e) {
			FileStationHandler.log(e);
		}
	}

	/**
	 * @return DataOutputStream
	 * @throws IOException 
	 */
	protected DataOutputStream getDataOutputStream(HttpURLConnection conn) throws IOException {
		return new DataOutputStream(conn.getOutputStream());
	}
	

  /**
   * Must run after _ServerConnection is opened and before its output stream is requested. Without
   * the long method, invoking null throws and is caught; a 3 GB length then exceeds
   * Integer.MAX_VALUE and switches to chunked mode with BUFFERSIZE chunks.
   */
  public void setStreamingMode(long length) {
  	try {
  		setLongFixedLengthStreamingMode.invoke(_ServerConnection, length);
  	} catch (Exception e) {
  		if(length <= Integer.MAX_VALUE) {
  			_ServerConnection.setFixedLengthStreamingMode((int)length);
  		} else {
  			_ServerConnection.setChunkedStreamingMode(BUFFERSIZE);
  		}
  	}
  }

	protected void setHTTPProfile(HttpURLConnection conn) throws IOException {
		conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
		conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
		conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Connection", "keep-alive");
        if(_strToken == null && FileStationHandler.applet != null)
    		_strToken = FileStationHandler.applet.getParameter("token");
		if(!"".equals(_strToken)) {
	        conn.setRequestProperty("X-SYNO-TOKEN", _strToken);
		}
	}
	
	/**
	 * Builds the multipart boundary from a fixed dash prefix followed by 13 random decimal digits.
	 */
	protected String generateRandomBoundary() {
		StringBuffer ret = new StringBuffer();
        ret.append("---------------------------1");
        Random rand = new Random();
        for (int i = 0; i < 13; i++) {
        	ret.append(rand.nextInt(10));
        }
		return ret.toString();
	}

	public JSONObject sendPostRequest(JSONObject parameters) throws Exception {
		return sendPostRequest(parameters, null);
	}

	public JSONObject sendPostRequest(JSONObject parameters, ICancel iCancel) throws Exception {
		JSONObject ret = null;
		String postStr = "";
		boolean bFirst = true;
		
		// Adds stdhtml=true to the caller's own object before encoding.
		parameters.put("stdhtml", "true");
		
		Iterator<String> keysIterator = parameters.keys();
		while(keysIterator.hasNext()) {
			String key = keysIterator.next();
			if(!bFirst) postStr += "&";
			Object value = parameters.get(key);
			String escaped = URLEncoder.encode(parameters.optString(key, ""), "UTF-8");
			// Numbers and booleans go bare, arrays as URL-encoded JSON text, and everything else
			// inside literal double quotes; e.g. limit 5 and path "/a b" give
			// limit=5&path="%2Fa+b", in the order the keys iterator returns.
			if( (value instanceof Integer) ||
			    (value instanceof Long) ||
				(value instanceof Boolean)) {
				postStr += key + "=" + escaped;
			} else if (value instanceof JSONArray) {
				postStr += key + "=" + URLEncoder.encode(value.toString(), "UTF-8");
			} else {
				postStr += key + "=\"" + escaped + "\"";
			}
			bFirst = false;
		}
		byte[] writeData = postStr.getBytes();
	
		// The pre-decrement allows five attempts, with retry at 4, 3, 2, 1 and 0; an interrupt
		// retries at once, other errors are logged and wait 300 ms, and the result stays null if
		// every attempt fails or cancellation comes first.
		int retry = 5;
		while (--retry >= 0 && (null==iCancel || !iCancel.isCancel())) {
			try {
				ret = doPostRequest(writeData);
				break;
			} catch (InterruptedException e) {
				// do nothing
			} catch (Exception e) {
				FileStationHandler.log(e);
				Thread.sleep(300);
			}
		}
		// Error replies are printed but still returned.
		if(null != ret && ret.has("error")) {
		    System.out.println(ret);
		}
		return ret;
	}

	public JSONObject doPostRequest(byte[] writeData) throws Exception {
		try {
			_ServerConnection = openConnection();
			// The body length is fixed before the output stream is opened.
			setStreamingMode(writeData.length);
			_OutputStream = getDataOutputStream(_ServerConnection);
			_OutputStream.write(writeData, 0, writeData.length);
			_OutputStream.flush();
			
			return JSONUtil.transStreamToJSON( getResponse() );
		} finally {
			closeConnection();
		}
	}

	public InputStreamReader getResponse() throws UnsupportedEncodingException, IOException {
		if(null == _ServerConnection) throw new IOException();
		
		// The reader is also kept in _InputStreamReader; the Content-Encoding header is matched by
		// substring.
		String encoding = _ServerConnection.getContentEncoding();
		if(null != encoding) {
			if(-1 != encoding.indexOf("gzip")) {
				_InputStreamReader = new InputStreamReader(new GZIPInputStream(getRawResponseInputStream()), "utf-8");
			} else if(-1 != encoding.indexOf("deflate")){
				_InputStreamReader = new InputStreamReader(new InflaterInputStream(getRawResponseInputStream()), "utf-8");
			} else {
				_InputStreamReader = new InputStreamReader(getRawResponseInputStream(), "utf-8");
			}
		} else {
			_InputStreamReader = new InputStreamReader(getRawResponseInputStream(), "utf-8");
		}
		return _InputStreamReader;
	}

	protected InputStream getRawResponseInputStream() throws IOException {
		InputStream ret;
		// Any status outside 200-299 reads the error stream, e.g. 404 gives 4 and 500 gives 5.
		if(_ServerConnection.getResponseCode()/100 != 2) {
			ret = _ServerConnection.getErrorStream();
		} else {
			ret = _ServerConnection.getInputStream();
		}
		return ret;
	}

	public int getResponseCode() throws IOException {
		return _ServerConnection.getResponseCode();
	}
	
	public long getContentLength() {
		long ret = 0;
		try {
			ret = _ServerConnection.getContentLength();
		} catch (Exception e) {
			// -1 also covers a failed lookup, such as a missing connection.
			ret = -1;
		}
		return ret;
	}
}
