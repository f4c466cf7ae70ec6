package jsonutil;

import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtil
{
   public static JSONObject transStreamToJSON( InputStreamReader reader ) throws JSONException
   {
      return new JSONObject( new JSONTokener( reader ) );
   }

   /**
    * The same for an error body; null when the body is not a JSON object.
    */
   public static JSONObject transErrorStreamToJSON( InputStreamReader reader )
   {
      try
      {
         return transStreamToJSON( reader );
      }
      catch ( JSONException e )
      {
         return null;
      }
   }

   /**
    * The task response for a WebAPI error code: {"error":code}.
    */
   public static JSONObject parseWebAPIError( int iCode )
   {
      return new JSONObject().put( "error", iCode );
   }
}
