/*
 * Checked exception that adds nothing beyond an optional message.
 */
package com.prilelix.fishing;

public class FishingException extends Exception
{
	public FishingException ()
	{
		super ();
	}
	
	public FishingException (String message)
	{
		super (message);
	}
}
