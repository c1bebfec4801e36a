/*
 * Installs, configures and removes a web server component on the platform chosen by the inherited
 * iSystemType. runinstall lets the base class run first. It then writes platform-specific config
 * and script files, adds environment variables, servlets and aliases from the inherited ini
 * reader, points hosts.ini at a document root, registers the service, and on NetWare adjusts a
 * socket handler. The class's only state of its own is iWebServerConfiguration: configure sets it
 * and runinstall reads it, so configure must come before install to have any effect. main maps a
 * command-line flag to one of these entry points.
 */
package tools.install;

import java.io.File;
import java.util.StringTokenizer;

import tools.install.containers.OSFile;
import tools.install.engines.Debug;
import tools.install.engines.Inimodifier;
import tools.install.engines.InstallCriticalException;
import tools.install.engines.OMARegistry;

/**
 * Fills in the inherited naming fields in its constructor and overrides the install, uninstall and
 * dependency hooks of BaseInstall.
 */
public class IWSInstall extends BaseInstall implements InstallInterface
{
	/**
	 * These three mode values are compared only with each other, inside
	 * installUninstallIWSService, to pick the service action.
	 */
	private final static int INSTALLAUTOMATIC = 1001;
	private final static int INSTALLMANUAL = 1002;
	private final static int UNINSTALL = 1003;
	/**
	 * The LX name is written under config on Linux, and the NT name is written in the Windows
	 * directory.
	 */
	private static final String WEBSERVERININAMELX = "omaws32.ini";
	private static final String WEBSERVERININAMENT = "OMAWebserver.ini";
	private static final String WEBSERVERSRCFILENAME = "omawsd.src";
	private static final String WEBSERVERNAMESTRING = "Secure Port Server";

	/**
	 * Only configure changes this value, and runinstall hands it to the service step once.
	 */
	private int iWebServerConfiguration = INSTALLAUTOMATIC;   // Automatic unless configured as manual.

	public IWSInstall()
	{
		INSTALLATIONNAME  = "IWS";
		INSTALLINI		  = "IWSINST.ini";		 // This is the name of the ini file that interface uses.
		UNINSTALLDISPLAYSTRING = WEBSERVERNAMESTRING;    // This is the name of the interface to be uninstalled
		INSTALLJARNAME    = "iwsinst.jar";        // This is the installation jar name.
		OMADISPLAYSTRING  = WEBSERVERNAMESTRING;
		INSTALLAUTRYDBID  = 8;
	}

	public void checkDependencies(String sConfigFileLocation, String depmode)
	{
		// Forwards to the four-argument base version, always passing "0" and null for the extra
		// parameters.
		super.checkDependencies(sConfigFileLocation, depmode, "0", null);
	}

	public void runinstall(String sConfigFileLocation, String codefileslocation)
		throws InstallCriticalException
	{
		// The base installation runs before any IWS-specific step, and any exception it throws
		// stops the method before those steps run.
		super.runinstall(sConfigFileLocation, codefileslocation);

		Debug.out("IWSInstall", "install",
					"Finished super class installation now installing", 4);

		// Create the web server configuration files
		createIWSIni();

		Debug.out("IWSInstall", "install",
					"Adding environment variables to web ini", 4);

		// Add appropriate environment variables to the ini file
		super.omiUtils.addEnvVariablesToWebIni(super.iIniReader.getClassPathList(),
											   super.iIniReader.getEnvPathList(),
											   super.iIniReader.getNovellStartList());

		//Modify the Hosts.ini file to point documents to the new location.
		modifyHostsFile();

		// Add in the servlets to the ini File.
		super.omiUtils.addServlets(super.iIniReader.getServletList());

		// Add in the aliases to the ini File
		super.omiUtils.addAliases(super.iIniReader.getAliasesList());

		// Install the IWS service.
		installUninstallIWSService(iWebServerConfiguration);

		// Runs last, and does something only on NetWare under a Java runtime older than 1.2.
		modifyIWSSecuritySettings();

		Debug.out("IWSInstall", "install", "Install Complete", 4);
	}

