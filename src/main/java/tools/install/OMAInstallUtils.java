/*
 * Helpers an installer calls through its BaseInstall. They derive the web server, parent and Java
 * folders from Destination, edit the web server's start scripts and config inis, compare version
 * strings and run commands. Each ini edit passes the installer's lInstallLog, so the edited file
 * is added to [Files] on flush and later removed by unInstall. Those files are logged only once
 * runinstall has opened the log.
 */
package tools.install;

import java.io.File;
import java.util.Vector;

import tools.install.engines.Debug;
import tools.install.engines.Inimodifier;
import tools.install.engines.InstallCriticalException;
import tools.install.engines.OMARegistry;

/**
 * Paths and web server file changes for the installer that made it.
 */
public class OMAInstallUtils
{
	private BaseInstall bInstall;

	public OMAInstallUtils(BaseInstall bInstall)
	{
		this.bInstall = bInstall;
	}

	/**
	 * The Destination; read from the install log while no config has set it.
	 */
	public String getWebServerInstallPath() throws InstallCriticalException
	{
		// The cache is the installer's own field, so the Destination from the config or from the
		// log is shared by both objects; a missing log leaves it null.
		if (bInstall.sDestinationPath == null)
			bInstall.sDestinationPath = new Inimodifier(bInstall.getInstallLogPath(bInstall.INSTALLATIONNAME)).getvalue("[Install]", "Destination");

		return bInstall.sDestinationPath;
	}

	public String getOpenManageInstallPath() throws InstallCriticalException
	{
		// The parent of Destination: /opt/oma/iws gives /opt/oma, and getJavaInstallPath then
		// gives /opt/oma/jre.
		return new File(getWebServerInstallPath()).getParent();
	}

	public String getJavaInstallPath() throws InstallCriticalException
	{
		return getOpenManageInstallPath() + "/jre";
	}

	public String convertToWindowsFilePath(String sPath)
	{
		return sPath.replace('/', '\\');
	}

	public String convertToJavaFilePath(String sPath)
	{
		return sPath.replace('\\', '/');
	}

	/**
	 * Inimodifier reads the lines without their CR LF and writes them back with LF.
	 */
	public void convertLineFeedsToUnix(String sPath) throws InstallCriticalException
	{
		// A missing file reads as empty and is written out as an empty file.
		new Inimodifier(sPath).flush();
	}

	public int executeRuntimeCommand(String sCommand)
	{
		Debug.out("OMAInstallUtils", "executeRuntimeCommand", sCommand, 4);
		int iStatus = new OMARegistry().excuteSilentCommand(sCommand);
		Debug.out("OMAInstallUtils", "executeRuntimeCommand", "returned " + iStatus, 4);
		return iStatus;
	}

	/**
	 * Compares dot-separated numbers; returns a negative number, 0 or a positive one.
	 */
	public int CompareVersions(String sFirst, String sSecond)
	{
		String[] aFirst = sFirst.split("\\.");
		String[] aSecond = sSecond.split("\\.");

		// Runs to the longer length with missing parts as 0, so 1.2 and 1.2.0 compare equal.
		for (int i = 0; i < Math.max(aFirst.length, aSecond.length); i++)
		{
			// For 1.2 against 1.10 the first parts give 1-1=0 and the second give 2-10=-8, so 1.2
			// is lower.
			int iDifference = versionPart(aFirst, i) - versionPart(aSecond, i);

			if (iDifference != 0)
				return iDifference;
		}

		return 0;
	}

	// The leading digits of a part, as in "0_292"; a missing part counts as 0.
	private int versionPart(String[] aParts, int i)
	{
		// The leading 0 lets an empty or non-numeric part parse as 0; for example, 15-ea strips to
		// 15 and parses as 015, which is 15.
		return i < aParts.length ? Integer.parseInt("0" + aParts[i].replaceAll("\\D.*", "")) : 0;
	}

	public void addEnvVariablesToWebIni(Vector<String> vClassPath, Vector<String> vEnvPath, Vector<String> vNovellStart)
		throws InstallCriticalException
	{
		int iType = bInstall.iSystemType;

		// On Windows each list is joined with ; and given backslashes. The class path line is
		// replaced only when a line in [omaws32] equals the bare prefix exactly.
		if (iType == 1 || iType == 16)
		{
			Inimodifier inimodifier = new Inimodifier(new OMARegistry().getWindowsDir() + "/OMAWebserver.ini", bInstall.lInstallLog);
			inimodifier.modifyWholeLine("[omaws32]", "Option=-Djava.class.path=", "Option=-Djava.class.path=" + convertToWindowsFilePath(String.join(";", vClassPath)));
			// appendcontent skips a Path line the file already holds, so repeat installs do not
			// add it twice.
			inimodifier.appendcontent("[omaws32]", "Path=" + convertToWindowsFilePath(String.join(";", vEnvPath)));
			inimodifier.flush();
		}

		// Linux and Netware append one line per entry to a script under Destination, each with its
		// own command and separator.
		if (iType == 4 || iType == 2)
		{
			String sFile = "/bin/linux/omawsd.src";
			String sClassPath = "export CLASSPATH=$CLASSPATH:";
			String sPath = "export PATH=$PATH:";

			if (iType == 2)
			{
				sFile = "/bin/netware/omacfg.ncf";
				sClassPath = "envset CLASSPATH=$CLASSPATH;";
				sPath = "envset PATH=$PATH;";
			}
			else
				vNovellStart = new Vector<String>();

			Inimodifier inimodifier = new Inimodifier(getWebServerInstallPath() + sFile, bInstall.lInstallLog);

			// Section "" ends at the first header, so in a script with no headers each line lands
			// at the end of the file.
			for (String sEntry : vClassPath)
				inimodifier.appendcontent("", sClassPath + sEntry);

			for (String sEntry : vEnvPath)
				inimodifier.appendcontent("", sPath + sEntry);

			for (String sLine : vNovellStart)
				inimodifier.appendcontent("", sLine);

			inimodifier.flush();
		}
	}

	public void addServlets(Vector<String> vServlets) throws InstallCriticalException
	{
		setConfigValues("/config/servlets.ini", vServlets);
	}

	public void addAliases(Vector<String> vAliases) throws InstallCriticalException
	{
		setConfigValues("/config/aliases.ini", vAliases);
	}

	// Each name=value line is set in the file's section "".
	private void setConfigValues(String sFile, Vector<String> vLines) throws InstallCriticalException
	{
		Inimodifier inimodifier = new Inimodifier(getWebServerInstallPath() + sFile, bInstall.lInstallLog);

		for (String sLine : vLines)
			inimodifier.modifycontent("", sLine.substring(0, sLine.indexOf('=')), sLine.substring(sLine.indexOf('=') + 1));

		inimodifier.flush();
	}

	/**
	 * Throws when the stop command cannot be started; any other status is only logged.
	 */
	public void stopIWSService() throws InstallCriticalException
	{
		int iType = bInstall.iSystemType;
		// The Linux script is the default, so system type 0 also uses it.
		String sCommand = getWebServerInstallPath() + "/bin/linux/omawsd stop";

		if (iType == 1 || iType == 16)
			sCommand = "net stop \"" + bInstall.OMADISPLAYSTRING + "\"";

		if (iType == 2)
			sCommand = getWebServerInstallPath() + "/bin/netware/omastop.ncf";

		if (executeRuntimeCommand(sCommand) == -1)
			throw new InstallCriticalException("Could not stop " + bInstall.OMADISPLAYSTRING, "5");
	}
}
