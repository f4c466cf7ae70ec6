/*
 * Answers the WebAPI calls that webapi handles (list, directory size, delete, upload) and file
 * downloads, over a local root folder on a loopback NanoHTTPD server. serve unquotes each request
 * parameter and sends /fbdownload/ requests to a hex-decoded path. It routes every other request
 * through webapi by its api and method and turns an ApiError into a JSON error code. Each DirSize
 * task runs on its own thread and stays in a shared map until it is stopped.
 */
package stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the NAS: its WebAPI (List, DirSize, Delete, Upload) and its download service, over
 * a local root folder on a loopback port. NAS paths such as /share/docs are taken below the root.
 * There is no sign-in: any sid and token pass. Answers are {"success":true,"data":...} or
 * {"success":false,"error":{"code":N}}, gzip-compressed when the request accepts gzip.
 * Start: NasServer ROOT PORT
 */
public class NasServer extends NanoHTTPD
{
   static final int NO_SUCH_FILE = 408;
   static final int FILE_EXISTS = 414;

   private final File _Root;
   private final AtomicLong _lTaskID = new AtomicLong();
   private final Map<String,DirSize> _mDirSize = new ConcurrentHashMap<>();

   /**
    * A server-side DirSize task: it sums the files below its paths until it is done or stopped.
    */
   class DirSize implements Runnable
   {
      final JSONArray _aPath;
      volatile boolean _blFinished;
      volatile boolean _blStop;
      volatile long _lTotal;

      DirSize( JSONArray aPath )
      {
         this._aPath = aPath;
      }

      @Override public void run()
      {
         for ( int i = 0; i < this._aPath.length(); ++i )
         {
            add( toLocal( this._aPath.getString( i ).replace( "\\\\", "\\" ) ) );
         }
         this._blFinished = true;
      }

      void add( File file )
      {
         File[] children = file.listFiles();
         if ( this._blStop )
         {
            return;
         }
         if ( null == children )
         {
            this._lTotal += file.length();
            return;
         }
         for ( File child : children )
         {
            add( child );
         }
      }
   }

   static class ApiError extends Exception
   {
      final int _iCode;

      ApiError( int iCode )
      {
         this._iCode = iCode;
      }
   }

   public NasServer( File root, int iPort )
   {
      super( "127.0.0.1", iPort );
      this._Root = root;
      // A client may close the connection before the last chunk of an answer it has read whole.
      Logger.getLogger( NanoHTTPD.class.getName() ).setLevel( Level.OFF );
   }

   public static void main( String[] args ) throws IOException
   {
      NasServer server = new NasServer( new File( args[0] ), Integer.parseInt( args[1] ) );
      server.start( SOCKET_READ_TIMEOUT, false );
      System.out.println( "NAS stand-in on http://127.0.0.1:" + server.getListeningPort() + "/ over " + server._Root.getAbsolutePath() );
   }

   File toLocal( String strPath )
   {
      return new File( this._Root, strPath );
   }

   @Override public Response serve( IHTTPSession session )
   {
      boolean blDownload = session.getUri().startsWith( "/fbdownload/" );
      try
      {
         Map<String,String> mFiles = new HashMap<>();
         session.parseBody( mFiles );
         // The applet quotes its string values: path="/share/a" arrives as "/share/a" with quotes.
         Map<String,String> mParam = new HashMap<>();
         for ( Map.Entry<String,List<String>> entry : session.getParameters().entrySet() )
         {
            mParam.put( entry.getKey(), entry.getValue().get( 0 ).replaceAll( "^\"(.*)\"$", "$1" ) );
         }
         if ( blDownload )
         {
            File file = toLocal( new String( hexToBytes( mParam.get( "dlink" ) ), StandardCharsets.UTF_8 ) );
            if ( false == file.isFile() )
            {
               throw new ApiError( NO_SUCH_FILE );
            }
            return newFixedLengthResponse( Response.Status.OK, "application/octet-stream", new FileInputStream( file ), file.length() );
         }
         System.out.println( mParam.get( "api" ) + " " + mParam.get( "method" ) );
         JSONObject data = webapi( mParam, mFiles );
         return json( Response.Status.OK, new JSONObject().put( "success", true ).put( "data", data ) );
      }
      catch ( ApiError e )
      {
         return json( blDownload ? Response.Status.NOT_FOUND : Response.Status.OK,
                      new JSONObject().put( "success", false ).put( "error", new JSONObject().put( "code", e._iCode ) ) );
      }
      catch ( Exception e )
      {
         return json( Response.Status.INTERNAL_ERROR, new JSONObject().put( "success", false ).put( "error", new JSONObject().put( "code", 100 ) ) );
      }
   }

