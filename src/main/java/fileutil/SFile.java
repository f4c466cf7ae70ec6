package fileutil;

import java.io.File;

public class SFile extends File
{
   public SFile( String strPath )
   {
      super( strPath );
   }

   public SFile( SFile parent, String strName )
   {
      super( parent, strName );
   }

   /**
    * With blRecursive a folder's length is the sum of the files below it; otherwise the plain
    * length.
    */
   public long length( boolean blRecursive )
   {
      if ( false == blRecursive || false == isDirectory() )
      {
         return length();
      }
      long l = 0;
      for ( String strName : list() )
      {
         l += new SFile( this, strName ).length( true );
      }
      return l;
   }

   public boolean doDelete()
   {
      return delete();
   }
}
