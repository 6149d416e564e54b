package SolvaRex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.dratedor.font.FontManager;
import org.dratedor.gui.ToolTipButton;
import org.dratedor.gui.ToolTipLabel;
import org.dratedor.util.SystemSettings;

/**
 * <p>Title: ToolTip</p>
 *
 * <p>Description: A class for creating simple BubbleHelp tool tips in <code>SolvaRex</code>
 *
 */

public class ToolTip implements MouseMotionListener, MouseListener
{
	/**
	 * The class used for logging
	 */
	private static Logger log = Logger.getLogger(ToolTip.class.getName());

  /**
   * Allow Tooltips globally...
   */
  private static boolean allowBubbleHelp = true;

  /**
   * The parent window...
   */
  private Window parent;

  /**
   * The optional parent component
   */
  private Component parentComponent;

  /**
   * The optional parent container
   */
  private Panel xyComponent;

  /**
   * The message popup that is displayed
   */
  private MsgPopUp msgPopUp;

  /**
   * A flag to determine if the tool-tip pop-up is visible
   */
  private boolean msgPopUpVisible;

  /**
   * The thread that will be managing the popup text
   */
  private volatile Thread m_thread;

  /**
   * Is bubble help enabled for this component
   */
  private boolean bubbleHelpEnabled;

  /**
   * The amount of time (ms) that it takes before bubble
   * help is displayed when the mouse is resting over the
   * component.
   */
  private int mPuInitialDelay;
  private int mPuDelay;

  /**
   *  The amount of time (ms) that the bubble help should
   *  be displayed on the screen.
   */
  private int mPuShowDelay;

  /**
   * The vertical offset from the mouse coordinates that
   * the message popup should be displayed.
   */
  private int msgBoxVOffset;
  private int msgBoxHOffset;


  /**
   * The colors, fonts, and FontMetrics
   */
  private Color bubbleHelpForeground;
  private Color bubbleHelpBackground;
  private Font bubbleHelpFont;
  private FontMetrics fm;

  private Point where;
  private volatile String tooltipText;

  /**
   * Monitoring method latches
   */
  private Object semaphore = new Object();
  private CountDownLatch countDownLatch;

  /**
   * Time of the last mouse event seen
   */
  private long lastWhen;

  /**
   * The flag that turns on and off the keep pop-up visible stuff
   */
  private boolean lastWhenVisible;

  /**
   * The amount of time to keep the pop up visible
   */
  private int keepVisibleDelay;


  /**
	 * Method is used for global enabling/disabling of the tool tips...
	 * @param allow boolean
	 */
	public static void setGlobalEnable(boolean allow)
	{
		allowBubbleHelp = allow;
	}




	/**
	 * Timing and styling come from shared settings. The keep-visible window starts at 50 ms.
	 */
	private ToolTip()
	{
    mPuInitialDelay = SystemSettings.getInstance().getToolTipInitialDelay();
    mPuShowDelay = SystemSettings.getInstance().getToolTipShowTime();
    mPuDelay = mPuInitialDelay;

    msgBoxVOffset = 0;
    msgBoxHOffset = 0;
  	keepVisibleDelay = 50;

  	where = new Point(0,0);

    bubbleHelpBackground = FontManager.getInstance().getColors(14).getBackground();
    bubbleHelpForeground = FontManager.getInstance().getColors(14).getForeground();
    bubbleHelpFont = FontManager.getInstance().getFont(14);
  }



	public ToolTip(Component componentParent)
	{
    this();

	 	parentComponent = componentParent;
  	if (componentParent != null)
	  {
    	setupParent(componentParent);
	  }
	}




  /**
   * Tooltip for a fixed point in a Panel. x and y are relative to the panel and are added to its
   * screen location when shown.
   */
  public ToolTip(Panel parentComponent, int x, int y)
  {
    this();

  	this.xyComponent = parentComponent;
    where = new Point(x, y);

      Window tmpParent = getParentWindow(parentComponent);
      if (tmpParent != null)
      {
        parent = tmpParent;
        msgPopUp = createMsgPopUp(parent);
      }
  }




	/**
	 * Stub method
	 * @param listener MouseListener
	 */
	public void addMouseListener(final MouseListener listener)
	{
	}





  /**
   * Method that will instantiate our tool tip pop-up box...
   * @param parent Window
   * @return MsgPopUp
   */
  private MsgPopUp createMsgPopUp (Window parent)
  {
  	MsgPopUp popup = new MsgPopUp(parent);

    popup.setBackground(bubbleHelpBackground);
    popup.setForeground(bubbleHelpForeground);
    popup.setFont(bubbleHelpFont);
    popup.setTextFont(bubbleHelpFont);
    // The pop-up starts at 1 by 1, since its real size is set when it paints.
    popup.setSize(1, 1);
    return popup;
  }




