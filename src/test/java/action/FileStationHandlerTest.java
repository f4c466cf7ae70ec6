/*
 * End-to-end tests that start the applet through AppletHost against a NasServer built over a
 * temporary "nas" folder, call download, upload and cancelTask as the page would, and poll
 * getTaskStatus until each task ends. Each test lays out files on the nas and local sides, then
 * checks the status JSON fields and the files left on both sides.
 */
package action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.AppletHost;
import stubs.NasServer;

/**
 * Each task the page starts, run through the applet as the host starts it, against the NAS
 * stand-in.
 */
public class FileStationHandlerTest
{
   /**
    * Gives each test fresh nas and local folders and removes them afterwards.
    */
   @Rule public TemporaryFolder _Tmp = new TemporaryFolder();

   private NasServer _Server;
   private File _Nas;
   private File _Local;
   private FileStationHandler _Applet;

   @Before public void setUp() throws Exception
   {
      this._Nas = this._Tmp.newFolder( "nas" );
      this._Local = this._Tmp.newFolder( "local" );
      this._Server = new NasServer( this._Nas, 0 );
      this._Server.start( NanoHTTPD.SOCKET_READ_TIMEOUT, true );
      // The applet's base URL comes from the port the server actually listens on; AppletHost
      // derives webapiURL from it.
      this._Applet = AppletHost.start( "http://127.0.0.1:" + this._Server.getListeningPort() + "/" );
   }

   @After public void tearDown()
   {
      // Only the main server is stopped here; the server made inside failuresAreToldApart stops
      // itself.
      this._Server.stop();
   }

   private File write( File root, String strPath, byte[] data ) throws Exception
   {
      File file = new File( root, strPath );
      // Makes missing parents so nested paths such as share/docs/sub/b.bin can be written
      // directly.
      file.getParentFile().mkdirs();
      Files.write( file.toPath(), data );
      return file;
   }

   private static String read( File file ) throws Exception
   {
      // Uses the platform charset; every file read here holds ASCII text.
      return new String( Files.readAllBytes( file.toPath() ) );
   }

   private static String entries( String... astrPath )
   {
      JSONArray aEntry = new JSONArray();
      for ( String strPath : astrPath )
      {
         // A path without a dot is sent as a folder: "/share/docs" gives isdir true,
         // "/share/c.txt" false, so folder names used here must contain no dot.
         boolean blDir = false == strPath.contains( "." );
         aEntry.put( new JSONObject().put( "path", strPath ).put( "filename", new File( strPath ).getName() )
                                     .put( "isdir", blDir ).put( "file_id", strPath ) );
      }
      return aEntry.toString();
   }

   private JSONObject await( long lID ) throws Exception
   {
      // Up to 3000 polls 10 ms apart, about 30 seconds, before the test fails.
      for ( int i = 0; i < 3000; ++i )
      {
         JSONObject jStatus = new JSONObject( this._Applet.getTaskStatus( lID ) );
         // SKIP, FINISHED, CANCELLED and ERROR all count as ended.
         if ( false == jStatus.getString( "status" ).matches( "WAITING|RUNNING" ) )
         {
            return jStatus;
         }
         Thread.sleep( 10 );
      }
      throw new AssertionError( "task " + lID + " did not end" );
   }

   @Test public void downloadCopiesFoldersAndFilesWithSizeAndTimes() throws Exception
   {
      byte[] data = new byte[300000];
      // A fixed seed gives the same bytes on every run.
      new Random( 1 ).nextBytes( data );
      File remote = write( this._Nas, "share/docs/sub/b.bin", data );
      // Checked again on the local copy to show the time is carried over.
      remote.setLastModified( 1500000000000L );
      write( this._Nas, "share/docs/a.txt", "alpha".getBytes() );
      // the page sends a file's size with the entry
      JSONArray aSource = new JSONArray( entries( "/share/docs", "/share/c.txt" ) );
      // Matches the 3 bytes of "top" written below.
      aSource.getJSONObject( 1 ).put( "filesize", 3 );
      write( this._Nas, "share/c.txt", "top".getBytes() );

      JSONObject jStatus = await( this._Applet.download( aSource.toString(), this._Local.getPath(), true, false ) );

      assertEquals( "FINISHED", jStatus.getString( "status" ) );
      assertEquals( "docs, c.txt", jStatus.getString( "name" ) );
      // After the run the current file is the last entry, reported as its full NAS path.
      assertEquals( "/share/c.txt", jStatus.getString( "file" ) );
      // 300008 = 300000 (b.bin) + 5 ("alpha") + 3 ("top"); size and progress must agree.
      assertEquals( 300008, jStatus.getLong( "size" ) );
      assertEquals( 300008, jStatus.getLong( "progress" ) );
      File local = new File( this._Local, "docs/sub/b.bin" );
      assertArrayEquals( data, Files.readAllBytes( local.toPath() ) );
      assertEquals( 1500000000000L, local.lastModified() );
      assertEquals( "alpha", read( new File( this._Local, "docs/a.txt" ) ) );
      assertEquals( "top", read( new File( this._Local, "c.txt" ) ) );
      // Without move the sources stay on the server.
      assertTrue( new File( this._Nas, "share/docs/a.txt" ).exists() );
   }

