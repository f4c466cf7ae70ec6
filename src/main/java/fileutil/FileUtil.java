/*
 * Local file helpers for transfer tasks: making folders, copying bytes with cancel checks and
 * progress, guessing MIME types, and the host OS class read once from os.name.
 */
package fileutil;

import action.fileaction.IProgress;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLConnection;

public class FileUtil
{
   public enum OS_TYPE { WINDOWS, MAC, OTHERS }

   private static final String _strOSName = System.getProperty( "os.name", "" );
   /**
    * Worked once at class load: "Windows 10" gives WINDOWS, "Mac OS X" MAC, and a missing property
    * ("") OTHERS.
    */
   public static final OS_TYPE OS = _strOSName.startsWith( "Windows" ) ? OS_TYPE.WINDOWS
                                    : _strOSName.startsWith( "Mac" ) ? OS_TYPE.MAC : OS_TYPE.OTHERS;

   /**
    * Makes the local folder with its parents; an existing one is kept.
    */
   public static void doDirCopy( SFile dir ) throws IOException
   {
      // Checking isDirectory first keeps an existing folder from failing mkdirs; a plain file at
      // the path makes both fail and raise.
      if ( false == dir.isDirectory() && false == dir.mkdirs() )
      {
         throw new IOException( dir.getPath() );
      }
   }

   /**
    * Copies the bytes of src into des and stops on cancel. With blProgress each block is added to
    * the progress.
    */
   public static void doFileCopy( SFile src, SFile des, IProgress iProgress, boolean blProgress ) throws IOException
   {
      try ( InputStream in = new FileInputStream( src ); OutputStream out = new FileOutputStream( des ) )
      {
         byte[] data = new byte[128 * 1024];
         int nRead;
         // A block already read when cancel is seen is not written; the copy ends quietly, leaving
         // des with the bytes written so far.
         while ( -1 != ( nRead = in.read( data ) ) && false == iProgress.isCancel() )
         {
            out.write( data, 0, nRead );
            if ( blProgress )
            {
               // Only written bytes count: a 300000-byte file adds 131072, 131072, then 37856.
               iProgress.setProgress( BigInteger.valueOf( nRead ) );
            }
         }
      }
   }

   public static String getMimetype( String strName )
   {
      String strType = URLConnection.guessContentTypeFromName( strName );
      // Used when the name's extension maps to no known type.
      return null == strType ? "application/octet-stream" : strType;
   }
}
