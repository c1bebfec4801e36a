/*
 * Carries a message and a string code, which exit parses as the process status.
 */
package tools.install.engines;

/**
 * An install step that cannot go on. The code is the exit status the install ends with.
 */
public class InstallCriticalException extends Exception
{
	private String sCode;

	public InstallCriticalException(String sMessage, String sCode)
	{
		super(sMessage);
		this.sCode = sCode;
	}

	public String getCode()
	{
		return sCode;
	}
}