	private void modifyIWSSecuritySettings() throws InstallCriticalException
	{
		// Netware systems only
		if(iSystemType == 2)
		{
			// A negative comparison result is taken to mean the running JVM version is below
			// "1.2".
			if( super.omiUtils.CompareVersions(System.getProperty("java.version"), "1.2") < 0)
			{
				// Modify the iws.ini to allow for IWS to run on Java below 1.2
				Inimodifier inimodifier = new Inimodifier(super.sDestinationPath + "/config/iws.ini", super.lInstallLog);
				// The empty section name sets secure_socket_handler outside any bracketed section
				// of iws.ini.
				inimodifier.modifycontent("", "secure_socket_handler", "stec.iws.NetwareSecureSocketHandler?server_properties=./config/server_properties.ini&client_properties=./config/client_properties.ini");
				inimodifier.flush();
			}
		}

	}

	/**
	 * The three platform blocks are independent ifs, so a system type that matches none of them
	 * writes nothing.
	 */
	private void createIWSIni() throws InstallCriticalException
	{
		// Windows systems.
		if (iSystemType == 1 || iSystemType == 16)
		{
			// Need to know if the ini file already exist
			OSFile iniFile = new OSFile(new OMARegistry().getWindowsDir() + "/" +WEBSERVERININAMENT);

			// if such a file exist and we are not upgrading, then remove it.
			if (iniFile.exists() && !super.bUpgrade)
				iniFile.delete();

			// if file does not exist
			if (!iniFile.exists())
			{
				// Reached on a fresh install, or on an upgrade where the file was missing; on an
				// upgrade where the file exists it is kept unchanged and nothing here is
				// rewritten.
				Inimodifier inimodifier = new Inimodifier(new OMARegistry().getWindowsDir() + "/"+ WEBSERVERININAMENT, super.lInstallLog);

				// The section header is appended first so that the following lines land under
				// [omaws32].
				inimodifier.appendcontent("", "[omaws32]");
				inimodifier.appendcontent("[omaws32]", "debug=false");
				inimodifier.appendcontent("[omaws32]", "Option=-DSERVICE");
				// Writes the class path option with an empty value.
				inimodifier.appendcontent("[omaws32]", "Option=-Djava.class.path=");

				// Need to get a reference to the java installation directory.
				String sJavaInstallPath = super.omiUtils.getJavaInstallPath();

				// Need to write out the java.vm path.
				inimodifier.appendcontent("[omaws32]", "JavaVM=" + super.omiUtils.convertToWindowsFilePath(sJavaInstallPath) + "\\bin\\hotspot\\jvm.dll");
				inimodifier.appendcontent("[omaws32]", "Parameter=" + super.omiUtils.convertToWindowsFilePath(super.sDestinationPath));
				inimodifier.flush();
			}
		}

		// If the system type is a Linux system.
		if (iSystemType == 4)
		{
			// Unlike the Windows branch, the Linux ini is written even on an upgrade; the existing
			// file is simply not deleted before the append.
			File iniFile = new File(super.sDestinationPath + "/config/" + WEBSERVERININAMELX);

			// if such a file exist and we are not upgrading, then remove it.
			if (iniFile.exists() && !super.bUpgrade)
				iniFile.delete();

			// create the new properties file for the web server ini file.
			Inimodifier inimodifier = new Inimodifier(super.sDestinationPath + "/config/" + WEBSERVERININAMELX, super.lInstallLog);

			inimodifier.appendcontent("", "[jvm_properties]");
			inimodifier.appendcontent("[jvm_properties]", "userpropd0=FORCE_EXIT");
			inimodifier.flush();

			// OK now I need to wipe the file from existance. and create a new one that works
			File srcFile = new File(super.sDestinationPath + "/bin/linux/" + WEBSERVERSRCFILENAME);

			if (srcFile.exists() && !super.bUpgrade)
			srcFile.delete();

			// Each export line goes in with an empty section name, producing a plain shell
			// fragment rather than an ini section.
			inimodifier = new Inimodifier(super.sDestinationPath + "/bin/linux/" + WEBSERVERSRCFILENAME, super.lInstallLog);

			String installRoot = super.omiUtils.getOpenManageInstallPath();

			inimodifier.appendcontent("", "export PROGRAM_NAME='"+ WEBSERVERNAMESTRING + "'");
			inimodifier.appendcontent("", "export INSTALL_ROOT=" + installRoot);
			// LD_LIBRARY_PATH is extended three times in sequence, keeping any earlier value and
			// adding /usr/lib plus two directories of the bundled JRE under INSTALL_ROOT.
			inimodifier.appendcontent("", "export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:/usr/lib");
			inimodifier.appendcontent("", "export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:${INSTALL_ROOT}/jre/lib/i386");
			inimodifier.appendcontent("", "export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:${INSTALL_ROOT}/jre/lib/i386/client");
			inimodifier.flush();

			Debug.out("IWSInstall", "setupIWSIniFile", "About to create link to src file ln -sf "+ super.sDestinationPath + "/bin/linux/"+ WEBSERVERSRCFILENAME + " /etc/sysconfig/" + WEBSERVERSRCFILENAME, 4);
			// The -f flag lets the link replace one left by an earlier install.
			super.omiUtils.executeRuntimeCommand("ln -sf "+ super.sDestinationPath + "/bin/linux/"+ WEBSERVERSRCFILENAME +" /etc/sysconfig/"+ WEBSERVERSRCFILENAME );

			// Records the symlink in the install log, because it lives outside the destination
			// tree.
			super.lInstallLog.addFile("/etc/sysconfig/"+WEBSERVERSRCFILENAME);
		}

		// Netware systems.
		if(iSystemType == 2)
		{
			Debug.out("IWSInstall", "createIWSINI", "creating omacfg.ncf file", 4);
			// bin and bin/netware are created one level at a time, because File.mkdir makes only
			// the last path element.
			File fDirectory = new File(super.omiUtils.getWebServerInstallPath() + "/bin");

			if (!fDirectory.isDirectory())
			{

				// mkdir's return value is ignored; success is judged by exists() afterwards, and
				// failure throws with code "10".
				fDirectory.mkdir();

			 	if(!fDirectory.exists())
				{
					Debug.out("OMAInstallUtils", "createBaseInstallationDirectories", "Failed. Dir name"+fDirectory.getPath(), 1);
					throw new InstallCriticalException("Could not create IWS bin directory", "10");
				}

				// Only directories created here are logged, and only after they are confirmed to
				// exist.
				super.lInstallLog.addDir(fDirectory.getPath());
			}

			fDirectory = new File(super.omiUtils.getWebServerInstallPath() + "/bin/netware");

			if (!fDirectory.isDirectory())
			{

				fDirectory.mkdir();

			 	if(!fDirectory.exists())
				{
					Debug.out("OMAInstallUtils", "createBaseInstallationDirectories", "Failed. Dir name"+fDirectory.getPath(), 1);
					throw new InstallCriticalException("Could not create IWS bin/netware directory", "10");
				}

				super.lInstallLog.addDir(fDirectory.getPath());
			}

   			// The '#' lines are marker comments inside the generated .ncf scripts.
   			Inimodifier inimodifier = new Inimodifier(super.omiUtils.getWebServerInstallPath() + "/bin/netware/omacfg.ncf", super.lInstallLog);
			inimodifier.appendcontent("", "#ENVARIABLES");
			inimodifier.appendcontent("", "load java");
			inimodifier.appendcontent("", "#LOAD");
			inimodifier.flush();

			Debug.out("IWSInstall", "createIWSINI", "creating omastop.ncf file", 4);

   			inimodifier = new Inimodifier(super.omiUtils.getWebServerInstallPath() + "/bin/netware/omastop.ncf", super.lInstallLog);
			inimodifier.appendcontent("", "#Unloading Java");
			inimodifier.appendcontent("", "unload java");
			inimodifier.appendcontent("", "#OMACOREPART1");
			inimodifier.appendcontent("", "#CLIPS");
			inimodifier.appendcontent("", "#OMACOREPART2");
			inimodifier.appendcontent("", "#DAS");
			inimodifier.appendcontent("", "#OMACOREPART3");
			inimodifier.appendcontent("", "#UNLOAD JAVA AGAIN");
			inimodifier.appendcontent("", "unload  java");
			inimodifier.flush();

		}

	}

