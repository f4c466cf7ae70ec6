/*
 * Runs one download job. Each selected server entry is walked into the local destination, either
 * by a copy walker or by a move walker that also deletes the source. The constructor reads the Web
 * API address and session from applet parameters. createFileList fills _vTaskFiles and the
 * numbered _FileList with one JSONParam per selected entry, and runFile processes one such entry.
 * caculateTaskSize adds up plain file sizes and asks the server's DirSize job to size folders,
 * polling it until it finishes.
 */
package action.fileaction.download;

import action.fileaction.ICancel;
import action.filetask.ConnectionParam;
import action.filetask.JSONParam;
import action.filetask.Task;

import java.applet.Applet;
import java.math.BigInteger;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webutil.HTTPStream;

public class DownloadTask extends Task<JSONObject,JSONParam>
{
	protected String _strbaseURL;
	protected String _strSession;
    protected JSONObject _jResponse;
    
    /**
     * Caches the display name built by getName. It starts empty, so the first call builds it.
     */
    String _strTaskName;
    final Applet _app;
    boolean _blOverwrite;
    boolean _blMove;
    /**
     * Becomes true once any entry's walker has written a file. It stays true for later entries and
     * picks some over all in the skip status.
     */
    boolean _blFileWrite;
    
    public DownloadTask( Applet app,String strConnectionID,Long lID,JSONArray aSource,String strDest,ConnectionParam param)
    {
        super( strConnectionID,lID,aSource, strDest,param);
        this._strbaseURL =       app.getParameter( "webapiURL" );
        this._strSession =       app.getParameter( "sid" );
        this._TaskFile =         aSource.optJSONObject(0);
        this._FileList = new ConcurrentHashMap<>();
        this._strTaskName = new String();
        this._app = app;
    }

    public void setMode( boolean blOverwrite, boolean blMove )
    {
        this._blOverwrite = blOverwrite;
        this._blMove = blMove;
    }

    /**
     * Walks the entry into the destination and takes the walker's response. Across entries the
     * skip status is "all" only while no file was written.
     */
    @Override protected void runFile( JSONParam param ) throws Exception
    {
        // A fresh walker is made for each entry, so its skip and write flags describe only this
        // entry. The task itself serves as the progress and cancel callback.
        DownloadCopyWalker walker = this._blMove ? new DownloadMoveWalker( this._app, this._blOverwrite, this )
                                                 : new DownloadCopyWalker( this._app, this._blOverwrite, this );
        try
        {
            walker.walk( param.getFile(), this._strDest );
        }
        finally
        {
            // The response is read in finally, so a Web API error stored by the walker reaches the
            // task even when the walk throws.
            this._jResponse = walker.getResponse();
        }
        // With entries A (one file written) and B (all skipped), processing B still reports some,
        // because the flag written by A is kept.
        this._blFileWrite |= walker._blFileWrite;
        if ( walker._blFileSkip )
        {
            this._vSkipFiles.add( param.getFile().optString( "filename" ) );
        }
        if ( false == this._vSkipFiles.isEmpty() && null != this._jResponse )
        {
            this._jResponse.put( "skipstatus", this._blFileWrite ? "some" : "all" );
        }
    }

    protected JSONObject getResponse()
    {
            return this._jResponse;
    }

