/*
 * Walks a server file or folder tree depth first and mirrors it under a local directory, while
 * subclasses decide what happens at each node. walk checks the target with preProcessing, descends
 * through walkFile and writes a skip summary in postProcessing. It stops quietly between steps
 * once the progress callback reports cancel. Folders are listed with the File Station List API,
 * each child name is made legal for the local OS, and a failed call's Web API error is kept in
 * _jResponse for the caller.
 */
package action.fileaction.download;

import action.fileaction.IProgress;

import fileutil.FileUtil;
import fileutil.SFile;

import java.applet.Applet;

import jsonutil.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import webutil.HTTPStream;

public abstract class DownloadWalker
{
	protected boolean       _blOverwrite;
        /**
         * Subclasses set these two flags to true and nothing in the walk resets them, so they
         * cover everything this walker has done.
         */
        protected boolean       _blFileSkip;
        protected boolean       _blFileWrite;
        protected final IProgress 		_iProgress;
	protected String        _strHost;
	protected String 	_strbaseURL;
	protected String 	_strSession;
    protected JSONObject _jResponse;
    
    public DownloadWalker( Applet app, boolean blOverwrite,IProgress callback)
    {
        this._iProgress = callback;
        this._blOverwrite=blOverwrite;
        this._strHost = app.getParameter( "host" );
        this._strbaseURL = app.getParameter( "webapiURL" );
        this._strSession = app.getParameter( "sid" );
        this._blFileSkip=false;
        this._blFileWrite=false;
    }
    protected JSONObject getResponse()
    {
        return this._jResponse;
    }
    public void walk( JSONObject jFile, String localfile ) throws Exception
    {
        walk( jFile, new SFile( localfile ) );
    }
    public void walk( JSONObject jFile, SFile localfile ) throws Exception
    {
        try
        {
    		if ( this._iProgress.isCancel() )
    		{
    			return;
    		}
            preProcessing( jFile, localfile );
    		if ( this._iProgress.isCancel() )
    		{
    			return;
    		}
            walkFile( jFile, localfile );
    		if ( this._iProgress.isCancel() )
    		{
    			return;
    		}
            postProcessing( jFile, localfile );
        }
        catch( Exception e )
        {
            // Exceptions raised after a cancel are dropped, so a cancelled walk returns normally.
            if ( false == this._iProgress.isCancel() )
            {
                throw e;
            }
        }
    }

    public void setOverwrite(boolean bl)
    {
        this._blOverwrite = bl;
    }
    
    protected void walkFile( JSONObject jFile, SFile localfile ) throws Exception
    {
        SFile curLocal = null;
        // Characters the local OS forbids become dashes. On Windows the class is [\/:*?"<>|], so
        // a:b?.txt becomes a-b-.txt. macOS replaces / and :, and other systems replace only /.
        String filename = jFile.has("name")?jFile.getString("name"):jFile.getString("filename");
        
        // characters not allowed in local file names on this OS
        String regRule = "\\\\/:\\*\\?\"<>\\|";
        if ( FileUtil.OS == FileUtil.OS_TYPE.WINDOWS )
        {
        }
        else if ( FileUtil.OS == FileUtil.OS_TYPE.MAC )
        {
            regRule = "/:";
        }
        else
        {
            regRule = "/";
        }
        regRule = '['+regRule+']';
        filename = filename.replaceAll( regRule,"-" );
        if ( null != localfile )
        {
            curLocal = new SFile( localfile, filename );
        }
        if ( !jFile.getBoolean("isdir") )
        {
            visitFile( jFile, curLocal );
            return;
        }
        if ( this._iProgress.isCancel() )
        {
            return;
        }
        // Existence is checked before preVisitDirectory can create the folder, so
        // postVisitDirectory can tell a new folder from one already there.
        boolean blDirExist = curLocal.exists();

        preVisitDirectory( jFile, curLocal );
        if ( this._iProgress.isCancel() )
        {
            return;
        }
        JSONArray files = listFile( jFile);
        if ( this._iProgress.isCancel() )
        {
           return;
        }
        for ( int i = 0; i < files.length(); ++i )
        {
            if ( this._iProgress.isCancel() )
            {
                return;
            }
            JSONObject child = files.getJSONObject( i );
            // Children go into the same local folder as curLocal, one level below the given
            // parent.
            walkFile(  child, new SFile( localfile, filename ) );
        }
        if ( this._iProgress.isCancel() )
        {
            return;
        }
        postVisitDirectory( jFile, curLocal, blDirExist );
        if ( this._iProgress.isCancel() )
        {
            return;
        }
            
    }
        
    protected JSONArray listFile( JSONObject jFileObj) throws Exception
    {
        HTTPStream httpStream = new HTTPStream( this._strbaseURL);
        JSONObject js = new JSONObject();
        js.put( "api", "SYNO.FileStation.List" );
        js.put( "version", "2" );
        js.put( "method", "list" );
        js.put( "_sid", this._strSession );
        js.put( "folder_path", jFileObj.optString("path" ) );
        // Requesting size and time makes each child carry additional.size and
        // additional.time.mtime. The subclasses read these in place of the top-level filesize and
        // mt.
        JSONArray arAdditonals = new JSONArray("['real_path','size','time']");
        js.put( "additional", arAdditonals );
        JSONObject response = httpStream.sendPostRequest(js, this._iProgress);
        if ( null != response && response.has( "error" ) )
        {
            int iError = response.optJSONObject("error").optInt("code",-1);
            this._jResponse = JSONUtil.parseWebAPIError( iError );
            throw new Exception();
        }
        // A null reply also fails the listing, but leaves _jResponse unset.
        if ( null == response )
        {
            throw new Exception();
        }
        return response.optJSONObject("data").optJSONArray("files");
    }
    protected void postProcessing(JSONObject jFile,  SFile localfile ) throws Exception
    {
        // Only a walk without overwrite and with no stored error gets a summary. Skipped and
        // written gives some, skipped only gives all, and no skip leaves an empty object.
        if (false==_blOverwrite&&null==this._jResponse)
        {
            this._jResponse = new JSONObject();
            if(_blFileSkip&&_blFileWrite)
            {
                this._jResponse.put("skipstatus", "some");
            }
            else if (_blFileSkip)
            {
                this._jResponse.put("skipstatus", "all");
            }
        }
    }

    protected abstract void preProcessing( JSONObject jFile,  SFile localfile ) throws Exception;
    
    protected abstract void preVisitDirectory( JSONObject jFile,  SFile localDir ) throws Exception;
    protected abstract void postVisitDirectory( JSONObject jFile,  SFile localDir, boolean blDirExist ) throws Exception;
    protected abstract void visitFile( JSONObject jFile,  SFile localFile ) throws Exception;
}
