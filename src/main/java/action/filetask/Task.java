package action.filetask;

import action.FileStationHandler;
import action.fileaction.ICancel;
import action.fileaction.IProgress;

import java.math.BigInteger;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file task, run on its own thread: it lists its sources as entries keyed 0, 1, 2, sizes them,
 * runs each entry in key order, then sets its end status. It is its own IProgress.
 */
public abstract class Task<T,V> implements IProgress, Runnable
{
   public enum STATUS { WAITING, RUNNING, FINISHED, SKIP, CANCELLED, ERROR }

   protected final Long _lID;
   protected final JSONArray _TaskSrc;
   protected final String _strDest;
   protected T _TaskFile;
   protected Map<Long,V> _FileList = new ConcurrentHashMap<>();
   protected long _FileSize;
   protected final Vector<T> _vTaskFiles = new Vector<>();
   protected final Vector<String> _vSkipFiles = new Vector<>();
   /** The lock over _Status and _CurrentFile. */
   protected final Object _FileIndex = new Object();
   protected STATUS _Status = STATUS.WAITING;
   protected V _CurrentFile;
   // written by the task's thread, read by the page's
   private volatile BigInteger _TaskSize = BigInteger.ZERO;
   private BigInteger _Progress = BigInteger.ZERO;
   private volatile boolean _blCancel;
   private volatile String _strError;

   public Task( String strConnectionID, Long lID, JSONArray aSource, String strDest, ConnectionParam param )
   {
      this._lID = lID;
      this._TaskSrc = aSource;
      this._strDest = strDest;
   }

   public abstract BigInteger caculateTaskSize( ICancel runState ) throws SecurityException, Exception;
   public abstract void createFileList( String strTaskid, Vector<T> vFileList ) throws JSONException;
   protected abstract void addOneFile( String strTaskid, T file );
   /** Runs one listed entry. */
   protected abstract void runFile( V file ) throws Exception;
   public abstract String getName();
   public abstract String getCurrentFileName();
   protected abstract JSONObject getResponse();

   @Override public void run()
   {
      STATUS status;
      try
      {
         setStatus( STATUS.RUNNING );
         createFileList( String.valueOf( this._lID ), this._vTaskFiles );
         this._TaskSize = caculateTaskSize( this );
         for ( long l = 0; l < this._FileSize && false == isCancel(); ++l )
         {
            V file = this._FileList.get( l );
            synchronized ( this._FileIndex )
            {
               this._CurrentFile = file;
            }
            runFile( file );
         }
         status = isCancel() ? STATUS.CANCELLED : this._vSkipFiles.isEmpty() ? STATUS.FINISHED : STATUS.SKIP;
      }
      catch ( Exception e )
      {
         status = isCancel() ? STATUS.CANCELLED : STATUS.ERROR;
         if ( STATUS.ERROR == status )
         {
            // preProcessing reports a missing destination folder as NullPointerException and a
            // read-only one as SecurityException.
            this._strError = e instanceof NullPointerException ? "dest_not_found"
                             : e instanceof SecurityException ? "dest_read_only" : "failed";
            FileStationHandler.log( e );
         }
      }
      setStatus( status );
   }

   void setStatus( STATUS status )
   {
      synchronized ( this._FileIndex )
      {
         this._Status = status;
      }
   }

   /**
    * name, file, size, progress, status, and response and error where there are any.
    */
   public JSONObject getStatus()
   {
      JSONObject jStatus = new JSONObject();
      jStatus.put( "name", getName() );
      jStatus.put( "file", getCurrentFileName() );
      jStatus.put( "size", this._TaskSize );
      jStatus.put( "progress", getProgress() );
      synchronized ( this._FileIndex )
      {
         jStatus.put( "status", this._Status.name() );
      }
      jStatus.put( "response", getResponse() );
      jStatus.put( "error", this._strError );
      return jStatus;
   }

   /**
    * The skipped entries' names joined with ", ".
    */
   public String getSkipFilenames()
   {
      return String.join( ", ", this._vSkipFiles );
   }

   @Override public synchronized void setProgress( BigInteger amount )
   {
      this._Progress = this._Progress.add( amount );
   }

   @Override public synchronized BigInteger getProgress()
   {
      return this._Progress;
   }

   @Override public boolean isCancel()
   {
      return this._blCancel;
   }

   public void cancel()
   {
      this._blCancel = true;
   }
}