   @Test public void downloadMoveDeletesTheSourcesOnTheServer() throws Exception
   {
      write( this._Nas, "share/docs/a.txt", "alpha".getBytes() );
      write( this._Nas, "share/c.txt", "top".getBytes() );

      JSONObject jStatus = await( this._Applet.download( entries( "/share/docs", "/share/c.txt" ), this._Local.getPath(), true, true ) );

      assertEquals( "FINISHED", jStatus.getString( "status" ) );
      assertEquals( "alpha", read( new File( this._Local, "docs/a.txt" ) ) );
      assertEquals( "top", read( new File( this._Local, "c.txt" ) ) );
      // With move the share folder ends empty: both the docs folder and c.txt are gone.
      assertEquals( 0, new File( this._Nas, "share" ).list().length );
   }

   @Test public void overwriteOffSkipsExistingFilesAndKeepsThem() throws Exception
   {
      write( this._Nas, "share/docs/a.txt", "alpha".getBytes() );
      write( this._Nas, "share/docs/b.txt", "beta".getBytes() );
      write( this._Local, "docs/a.txt", "mine".getBytes() );

      // First run: a.txt already exists locally and overwrite is off, so it is skipped while b.txt
      // is copied.
      JSONObject jSome = await( this._Applet.download( entries( "/share/docs" ), this._Local.getPath(), false, false ) );
      // Second run: both files now exist locally, so every entry is skipped.
      JSONObject jAll = await( this._Applet.download( entries( "/share/docs" ), this._Local.getPath(), false, false ) );
      new File( this._Local, "docs/b.txt" ).delete();
      // b.txt is missing again, so this move copies it and removes it from the server while a.txt
      // stays skipped.
      JSONObject jMove = await( this._Applet.download( entries( "/share/docs" ), this._Local.getPath(), false, true ) );

      assertEquals( "SKIP", jSome.getString( "status" ) );
      assertEquals( "docs", jSome.getString( "file" ) );
      assertEquals( "some", jSome.getJSONObject( "response" ).getString( "skipstatus" ) );
      // 9 = 5 ("alpha") + 4 ("beta"): the skipped a.txt still counts toward progress.
      assertEquals( 9, jSome.getLong( "progress" ) );
      assertEquals( "all", jAll.getJSONObject( "response" ).getString( "skipstatus" ) );
      // The skipped local file keeps its own content.
      assertEquals( "mine", read( new File( this._Local, "docs/a.txt" ) ) );
      // a move leaves the skipped file, and so its folder, on the server
      assertEquals( "some", jMove.getJSONObject( "response" ).getString( "skipstatus" ) );
      assertTrue( new File( this._Nas, "share/docs/a.txt" ).exists() );
      assertFalse( new File( this._Nas, "share/docs/b.txt" ).exists() );
   }

   @Test public void uploadSendsFilesAndFoldersWithTimes() throws Exception
   {
      File file = write( this._Local, "up/u.txt", "up".getBytes() );
      file.setLastModified( 1500000000123L );
      write( this._Local, "up/pics/p.txt", "pic".getBytes() );
      // One plain file and one folder: u.txt goes straight to /share/in, and pics/p.txt to
      // /share/in/pics.
      String strSource = new JSONArray().put( file.getPath() ).put( new File( this._Local, "up/pics" ).getPath() ).toString();

      JSONObject jStatus = await( this._Applet.upload( strSource, "/share/in", false ) );

      assertEquals( "FINISHED", jStatus.getString( "status" ) );
      // 5 = 2 ("up") + 3 ("pic").
      assertEquals( 5, jStatus.getLong( "size" ) );
      assertEquals( 5, jStatus.getLong( "progress" ) );
      assertEquals( "up", read( new File( this._Nas, "share/in/u.txt" ) ) );
      // The local modification time must reach the server copy.
      assertEquals( 1500000000123L, new File( this._Nas, "share/in/u.txt" ).lastModified() );
      assertEquals( "pic", read( new File( this._Nas, "share/in/pics/p.txt" ) ) );
   }

