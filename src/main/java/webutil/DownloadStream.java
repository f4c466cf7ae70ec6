/*
 * Downloads the body of an HTTP response into a local file, reporting each written chunk to an
 * IProgress and keeping a running byte total. onDownloadHander opens its own connection, adds the
 * token header, and copies the response stream in chunks while polling for cancellation. It closes
 * only the read channel; the file stream stays in _OutputStream until closeConnection from
 * HTTPStream releases it.
 */
package webutil;

import action.FileStationHandler;
import action.fileaction.IProgress;

import fileutil.SFile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * webutil for File Station download
 */
public class DownloadStream extends HTTPStream {
	protected final IProgress _iProgress;
	/**
	 * Bytes written during the current download; reset to zero when onDownloadHander starts
	 * copying.
	 */
	long _Progress;
	
	public DownloadStream(String addr, IProgress iProgress) {
		super(addr);
		_iProgress = iProgress;
		_Progress = 0;
	}

	public void onDownloadHander(SFile file) 
			throws MalformedURLException, ProtocolException, IOException, FileNotFoundException  {

		_ServerConnection = (HttpURLConnection) new URL(_ServerAddr).openConnection();
		_ServerConnection.setDoOutput(true);
		_ServerConnection.setUseCaches(false);
		_ServerConnection.setDefaultUseCaches(false);
		_ServerConnection.setRequestProperty("Connection", "keep-alive");
        if(_strToken == null && FileStationHandler.applet != null)
    		_strToken = FileStationHandler.applet.getParameter("token");
		// The token header is skipped only when the token is the empty string.
		if(!"".equals(_strToken)) {
	        _ServerConnection.setRequestProperty("X-SYNO-TOKEN", _strToken);
		}
	        
        _InputStream = _ServerConnection.getInputStream();
        _OutputStream = new FileOutputStream(file);
        
        ReadableByteChannel rbc = null;
        try {
            // Create a readable channel for reading from the connection.
            final ByteBuffer buf = ByteBuffer.allocateDirect(BUFFERSIZE*2);
            rbc = Channels.newChannel(_InputStream);
        	int nRead;
        	byte[] data = new byte[BUFFERSIZE];
        	_Progress = 0;

        	while (-1 != (nRead = rbc.read(buf))) {
                // cancel download
                if(_iProgress.isCancel()) {
                    // Cancelling stops the copy and leaves the partial file and the open streams
                    // to the caller.
                    break;
                }

        		if (nRead == 0) {
        			continue;
        		}
        		// The buffer is cleared after each pass, so the nRead bytes always sit at
        		// positions 0 to nRead; e.g. a 200 KB read is written as a 128 KB chunk, then a 72
        		// KB chunk.
        		buf.position(0);
        		buf.limit(nRead);
        		while(buf.hasRemaining()){
        			int len = Math.min(buf.remaining(), BUFFERSIZE);
        			buf.get(data, 0, len);
        			_OutputStream.write(data, 0, len);
        			_OutputStream.flush();
        			setProgress(len);
        		}
        		buf.clear();
        	}
        }
        finally {
            if (null != rbc) rbc.close();
        }
	}
	
    /**
     * Reports the chunk size, not the running total, to IProgress, and adds it to _Progress.
     */
    void setProgress(long offset) {
        _iProgress.setProgress(BigInteger.valueOf(offset));
        _Progress+=offset;
    }	
    
    public long getCurrentProgress() {
        return _Progress;
    }
}
