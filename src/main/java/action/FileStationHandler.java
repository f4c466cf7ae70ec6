package action;

import action.fileaction.download.DownloadTask;
import action.filetask.ConnectionParam;
import action.filetask.Task;
import action.filetask.UploadTaskParam;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

/**
 * The applet that the page loads with the params host, webapiURL, sid and token. The page calls
 * its public methods; each task runs on its own thread and is kept by its id.
 */
public class FileStationHandler extends Applet
{
   public static FileStationHandler applet;

   private final AtomicLong _lTaskID = new AtomicLong();
   private final Map<Long,Task<?,?>> _mTasks = new ConcurrentHashMap<>();

   @Override public void init()
   {
      applet = this;
   }

   public static void log( Throwable e )
   {
      e.printStackTrace();
   }

   /**
    * strSource is the JSON array of the selected NAS entries, strDest the local folder.
    */
   public long download( String strSource, String strDest, boolean blOverwrite, boolean blMove )
   {
      long lID = this._lTaskID.incrementAndGet();
      DownloadTask task = new DownloadTask( this, getParameter( "sid" ), lID, new JSONArray( strSource ), strDest, new ConnectionParam() );
      task.setMode( blOverwrite, blMove );
      return startTask( lID, task );
   }

   /**
    * strSource is a JSON array of local paths, strDest the NAS folder.
    */
   public long upload( String strSource, String strDest, boolean blOverwrite )
   {
      long lID = this._lTaskID.incrementAndGet();
      return startTask( lID, new UploadTaskParam( this, getParameter( "sid" ), lID, new JSONArray( strSource ), strDest, new ConnectionParam(), blOverwrite ) );
   }

   long startTask( long lID, Task<?,?> task )
   {
      this._mTasks.put( lID, task );
      new Thread( task ).start();
      return lID;
   }

   /**
    * JSON text with name, file, size, progress, status, response and error; null for an unknown
    * id.
    */
   public String getTaskStatus( long lID )
   {
      Task<?,?> task = this._mTasks.get( lID );
      return null == task ? null : task.getStatus().toString();
   }

   public void cancelTask( long lID )
   {
      Task<?,?> task = this._mTasks.get( lID );
      if ( null != task )
      {
         task.cancel();
      }
   }
}
