/*
 * Lets copy and transfer loops poll whether their task was cancelled.
 */
package action.fileaction;

public interface ICancel
{
   boolean isCancel();
}