   @Test public void cancelStopsAMoveMidTransferAndLeavesNoTempFile() throws Exception
   {
      new File( this._Nas, "share" ).mkdirs();
      try ( RandomAccessFile big = new RandomAccessFile( new File( this._Nas, "share/big.bin" ), "rw" ) )
      {
         // setLength makes a 1 GiB file (1073741824 bytes) without writing it byte by byte.
         big.setLength( 1L << 30 );
      }
      JSONArray aSource = new JSONArray( entries( "/share/big.bin" ) );
      aSource.getJSONObject( 0 ).put( "filesize", 1L << 30 );
      long lID = this._Applet.download( aSource.toString(), this._Local.getPath(), true, true );
      // Waits until some bytes have moved so the cancel lands mid-transfer.
      while ( 0 == new JSONObject( this._Applet.getTaskStatus( lID ) ).getLong( "progress" ) )
      {
         Thread.sleep( 2 );
      }
      this._Applet.cancelTask( lID );

      assertEquals( "CANCELLED", await( lID ).getString( "status" ) );
      // The local folder must be empty: no partial or temporary file stays behind.
      assertEquals( 0, this._Local.list().length );
      // A cancelled move keeps its source on the server.
      assertTrue( new File( this._Nas, "share/big.bin" ).exists() );
   }

   @Test public void failuresAreToldApart() throws Exception
   {
      write( this._Nas, "share/docs/a.txt", "alpha".getBytes() );
      // The destination folder does not exist; the expected "dest_not_found" is what Task.run sets
      // for a NullPointerException.
      JSONObject jNoDest = await( this._Applet.download( entries( "/share/docs" ), new File( this._Local, "nope" ).getPath(), true, false ) );
      // A base URL on port 1, where the test expects no server to answer, so the task fails with
      // the generic "failed".
      FileStationHandler unreachable = AppletHost.start( "http://127.0.0.1:1/" );
      long lID = unreachable.download( entries( "/share/docs" ), this._Local.getPath(), true, false );
      // await polls this._Applet, so it must point at the applet that started the task.
      this._Applet = unreachable;
      JSONObject jNoServer = await( lID );
      // a move whose delete gets no answer fails, and its source stays
      write( this._Nas, "share/c.txt", "top".getBytes() );
      NasServer noDelete = new NasServer( this._Nas, 0 )
      {
         // Volatile since requests may be served on different threads.
         volatile boolean _blDownloaded;

         @Override public Response serve( IHTTPSession session )
         {
            // Once a download has been served, every later request, such as the move's delete,
            // gets the plain body "down" instead of a WebAPI answer.
            if ( this._blDownloaded )
            {
               return newFixedLengthResponse( "down" );
            }
            // Set while serving the download itself, so that request is still answered normally by
            // super.serve.
            this._blDownloaded = session.getUri().startsWith( "/fbdownload/" );
            return super.serve( session );
         }
      };
      noDelete.start( NanoHTTPD.SOCKET_READ_TIMEOUT, true );
      this._Applet = AppletHost.start( "http://127.0.0.1:" + noDelete.getListeningPort() + "/" );
      JSONObject jNoDelete = await( this._Applet.download( entries( "/share/c.txt" ), this._Local.getPath(), true, true ) );
      // Stopped here because tearDown stops only the main server.
      noDelete.stop();

      assertEquals( "ERROR", jNoDest.getString( "status" ) );
      assertEquals( "dest_not_found", jNoDest.getString( "error" ) );
      assertEquals( "failed", jNoServer.getString( "error" ) );
      assertEquals( "ERROR", jNoDelete.getString( "status" ) );
      // The failed move must leave its source on the server.
      assertTrue( new File( this._Nas, "share/c.txt" ).exists() );
   }

   @Test public void serverErrorCodesReachTheResponse() throws Exception
   {
      write( this._Nas, "share/in/u.txt", "old".getBytes() );
      File file = write( this._Local, "u.txt", "new".getBytes() );

      // a download error body comes plain, a WebAPI answer gzip-compressed
      JSONObject jNoFile = await( this._Applet.download( entries( "/share/gone.txt" ), this._Local.getPath(), true, false ) );
      // Neither gone.txt nor the gone folder exists on the server.
      JSONObject jNoFolder = await( this._Applet.download( entries( "/share/gone" ), this._Local.getPath(), true, false ) );
      // u.txt already exists on the server and overwrite is off.
      JSONObject jExists = await( this._Applet.upload( new JSONArray().put( file.getPath() ).toString(), "/share/in", false ) );

      assertEquals( "failed", jNoFile.getString( "error" ) );
      // The server's error code must reach the status response along with the "failed" error.
      assertEquals( 408, jNoFile.getJSONObject( "response" ).getInt( "error" ) );
      assertEquals( 408, jNoFolder.getJSONObject( "response" ).getInt( "error" ) );
      assertEquals( "ERROR", jExists.getString( "status" ) );
      assertEquals( 414, jExists.getJSONObject( "response" ).getInt( "error" ) );
      // The existing server file keeps its old content after the refused upload.
      assertEquals( "old", read( new File( this._Nas, "share/in/u.txt" ) ) );
   }
}
