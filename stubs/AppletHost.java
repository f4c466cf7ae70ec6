package stubs;

import action.FileStationHandler;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * STAND-IN for the browser plug-in and the page that host the applet. It creates
 * FileStationHandler with the params host, webapiURL, sid and token pointing at a NAS, calls init()
 * and start(), then relays the page's calls read from standard input, one a line: a public
 * method's name and its arguments as JSON values, printing each answer. For example:
 *    download [{"path":"/share/docs","filename":"docs","isdir":true}] "/tmp/dl" false false
 * Start: AppletHost NAS_URL (such as http://127.0.0.1:8080/), with -Djava.awt.headless=false.
 */
public class AppletHost implements AppletStub
{
   private final URL _Base;
   private final Map<String,String> _mParam;

   AppletHost( String strBaseURL ) throws MalformedURLException
   {
      this._Base = new URL( strBaseURL );
      this._mParam = Map.of( "host", strBaseURL, "webapiURL", strBaseURL + "webapi/entry.cgi", "sid", "stand-in-sid", "token", "stand-in-token" );
   }

   public static FileStationHandler start( String strBaseURL ) throws MalformedURLException
   {
      FileStationHandler applet = new FileStationHandler();
      applet.setStub( new AppletHost( strBaseURL ) );
      applet.init();
      applet.start();
      return applet;
   }

   public static void main( String[] args ) throws Exception
   {
      FileStationHandler applet = start( args[0] );
      BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
      String strLine;
      while ( null != ( strLine = in.readLine() ) )
      {
         try
         {
            System.out.println( call( applet, strLine.trim() ) );
         }
         catch ( Exception e )
         {
            System.out.println( "error: " + e );
         }
      }
   }

   /**
    * Calls the public method that the line names with its JSON arguments; a JSON array stands for
    * a String argument as its text.
    */
   static Object call( FileStationHandler applet, String strLine ) throws Exception
   {
      String[] astr = strLine.split( "\\s+", 2 );
      JSONTokener tokener = new JSONTokener( 1 < astr.length ? astr[1] : "" );
      List<Object> args = new ArrayList<>();
      char c;
      while ( 0 != ( c = tokener.nextClean() ) )
      {
         tokener.back();
         args.add( 0 <= "[{\"".indexOf( c ) ? tokener.nextValue() : JSONObject.stringToValue( tokener.nextTo( " \t" ) ) );
      }
      for ( Method method : FileStationHandler.class.getMethods() )
      {
         Class<?>[] types = method.getParameterTypes();
         if ( false == method.getName().equals( astr[0] ) || types.length != args.size() )
         {
            continue;
         }
         Object[] values = new Object[types.length];
         for ( int i = 0; i < types.length; ++i )
         {
            Object arg = args.get( i );
            values[i] = long.class == types[i] ? Long.valueOf( ( (Number) arg ).longValue() )
                        : String.class == types[i] ? arg.toString() : arg;
         }
         Object answer = method.invoke( applet, values );
         return void.class == method.getReturnType() ? "ok" : answer;
      }
      throw new NoSuchMethodException( strLine );
   }

   @Override public boolean isActive()
   {
      return true;
   }

   @Override public URL getDocumentBase()
   {
      return this._Base;
   }

   @Override public URL getCodeBase()
   {
      return this._Base;
   }

   @Override public String getParameter( String strName )
   {
      return this._mParam.get( strName );
   }

   @Override public AppletContext getAppletContext()
   {
      return null;
   }

   @Override public void appletResize( int iWidth, int iHeight )
   {
   }
}
