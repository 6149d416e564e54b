/*
 * Manages the configured mail servers for an account: inbound drivers in sources and outbound
 * drivers in targets, both built from ServerStorage by load and written back by save. sendMessage
 * puts outgoing messages on messageQueue, and a background thread running run sends them; the
 * constructor starts that thread unless receiveOnly is set, and shutdown queues null to end it.
 * getMessages does the receiving on the caller's thread: it logs on to each due source and relays
 * that source's events through incomingListener. Message events from both paths go on to every
 * listener added with addMessageListener.
 */
package org.dratedor.server;

import dalviro.mail.Imap4;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.LogLabel;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Queue;

public class ServerDriver implements MessageListener, Runnable  {
	private static Logger log = Logger.getLogger(ServerDriver.class.getName());
	private Vector sources = new Vector();
	private Vector targets = new Vector();
	private Queue messageQueue = new Queue();
	private Vector listeners = new Vector();
	/**
	 * incomingMessageCount counts the messages received in one getMessages run; incomingMessage
	 * numbers the messages within the current folder and is reset by each command-4 event.
	 */
	private int incomingMessageCount, incomingMessage;
	private MessageListener incomingListener;
	private ProgressIndicator sendIndicator,receiveIndicator;
	private ServerStorage storage;
	/**
	 * Set when any source fails during getMessages; downloadSuccessful returns its negation.
	 */
	private boolean mailDownloadFailed;

	/**
	 * Prototype instances used only to look up a driver by its description; createDriver builds a
	 * fresh instance of the matching class, so these are not configured or connected here.
	 */
	public static final AbstractMailDriver[] sourceDrivers =
        new AbstractMailDriver[] { new POP3Driver(), new Imap4(),new PPOInDriver(),
            new NNTPDriver(), new JavaMailDriver(), new JavaMailDriverIMAP4() };

    public static final AbstractMailDriver[] targetDrivers =
        new AbstractMailDriver[] { new SMTPDriver(), new AuthSMTPDriver(),
            new JavaMailSMTPDriver(), new POP3BeforeSMTPDriver(), new Pop3OutDriver(),
            new PPOOutDriver(), new NewsPostDriver() };

    /**
     * Searches sources before targets, so a description that both lists share resolves to the
     * inbound driver. An unknown name throws Error, and a class that cannot be created
     * reflectively is logged and yields null. The new driver's ports start at its own defaults,
     * and its state records the name under ServerType so instantiateDriver can rebuild it later.
     */
    public AbstractMailDriver createDriver(String name)
    {
        AbstractMailDriver res = null;
        for (int i = 0; i < sourceDrivers.length; i++)
        {
            if (name.equals(sourceDrivers[i].getDescription()))
            {
                res = sourceDrivers[i];
                break;
            }
        }
        if (res == null)
        {
            for (int i = 0; i < targetDrivers.length; i++)
            {
                if (name.equals(targetDrivers[i].getDescription()))
                {
                    res = targetDrivers[i];
                    break;
                }
            }
        }
        if (res == null)
{
throw new Error("Invalid driver type "+name);
}

        try
        {
            // newInstance needs an accessible no-argument constructor; it gives each configured
            // server its own driver object instead of the shared prototype.
            res = (AbstractMailDriver)res.getClass().newInstance();
            res.state().setPort(res.getDefaultPort());
            res.state().setDefaultPort(res.getDefaultPort());
            res.state().setDefaultPortSecure(res.getDefaultPortSecure());
            res.state().getHashtable().put("ServerType",name);
            res.setStorage(storage);
            return res;
        } catch (java.lang.IllegalAccessException x)
        {
            log.error("createDriver failed",x);
        } catch (java.lang.InstantiationException ie)
        {
            log.error("createDriver failed",ie);
        }

        return null;
    }