    /**
     * Files count by their listed size, taken from additional.size when present and filesize
     * otherwise. Folder paths have their backslashes doubled and are sized on the server. A cancel
     * during the scan returns the partial file total without asking about folders.
     */
    @Override public BigInteger caculateTaskSize(ICancel runState )
                    throws SecurityException, Exception
    {
        BigInteger fileSize = BigInteger.ZERO;
        JSONArray dirList = new JSONArray();
        for ( int i = 0; i < this._TaskSrc.length(); ++i )
        {
            JSONObject pFile= this._TaskSrc.optJSONObject(i);
            if (false==pFile.optBoolean("isdir",false)) 
            {
                fileSize =fileSize.add(BigInteger.valueOf(pFile.has("additional")
                                                        ?pFile.optJSONObject("additional").optLong("size",0)
                                                        :pFile.optLong("filesize",0)));
            }
            else
            {
                String path = pFile.optString("path").replace( "\\", "\\\\");
                dirList.put( path );
            }
            if ( runState.isCancel() )
                break;
        }
        if ( !runState.isCancel() && dirList.length() > 0 )
        {
            JSONObject json_dirsize_start = new JSONObject();
            json_dirsize_start.put( "api", "SYNO.FileStation.DirSize" );
            json_dirsize_start.put( "version", "2" );
            json_dirsize_start.put( "method", "start" );
            json_dirsize_start.put( "path" , dirList );
            json_dirsize_start.put( "_sid", this._strSession );
            HTTPStream stream = new HTTPStream( this._strbaseURL);
            // The start request must return data with a taskid. A null reply, an error or missing
            // data throws.
            JSONObject response = stream.sendPostRequest( json_dirsize_start, runState );
            if ( null != response
                && false == response.has("error") && response.has("data") )
            {
                String taskid = response.optJSONObject("data").getString("taskid");
                
                JSONObject json_dirsize_status = new JSONObject();
                json_dirsize_status.put( "api", "SYNO.FileStation.DirSize" );
                json_dirsize_status.put( "version", "2" );
                json_dirsize_status.put( "method", "status" );
                json_dirsize_status.put( "taskid" , taskid);
                // isfinish starts true, so the first status request goes out at once and later
                // ones each wait one second. A reply without a finished flag counts as done.
                boolean isfinish = true;
                while ( true )
                {
                    // On cancel the server job is told to stop and its total is not added.
                    if ( runState.isCancel() )
                    {
                        JSONObject json_dirsize_stop = new JSONObject();
                        json_dirsize_stop.put( "api", "SYNO.FileStation.DirSize" );
                        json_dirsize_stop.put( "version", "2" );
                        json_dirsize_stop.put( "method", "stop" );
                        json_dirsize_stop.put( "taskid" , taskid );
                        stream.sendPostRequest( json_dirsize_stop );
                        
                        break;
                    }
                    if ( false == isfinish )
                    {
                        Thread.sleep( 1000 );
                    }
                    response = stream.sendPostRequest( json_dirsize_status );
                    // Any failed status poll aborts the size calculation, even mid-job.
                    if ( null == response || response.has( "error" )
                        || false == response.has("data") )
                    {
                        throw new Exception();
                    }
                    isfinish = false;
                    if ( response.optJSONObject("data").optBoolean("finished",true) )
                    {
                        break;
                    }
                }
                if ( !runState.isCancel() )
                {
                    // total_size comes from the last status reply, which covers every listed
                    // folder in the single job.
                    fileSize =fileSize.add( BigInteger.valueOf( response.optJSONObject("data").optLong("total_size",0)));
                }
            }
            else 
            {
                throw new Exception();
            }

        }

        return fileSize;
    }
    /**
     * vFileList is not read; the entries come from _TaskSrc in their given order.
     */
    @Override public void createFileList(String strTaskid,Vector<JSONObject> vFileList) throws JSONException
    {
        for ( int i = 0; i < this._TaskSrc.length(); ++i )
        {
            JSONObject pFile = this._TaskSrc.optJSONObject(i);            
            this._vTaskFiles.add( pFile );
            addOneFile( strTaskid, pFile );
        }
    }

    @Override protected void addOneFile(String strTaskid, JSONObject file)
    {
        // Each entry is keyed by the running _FileSize count before it is incremented, so keys
        // follow selection order.
        this._FileList.put( this._FileSize, new JSONParam( strTaskid, file ) ); //add file information to map file list
        ++_FileSize;
    }

    @Override public String getName()
    {
        // The name is built once by joining file names with commas: entries a and b give "a, b".
        // An empty result is not cached, so it is rebuilt on each call.
        String strName = this._strTaskName;
        if ( 0 != strName.length() )
        {
            return strName;
        }
        strName = "";
        long lIndex = this._TaskSrc.length()-1;
        for ( int i = 0; i < this._TaskSrc.length(); ++i )
        {
            strName += this._TaskSrc.optJSONObject(i).optString("filename");
            if ( i != lIndex)
                strName += ", ";
        }
        this._strTaskName = strName;
        return strName;
    }
    @Override public String getCurrentFileName()
    {
        // Status and current file are read under the lock on _FileIndex. A skipped task shows its
        // skipped names instead of a file id.
        synchronized(this._FileIndex)
        {
            if ( this._Status == Task.STATUS.SKIP )
            {
                return this.getSkipFilenames();
            }
            if ( null == this._CurrentFile)
            {
                return "";
            }
            return this._CurrentFile.getFile().optString("file_id");
        }
    }

}