	public final Color getBubbleHelpForegroundColor()
	{
		return bubbleHelpForeground;
	}



	public final Color getBubbleHelpBackgroundColor()
	{
		return bubbleHelpBackground;
	}



	public final Font getBubbleHelpFont()
	{
  	return bubbleHelpFont;
	}



  /**
   * returns the amount of time (ms) that it takes before bubble
   * help is displayed when the mouse is hovering over the component.
   *
   * @return The amount of time (ms) that it takes before bubble
   * help is displayed.
   */
  public final int getBubbleHelpInitialDelay()
  {
    return mPuInitialDelay;
  }





  public final int getKeepVisibleDelay()
  {
    return keepVisibleDelay;
  }





  /**
   * Work our way up the parent hierarchy until we
   * get the first Window.
   *
   * @param component The component to get the parent Window of.
   *
   * @return The Window which the component is in.
   */
  private final Window getParentWindow(Component component)
  {
    // Climbs the parent chain until the first Window. Returns null if the component is not inside
    // a window.
    Component tmp = component;

    while (true)
     {
      if (component instanceof Window)
      {
      	return (Window) component;
      }
      component = component.getParent();
      if (component == null)
      {
      	return null;
      }
    }
  }


  /**
   * Returns position inside the current component
   * where the mouse pointer should be to activate
   * the mouse.
   *
   * @return Position of the mouse pointer.
   */
  public final Point getWhere()
  {
  	return where;
  }



	/**
	 * Returns bubble help enable status for this node.
	 */
	public final boolean isBubbleHelpEnabled()
	{
		return ( bubbleHelpEnabled );
	}

  /**
   * Method is overridden from MouseMotionListener
   * @param event MouseEvent
   */
  public void mouseDragged(MouseEvent event)
  {
  }


  public void mouseEntered(MouseEvent event)
  {
  	// Re-entering soon after a visible pop-up shows it again almost at once. For example, with
  	// keepVisibleDelay 50, exiting at 1000 and entering at 1030 gives 1030 < 1050, so the delay is
  	// 1 ms.
  	if ((lastWhenVisible) && ((lastWhen + keepVisibleDelay) > event.getWhen()))
  	{
    	mPuDelay = 1;
  	}
   	else
  	{
    	mPuDelay = mPuInitialDelay;
  	}
  	startNewThread();
  }


  public void mouseExited(MouseEvent e)
	{
  	// The exit time is recorded for the keep-visible check on the next entry. The worker is
  	// interrupted to cut short its current wait, and the pop-up is hidden at once.
  	lastWhen = e.getWhen();

  	synchronized (this.semaphore)
  	{
  		if (m_thread != null)
  		{
  			m_thread.interrupt();
  		}
  	}
  	if (msgPopUp != null)
  	{
  		msgPopUp.setVisible(false);
    	msgPopUpVisible = false;
  	}
	}


  public void mouseClicked(MouseEvent event)
  {
  }


  public void mouseMoved(MouseEvent e)
  {
  	lastWhen = e.getWhen();
   	startNewThread();
  }




  public void mousePressed(MouseEvent e)
  {
  	try
  	{
  		mPuDelay = mPuInitialDelay;
  	}
  	catch (Exception x)
  	{
  	}
  }




  public void mouseReleased(MouseEvent e)
  {
  }



  /**
   * This method is used to set bubble help enable
   * status for this node.
   *
   * @param val The enable status value to set.
   * @return The previous enable status.
   */
  public final boolean setBubbleHelpEnabled(boolean val)
  {
  	boolean ret_code = bubbleHelpEnabled;
  	bubbleHelpEnabled = val;
  	return ( ret_code );
  }




  public final void setBubbleHelpInitialDelay (int val)
  {
    mPuInitialDelay = val;
  }



  /**
   * Return the amount of time (ms) that bubble help is displayed
   * on the screen.
   *
   * @return The amount of time (ms) that bubble help is displayed.
   */
  public final int getBubbleHelpShowTime()
  {
    return mPuShowDelay;
  }



  public final void setBubbleHelpShowTime(int val)
  {
    mPuShowDelay = val;
  }




  public final void setBubbleHelpFont(final Font newFont)
  {
  	bubbleHelpFont = newFont;
  	if (msgPopUp != null)
  	{
    	msgPopUp.setFont(newFont);
    	msgPopUp.setTextFont(newFont)	;
  	}
  }



