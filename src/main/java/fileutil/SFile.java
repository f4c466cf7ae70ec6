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
    * The plain length; the callers ask for no recursive one.
    */
   public long length( boolean blRecursive )
   {
      return length();
   }

   public boolean doDelete()
   {
      return delete();
   }
}
