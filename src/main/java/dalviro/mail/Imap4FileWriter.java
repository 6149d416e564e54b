package dalviro.mail;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is a simple interface to writing files to disk.
 */
public class Imap4FileWriter
{
    private OutputStream dataStream;

	/**
	 * Opens the indicated file for writing.
	 * @param outFile the output file that is to be written.
	 * @return true if the open attempt was successful.
	 */
	public boolean open(File outFile)
	{
		boolean status;
		try
		{
			// open truncates an existing file, while openAppend adds to its end.
			dataStream = new BufferedOutputStream
				(new FileOutputStream(outFile));
			status = true;
		}
		catch(IOException ex)
		{
			status = false;
		}
		return status;
	}
	/**
	 * Checks this class to see if the file is open or not.  Please insure this
	 * condition is met prior to attempting to write to the file.
	 * @return true if the criteria is met and the file is open.
	 */
	public boolean isOpen()
	{
		return(dataStream != null);
	}
	/**
	 * This method attempts to open a file in append mode. 
	 * @param outFile  The File object indicating what file is to be appended.
	 * @return true if the open attempt was successful.
	 */
	public boolean openAppend(File outFile)
	{
		boolean ok = false;
		try
		{
			dataStream = new DataOutputStream
				(new FileOutputStream(outFile.getAbsolutePath(), true));
			ok = true;
		}
		catch(IOException x)
		{
			ok = false;
		}
		return ok;
	}
	/**
	 * Writes the content of the string argument to the file. 
	 * @param string The String to be added. 
	 */
	public void lineOut(String string)
	{
		try
		{
			// Characters are encoded with the platform default charset.
			dataStream.write(string.getBytes());
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Writes the char argument to the file. 
	 * @param c The char to be added. 
	 */
	public void charOut(char c)
	{
		try
		{
			// Only the low eight bits of the char are written, so characters above that range lose
			// their high byte.
			dataStream.write(c);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Writes the byte argument to the file. 
	 * @param c The byte to be added. 
	 */
	public void charOut(byte c)
	{
		try
		{
			dataStream.write(c);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * This method should be called at the completion of the output operations.
	 */
	public void close()
	{
		// After close, dataStream is left set, so isOpen still reports true.
		try
		{
			if(dataStream != null)
			{
				dataStream.close();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	//*************************************************************************
}