	/**
	 * On Windows, the mode picks the -i, -m or -r flag, and a value matching no case runs the
	 * executable with no flag. On Linux, the two install modes prepare the daemon, automatic also
	 * wires boot links, and UNINSTALL removes them.
	 */
	private void installUninstallIWSService( int iInstallType ) throws InstallCriticalException
	{
		// Windows systems.
		if (iSystemType == 1 || iSystemType == 16)
		{
			// Configure the IWS service.
			// The path is quoted in case it contains spaces. The trailing space separates it from
			// the flag added below.
			String sCommand = "\"" + super.omiUtils.convertToWindowsFilePath(super.omiUtils.getWebServerInstallPath()) + "\\bin\\win32\\omaws32\" ";

			Debug.out("IWSInstall", "installIWSService", "sCommand "+sCommand, 4);
			switch(iInstallType)
			{
				case INSTALLAUTOMATIC:
				sCommand += "-i";
				break;

				case INSTALLMANUAL:
				sCommand += "-m";
				break;

				case UNINSTALL:
				sCommand += "-r";
				break;
			}

			// Only a -1 result from the silent command counts as failure; any other return is
			// accepted.
			if (new OMARegistry().excuteSilentCommand(sCommand) == -1)
			throw new InstallCriticalException("Could not configure web server", "5");
		}

		// Linux systems.
		if (iSystemType == 4)
		{
			String sDaemonPath = super.sDestinationPath + "/bin/linux";

			// Both automatic and manual installs convert the daemon script's line endings and set
			// permissions: 754 gives the owner full access and read/execute to group, and 554
			// allows read/execute only.
			if( iInstallType == INSTALLAUTOMATIC || iInstallType == INSTALLMANUAL )
			{
				Debug.out("IWSInstall", "installUninstallIWSService", "Linux installation", 4);

				Debug.out("IWSInstall", "installUninstallIWSService", "deamon path = " + sDaemonPath, 4);
				super.omiUtils.convertLineFeedsToUnix(sDaemonPath + "/omawsd");
				super.omiUtils.executeRuntimeCommand("chmod 754 " +sDaemonPath+"/omawsd");
				super.omiUtils.executeRuntimeCommand("chmod 554 " +sDaemonPath+"/omaws32");

				// Import the certificate to the keystore
				super.omiUtils.executeRuntimeCommand(
					super.omiUtils.convertToJavaFilePath(super.omiUtils.getJavaInstallPath()) +
					"/bin/keytool -import -noprompt -alias acme -keystore " +
					super.omiUtils.convertToJavaFilePath(super.omiUtils.getJavaInstallPath()) +
					"/lib/security/cacerts " +
					"-file " + super.sDestinationPath + "/config/omsa.cer " +
					"-storepass changeit");

			}

			// Only automatic mode copies the init script and adds boot links. It adds K2 stop
			// links in runlevels 0, 1, 2 and 6 and S98 start links in 3, 4 and 5, so a manual
			// install gets no boot links.
			if( iInstallType == INSTALLAUTOMATIC)
			{
				super.omiUtils.executeRuntimeCommand("cp " +sDaemonPath+"/omawsd /etc/rc.d/init.d");
				super.omiUtils.executeRuntimeCommand("ln -s /etc/rc.d/init.d/omawsd /etc/rc.d/rc0.d/K2omawsd ");
				super.omiUtils.executeRuntimeCommand("ln -s /etc/rc.d/init.d/omawsd /etc/rc.d/rc1.d/K2omawsd ");
				super.omiUtils.executeRuntimeCommand("ln -s /etc/rc.d/init.d/omawsd /etc/rc.d/rc2.d/K2omawsd ");
				super.omiUtils.executeRuntimeCommand("ln -s /etc/rc.d/init.d/omawsd /etc/rc.d/rc6.d/K2omawsd ");
				super.omiUtils.executeRuntimeCommand("ln -s /etc/rc.d/init.d/omawsd /etc/rc.d/rc3.d/S98omawsd");
				super.omiUtils.executeRuntimeCommand("ln -s /etc/rc.d/init.d/omawsd /etc/rc.d/rc4.d/S98omawsd");
				super.omiUtils.executeRuntimeCommand("ln -s /etc/rc.d/init.d/omawsd /etc/rc.d/rc5.d/S98omawsd");
			}

			if (iInstallType == UNINSTALL)
			{
				super.omiUtils.executeRuntimeCommand("rm -f /etc/rc.d/init.d/omawsd " +
									 "/etc/rc.d/rc0.d/K2omawsd " +
									 "/etc/rc.d/rc1.d/K2omawsd " +
									 "/etc/rc.d/rc2.d/K2omawsd " +
									 "/etc/rc.d/rc6.d/K2omawsd");

				super.omiUtils.executeRuntimeCommand("rm -f  /etc/rc.d/init.d/S98omawsd " +
									 "/etc/rc.d/rc3.d/S98omawsd " +
									 "/etc/rc.d/rc4.d/S98omawsd " +
									 "/etc/rc.d/rc5.d/S98omawsd");

			}

		}

	}

