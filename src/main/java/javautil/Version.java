package javautil;

import java.util.Arrays;

/**
 * A version such as 17.0.15 or 1.8.0_292, compared number by number.
 */
public class Version
{
   private final int[] _iParts;

   public Version( String strVersion )
   {
      _iParts = Arrays.stream( strVersion.split( "\\D+" ) ).filter( str -> false == str.isEmpty() )
                      .mapToInt( Integer::parseInt ).toArray();
   }

   /**
    * Below zero when this is older, zero when equal, above zero when newer; a missing part counts
    * as 0.
    */
   public int compare( Version other )
   {
      for ( int i = 0; i < Math.max( _iParts.length, other._iParts.length ); ++i )
      {
         int iThis = i < _iParts.length ? _iParts[i] : 0;
         int iOther = i < other._iParts.length ? other._iParts[i] : 0;
         if ( iThis != iOther )
         {
            return Integer.compare( iThis, iOther );
         }
      }
      return 0;
   }
}
