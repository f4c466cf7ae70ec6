/*
 * Copies one server entry, a file or a whole folder tree, into a local directory. The base walker
 * sets the order: preProcessing checks the local target, folders pass through preVisitDirectory,
 * then their children, then postVisitDirectory, and files go to visitFile. Each file is fetched
 * over HTTP into a temporary sibling with a unique name and checked against the expected size,
 * with up to three attempts. It is then renamed or copied onto the target and given the server's
 * modification time.
 */
package action.fileaction.download;

import IOutil.IOUtil;

import action.fileaction.IProgress;

import fileutil.FileUtil;
import fileutil.SFile;

import java.applet.Applet;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URLEncoder;

import jsonutil.JSONUtil;

import org.json.JSONObject;

import webutil.DownloadStream;

public class DownloadCopyWalker extends DownloadWalker
{
   public DownloadCopyWalker( Applet app, boolean blOverwrite,IProgress callback)
   {
      super( app, blOverwrite,callback );
   }

   @Override protected void preProcessing( JSONObject jFile, SFile localfile ) throws Exception
   {
      // The destination must already exist and be writable. A missing one throws
      // NullPointerException and an unwritable one throws SecurityException, before anything is
      // fetched.
      if ( false == localfile.exists() )
      {
         throw new NullPointerException();
      }
      if ( false == localfile.canWrite() )
      {
         throw new SecurityException();
      }
   }

   @Override protected void preVisitDirectory( JSONObject jFile, SFile localDir ) throws Exception
   {
      doDirCopy( localDir );
   }
   
   @Override protected void postVisitDirectory( JSONObject jFile, SFile localDir, boolean blDirExist ) throws Exception
   {
      // Times are set only on folders this walk created, or on every folder when overwriting, so
      // an existing folder keeps its time when merging. The value is in seconds: an mt of 1000
      // becomes 1000000 ms, and 0 or a missing value leaves the time as it is.
      if ( true == _blOverwrite || false == blDirExist )
      {
         long l = jFile.has("additional")?jFile.optJSONObject("additional").optJSONObject("time").optLong("mtime",0):jFile.optLong("mt",0);
         if (0<l)
            localDir.setLastModified(l*1000L);
      }
   }
   
   @Override protected void visitFile( JSONObject jFile, SFile localFile ) throws Exception
   {  
      // Without overwrite, an existing local file is kept. The walk is flagged as having skipped
      // something, and the file's size is still reported so the progress can reach its total.
      if ( false == _blOverwrite && localFile.exists() )
      {
         _blFileSkip=true;
         setProgress( jFile.has("additional")?jFile.optJSONObject("additional").optLong("size",0):jFile.optLong("filesize",0) );
         return;
      }
      doDownload( jFile, localFile );
      _blFileWrite=true;
   }

   void setProgress( long size )
   {
      this._iProgress.setProgress( BigInteger.valueOf( size ) );
   }

   void doDirCopy( SFile localDir ) throws Exception
   {
      FileUtil.doDirCopy( localDir );
   }
   
