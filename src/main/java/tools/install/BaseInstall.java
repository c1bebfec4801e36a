/*
 * Installs a component from a config ini and a folder of code files. runinstall reads Destination
 * and records it and the version in the install log. It then copies the code tree into Destination
 * and logs every file and folder it writes. unInstall later reads that same log to delete what was
 * written, and checkDependencies reads other components' logs to test their versions.
 * INSTALLATIONNAME and INSTALLINI are read but never assigned here, so they must hold names before
 * any of these run; iSystemType, set once by the constructor, picks the log folder.
 */
package tools.install;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Vector;

import tools.install.containers.InstallLog;
import tools.install.engines.Debug;
import tools.install.engines.IniReader;
import tools.install.engines.Inimodifier;
import tools.install.engines.InstallCriticalException;
import tools.install.engines.OMARegistry;

/**
 * Copies a component's code files to the config's Destination and logs them, so that unInstall can
 * remove them. iSystemType: 1 or 16 is Windows, 4 is Linux, 2 is Netware, 0 any other.
 */
public abstract class BaseInstall
{
	protected String INSTALLATIONNAME;
	protected String INSTALLINI;
	protected String UNINSTALLDISPLAYSTRING;
	protected String INSTALLJARNAME;
	protected String OMADISPLAYSTRING;
	protected int INSTALLAUTRYDBID;
	protected int iSystemType;
	protected String sDestinationPath;
	protected boolean bUpgrade;
	/**
	 * Built during field initialisation with this instance, so the helper reads sDestinationPath,
	 * iSystemType and lInstallLog as they stand when it is called.
	 */
	protected OMAInstallUtils omiUtils = new OMAInstallUtils(this);
	protected IniReader iIniReader;
	/**
	 * Null until runinstall opens it; copyFiles and makeDir write every entry through it.
	 */
	protected InstallLog lInstallLog;
	private String sVersion;

	public BaseInstall()
	{
		// An os.name matching none of the checks, such as SunOS, leaves iSystemType at 0, which
		// getInstallLogPath treats like Linux, putting the log under /etc.
		String sOSName = System.getProperty("os.name");

		// The exact names of the old consumer releases are tested before startsWith, since each of
		// them also starts with Windows and would otherwise become 16.
		if (sOSName.equals("Windows 95") || sOSName.equals("Windows 98") || sOSName.equals("Windows Me"))
			iSystemType = 1;
		else if (sOSName.startsWith("Windows"))
			iSystemType = 16;
		else if (sOSName.equals("Linux"))
			iSystemType = 4;
		else if (sOSName.startsWith("NetWare"))
			iSystemType = 2;
	}

	public static void usage()
	{
		System.out.println("Usage: -i code | -ic code config | -icw code config mode | -ica code config version | -u | -d config depmode");
	}

	public void install(String sConfigFileLocation, String sCodeFilesLocation)
	{
		// Version "0" and no reader, so runinstall reads the config ini from disk.
		install(sConfigFileLocation, sCodeFilesLocation, "0", null);
	}

	/**
	 * A null reader reads the config ini. A failed install ends the process with the failure's code.
	 */
	public void install(String sConfigFileLocation, String sCodeFilesLocation, String sVersion, IniReader iReader)
	{
		// Stored before runinstall because it is written into the log there; a reader passed here
		// means the ini on disk is never read.
		this.sVersion = sVersion;
		iIniReader = iReader;

		try
		{
			runinstall(sConfigFileLocation, sCodeFilesLocation);
		}
		catch (InstallCriticalException e)
		{
			exit(e);
		}
	}

	/**
	 * Without a config location the config ini is read from the code location.
	 */
	public void runinstall(String sConfigFileLocation, String sCodeFilesLocation) throws InstallCriticalException
	{
		// With a null config location and code at /opt/code, the ini is /opt/code joined with
		// INSTALLINI.
		String sConfigIni = new File(sConfigFileLocation == null ? sCodeFilesLocation : sConfigFileLocation, INSTALLINI).getPath();

		// A reader preset by install takes precedence, so sConfigIni is then used only in the
		// error message.
		if (iIniReader == null)
			iIniReader = new IniReader(sConfigIni);

		sDestinationPath = iIniReader.getvalue("[Install]", "Destination");

		// Checked before the log is touched, so a config without Destination leaves no log and
		// copies nothing.
		if (sDestinationPath == null)
			throw new InstallCriticalException("No Destination in " + sConfigIni, "1");

		File fLog = new File(getInstallLogPath(INSTALLATIONNAME));
		// A log left by an earlier install makes this run an upgrade; the log is reopened rather
		// than replaced, so its earlier entries stay and appendcontent skips repeats.
		bUpgrade = fLog.exists();
		Debug.out("BaseInstall", "runinstall", (bUpgrade ? "Upgrading " : "Installing ") + sDestinationPath, 4);

		lInstallLog = new InstallLog(fLog.getPath());
		lInstallLog.modifycontent("[Install]", "Destination", sDestinationPath);
		lInstallLog.modifycontent("[Install]", "Version", sVersion == null ? "0" : sVersion);
		// Flushed before copying, so Destination and Version are on disk even if the copy fails
		// partway.
		lInstallLog.flush();

		copyFiles(new File(sCodeFilesLocation), new File(sDestinationPath));
	}