	/**
	 * Sets the "*" host entry in hosts.ini to a wwwroot directory beside the destination on
	 * non-Linux systems, and to a fixed path on Linux.
	 */
	private void modifyHostsFile() throws InstallCriticalException
	{
		// Open the hosts.ini file and modify the contents
		Inimodifier inimodifier = new Inimodifier(super.sDestinationPath + "/config/hosts.ini", super.lInstallLog);
		String sWWWRoot = "";


		// Any system other than Linux
		if(iSystemType != 4)
		{
			// Drops the last path element. If sDestinationPath holds no '/', lastIndexOf returns
			// -1 and substring throws StringIndexOutOfBoundsException.
			String sDirectory = super.sDestinationPath.substring(0, super.sDestinationPath.lastIndexOf('/'));
			// StringTokenizer skips empty tokens, so a leading '/' or a doubled '/' adds nothing.
			StringTokenizer st = new StringTokenizer( sDirectory, "/" );

			while (st.hasMoreTokens())
			{
				// Append each path element with an escaped backslash.
				String sStripped = st.nextToken();
				// The Java literal is two backslash characters. For example, "C:/Programs/x/iws"
				// becomes C:\\Programs\\x\\wwwroot, which keeps each separator escaped in the ini
				// value.
				sWWWRoot += sStripped + "\\\\";
			}

			sWWWRoot += "wwwroot";
		}
		else
		{
			sWWWRoot = "/etc/acmeoma.d/wwwroot";
		}

		// The key "*" is set outside any section, replacing its previous value.
		inimodifier.modifycontent("", "*", sWWWRoot);
		inimodifier.flush();
	}