   static Response json( Response.IStatus status, JSONObject jAnswer )
   {
      return newFixedLengthResponse( status, "application/json", jAnswer.toString() );
   }

   static byte[] hexToBytes( String strHex )
   {
      byte[] data = new byte[strHex.length() / 2];
      for ( int i = 0; i < data.length; ++i )
      {
         data[i] = (byte) Integer.parseInt( strHex.substring( 2 * i, 2 * i + 2 ), 16 );
      }
      return data;
   }

   JSONObject webapi( Map<String,String> mParam, Map<String,String> mFiles ) throws Exception
   {
      String strCall = mParam.get( "api" ) + " " + mParam.get( "method" );
      JSONObject data = new JSONObject();
      switch ( strCall )
      {
         case "SYNO.FileStation.List list":
         {
            String strFolder = mParam.get( "folder_path" );
            File dir = toLocal( strFolder );
            String[] astrNames = dir.list();
            if ( null == astrNames )
            {
               throw new ApiError( NO_SUCH_FILE );
            }
            JSONArray aFiles = new JSONArray();
            for ( String strName : astrNames )
            {
               File file = new File( dir, strName );
               JSONObject additional = new JSONObject().put( "real_path", file.getAbsolutePath() )
                                                       .put( "size", file.isFile() ? file.length() : 0 )
                                                       .put( "time", new JSONObject().put( "mtime", file.lastModified() / 1000 ) );
               aFiles.put( new JSONObject().put( "path", strFolder + "/" + strName ).put( "name", strName )
                                           .put( "isdir", file.isDirectory() ).put( "additional", additional ) );
            }
            // The real List API pages its results through offset and limit parameters, but this
            // code ignores them and always answers with every entry at offset 0.
            return data.put( "files", aFiles ).put( "total", aFiles.length() ).put( "offset", 0 );
         }
         case "SYNO.FileStation.DirSize start":
         {
            DirSize task = new DirSize( new JSONArray( mParam.get( "path" ) ) );
            String strTaskID = "dirsize" + this._lTaskID.incrementAndGet();
            this._mDirSize.put( strTaskID, task );
            new Thread( task ).start();
            return data.put( "taskid", strTaskID );
         }
         case "SYNO.FileStation.DirSize status":
         {
            DirSize task = this._mDirSize.get( mParam.get( "taskid" ) );
            if ( null == task )
            {
               throw new ApiError( 599 );
            }
            return data.put( "finished", task._blFinished ).put( "total_size", task._lTotal );
         }
         case "SYNO.FileStation.DirSize stop":
         {
            DirSize task = this._mDirSize.remove( mParam.get( "taskid" ) );
            if ( null != task )
            {
               task._blStop = true;
            }
            return data;
         }
         case "SYNO.FileStation.Delete delete":
         {
            File file = toLocal( mParam.get( "path" ) );
            if ( false == file.exists() )
            {
               throw new ApiError( NO_SUCH_FILE );
            }
            delete( file, Boolean.parseBoolean( mParam.get( "recursive" ) ) );
            return data;
         }
         case "SYNO.FileStation.Upload upload":
         {
            File dir = toLocal( mParam.get( "path" ) );
            if ( false == dir.isDirectory() && ( false == Boolean.parseBoolean( mParam.get( "create_parents" ) ) || false == dir.mkdirs() ) )
            {
               throw new ApiError( NO_SUCH_FILE );
            }
            File file = new File( dir, mParam.get( "file" ) );
            if ( file.exists() && false == Boolean.parseBoolean( mParam.get( "overwrite" ) ) )
            {
               throw new ApiError( FILE_EXISTS );
            }
            Files.copy( new File( mFiles.get( "file" ) ).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING );
            if ( mParam.containsKey( "mtime" ) )
            {
               file.setLastModified( Long.parseLong( mParam.get( "mtime" ) ) );
            }
            return data;
         }
         default:
            throw new ApiError( 102 );
      }
   }

   static void delete( File file, boolean blRecursive ) throws IOException
   {
      File[] children = file.listFiles();
      if ( blRecursive && null != children )
      {
         for ( File child : children )
         {
            delete( child, true );
         }
      }
      Files.delete( file.toPath() );
   }
}
