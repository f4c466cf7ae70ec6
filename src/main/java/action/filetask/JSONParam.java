package action.filetask;

import org.json.JSONObject;

/**
 * One listed entry of a task: the source entry as the page sent it.
 */
public class JSONParam
{
   private final JSONObject _File;

   public JSONParam( String strTaskid, JSONObject file )
   {
      this._File = file;
   }

   public JSONObject getFile()
   {
      return this._File;
   }
}
