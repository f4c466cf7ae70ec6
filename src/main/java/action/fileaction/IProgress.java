package action.fileaction;

import java.math.BigInteger;

/**
 * A running progress total in bytes.
 */
public interface IProgress extends ICancel
{
   /**
    * Adds the amount to the total; a negative amount takes bytes back.
    */
   void setProgress( BigInteger amount );

   BigInteger getProgress();
}
