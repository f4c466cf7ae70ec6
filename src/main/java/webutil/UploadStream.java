/*
 * Uploads one local file to the server as a multipart/form-data POST. uploadHander opens a
 * connection, whose overridden profile picks a fresh random boundary. It then builds the form
 * fields and the file part header in memory, sizes the body exactly, writes the header, streams
 * the file in chunks while updating the task's progress, and writes the closing boundary. The
 * response is not read here, so the caller reads it through HTTPStream and closes the connection.
 */
package webutil;

import action.filetask.UploadTaskParam;

import fileutil.FileUtil;
import fileutil.SFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * webutil for File Station upload
 */
public class UploadStream extends HTTPStream {

	public UploadStream(String serverAddr) {
		super(serverAddr);
	}

	
	@Override
	protected void setHTTPProfile(HttpURLConnection conn) throws IOException {
		super.setHTTPProfile(conn);
		// A new boundary is made on every open, so the form text must be built after
		// openConnection for its delimiters to match this header.
		_Boundary = generateRandomBoundary();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + _Boundary);		
	}

	
	/**
	 * Writes the opening delimiter, then name/value parts that each end in a delimiter, then the
	 * file part header; the file bytes and the closing delimiter follow later.
	 */
	private void prepareParams(String sid, StringBuffer params, UploadTaskParam uploadTask) throws IOException {
		params.append("--" + _Boundary + "\r\n");
		writeParam(params, "api", "SYNO.FileStation.Upload");
		writeParam(params, "method", "upload");
		writeParam(params, "version", "2");
		writeParam(params, "_sid", sid);
		writeParam(params, "overwrite", uploadTask.isOverwrite()? "true": "false");
		writeParam(params, "create_parents", "true");
		writeParam(params, "size", String.valueOf(uploadTask.getCurrentFile().getFile().length()));
		writeParam(params, "path", uploadTask.getCurrentFile().getRemoteDir());
		long mtime = uploadTask.getCurrentFile().getFile().lastModified();
		// mtime is sent only when the file reports a positive modification time.
		if (0 < mtime) {
			writeParam(params, "mtime", String.valueOf(mtime));
		}
		writeFileParam(params, uploadTask.getCurrentFile().getFile());
	}

	/**
	 * A null name is rejected; a null value is sent as empty text.
	 */
	protected void writeParam(StringBuffer params, String name, String value) {
		if(null == name) throw new IllegalArgumentException();
		if(null == value) value = "";
		params.append("Content-Disposition: form-data; name=\"" + name + "\"");
		params.append("\r\n\r\n");
		params.append(value).append("\r\n");
		params.append("--" + _Boundary + "\r\n");
	}

	private void writeFileParam(StringBuffer params, SFile file) throws IOException {
		// The part is named file for a regular file and dir otherwise; the file name goes between
		// the quotes as is.
		String paramName = file.isFile()? "file": "dir";
		String contentType = FileUtil.getMimetype(file.getName());
		params.append("Content-Disposition: form-data; name=\"" + paramName + "\"; ");
		params.append("filename=\"");
		params.append(file.getName());
		params.append("\"\r\nContent-Type: " + contentType + "\r\n\r\n");
	}

	private void sendFile(OutputStream out, UploadTaskParam uploadTask) throws IOException {
		if(uploadTask.getCurrentFile().getFile().isFile()){
			uploadFile(out, uploadTask);
		}
		else {
			uploadTask.updateTimeAndSpace(uploadTask.getCurrentFile().getFile().length());
		}
	}

	private void uploadFile(OutputStream out, UploadTaskParam uploadTask) throws IOException, NullPointerException {
		FileInputStream openStream = null;
		FileChannel fc = null;
	    try {
	    	openStream = new FileInputStream(uploadTask.getCurrentFile().getFile());
	    	fc = openStream.getChannel();
            final ByteBuffer buf = ByteBuffer.allocateDirect(BUFFERSIZE*2);
	    	int nRead;
	    	byte[] data = new byte[BUFFERSIZE];

        	// Same chunked copy as the download path: up to 256 KB per read, written and reported
        	// in chunks of at most 128 KB.
        	while ((nRead=fc.read(buf)) != -1) {
        		if (nRead == 0) {
        			continue;
        		}
        		buf.position(0);
        		buf.limit(nRead);
        		while(buf.hasRemaining()){
        			int len = Math.min(buf.remaining(), BUFFERSIZE);
        			buf.get(data, 0, len);
        			out.write(data, 0, len);
        			out.flush();
        			uploadTask.updateTimeAndSpace(len);
        		}
        		buf.clear();
        	}
	    } finally {
        	if(null != fc) fc.close();
        	if(null != openStream) openStream.close();
        }
	}

	/**
	 * @param strToken session ID
	 * @param uploadTask uploaded param
	 */
	public void uploadHander(String strToken, UploadTaskParam uploadTask) throws MalformedURLException, ProtocolException, IOException, NullPointerException  {
		StringBuffer preParams = new StringBuffer();
		StringBuffer postParams = new StringBuffer();

		_ServerConnection = openConnection();
		prepareParams(strToken, preParams, uploadTask);
		// For anything but a regular file the method returns after opening the connection, having
		// written nothing.
		if(!uploadTask.getCurrentFile().getFile().isFile()){
			return;
		}

		postParams.append("\r\n--" + _Boundary + "--\r\n");

		byte[] preBytes = preParams.toString().getBytes("utf-8");
		byte[] postBytes = postParams.toString().getBytes("utf-8");

		// Fixed-length mode needs the exact total of header bytes, closing bytes and file size,
		// e.g. 300 + 40 + 1000 bytes gives 1340, so the file must not change size during the
		// upload.
		setStreamingMode(preBytes.length + postBytes.length + uploadTask.getCurrentFile().getFile().length());
		_OutputStream = getDataOutputStream(_ServerConnection);
		_OutputStream.write(preBytes, 0, preBytes.length);
		_OutputStream.flush();
		
		sendFile(_OutputStream, uploadTask);
		
		_OutputStream.write(postBytes, 0, postBytes.length);
		_OutputStream.flush();
	}
}
