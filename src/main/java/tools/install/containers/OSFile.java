/*
 * A File built from a path string, adding nothing to it.
 */
package tools.install.containers;

import java.io.File;

public class OSFile extends File
{
	public OSFile(String sPath)
	{
		super(sPath);
	}
}
