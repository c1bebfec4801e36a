/*
 * Writes progress and error lines to standard error, prefixed by level, class and method.
 */
package tools.install.engines;

public class Debug
{
	/**
	 * One line on standard error. Level 1 is an error, 4 is progress.
	 */
	public static void out(String sClass, String sMethod, String sMessage, int iLevel)
	{
		System.err.println(iLevel + " " + sClass + "." + sMethod + ": " + sMessage);
	}
}
