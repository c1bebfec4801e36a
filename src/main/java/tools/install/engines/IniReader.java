/*
 * Names the config ini's sections the installer reads; each is returned as its non-blank lines
 * through Inimodifier.getcontent. A missing section gives an empty list, and Destination itself is
 * read with getvalue.
 */
package tools.install.engines;

import java.util.Vector;

/**
 * The config ini: the Destination under [Install] and a list a section.
 */
public class IniReader extends Inimodifier
{
	public IniReader(String sPath) throws InstallCriticalException
	{
		super(sPath);
	}

	public Vector<String> getClassPathList()
	{
		return getcontent("[ClassPath]");
	}

	public Vector<String> getEnvPathList()
	{
		return getcontent("[EnvPath]");
	}

	public Vector<String> getNovellStartList()
	{
		return getcontent("[NovellStart]");
	}

	public Vector<String> getServletList()
	{
		return getcontent("[Servlets]");
	}

	public Vector<String> getAliasesList()
	{
		return getcontent("[Aliases]");
	}

	public Vector<String> getDependencyList()
	{
		return getcontent("[Dependencies]");
	}
}
