package IOutil;

import java.io.UnsupportedEncodingException;

public class IOUtil
{
   /**
    * The bytes of str in the charset as two lower-case hex digits each; "ab" becomes "6162".
    */
   public static String bin2hex( String str, String charset ) throws UnsupportedEncodingException
   {
      StringBuilder strHex = new StringBuilder();
      for ( byte b : str.getBytes( charset ) )
      {
         strHex.append( String.format( "%02x", b ) );
      }
      return strHex.toString();
   }
}
