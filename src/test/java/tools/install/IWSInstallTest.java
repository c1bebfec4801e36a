/*
 * Tests run the installer end to end against the real /etc log and a temporary copy of stubs/iws.
 * The copy's config ini is rewritten so its root lies in the temporary folder and its OMACORE line
 * becomes the two entries IWS and NOSUCH. Standard output and error both go to one buffer, so
 * tests assert on printed text and Debug lines alike. setUp and tearDown delete the log, so each
 * test starts with nothing installed; the tests need write access to /etc.
 */
package tools.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tools.install.engines.Inimodifier;
import tools.install.engines.InstallCriticalException;

/**
 * Installs a copy of stubs/iws whose config ini points under a temporary folder.
 */
public class IWSInstallTest
{
	@Rule
	public TemporaryFolder tFolder = new TemporaryFolder();
	/**
	 * The log path getInstallLogPath gives for IWS on any non-Windows system.
	 */
	private File fLog = new File("/etc/IWS.oil");
	private String sRoot, sCode, sDest;
	private ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
	/**
	 * The real streams, restored in tearDown.
	 */
	private PrintStream pOut = System.out, pErr = System.err;

	@Before
	public void setUp() throws Exception
	{
		fLog.delete();
		sRoot = tFolder.getRoot() + "/oma";
		sCode = tFolder.getRoot() + "/code";
		sDest = sRoot + "/iws";
		Path pStubs = Paths.get("stubs/iws");

		try (Stream<Path> sPaths = Files.walk(pStubs))
		{
			// The walk yields each folder before its contents, and Files.copy of a folder makes an
			// empty one, so every file has a parent when copied. The root relativizes to an empty
			// path and maps to sCode itself.
			for (Path pPath : (Iterable<Path>) sPaths::iterator)
				Files.copy(pPath, Paths.get(sCode, pStubs.relativize(pPath).toString()));
		}

		Path pIni = Paths.get(sCode, "IWSINST.ini");
		Files.writeString(pIni, Files.readString(pIni).replace("/tmp/acme/openmanage", sRoot).replace("OMACORE", "IWS\nNOSUCH"));
		System.setOut(new PrintStream(bOutput, true));
		// Error shares the output buffer, so Debug lines and printed results stay in order.
		System.setErr(System.out);
	}

	@After
	public void tearDown()
	{
		System.setOut(pOut);
		System.setErr(pErr);
		fLog.delete();
	}

	private String run(String... aArgs)
	{
		// Returns everything printed so far in the test, not just this run's output.
		IWSInstall.main(aArgs);
		return bOutput.toString();
	}

	private String read(String sPath) throws Exception
	{
		return Files.readString(Paths.get(sPath));
	}

