package org.dratedor.dialogs;

import dalviro.mailer.VirtualFolderList;

import org.apache.log4j.Logger;

/**
 * The thread that builds a virtual folder (VirtualFolderList.build) and the progress dialog it
 * shows meanwhile. Any setStop call ends the scan; its argument tells whether the run is
 * cancelled (true: nothing is shown) or only stopped (false: the matches found so far are shown).
 */
public class VFolderLoad extends Thread {
	private static Logger log = Logger.getLogger(VFolderLoad.class.getName());

	private VirtualFolderList vfolder;
	private boolean searching;
	/**
	 * stop and cancel are volatile because setStop is called from another thread while the build
	 * thread polls getStop and getCancel.
	 */
	private volatile boolean stop;
	private volatile boolean cancel;
	/**
	 * done is guarded by this object's lock. Once closeDialog has run, showDialog no longer opens
	 * the dialog.
	 */
	private boolean done;
	private VFolderLoadDialog dialog;

	/**
	 * @param searching true to search the previous results, false to scan the selected folders
	 */
	public VFolderLoad(VirtualFolderList v, boolean searching) {
		super("VFolderLoad");
		this.vfolder = v;
		this.searching = searching;
	}

	public void run() {
		if (log.isDebugEnabled())
			log.debug("building, searching=" + searching);
		vfolder.build(searching);
	}

	/**
	 * Shows the progress dialog, unless the build has already finished.
	 */
	public synchronized void showDialog() {
		// If the build finished before the dialog was to open, no dialog is shown.
		if (!done) {
			dialog = new VFolderLoadDialog(vfolder, this);
			dialog.show();
		}
	}

	public synchronized void closeDialog() {
		done = true;
		if (dialog != null) {
			dialog.dispose();
			// Cleared so that progress updates arriving after the close do nothing.
			dialog = null;
		}
	}

	public synchronized void setFolderName(String name) {
		if (dialog != null)
			dialog.folderName.setText(name);
	}

	public synchronized void setSearched(int count) {
		if (dialog != null)
			dialog.totalSearched.setText(String.valueOf(count));
	}

	public synchronized void setMatched(int count) {
		if (dialog != null)
			dialog.totalMatched.setText(String.valueOf(count));
	}

	/**
	 * Ends the scan.
	 *
	 * @param cancel true to drop the results, false to show what was found so far
	 */
	public void setStop(boolean cancel) {
		// cancel is written before the volatile stop, so a thread that sees stop also sees this
		// cancel value.
		this.cancel = cancel;
		stop = true;
	}

	public boolean getStop() {
		return stop;
	}

	public boolean getCancel() {
		return cancel;
	}
}