    public ServerDriver(LogLabel l, boolean receiveOnly) {
        // Without a send indicator the instance only receives: no queue thread runs, and load and
        // save leave the outbound servers alone.
        receiveIndicator = new ProgressIndicator("receiving", l);
        if (!receiveOnly) {
            sendIndicator = new ProgressIndicator("sending", l);
            new Thread(this, "Message Queue").start();
        }

        incomingListener = new MessageListener() {
            public void messageChanged(MessageEvent evt) throws MailTransferException {
                // Command 1 marks one arriving message, and command 4 starts a new folder with its
                // message count. The running counter replaces a message number the driver reports
                // as 0, so the third message of a folder shows as 3.
                switch (evt.getCommand()) {
                    case 1:
                        incomingMessageCount++;
                        int messageNr = evt.getMessage().getMessageNr();
                        incomingMessage++;
                        if (messageNr == 0)
{
messageNr = incomingMessage;
}

                        receiveIndicator.setCurrentMessage(messageNr);
                        break;
                    case 4:
                        incomingMessage=0;
                        ServerFolder folder = (ServerFolder)(evt.getSource());
                        receiveIndicator.setMessageCount(folder.getMessageCount());
                }
                MessageWrapper wrap = evt.getMessage();
                if (wrap != null) {
                    wrap.setProgressIndicator(receiveIndicator);
                }
                evt.logEvent("ServerDriver.messageChanged.1");
                for (int i = 0; i < listeners.size(); i++) {
                    MessageListener listener = (MessageListener)listeners.elementAt(i);
                    log.info("ServerDriver.messageChanged.1 calling listener "+listener+" messageChanged ("+i+")");

                    listener.messageChanged(evt);
                }
                // The indicator marks the message done only after every listener has handled it.
                if (evt.getCommand() == 1) {
                    receiveIndicator.setMessageDone();
                }
            }
        };
    }

    public ServerDriver(LogLabel l) {
        this(l,false);
    }



    /**
     * Calls requestStop on either the send indicator or the receive indicator.
     */
    public void interruptTransaction(boolean sending) {

        if (sending) {
            sendIndicator.requestStop();
        } else {
            receiveIndicator.requestStop();
        }
    }

    public Vector getServers(boolean sending) {
        return sending ? targets : sources;
    }

    public ServerStorage getServerStorage()
    {
        return storage;
    }

    static private void setSendLedColour(int col) {
        MailerFrame.Jstreet.setLedColour(2, col);
    }

