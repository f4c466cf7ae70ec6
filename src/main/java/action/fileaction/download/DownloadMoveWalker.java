package action.fileaction.download;

import action.fileaction.IProgress;

import fileutil.SFile;

import java.applet.Applet;

import jsonutil.JSONUtil;

import org.json.JSONObject;

import webutil.HTTPStream;

/**
 * A move is a copy followed by a server-side delete of each source after it has been handled.
 */
public class DownloadMoveWalker extends DownloadCopyWalker
{
   public DownloadMoveWalker( Applet app, boolean blOverwrite,IProgress callback)
   {
      super( app, blOverwrite,callback );
   }
   

   
   @Override protected void postVisitDirectory( JSONObject jFile, SFile localDir, boolean blDirExist ) throws Exception
   {
      // The directory is deleted recursively on the server only after its children are handled and
      // its local time is set, and kept when a skipped file may be in it.
      super.postVisitDirectory(jFile, localDir, blDirExist);
      if ( false == _blFileSkip )
         doDelete( jFile );
   }
   
   @Override protected void visitFile( JSONObject jFile, SFile localFile ) throws Exception
   {  
      // Skipped files are left on the server.
      if ( false == _blOverwrite && localFile.exists() )
      {
         _blFileSkip=true;
         setProgress( jFile.has("additional")?jFile.optJSONObject("additional").optLong("size",0):jFile.optLong("filesize",0) );
         return;
      }
      if ( false == this._iProgress.isCancel() )
      {
         doDownload( jFile, localFile );
         _blFileWrite=true;
      }
      // The delete happens only if no cancel occurred during the download.
      if ( false == this._iProgress.isCancel() )
      {
         doDelete( jFile );
      }
   }
   
   void doDelete( JSONObject jFile ) throws Exception
   {
      HTTPStream httpStream = new HTTPStream( this._strbaseURL);
      JSONObject js = new JSONObject();
      js.put( "api", "SYNO.FileStation.Delete" );
      js.put( "method", "delete" );
      js.put( "version", 2 );
      js.put( "recursive", true );
      js.put( "accurate_progress", false );
      js.put( "_sid", _strSession );
      js.put( "path", jFile.optString("path" ) );
      JSONObject response = httpStream.sendPostRequest( js, this._iProgress );
      // A server error code is mapped into _jResponse before the exception is thrown.
      if ( null != response && response.has( "error" ) )
      {
         int iError = response.optJSONObject("error").optInt("code",-1);
         this._jResponse = JSONUtil.parseWebAPIError( iError );
         throw new Exception();
      }
      // No answer after all attempts leaves the source on the server, so the move fails too.
      if ( null == response )
      {
         throw new Exception();
      }
   }
}
