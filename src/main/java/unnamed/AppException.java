/*
 * Unchecked exception with an optional message.
 */
package unnamed;

public class AppException extends RuntimeException
{
	public AppException()
	{
	}
	
	public AppException(String message)
	{
		super(message);
	}
}