    /**
     * Blocks on the queue for the next message and exits when it takes null. Enabled targets are
     * tried in order. After a successful logon, this message and every message still queued are
     * sent over that one session, event 3 is fired and the target loop ends. A failed target
     * passes the message on to the next one unless the message's status became 2. If every target
     * fails while the message is still at status 0, it is set to 2.
     */
    public void run() {

        for (;;) {
            try {
            	int messageNr = 1;
                MessageWrapper msg = (MessageWrapper)messageQueue.get();
                if (msg == null) {
                    return;
                }
                try {
                	int messageCount = 1;
                	// The total shown is the queued messages plus those taken so far: with two
                	// messages waiting behind the first it shows 3, and after the second is taken,
                	// 1 + 2 still gives 3.
                	sendIndicator.setMessageCount(messageQueue.size()+messageCount);
                    if (msg.getStatus() == 0) {
                        for (int i = 0; i < targets.size(); i++) {
                            OutgoingDriver target = (OutgoingDriver)targets.elementAt(i);
                            if (!target.state().isDisableServer()) {

                                sendIndicator.setServer(target.state().getName());
                                boolean logonOk=false;
                                try {
                                    setSendLedColour(5);
                                    sendIndicator.startLogon();
                                    target.logon();
                                    try {
                                        if (target.isActive()) {
                                            sendIndicator.logonDone(true);
                                            logonOk=true;
                                            setSendLedColour(2);
                                            int tried = 0;
                                            for (;;) {
                                                // Messages taken from the queue that are no longer
                                                // at status 0 are passed over without being sent.
                                                if (msg.getStatus() == 0) {
                                                    tried++;
                                                    MessageEvent evt = new MessageEvent(this, msg, 1);
                                                    sendIndicator.setCurrentMessage(messageNr);
                                                    target.messageChanged(evt);
                                                    // Each sent message has its wrapper released and its
                                                    // status set to 1, so later status checks do not
                                                    // send it again.
                                                    msg.releaseWrapper();
                                                    msg.setStatus(1);
                                                }
                        						if (messageQueue.size() > 0) {
                                                    msg = (MessageWrapper)messageQueue.get();
                                                    messageCount++;
                                                    sendIndicator.setMessageCount(messageQueue.size()+messageCount);
                                                    messageNr++;
                                                } else {
                                                    break;
                                                }
                                            }
                                            log.info("run @ 266 calling messageChanged");

                                            messageChanged(new MessageEvent(this, null, 3));
                                            msg = null;
                                            // Moving i past the end stops further targets from
                                            // being tried once one session has emptied the queue.
                                            // msg is set to null so the failure marking and the
                                            // release below skip it.
                                            i = targets.size();
                                        }
                                    } finally {
                                        // Logoff runs even when logon produced an inactive driver
                                        // or sending threw.
                                        target.logoff();
                                    }
                                    setSendLedColour(3);
                                } catch (MailTransferException x) {
                                	// Error code 12 is not logged; code 7 shows the IP-range
                                	// message on the indicator and any other code shows the
                                	// failure message.
                                	if (x.getErrorCode()!=12)
                                		log.error("run failed",x);
                                    if (x.getErrorCode() == 7) {
                                        sendIndicator.setMessageIPRange();
                                    } else {
                                        sendIndicator.setMessageFailed();
                                    }
                                    setSendLedColour(1);
                                    // A message at status 2 ends the target loop, so no further
                                    // server is tried for it.
                                    if (msg.getStatus() == 2) {
                                        break;
                                    }

                                } catch (NullPointerException xx) {
                                    log.error("run failed",xx);
                                } finally {
                                    if (!logonOk) {
                                        sendIndicator.logonDone(false);
                                    }
                                    // run calls this after each target attempt and again after
                                    // each message, so listeners can receive event 3 more than
                                    // once for one batch.
                                    checkQueueFinally();
                                }
                            }
                        }
                        if (msg != null) {
                            if(msg.getStatus() == 0) {
                                try {
                                    msg.setStatus(2);
                                } catch (MailTransferException x) {
                                }
                            }
                        }
                    }
                } finally {
                    if (msg != null)
{
msg.releaseWrapper();
}

                }
            } catch (TransferInterruptedException x) {
                log.error("run failed on: "+x,x);
                setSendLedColour(1);
                // An interrupted transfer drops every message still queued.
                messageQueue.removeAllElements();
            }  finally {
                checkQueueFinally();
            }
        }
    }

    public synchronized void shutdown() {
        messageQueue.put(null);
    }

    /**
     * Event 3 goes to the listeners only when nothing is left in the queue.
     */
    private void checkQueueFinally() {
        if (messageQueue.size() <= 0) {
            try {
                log.info("checkQueueFinally calling messageChanged");
                messageChanged(new MessageEvent(this, null, 3));
            } catch (MailTransferException x) {}
        }

    }

    /**
     * action is passed to each driver unchanged. counter is a poll tick: a source is polled when
     * counter is 0, when its interval is 1, or when counter is a multiple of the interval. With
     * interval 5, for example, ticks 5 and 10 poll it but tick 7 does not.
     */
    public void getMessages(int action,long counter) {
        incomingMessageCount = 0;
        mailDownloadFailed = false;
        for (int i=0; i<sources.size(); i++) {
            InboundMailDriver source = (InboundMailDriver)sources.elementAt(i);
            long interval = source.state().getInterval();
            if (source.state().isDisableServer())
{
continue;
}

            if (counter != 0  && interval != 1 && counter % interval != 0)
{
continue;
}

            receiveIndicator.setServer(source.state().getName());
            // Removing the listener before adding it keeps incomingListener registered only once
            // when getMessages runs repeatedly.
            source.removeMessageListener(incomingListener);
            source.addMessageListener(incomingListener);
            try {
                receiveIndicator.startLogon();
                boolean logonOk=false;
                source.logon();
                try {
                    if (source.isActive()) {
                        logonOk = true;
                        receiveIndicator.logonDone(true);
                        source.getMessages(action,receiveIndicator);
                    }
                } finally {
                    // Logoff is sent only after a successful logon; otherwise the indicator
                    // records the failed logon.
                    if (logonOk) {
                        source.logoff();
                    } else {
                        receiveIndicator.logonDone(false);
                    }

                }
            } catch (MailTransferException x) {
                // A failing source is logged and flagged, and the loop moves on to the next
                // source.
                log.error("getMessages error "+x,x);
                receiveIndicator.setMailTransferError(x);
                mailDownloadFailed = true;
            }

        }
    }