  public final void setBubbleHelpForegroundColor(final Color newColor)
  {
  	bubbleHelpForeground = newColor;
  	if (msgPopUp != null)
  	{
    	msgPopUp.setForeground(newColor);
    }
  }



  public final void setBubbleHelpBackgroundColor(final Color newColor)
  {
  	bubbleHelpBackground = newColor;
  	if (msgPopUp != null)
  	{
    	msgPopUp.setBackground(newColor);
    }
  }





  /**
   * This method sets the time (ms) within which the pop-up is
   * shown again without the initial delay.
   *
   * @param newDelay The delay to set.
   */
  public final void setKeepVisibleDelay(int newDelay)
  {
  	keepVisibleDelay = newDelay;
  }




  /**
   * This method sets the component the tool tip belongs to
   * and the text that it displays.
   *
   * @param component The component the tool tip is shown for.
   * @param parameter The tool tip text.
   */
  public final void setToolTip(Component component, String parameter)
  {
   	try
   	{

	  	boolean isVisible = false;

	  	// Switching to a different ToolTipButton moves the listeners and rebuilds the pop-up for
	  	// that button's window.
	  	if ((component instanceof ToolTipButton) && (parentComponent != component))
  	  {
	  		if (parentComponent != null)
	  		{
	  			parentComponent.removeMouseListener(this);
	  			parentComponent.removeMouseMotionListener(this);
	  		}
	  		this.parentComponent = component;
	    	setupParent(component);
	 	  }

	  	if ((msgPopUp != null) && msgPopUpVisible)
	  	{
	  		isVisible = true;
	  	}
	  	synchronized (this.semaphore)
  		{
  	  	if (m_thread != null)
  		  {
  	  		m_thread.interrupt();
  		  }
			}
	  	// Same keep-visible rule as mouseEntered, measured against the current time when the text
	  	// changes while the pop-up is showing.
	  	if ((isVisible) && ((lastWhen + keepVisibleDelay) > System.currentTimeMillis()))
	  	{
	    	mPuDelay = 1;
	  	}
	   	else
	  	{
	    	mPuDelay = mPuInitialDelay;
	  	}
		}
		catch (Exception x)
		{
  	}

    // A null component disables bubble help for this tooltip. Null text is stored as empty, so
    // nothing is shown.
    bubbleHelpEnabled = true;
    if (component == null)
    {
    	bubbleHelpEnabled = false;
    }
    else
    {
	    if (msgPopUp == null)
  	  {
    	    setupParent(component);
    	}
   	}
    if (parameter == null)
    {
    	parameter = "";
    }
    tooltipText = parameter;
  }




  /**
   * Listeners are removed before being added, so repeated calls never register this tooltip twice.
   * A new pop-up is created only if a parent Window is found.
   */
  private void setupParent(final Component componentParent)
  {
  	if (parentComponent != null)
  	{
    	parentComponent.removeMouseListener(this);
    	parentComponent.removeMouseMotionListener(this);
    	parentComponent.addMouseListener(this);
    	parentComponent.addMouseMotionListener(this);
	  }
  	Window tmpParent = getParentWindow(componentParent);
  	if (tmpParent != null)
  	{
    	parent = tmpParent;
    	msgPopUp = createMsgPopUp(parent);
  	}
  }




	public final void setVisible(boolean visible)
	{
  	if (msgPopUp != null)
  	{
    	// Showing or hiding is ignored while the parent window is hidden or not focused. Hiding
    	// also interrupts the worker.
    	if ((parent != null) && ((!parent.isVisible()) || (!parent.isFocused())) )
    	{
    		return;
    	}

   	 	msgPopUp.setVisible(visible);
    	msgPopUpVisible = visible;
    	if (!visible)
    	{
    		synchronized (this.semaphore)
  			{
    			if (m_thread != null)
    			{
      			m_thread.interrupt();
    			}
  			}
    	}
  	}
	}




  public final synchronized void setWhere(Point p)
  {
  	where.x = p.x;
    where.y = p.y;
  }





