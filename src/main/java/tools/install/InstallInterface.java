/*
 * Operations a component installer exposes: install, uninstall, dependency checks and a configure
 * step chosen by an int mode.
 */
package tools.install;

/**
 * What a component installer offers its caller.
 */
public interface InstallInterface
{
	public void install(String sConfigFileLocation, String sCodeFilesLocation);

	public void unInstall();

	public void checkDependencies(String sConfigFileLocation, String sDepMode);

	public void configure(int iConfigure);
}
