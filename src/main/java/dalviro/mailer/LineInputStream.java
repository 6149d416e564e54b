package dalviro.mailer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class reads an InputStream a line at a time.
 * It can determine if a \n or \r\n is the line delimiter.
 */
public final class LineInputStream extends FilterInputStream
{
	/** Make a note of the buffer - have one buffer for reuse. */
	private byte[] buf;

	/** Keep track of the status of the CR. */
	private boolean cr;

	/** A byte read but not yet stored because the caller's buffer was full, or -1. */
	private int pending = -1;

	private int next(InputStream s) throws IOException
	{
		int c = pending;
		if (c < 0)
			return s.read();
		pending = -1;
		return c;
	}

	/**
	 * Construct an input stream to read data a line at a time.
	 * 
	 * @param in
	 *            input stream to read
	 */
	public LineInputStream(InputStream in)
	{
		super(in);
		// The shared buffer starts at 200 bytes.
		buf = new byte[200];
	}

	/**
	 * Contains the CR part of the line ending.
	 * 
	 * @return <code>true</code> - CR was the end of the line
	 */
	public boolean lineContainsCR()
	{
		return cr;
	}

	/**
	 * Read the next line of data.
	 * 
	 * @param b
	 *            byte buffer to store line
	 * @return length of record, or -1 if end of file is reached
	 */
	public final int readLine(byte[] b) throws IOException
	{
		int c;
		int i = 0;
		cr = false;
		InputStream _in = in;
		for (;;)
		{
			c = next(_in);
			switch (c)
			{
			case -1:
				// -1 is returned only at end of stream with nothing read. A last line without a
				// newline is still returned with its length.
				return (i == 0) ? -1 : i;
			case '\n':
				// A CR is stripped only when it comes directly before the LF. A lone CR stays in
				// the data.
				if ((i > 0) && (b[i - 1] == (byte) '\r'))
				{ // strip CR as well
					i--;
					cr = true;
				}
				return (i);
			default:
				try
				{
					b[i++] = (byte) c;
				} catch (ArrayIndexOutOfBoundsException x)
				{
					// buffer full
					pending = c;
					return i - 1;
				}
			}
		}
	}

	/**
	 * Read the next line of data. This does not include the \r or \n.
	 * 
	 * @return byte array containing this info line
	 */
	public final byte[] readLine() throws IOException
	{
		int c;
		int i = 0;
		cr = false;
		// Growth happens only in this local copy, so every call starts again from the 200-byte
		// field buffer.
		byte[] buf = this.buf;
		InputStream in = this.in;
		parse: for (;;)
		{
			c = next(in);
			switch (c)
			{
			case -1:
				if (i == 0)
					return (null);
				break parse;
			case '\n':
				if ((i > 0) && (buf[i - 1] == (byte) '\r'))
				{ // strip CR as well
					i--;
					cr = true;
				}
				break parse;
			default:
				try
				{
					buf[i] = (byte) c;
				} catch (ArrayIndexOutOfBoundsException x)
				{
					// The buffer doubles when full, for example from 200 to 400 bytes, and the i
					// bytes read so far are copied across.
					byte[] n = new byte[buf.length * 2];
					System.arraycopy(buf, 0, n, 0, i);
					buf = null;
					buf = n;
					buf[i] = (byte) c;
				}
				i++;
			}
		}
		byte[] res = new byte[i];
		System.arraycopy(buf, 0, res, 0, i);
		return (res);
	}

} // End of LineInputStream Class