	@Test
	public void installCopiesLogsAndConfigures() throws Exception
	{
		// Gives the install a jre folder whose keytool links to the running JDK's; the test later
		// checks that cacerts is non-empty.
		new File(sRoot + "/jre/lib/security").mkdirs();
		new File(sRoot + "/jre/bin").mkdirs();
		Files.createSymbolicLink(Paths.get(sRoot, "jre/bin/keytool"), Paths.get(System.getProperty("java.home"), "bin/keytool"));
		String sOutput = run("-i", sCode);

		String sLog = read(fLog.getPath());
		try (Stream<Path> sPaths = Files.walk(Paths.get(sDest)))
		{
			// Every path under Destination, the folder itself included, must appear as a whole
			// line in the log.
			sPaths.forEach(pPath -> assertTrue(pPath.toString(), sLog.contains(pPath + "\n")));
		}
		assertTrue(read(sDest + "/config/omaws32.ini").equals("[jvm_properties]\nuserpropd0=FORCE_EXIT\n"));
		String sSrc = read(sDest + "/bin/linux/omawsd.src");
		assertTrue(sSrc.startsWith("export PROGRAM_NAME='Secure Port Server'\nexport INSTALL_ROOT=" + sRoot + "\nexport LD_LIBRARY_PATH="));
		assertTrue(sSrc.endsWith("/client\nexport CLASSPATH=$CLASSPATH:" + sDest + "/lib/iws.jar\nexport PATH=$PATH:" + sRoot + "/jre/bin\n"));
		assertTrue(read(sDest + "/config/hosts.ini").contains("\n*=/etc/acmeoma.d/wwwroot\n"));
		assertEquals("status=acme.iws.StatusServlet\n", read(sDest + "/config/servlets.ini"));
		assertEquals("docs=" + sRoot + "/docs\n", read(sDest + "/config/aliases.ini"));
		assertEquals("rwxr-xr--", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(sDest, "bin/linux/omawsd"))));
		assertEquals("r-xr-xr--", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(sDest, "bin/linux/omaws32"))));
		assertTrue(new File(sRoot + "/jre/lib/security/cacerts").length() > 0);
		assertTrue(sOutput.contains("ln -s /etc/rc.d/init.d/omawsd /etc/rc.d/rc5.d/S98omawsd"));
	}

	@Test
	public void secondInstallIsAnUpgrade() throws Exception
	{
		String sConfig = tFolder.newFolder("config").getPath();
		Files.copy(Paths.get(sCode, "IWSINST.ini"), Paths.get(sConfig, "IWSINST.ini"));
		run("-ic", sCode, sConfig);
		// A local edit made between the two runs must survive the upgrade.
		Files.writeString(Paths.get(sDest, "config/omaws32.ini"), "kept=1\n", StandardOpenOption.APPEND);
		assertTrue(run("-ic", sCode, sConfig).contains("Upgrading " + sDest));

		assertTrue(read(sDest + "/config/omaws32.ini").contains("kept=1"));
		for (String sFile : new String[] {fLog.getPath(), sDest + "/config/omaws32.ini", sDest + "/bin/linux/omawsd.src"})
			assertEquals(sFile, Files.lines(Paths.get(sFile)).count(), Files.lines(Paths.get(sFile)).distinct().count());
	}

	@Test
	public void configureModes()
	{
		// Mode x must print a NumberFormatException and leave Destination uncreated.
		assertTrue(run("-icw", sCode, sCode, "x").contains("NumberFormatException"));
		assertFalse(new File(sDest).exists());

		// Mode 1 must run the chmod step but not make the rc.d links.
		String sOutput = run("-icw", sCode, sCode, "1");
		assertTrue(sOutput.contains("chmod 754"));
		assertFalse(sOutput.contains("rc.d/rc"));
	}

	@Test
	public void installRecordsVersion() throws Exception
	{
		run("-ica", sCode, sCode, "2.1");
		assertTrue(read(fLog.getPath()).contains("\nVersion=2.1\n"));
	}

	@Test
	public void tooFewArgumentsPrintUsage()
	{
		run();
		run("-ic", sCode);
		// Split with limit -1 keeps trailing pieces, so the pieces minus one count the Usage:
		// lines; both short calls must print one.
		assertEquals(2, bOutput.toString().split("Usage:", -1).length - 1);
	}

	@Test
	public void missingConfigIniEndsWithStatus1()
	{
		try
		{
			// The temporary root holds no config ini, so Destination is null and code 1 is thrown
			// before the log or Destination exists.
			new IWSInstall().runinstall(tFolder.getRoot().getPath(), sCode);
			fail();
		}
		catch (InstallCriticalException e)
		{
			assertEquals("1", e.getCode());
		}
		assertFalse(fLog.exists() || new File(sDest).exists());
	}

	@Test
	public void uninstallRemovesTheInstall()
	{
		run("-i", sCode);
		String sOutput = run("-u");
		// The stop command is the Linux script under Destination, and it must return 0.
		assertTrue(sOutput.contains(sDest + "/bin/linux/omawsd stop\n4 OMAInstallUtils.executeRuntimeCommand: returned 0"));
		assertTrue(sOutput.contains("rm -f /etc/rc.d/init.d/omawsd"));
		assertFalse(fLog.exists() || new File(sRoot).exists());

		// A second uninstall with no log reads empty sections and still completes.
		assertTrue(run("-u").endsWith("Uninstall Complete\n"));
	}

	@Test
	public void uninstallKeepsUpgradeFiles() throws Exception
	{
		run("-i", sCode);
		// Marks one installed file and one unrelated path as upgrade files.
		Files.writeString(fLog.toPath(), "[UpgradeFiles]\n" + sDest + "/config/hosts.ini\n/usr/lib/acme/openmanage/iws/config/omawebserver.ini\n", StandardOpenOption.APPEND);
		run("-u");

		assertTrue(new File(sDest + "/config/hosts.ini").exists());
		assertFalse(new File(sDest + "/config/iws.ini").exists());
		assertTrue(read(fLog.getPath()).endsWith("/usr/lib/acme/openmanage/iws/config/omaws32.ini\n"));
		// The log stays because [UpgradeFiles] is not empty, so the next install is an upgrade.
		assertTrue(run("-i", sCode).contains("Upgrading"));
	}

	@Test
	public void dependenciesInstalledAndMissing()
	{
		run("-ica", sCode, sCode, "2.1");
		// Mode 0 prints both results without exiting: IWS's own log gives 2.1, and NOSUCH has no
		// log.
		assertTrue(run("-d", sCode, "0").endsWith("IWS installed 2.1\nNOSUCH missing\n"));
	}

	@Test
	public void dependencyBelowMinimumVersionIsMissing() throws Exception
	{
		Files.writeString(fLog.toPath(), "[Install]\nVersion=2.1\n");
		// A minimum of 2.1.0 equals 2.1 part by part; 2.10 is higher because parts compare as
		// numbers, so the second call reports IWS missing.
		new IWSInstall().checkDependencies(sCode, "0", "2.1.0", null);
		new IWSInstall().checkDependencies(sCode, "0", "2.10", null);
		assertTrue(bOutput.toString().startsWith("IWS installed 2.1\nNOSUCH missing\nIWS missing\n"));
	}

	@Test
	public void windowsInstallWritesWebIniThenFailsOnService() throws Exception
	{
		// Uses the real windir, so this test needs that variable set; the folder is created if
		// absent.
		String sWinDir = System.getenv("windir");
		new File(sWinDir).mkdirs();
		new File(sWinDir, "OMAWebserver.ini").delete();
		new File(sWinDir, "IWS.oil").delete();
		IWSInstall iws = new IWSInstall();
		// Forced to Windows after construction, so the log and web ini go under windir while the
		// files still copy to the temporary Destination.
		iws.iSystemType = 16;
		try
		{
			iws.runinstall(sCode, sCode);
			fail();
		}
		catch (InstallCriticalException e)
		{
			// Code 5 is what stopIWSService throws when its command cannot be started.
			assertEquals("5", e.getCode());
		}
		String sWin = sRoot.replace('/', '\\');
		// Each path was joined and given backslashes by addEnvVariablesToWebIni.
		assertEquals("[omaws32]\ndebug=false\nOption=-DSERVICE\nOption=-Djava.class.path=" + sWin + "\\iws\\lib\\iws.jar\nJavaVM=" + sWin
			+ "\\jre\\bin\\hotspot\\jvm.dll\nParameter=" + sWin + "\\iws\nPath=" + sWin + "\\jre\\bin\n", read(sWinDir + "/OMAWebserver.ini"));
		// The web ini is listed in the log because its Inimodifier was given the install log.
		assertTrue(read(sWinDir + "/IWS.oil").contains(sWinDir + "/OMAWebserver.ini\n"));
		new File(sWinDir, "OMAWebserver.ini").delete();
		new File(sWinDir, "IWS.oil").delete();
	}

	@Test
	public void netwareInstallWritesNcfFiles() throws Exception
	{
		IWSInstall iws = new IWSInstall();
		iws.iSystemType = 2;
		String sJavaVersion = System.getProperty("java.version");
		// java.version is swapped for this run and restored in finally, so other tests see the
		// real value.
		System.setProperty("java.version", "1.1.8");
		try
		{
			iws.runinstall(sCode, sCode);
		}
		finally
		{
			System.setProperty("java.version", sJavaVersion);
		}
		assertEquals("#ENVARIABLES\nload java\n#LOAD\nenvset CLASSPATH=$CLASSPATH;" + sDest + "/lib/iws.jar\nenvset PATH=$PATH;" + sRoot
			+ "/jre/bin\nload java -ns omaws\n", read(sDest + "/bin/netware/omacfg.ncf"));
		assertTrue(read(sDest + "/bin/netware/omastop.ncf").endsWith("\nunload java\n#OMACOREPART1\n#CLIPS\n#OMACOREPART2\n#DAS\n#OMACOREPART3\n#UNLOAD JAVA AGAIN\nunload  java\n"));
		// Expects the root without its leading slash and each / written as two backslashes.
		assertTrue(read(sDest + "/config/hosts.ini").contains("\n*=" + (sRoot.substring(1) + "/wwwroot").replace("/", "\\\\") + "\n"));
		assertTrue(read(sDest + "/config/iws.ini").contains("\nsecure_socket_handler=stec.iws.NetwareSecureSocketHandler?"));
	}

	@Test
	public void inimodifierSectionRules() throws Exception
	{
		File fIni = tFolder.newFile();
		Files.writeString(fIni.toPath(), "top=1\n[a]\nk=v\n[b]\nk=w\n");
		Inimodifier inimodifier = new Inimodifier(fIni.getPath());
		// Section "" holds only the line before the first header.
		assertEquals("[top=1]", inimodifier.getcontent("").toString());
		// k=w is already in [b], so this append is skipped.
		inimodifier.appendcontent("[a]", "k=w");
		inimodifier.appendcontent("[a]", "x=1");
		// [c] is missing, so its header is added at the end, followed by y.
		inimodifier.appendcontent("[c]", "y");
		inimodifier.modifycontent("[b]", "k", "z");
		// new=2 goes after top=1 and before the first header.
		inimodifier.modifycontent("", "new", "2");
		inimodifier.modifyWholeLine("[a]", "k=v", "k=u");
		// No line in [a] equals k=z, so nothing changes.
		inimodifier.modifyWholeLine("[a]", "k=z", "none");
		assertEquals("z", inimodifier.getvalue("[b]", "k"));
		inimodifier.flush();
		assertEquals("top=1\nnew=2\n[a]\nk=u\nx=1\n[b]\nk=z\n[c]\ny\n", read(fIni.getPath()));
	}

	@Test
	public void compareVersionsByNumber()
	{
		OMAInstallUtils omiUtils = new IWSInstall().omiUtils;
		assertTrue(omiUtils.CompareVersions("17.0.15", "1.2") > 0);
		// Parts compare as numbers, so 10 is above 2, the reverse of text order.
		assertTrue(omiUtils.CompareVersions("1.2", "1.10") < 0);
	}
}
