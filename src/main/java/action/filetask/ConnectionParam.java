package action.filetask;

/**
 * The connection a task was started from; it carries nothing that the tasks read.
 */
public class ConnectionParam
{
}