	public void unInstall()
	{
		Debug.out("IWSInstall", "uninstall", "Entering method", 4);

		// If stopping the service throws, the service is never deregistered; either failure is
		// only logged and uninstall goes on.
		try
		{
			super.omiUtils.stopIWSService();
			installUninstallIWSService(UNINSTALL);
		}
		catch(InstallCriticalException e)
		{
			Debug.out("IWSInstall", "uninstall", "Could not stop IWS Service", 1);
		}

		// Linux systems.
		if(iSystemType == 4)
		{
			// To fix a problem with upgrade uninstall.
			Debug.out("IWSInstall", "unInstall", "Fixing upgrade problem", 4);

			// With the constructor's INSTALLATIONNAME this is /etc/IWS.oil.
			String sHackFilePath = "/etc/"+ super.INSTALLATIONNAME +".oil";

			if(new File(sHackFilePath).exists())
			{
				try
				{


					Debug.out("IWSInstall", "unInstall", "About to make file changes", 4);

					// Open the .oil file and modify the contents
					Inimodifier inimodifier = new Inimodifier(sHackFilePath);

					// Rewrites the [UpgradeFiles] entry so that the omawebserver.ini path is
					// paired with the omaws32.ini path, which matches the Linux ini name written
					// by createIWSIni.
					inimodifier.modifyWholeLine("[UpgradeFiles]", "/usr/lib/acme/openmanage/iws/config/omawebserver.ini", "/usr/lib/acme/openmanage/iws/config/omaws32.ini");

					inimodifier.flush();

					Debug.out("IWSInstall", "unInstall", "INI file flushed", 4);
				}
				catch(InstallCriticalException e)
				{
					Debug.out("IWSInstall", "uninstall", "IO problem with .oil file during upgrade fix", 1);
				}
			}

		}

		// The base uninstall runs last, whatever happened above.
		super.unInstall();
	}

