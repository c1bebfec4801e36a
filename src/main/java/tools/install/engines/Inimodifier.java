/*
 * Edits a text file held in memory. The constructor reads all lines, the edit methods change the
 * list, and only flush writes it back, also logging the path when an InstallLog was given. Section
 * bounds are recomputed from the current lines on every call, so each edit is seen by the next.
 * ISO-8859-1 maps every byte to one char, so any file round-trips unchanged.
 */
package tools.install.engines;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import tools.install.containers.InstallLog;

/**
 * A text file held as lines. A section is its header line ("[name]") and the lines after it up to
 * the next line starting with "["; the section "" is the lines before the first header.
 */
public class Inimodifier
{
	private String sPath;
	private InstallLog lLog;
	private Vector<String> vLines = new Vector<String>();

	public Inimodifier(String sPath) throws InstallCriticalException
	{
		this(sPath, null);
	}

	public Inimodifier(String sPath, InstallLog lLog) throws InstallCriticalException
	{
		this.sPath = sPath;
		this.lLog = lLog;

		try
		{
			// A missing file starts empty and is created on the first flush.
			if (new File(sPath).exists())
				vLines.addAll(Files.readAllLines(Paths.get(sPath), StandardCharsets.ISO_8859_1));
		}
		catch (IOException e)
		{
			throw new InstallCriticalException("Could not read " + sPath, "10");
		}
	}

	/**
	 * Adds the line at the end of the section unless the file already holds it.
	 */
	public void appendcontent(String sSection, String sLine)
	{
		// The check covers the whole file, not just the section: k=w already in [b] keeps it from
		// being added to [a].
		if (!vLines.contains(sLine))
			add(sSection, sLine);
	}

	public void modifycontent(String sSection, String sKey, String sValue)
	{
		// Replaces the first line in the section that starts with key=, otherwise adds the pair at
		// the section's end.
		int iLine = find(sSection, sKey + "=", true);

		if (iLine < 0)
			add(sSection, sKey + "=" + sValue);
		else
			vLines.set(iLine, sKey + "=" + sValue);
	}

	public void modifyWholeLine(String sSection, String sOldLine, String sNewLine)
	{
		int iLine = find(sSection, sOldLine, false);

		if (iLine >= 0)
			vLines.set(iLine, sNewLine);
	}

	public Vector<String> getcontent(String sSection)
	{
		Vector<String> vContent = new Vector<String>();

		for (int i = start(sSection); i < end(sSection); i++)
			if (vLines.get(i).trim().length() > 0)
				vContent.add(vLines.get(i));

		return vContent;
	}

	public String getvalue(String sSection, String sKey)
	{
		// The value is everything after key=, so k=v=w gives v=w.
		int iLine = find(sSection, sKey + "=", true);
		return iLine < 0 ? null : vLines.get(iLine).substring(sKey.length() + 1);
	}

	public void flush() throws InstallCriticalException
	{
		try
		{
			Files.write(Paths.get(sPath), vLines, StandardCharsets.ISO_8859_1);
		}
		catch (IOException e)
		{
			throw new InstallCriticalException("Could not write " + sPath, "10");
		}

		if (lLog != null)
			lLog.addFile(sPath);
	}

	private void add(String sSection, String sLine)
	{
		// A missing header is added at the file's end, so the new section follows all others.
		if (sSection.length() > 0 && !vLines.contains(sSection))
			vLines.add(sSection);

		// Inserted just before the next header, after any blank lines that end the section.
		vLines.add(end(sSection), sLine);
	}

	// The section's first line after its header; past the end when the header is missing.
	private int start(String sSection)
	{
		int iHeader = vLines.indexOf(sSection);

		if (sSection.length() == 0)
			return 0;

		// A missing header makes start equal the size, so the section reads as empty.
		return iHeader < 0 ? vLines.size() : iHeader + 1;
	}

	private int end(String sSection)
	{
		int iEnd = start(sSection);

		// Any line starting with [ ends a section, whatever follows it.
		while (iEnd < vLines.size() && !vLines.get(iEnd).startsWith("["))
			iEnd++;

		return iEnd;
	}

	private int find(String sSection, String sLine, boolean bPrefix)
	{
		for (int i = start(sSection); i < end(sSection); i++)
			if (bPrefix ? vLines.get(i).startsWith(sLine) : vLines.get(i).equals(sLine))
				return i;

		return -1;
	}
}
