/*
 * Uploads local files and folders to a NAS folder. createFileList walks each source path,
 * recursing into folders, and addOneFile numbers every plain file 0, 1, 2 with the NAS folder it
 * goes to. caculateTaskSize then sums those lengths, and Task.run calls runFile per key, so the
 * list must be complete before either runs. runFile opens one UploadStream per entry and passes it
 * the task itself; getCurrentFile, isOverwrite and updateTimeAndSpace are the public hooks on the
 * task, and _CurrentFile is read under the _FileIndex lock that Task.run writes it under.
 */
package action.filetask;

import action.fileaction.ICancel;

import fileutil.SFile;

import java.applet.Applet;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Vector;

import jsonutil.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import webutil.UploadStream;

/**
 * An upload task, the one UploadStream is handed. Its sources are local paths; a folder's files
 * each go to the NAS folder under the destination that mirrors their local folder.
 */
public class UploadTaskParam extends Task<SFile,UploadTaskParam.FileParam>
{
   /**
    * One local file and the NAS folder it goes to.
    */
   public static class FileParam
   {
      private final SFile _File;
      private final String _strRemoteDir;

      FileParam( SFile file, String strRemoteDir )
      {
         this._File = file;
         this._strRemoteDir = strRemoteDir;
      }

      public SFile getFile()
      {
         return this._File;
      }

      public String getRemoteDir()
      {
         return this._strRemoteDir;
      }
   }

   /**
    * Read from the applet's webapiURL param once, at construction.
    */
   protected String _strbaseURL;
   protected String _strSession;
   /**
    * Set only when the server's answer holds an error; org.json's put drops a null value, so a
    * task without one has no "response" in its status.
    */
   protected JSONObject _jResponse;
   private final boolean _blOverwrite;
   /**
    * Parent folder of the source being walked; createFileList resets it per source so each tree is
    * placed relative to its own parent.
    */
   private Path _SourceParent;

   public UploadTaskParam( Applet app, String strConnectionID, Long lID, JSONArray aSource, String strDest, ConnectionParam param, boolean blOverwrite )
   {
      super( strConnectionID, lID, aSource, strDest, param );
      this._strbaseURL = app.getParameter( "webapiURL" );
      this._strSession = app.getParameter( "sid" );
      this._blOverwrite = blOverwrite;
   }

   public boolean isOverwrite()
   {
      return this._blOverwrite;
   }

   /**
    * Null until Task.run reaches the first entry.
    */
   public FileParam getCurrentFile()
   {
      synchronized ( this._FileIndex )
      {
         return this._CurrentFile;
      }
   }

   /**
    * The amount is added, not stored: callers pass bytes sent since their last call, e.g. 3 then 2
    * gives progress 5; passing a running total would count bytes twice.
    */
   public void updateTimeAndSpace( long lSent )
   {
      setProgress( BigInteger.valueOf( lSent ) );
   }

   @Override protected JSONObject getResponse()
   {
      return this._jResponse;
   }

   /**
    * The listed files' lengths summed.
    */
   @Override public BigInteger caculateTaskSize( ICancel runState )
   {
      BigInteger fileSize = BigInteger.ZERO;
      // Keys run 0 to _FileSize - 1 without gaps because addOneFile post-increments _FileSize; on
      // cancel the partial sum is returned.
      for ( long l = 0; l < this._FileSize && false == runState.isCancel(); ++l )
      {
         // Only plain files are in the list, so a folder's own length is never added; the upload
         // test expects 2 + 3 = 5.
         fileSize = fileSize.add( BigInteger.valueOf( this._FileList.get( l ).getFile().length() ) );
      }
      return fileSize;
   }

   @Override public void createFileList( String strTaskid, Vector<SFile> vFileList )
   {
      for ( int i = 0; i < this._TaskSrc.length(); ++i )
      {
         SFile file = new SFile( this._TaskSrc.optString( i ) );
         vFileList.add( file );
         // For /l/up/pics the parent is /l/up, so files under pics land in strDest/pics.
         this._SourceParent = file.getAbsoluteFile().getParentFile().toPath();
         addOneFile( strTaskid, file );
      }
   }

   @Override protected void addOneFile( String strTaskid, SFile file )
   {
      if ( file.isDirectory() )
      {
         // File.list gives no sorted order, so entry keys within a folder follow whatever order it
         // returns.
         for ( String strName : file.list() )
         {
            addOneFile( strTaskid, new SFile( file, strName ) );
         }
         return;
      }
      // a/b/c.txt from the source a goes to strDest/a/b
      String strDir = this._SourceParent.relativize( file.getAbsoluteFile().getParentFile().toPath() ).toString();
      // /l/up/pics/p.txt relativized against /l/up gives "pics", so strDest "/share/in" becomes
      // "/share/in/pics"; a top-level source /l/up/u.txt gives "" and goes straight to strDest;
      // separators become '/' for the NAS path.
      this._FileList.put( this._FileSize++, new FileParam( file, strDir.isEmpty() ? this._strDest
                                                                 : this._strDest + "/" + strDir.replace( File.separatorChar, '/' ) ) );
   }

   /**
    * Sends the file and reads the server's answer; an error in it ends the task.
    */
   @Override protected void runFile( FileParam file ) throws Exception
   {
      // A new stream per entry, closed in finally whether the send succeeds or throws.
      UploadStream stream = new UploadStream( this._strbaseURL );
      try
      {
         stream.uploadHander( this._strSession, this );
         JSONObject response = JSONUtil.transStreamToJSON( stream.getResponse() );
         if ( response.has( "error" ) )
         {
            // The code defaults to -1 when the error object has none; the resulting {"error":code}
            // is what getStatus reports as response.
            this._jResponse = JSONUtil.parseWebAPIError( response.optJSONObject( "error" ).optInt( "code", -1 ) );
            // Task.run catches this, stops the remaining entries and, unless cancelled, reports
            // ERROR with "failed".
            throw new Exception();
         }
      }
      finally
      {
         stream.closeConnection();
      }
   }

   /**
    * The sources' names joined with ", ".
    */
   @Override public String getName()
   {
      // Names of the given sources, not of listed entries: a folder source contributes only its
      // own name.
      Vector<String> vNames = new Vector<>();
      for ( int i = 0; i < this._TaskSrc.length(); ++i )
      {
         vNames.add( new SFile( this._TaskSrc.optString( i ) ).getName() );
      }
      return String.join( ", ", vNames );
   }

   @Override public String getCurrentFileName()
   {
      FileParam file = getCurrentFile();
      // Empty before the first entry starts.
      return null == file ? "" : file.getFile().getName();
   }
}
