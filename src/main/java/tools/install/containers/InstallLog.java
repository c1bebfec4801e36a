/*
 * Keeps the install log on disk after every entry. Each add appends under [Files] or [Dirs],
 * skipping lines already present, then flushes, so an interrupted install still leaves a record of
 * what it wrote.
 */
package tools.install.containers;

import tools.install.engines.InstallCriticalException;
import tools.install.engines.Inimodifier;

/**
 * The install log: each file the install wrote under [Files], each folder it made under [Dirs].
 */
public class InstallLog extends Inimodifier
{
	public InstallLog(String sPath) throws InstallCriticalException
	{
		super(sPath);
	}

	public void addFile(String sPath) throws InstallCriticalException
	{
		appendcontent("[Files]", sPath);
		flush();
	}

	public void addDir(String sPath) throws InstallCriticalException
	{
		appendcontent("[Dirs]", sPath);
		flush();
	}
}
