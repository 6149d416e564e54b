package dalviro.mailer;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Prints the message files waiting in the print queue directory (filled by the filter action
 * "print message") and empties it. Files whose print job is cancelled stay for the next time.
 * The work is done in the constructor.
 */
public class PrintMsgQueue {
	private static Logger log = Logger.getLogger(PrintMsgQueue.class.getName());

	/**
	 * Prints the queue with the header level, decode and attachment settings of the main
	 * window's message view.
	 */
	public PrintMsgQueue(jstreet frame) {
		// listFiles gives null when the directory is missing or unreadable. Both that and an empty
		// queue mean there is nothing to print.
		File[] files = frame.getPrintQueueDir().listFiles();
		if (files == null || files.length == 0) {
			return;
		}
		// listFiles promises no order, so sorting by path name prints the queue in the same order
		// every time.
		Arrays.sort(files);
		if (log.isDebugEnabled()) {
			log.debug("printing " + files.length + " queued messages");
		}
		new PrintMsg(frame, files, frame.textarea.getHeaderState(), frame.textarea.getDecodeState(),
			frame.textarea.getAttachmentState(), true);
	}
}