   /**
    * Returns the first name not on disk. For a.txt with extension download it tries
    * a.txt.download, then a.txt.download.0, then a.txt.download.1, and so on.
    */
   SFile getDownloadTmpFile( SFile localfile ,String strExt)
   {
      String filepath = localfile.getAbsolutePath()+ "." + strExt;
      SFile file_Temp = new SFile( filepath );
      int id=0;
      while ( file_Temp.exists() )
      {
         file_Temp = new SFile( filepath+"."+id );
         ++id;
      }
      return file_Temp;
   }
   void doDownload( JSONObject jFile, SFile localfile ) throws Exception
   {
      SFile file_download_tmp=null;
      int id=0;

      // The progress before the first attempt is saved. The value passed on each pass is that
      // saved amount minus the current one: zero the first time, and the negative of the bytes
      // counted since on a retry.
      BigInteger progress = this._iProgress.getProgress();
      for( ; id<3; ++id )
      {
         this._iProgress.setProgress( progress.subtract( this._iProgress.getProgress() ) );
         file_download_tmp = doDownloadtoTmp( jFile, localfile );
         // content_length is stored into jFile by doDownloadtoTmp, so either the listed size or
         // the transferred length confirms the file. On a mismatch the temporary file is deleted
         // and the next attempt waits 300 ms.
         long contentlength = jFile.optLong("content_length",-1);
         long size = jFile.has("additional")?jFile.optJSONObject("additional").optLong("size",0):jFile.optLong("filesize",0);
         if ( size == file_download_tmp.length(false) || contentlength == file_download_tmp.length(false) )
         {
            break;
         }
         file_download_tmp.doDelete();
         Thread.sleep( 300 );
      }
      if ( id == 3 )
      {
         throw new Exception();
      }
      // If the rename fails, the existing target is deleted and the rename is tried once more.
      // Only then are the bytes copied, and a cancel leaves the temporary file in place.
      if ( false == file_download_tmp.renameTo( localfile ) )
      {
         localfile.delete();
         if ( false == file_download_tmp.renameTo( localfile ) )
         {
            //rename failed. do file copy
            if ( false == this._iProgress.isCancel())
            {
               doFileCopy( file_download_tmp, localfile );
            }
            if ( false == this._iProgress.isCancel())
            {
               file_download_tmp.doDelete();
            }
         }
      }
      {
         long l = jFile.has("additional")?jFile.optJSONObject("additional").optJSONObject("time").optLong("mtime",0):jFile.optLong("mt",0);
         if (0<l)
            localfile.setLastModified(l*1000L);
      }
   }
   void doFileCopy(SFile src,SFile des )throws Exception
   {
      FileUtil.doFileCopy( src,des,this._iProgress,false);
   }
   
   SFile doDownloadtoTmp( JSONObject jFile, SFile localfile) throws Exception
   {
      SFile file_download_tmp=null;

      // CRLF in the path becomes LF before the path is hex-encoded into dlink. The URL-encoded
      // file name only names the URL path.
      String path = jFile.getString("path").replaceAll("(\r\n)","\n");

      String strFileName = jFile.has("filename")?jFile.optString("filename",""):jFile.optString("name","");
      strFileName = URLEncoder.encode( strFileName, "UTF-8" );	
      String url	 = "fbdownload/" + strFileName
                           + "?" + "dlink=" + "\"" + IOUtil.bin2hex( path, "utf-8" ) + "\""
                           + "&" + "_sid=" + "\"" + this._strSession + "\"&stdhtml=true";


      DownloadStream httpConn = new DownloadStream( _strHost + url, this._iProgress );
      boolean isError = false;
      try
      {

         file_download_tmp = getDownloadTmpFile(localfile,"download");
         httpConn.onDownloadHander( file_download_tmp );

         long lContentLength = httpConn.getContentLength();
         if ( -1 != lContentLength )
         {
            jFile.put("content_length",lContentLength);
         }
      }
      catch ( MalformedURLException e1 )
      {
         // MalformedURLException and ProtocolException are IOExceptions, so they are caught first
         // and rethrown without reading the error stream.
         isError = true;
         throw e1;
      }
      catch ( ProtocolException e1 )
      {
         isError = true;
         throw e1;
      }
      catch ( SecurityException e1 )
      {
         isError = true;
         throw e1;
      }
      catch ( IOException e1 )
      {
         isError = true;
         // Unless cancelled, a Web API error code in the reply is stored in _jResponse. Otherwise
         // an unwritable parent folder becomes SecurityException. After a cancel, nothing is
         // rethrown.
         if ( false == this._iProgress.isCancel() )
         {
            JSONObject jsonException = JSONUtil.transErrorStreamToJSON(httpConn.getResponse());
            if ( null != jsonException && jsonException.has( "error" ) )
            {
               int iError = jsonException.optJSONObject("error").optInt("code",-1);
               this._jResponse = JSONUtil.parseWebAPIError( iError );
               throw new Exception();
            }
                //Check localfile can be write or not
            if ( false == localfile.getParentFile().canWrite() )
            {
               throw new SecurityException();
            }
            throw e1;
         }
            
      }
      catch ( Exception e1 )
      {
         isError = true;
         throw e1;
      }

      finally
      {
         if ( null != httpConn )
            httpConn.closeConnection();
         // On error or cancel the partial temporary file is removed, but only once some bytes were
         // received.
         if ( ( isError || true == this._iProgress.isCancel() ) && 0 < httpConn.getCurrentProgress() )
         {
            file_download_tmp.doDelete();
         }
      }
         
      return file_download_tmp; 
   }
}