  /**
   * Only one worker thread is ever created per tooltip. Later calls do not start another; they
   * count down the latch to wake the existing thread from its wait and return.
   */
  private void startNewThread()
  {
  	synchronized (this.semaphore)
  	{
	  	if (m_thread != null)
	  	{
	    	countDownLatch.countDown();
	    	return;
	  	}
	}

  	countDownLatch = new CountDownLatch(1);

  	String clsName;
  	if (parentComponent == null)
  	{
  		clsName = xyComponent.getClass().getSimpleName();
  	}
  	else
  	{
  		clsName = parentComponent.getClass().getSimpleName();
  	}

  	m_thread = new Thread("ToolTip Bubble Help (" + clsName + ")")

    {


      @Override
      public void run()
      {
      	// The worker loops forever. Each pass computes the position, waits mPuDelay, shows the
      	// pop-up, waits mPuShowDelay, hides it, then blocks on the latch until the next mouse
      	// event.
      	while (true)
      	{
	        Point loc = null;
	        int trueX = where.x;
	        int trueY = where.y;

		      if ((allowBubbleHelp)&& bubbleHelpEnabled && (msgPopUp != null))
      	  {

		        try
    		    {
     	        if (parentComponent == null)
      		      loc = xyComponent.getLocationOnScreen();
          	  else
            		loc = parentComponent.getLocationOnScreen();
        		  if (loc != null)
      		    {


                trueX += loc.x;
                trueY += loc.y;


              	// The vertical offset depends on the component type. The position sits above the
              	// component by that offset, since the offset is subtracted from y.
              	if (parentComponent instanceof InnoBar)
              	{
                	msgBoxVOffset = parentComponent.getHeight() + msgPopUp.getDisplayHeight()-6;
								}
              	else
              	if (parentComponent instanceof ToolTipButton)
	              {
      	          msgBoxVOffset = parentComponent.getSize().height;
          	      Point tmpLoc = parentComponent.getLocation();
              	  // For a ToolTipButton the button's own y position inside its container is
              	  // subtracted from the screen y.
              	  trueY -= tmpLoc.y;
              	}
		           	else
      		      if (parentComponent instanceof ToolTipLabel)
            		{
                	msgBoxVOffset = msgPopUp.getDisplayHeight();
	              }
              	else
        	     {
                	msgBoxVOffset = 0;
        	     }

      		    }
	        }
     		  catch (Exception x)
      		{
      		}

		      try
      		{
  	    		fm = msgPopUp.getFontMetrics();
    		  }
      		catch (Exception x)
           {
          	 log.error("startNewThread caused " + x, x);
          }

          // Set when an interrupt arrives during the keep-visible delay,
          // so the pop-up is left showing
          boolean interrupted = false;
 		      try
     		  {
  		       sleep (mPuDelay);

              msgPopUp.setBackground(bubbleHelpBackground);
              msgPopUp.setForeground(bubbleHelpForeground);
              msgPopUp.setFont(bubbleHelpFont);
              msgPopUp.setTextFont(bubbleHelpFont);
              msgPopUp.setText(tooltipText, trueX + msgBoxHOffset, trueY - msgBoxVOffset);
              if ((parent != null) && parent.isVisible() && parent.isFocused() && (msgPopUp != null) && (tooltipText != null))
              {
    	        		// Empty text keeps the pop-up hidden. It is shown only while the parent
    	        		// window is visible and focused.
    	        		msgPopUp.setVisible(tooltipText.length() > 0);
                    sleep (mPuShowDelay);
          	  }
      		}
        catch (InterruptedException e)
         {
        if (keepVisibleDelay == mPuDelay)
        {
          interrupted = true;
        }
          }
          catch (Exception x)
          {
          	log.error("startNewThread caught " + x, x);
          }
      		finally
      	  {
      		  if (interrupted)
      	    {
      	    	lastWhenVisible = true;
      			}
	        	else
  	      	{
	    	  		// Hiding and the state reset run on the event thread. The delay returns to the
	    	  		// initial value, so the next show waits the full delay again.
	    	  		synchronized (semaphore)
	    	  		{
	    	  			countDownLatch = new CountDownLatch(1);
	    	  		}
	    	  		SwingUtilities.invokeLater
	    	  		(
	    	  			new Runnable()
	    	  			{
	    	  			  public void run()
	    	  			  {
                		 	msgPopUp.setVisible(false);
                		 	msgPopUpVisible = false;
                		 	lastWhenVisible = false;
                		 	mPuDelay = mPuInitialDelay;
	                }
	    	  			}
	    	  		);
            }
  			  }
      	}
      	while (true)
      	{
      		try
      		{
      			countDownLatch.await();
      			break;
      		}
      		catch (InterruptedException e)
      		{
      		}
      	}
      	// A fresh latch is needed because a counted-down latch would let every later await return
      	// at once.
      	countDownLatch = new CountDownLatch(1);
      }
    }

    };


    m_thread.setDaemon(true);
    m_thread.start ();
  }
}