	/**
	 * 0 selects automatic and 1 selects manual; any other value leaves the current mode unchanged.
	 */
	public void configure(int iConfigure)
	{
		if(iConfigure == 0)
			iWebServerConfiguration = INSTALLAUTOMATIC;

		if(iConfigure == 1)
			iWebServerConfiguration = INSTALLMANUAL;
	}

	public static void main(String[] args)
	{
    	// Each flag handler returns at once, and an unrecognised flag falls through and does
    	// nothing.
    	IWSInstall iws = new IWSInstall();

		try
		{
			// With no arguments, args[0] itself throws ArrayIndexOutOfBoundsException and the
			// usage text is printed.
			if(args[0].equalsIgnoreCase("-u"))
			{
				iws.unInstall();
				return;
			}

			if(args[0].equalsIgnoreCase("-i"))
			{
				String sCodeFilesLocation = args[1];
				iws.install(null, sCodeFilesLocation);
				return;
			}

			// In the -ic, -icw and -ica forms, args[1] is the code files location and args[2] is
			// the config file location.
			if(args[0].equalsIgnoreCase("-ic"))
			{
				String sConfigFileLocation = args[2];
				String sCodeFilesLocation = args[1];
				iws.install(sConfigFileLocation, sCodeFilesLocation);
				return;
			}

			if(args[0].equalsIgnoreCase("-icw"))
			{
 				String sConfigFileLocation = args[2];
				String sCodeFilesLocation = args[1];
				// The number is parsed before install is called, so a non-numeric value prints
				// NumberFormatException and nothing is installed.
				int iConfiguration = Integer.parseInt(args[3]);
				iws.configure(iConfiguration);
				iws.install(sConfigFileLocation, sCodeFilesLocation);
				return;
			}

			if(args[0].equalsIgnoreCase("-ica"))
			{
 				String sConfigFileLocation = args[2];
				String sCodeFilesLocation = args[1];
				// Calls the four-argument inherited install, passing args[3] and null.
				iws.install(sConfigFileLocation, sCodeFilesLocation, args[3], null);
				return;
			}

			if(args[0].equalsIgnoreCase("-d"))
			{
				String sConfigFileLocation = args[1];
				String sDepMode = args[2];
				iws.checkDependencies(sConfigFileLocation, sDepMode);
				return;
			}

		}
		catch (ArrayIndexOutOfBoundsException iOOBE)
		{
			// This also catches an ArrayIndexOutOfBoundsException raised inside install or
			// unInstall, which then shows the usage text as well.
			BaseInstall.usage();
			return;
		}
		catch (NumberFormatException iNFE)
		{
			System.out.println("NumberFormatException");
			return;
		}
		return;
	}
}
