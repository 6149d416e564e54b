package dalviro.mailer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.mail.Message;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.PrinterSettings;
import org.dratedor.util.ResourceManager;

/**
 * Prints messages: each message file is rendered as text by PopFileProcedure (with the header
 * level, decode and attachment settings of the caller) and printed through an AWT print job with
 * the printer settings, print font, footer and line wrapping of the account. Every message starts
 * on a new page. The printing is done in the constructor.
 */
public class PrintMsg {
	private static Logger log = Logger.getLogger(PrintMsg.class.getName());

	/** spaces a tab stands for */
	private static final int TABSIZE = 8;

	private Font font;
	private boolean footer;
	private boolean wrapLines;

	/**
	 * Prints one message file.
	 */
	public PrintMsg(MailerFrame frame, File file, int headerState, boolean decode, boolean attachments) {
		this(frame, new File[] { file }, headerState, decode, attachments, false);
	}

	/**
	 * Prints the files of the given folder messages.
	 */
	public PrintMsg(MailerFrame frame, Message[] messages, int headerState, boolean decode, boolean attachments,
		boolean delete) {
		this(frame, getFiles(messages), headerState, decode, attachments, delete);
	}

	/**
	 * Prints message files in one print job.
	 *
	 * @param delete true to delete the files once they have been printed (temporary files)
	 */
	public PrintMsg(MailerFrame frame, File[] files, int headerState, boolean decode, boolean attachments,
		boolean delete) {
		AccountSettings profile = AccountSettings.getCurrentInstance();
		// Without a profile or print font, Monospaced 10 pt is used. Without a profile the footer
		// is off and wrapping is on.
		font = profile != null ? profile.getPrintFont() : null;
		if (font == null) {
			font = new Font("Monospaced", Font.PLAIN, 10);
		}
		footer = profile != null && profile.isPrintFooter();
		wrapLines = profile == null || profile.isWrapLines();

		// every file is read before the job starts, so callers may delete them on return
		Vector texts = new Vector();
		Vector titles = new Vector();
		for (int i = 0; i < files.length; i++) {
			PopFileProcedure pop = new PopFileProcedure();
			pop.setHeaderState(headerState);
			pop.setDecode(decode);
			pop.setAttachment(attachments);
			pop.setHtml(false);
			pop.setStickyNotesOff();
			try {
				pop.readFile(files[i]);
				texts.addElement(pop.getPopText());
				String subject = pop.getHeaders(0).getSubject();
				// An empty subject falls back to the file name; the title names the job and fills
				// the footer.
				titles.addElement(subject.length() > 0 ? subject : files[i].getName());
			} catch (IOException x) {
				log.error("PrintMsg: cannot read " + files[i] + ": " + x, x);
			}
			pop.close();
		}
		// If no file could be read, no print job is started.
		if (texts.size() == 0) {
			return;
		}

		PrintJob job = Toolkit.getDefaultToolkit().getPrintJob(frame, (String) titles.elementAt(0),
			PrinterSettings.getProperties());
		// A null job means the user cancelled the print dialog. The files are then kept even when
		// delete is true.
		if (job == null) {
			if (log.isDebugEnabled()) {
				log.debug("print job cancelled");
			}
			return;
		}
		try {
			for (int i = 0; i < texts.size(); i++) {
				printText(job, (String) texts.elementAt(i), (String) titles.elementAt(i));
			}
		} finally {
			// The job is ended in finally, so it is closed even if a page fails.
			job.end();
		}
		// Files are deleted only after the job has ended. Files that could not be read are deleted
		// too.
		if (delete) {
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	private static File[] getFiles(Message[] messages) {
		File[] files = new File[messages.length];
		for (int i = 0; i < messages.length; i++) {
			files[i] = messages[i].getFile();
		}
		return files;
	}

	/**
	 * Prints one message text on as many pages as it needs, with half-inch margins.
	 */
	private void printText(PrintJob job, String text, String title) {
		Dimension page = job.getPageDimension();
		// Half the resolution gives a half-inch margin; for example, 72 dots per inch gives a
		// 36-dot margin.
		int margin = job.getPageResolution() / 2;
		int width = page.width - 2 * margin;
		Graphics g = null;
		FontMetrics fm = null;
		int y = 0, bottom = 0, pageNo = 0;

		int start = 0;
		while (start < text.length()) {
			// The last line needs no '\n'. A trailing '\n' adds no empty line, because the loop
			// stops once start reaches the length.
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = expandTabs(text.substring(start, end));
			start = end + 1;
			do {
				// A new page starts when none is open or the last line passed bottom. An empty
				// line still runs once and takes a line height.
				if (g == null || y > bottom) {
					if (g != null) {
						endPage(g, fm, page, margin, title, pageNo);
					}
					g = job.getGraphics();
					// With no more graphics the rest of this message is dropped; earlier pages
					// have already been ended.
					if (g == null) {
						return;
					}
					g.setFont(font);
					fm = g.getFontMetrics();
					pageNo++;
					y = margin + fm.getAscent();
					// With the footer on, two line heights are kept free above the bottom margin
					// for the rule and the footer text.
					bottom = page.height - margin - fm.getDescent() - (footer ? 2 * fm.getHeight() : 0);
				}
				int len = line.length();
				// Without wrapping, a long line is drawn whole and runs past the right margin.
				if (wrapLines && fm.stringWidth(line) > width) {
					len = breakPoint(line, fm, width);
				}
				g.drawString(line.substring(0, len), margin, y);
				y += fm.getHeight();
				line = line.substring(len);
			} while (line.length() > 0);
		}
		if (g != null) {
			endPage(g, fm, page, margin, title, pageNo);
		}
	}

	/**
	 * The length of the longest start of line that fits into width, broken after a blank when
	 * there is one; at least one character.
	 */
	private static int breakPoint(String line, FontMetrics fm, int width) {
		// Starting at 1 makes every pass print at least one character, so the wrap loop always
		// ends. For example, "abc def" where 5 characters fit gives len 5, the blank is at 3, and
		// "abc " (4) is returned.
		int len = 1;
		while (len < line.length() && fm.stringWidth(line.substring(0, len + 1)) <= width) {
			len++;
		}
		int blank = line.lastIndexOf(' ', len);
		// A blank at index 0 is not used as the break point.
		return blank > 0 ? blank + 1 : len;
	}

	private static String expandTabs(String line) {
		if (line.indexOf('\t') < 0) {
			return line;
		}
		StringBuffer buf = new StringBuffer(line.length() + 16);
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\t') {
				// A tab always adds at least one space and pads to the next multiple of TABSIZE:
				// "ab\t" becomes 8 characters, and a tab at column 8 adds 8 spaces.
				do {
					buf.append(' ');
				} while (buf.length() % TABSIZE != 0);
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Writes the footer (the message title and the page number) when it is wanted and sends the
	 * page to the printer.
	 */
	private void endPage(Graphics g, FontMetrics fm, Dimension page, int margin, String title, int pageNo) {
		if (footer) {
			// The footer baseline sits on the bottom margin, with the rule one line height above
			// it.
			int y = page.height - margin - fm.getDescent();
			g.drawLine(margin, y - fm.getHeight(), page.width - margin, y - fm.getHeight());
			g.drawString(title, margin, y);
			String number = ResourceManager.current().getString("print.page") + " " + pageNo;
			g.drawString(number, page.width - margin - fm.stringWidth(number), y);
		}
		// Disposing the page graphics sends the page to the printer.
		g.dispose();
	}
}
