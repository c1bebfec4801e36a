/*
 * Wraps environment and process calls: the Windows folder from windir, which is null when unset,
 * and running a command silently. Stdin is closed and both output streams drained before waiting,
 * so the command cannot block on a full pipe.
 */
package tools.install.engines;

import java.io.OutputStream;

public class OMARegistry
{
	public String getWindowsDir()
	{
		return System.getenv("windir");
	}

	/**
	 * Runs the command with its output discarded. Returns its exit status, or -1 when it cannot
	 * be started.
	 */
	public int excuteSilentCommand(String sCommand)
	{
		try
		{
			Process pCommand = Runtime.getRuntime().exec(sCommand);
			pCommand.getOutputStream().close();
			pCommand.getInputStream().transferTo(OutputStream.nullOutputStream());
			pCommand.getErrorStream().transferTo(OutputStream.nullOutputStream());
			return pCommand.waitFor();
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