	/**
	 * Deletes the logged files but those under [UpgradeFiles], then the logged folders, deepest
	 * first, then the log unless it keeps upgrade files.
	 */
	public void unInstall()
	{
		try
		{
			File fLog = new File(getInstallLogPath(INSTALLATIONNAME));
			Inimodifier inimodifier = new Inimodifier(fLog.getPath());
			Vector<String> vUpgradeFiles = inimodifier.getcontent("[UpgradeFiles]");
			Vector<String> vDirs = inimodifier.getcontent("[Dirs]");

			for (String sFile : inimodifier.getcontent("[Files]"))
				if (!vUpgradeFiles.contains(sFile))
					new File(sFile).delete();

			// A folder sorts after the folders within it.
			vDirs.sort(Comparator.reverseOrder());

			// File.delete removes only empty folders, so a folder still holding a kept or unlogged
			// file stays in place.
			for (String sDir : vDirs)
				new File(sDir).delete();

			// The log survives when upgrade files were kept, so the next install finds it and runs
			// as an upgrade.
			if (vUpgradeFiles.isEmpty())
				fLog.delete();

			Debug.out("BaseInstall", "unInstall", "Uninstall Complete", 4);
		}
		catch (InstallCriticalException e)
		{
			// A log that cannot be read is only reported at level 1; unlike install, unInstall
			// never exits the process.
			Debug.out("BaseInstall", "unInstall", e.getMessage(), 1);
		}
	}

	/**
	 * Prints whether each [Dependencies] name is installed at sMinVersion or above. With depmode
	 * "1" a missing one ends the process with status 1.
	 */
	public void checkDependencies(String sConfigFileLocation, String sDepMode, String sMinVersion, IniReader iReader)
	{
		try
		{
			boolean bMissing = false;

			if (iReader == null)
				iReader = new IniReader(new File(sConfigFileLocation, INSTALLINI).getPath());

			for (String sName : iReader.getDependencyList())
			{
				File fLog = new File(getInstallLogPath(sName));
				// A missing log reads as no lines, so getvalue gives null and the version falls
				// back to "0".
				String sInstalled = new Inimodifier(fLog.getPath()).getvalue("[Install]", "Version");

				if (sInstalled == null)
					sInstalled = "0";

				// The log must exist and its version must reach the minimum: with 2.1 installed, a
				// minimum of 2.1.0 compares equal and passes, while 2.10 is higher and fails.
				if (fLog.exists() && omiUtils.CompareVersions(sInstalled, sMinVersion) >= 0)
					System.out.println(sName + " installed " + sInstalled);
				else
				{
					System.out.println(sName + " missing");
					bMissing = true;
				}
			}

			// Every dependency is printed before this check, so mode "1" still lists them all
			// before exiting with status 1.
			if (bMissing && sDepMode.equals("1"))
				throw new InstallCriticalException("A dependency is missing", "1");
		}
		catch (InstallCriticalException e)
		{
			exit(e);
		}
	}

	/**
	 * LOGDIR/NAME.oil: LOGDIR is the Windows folder on Windows, else /etc.
	 */
	protected String getInstallLogPath(String sName)
	{
		// The log name is the component name plus .oil; for IWS on Linux that gives /etc/IWS.oil.
		String sLogDir = (iSystemType == 1 || iSystemType == 16) ? new OMARegistry().getWindowsDir() : "/etc";
		return sLogDir + "/" + sName + ".oil";
	}

	private void copyFiles(File fFrom, File fTo) throws InstallCriticalException
	{
		// listFiles gives null when fFrom is not a readable folder, which ends the install with
		// code 10.
		File[] aFiles = fFrom.listFiles();

		if (aFiles == null)
			throw new InstallCriticalException("Could not read " + fFrom.getPath(), "10");

		// Made even when fFrom is empty, so an empty source folder still gets its target folder.
		makeDir(fTo);

		for (File fFile : aFiles)
		{
			File fTarget = new File(fTo, fFile.getName());

			if (fFile.isDirectory())
			{
				// A subfolder recurses with the matching target path, so its files are logged
				// under that path.
				copyFiles(fFile, fTarget);
				continue;
			}

			try
			{
				// Replaces an existing target, which is how an upgrade overwrites earlier files.
				Files.copy(fFile.toPath(), fTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				throw new InstallCriticalException("Could not copy " + fFile.getPath(), "10");
			}

			// Logged only after the copy succeeds, so a failed copy adds nothing to [Files].
			lInstallLog.addFile(fTarget.getPath());
		}
	}

	// Makes the folder and any missing parents, logging each.
	private void makeDir(File fDir) throws InstallCriticalException
	{
		// Returns at the first existing ancestor, so only folders this call creates reach [Dirs].
		if (fDir.isDirectory())
			return;

		// Parents are made and logged before the child: making /a/b/c with only /a present logs
		// /a/b, then /a/b/c. getAbsoluteFile keeps a relative path's parent from being null.
		makeDir(fDir.getAbsoluteFile().getParentFile());

		if (!fDir.mkdir())
			throw new InstallCriticalException("Could not create " + fDir.getPath(), "10");

		lInstallLog.addDir(fDir.getPath());
	}

	private void exit(InstallCriticalException e)
	{
		System.out.println(e.getMessage() + " (exit " + e.getCode() + ")");
		// The code must parse as an int; every code thrown here is numeric.
		System.exit(Integer.parseInt(e.getCode()));
	}
}