    public boolean downloadSuccessful() {
        return !mailDownloadFailed;
    }

    public void sendMessage(MessageWrapper msg) {
        msg.setProgressIndicator(sendIndicator);
        messageQueue.put(msg);
    }

    public void addMessageListener(MessageListener target) {
        listeners.addElement(target);
    }

    public void removeMessageListener(MessageListener target) {
        listeners.removeElement(target);
    }

    public void messageChanged(MessageEvent evt) throws MailTransferException {
        evt.logEvent("ServerDriver.messageChanged.2");
        for (int i = 0; i < listeners.size(); i++) {
            MessageListener listener = (MessageListener)listeners.elementAt(i);
            log.info("ServerDriver.messageChanged.2 calling listener "+listener+" messageChanged ("+i+")");

            listener.messageChanged(evt);
        }
    }

    /**
     * storage is built from settings only on the first call; later calls reload from the same
     * ServerStorage and ignore settings. Always returns true.
     */
    public boolean load(AccountSettings settings) {
		if (storage == null)
		{
			storage = new ServerStorage(settings);
		}
        sources = loadServerData(storage.getInboundServers());
        if (sendIndicator != null) {
            targets = loadServerData(storage.getOutboundServers());
        }
        return true;
    }

    /**
     * Builds the driver named by the ServerType entry, then copies every key of h into its state,
     * so stored values override the defaults that createDriver set.
     */
    public AbstractMailDriver instantiateDriver(String id, Hashtable h) {
        AbstractMailDriver driver = createDriver((String)h.get("ServerType"));
        driver.state().setID(id);
        Hashtable stateData = driver.state().getHashtable();
        Enumeration my_enum = h.keys();
        while (my_enum.hasMoreElements()) {
            Object key = my_enum.nextElement();
            stateData.put(key,h.get(key));
        }
        return driver;
    }
	
	public AbstractMailDriver instantiateDriver(DriverState state) {
		return instantiateDriver(state.getID(), state.getHashtable());
	}

    /**
     * Each entry of v is a server ID, and storage.loadServer returns that server's settings table.
     */
    private Vector loadServerData(Vector v) {
        Vector res = new Vector();
        for (int i=0; i<v.size(); i++) {
            String s = (String)v.elementAt(i);
            Hashtable h = storage.loadServer(s);
            res.addElement(instantiateDriver(s,h));
        }
        return res;
    }

    /**
     * Before load has created storage this only returns true.
     */
    public boolean save(AccountSettings settings) {
        if (storage != null) {
            saveServerData(sources, storage.getInboundServers());
            if (sendIndicator != null) {
                saveServerData(targets, storage.getOutboundServers());
            }
            storage.save();
        }
        return true;
    }


    /**
     * Replaces the contents of targ in place with the IDs of the drivers in v, in the same order.
     */
    private void saveServerData(Vector v, Vector targ) {
        targ.removeAllElements();
        for (int i=0; i<v.size(); i++) {
            AbstractMailDriver srvr = (AbstractMailDriver)v.elementAt(i);
            targ.addElement(srvr.getID());

        }
    }
    
    /**
     * Adds up each component's offset within its parent until a Frame is reached, which gives the
     * position relative to that frame. comp has to lie inside a Frame, and the Frame's own
     * location is not included.
     */
    private static Point getFrameLocation(Component comp) {
		int x = 0;
		int y = 0;
		while (!(comp instanceof Frame)) {
			x += comp.getLocation().x;
			y += comp.getLocation().y;
			comp = comp.getParent();
		}

		return new Point(x, y);
	}
}
