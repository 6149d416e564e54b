package org.dratedor.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/****************************************************************************
 * Debug class provides simple facilities to decouple output of debugging
 * information from the context of the current thread.
 *****************************************************************************/
public class Debug implements Runnable
{
   /////////////////////////////////////////////// 
   // Data Members.
   /////////////////////////////////////////////// 
   
   private static Logger log = Logger.getLogger( Debug.class.getName() );
   
   private static final String lineSeparator_ = 
      System.getProperty( "line.separator" );

   /**
    * Set lazily by current() and reset to null by the trace thread once shutdown has drained the
    * queue; shutdown() waits for that.
    */
   private static Debug current_ = null;

   private static class Entry
   {
      public final String key_;
      public boolean isEnabled_;
      
      public Entry( String key )
      {
         key_ = key;
         isEnabled_ = true;
      }
   };

   private static class TraceItem
   {
      public String   prefix_;
      public String   message_;
      public Throwable throwable_;
      public Date   timestamp_;
      public Thread thread_;
      public void clear()
      {
         prefix_ = null;
         message_ = null;
         throwable_ = null;
         timestamp_ = null;
         thread_ = null;
      }
   };

   /**
    * Calling new Debug() here also creates one instance during class initialisation, though it is
    * not the trace instance and starts no thread.
    */
   private static final PropertyChangeSupport propertyChangeSupport_ = 
      new PropertyChangeSupport( new Debug().getClass() );

   /**
    * Filled by any thread and drained by the trace thread; the Vector's own locking covers
    * addElement, and dumpMessages locks it to make peek and remove one step.
    */
   private final Vector<TraceItem> traceQueue_ = new Vector<TraceItem>( 200 );

   private static boolean isTracingEnabled_ = false;
   private static final Hashtable<String,Entry> entries_ = new Hashtable<String,Entry>();
   private static boolean shutdown_ = false;
   private static final Format timestampFormat_ = new SimpleDateFormat("HH:mm:ss");
   
   // Instances are created only within this class.
   private Debug(){}

   /////////////////////////////////////////////// 
   // Static Methods.
   /////////////////////////////////////////////// 
   
   /**
    * Checks to see if the specified key is enabled.
    * @param key the <code>String</code> containing the key.
    * @return returns <code>true</code> if the specified key is enabled;
    * <code>false</code> otherwise.
    */
   public static boolean isEnabled( String key )
   {
      return getEntry( key ).isEnabled_;
   }

   /**
    * Gets the Entry for the specified key.
    * @param key the <code>String</code> identifier of the Entry to be retrieved.
    * @return the <code>Entry</code> associated with the given key.
    */
   private static Entry getEntry( String key )
   {
     // Lookup and insert happen under one lock, so two threads asking for a new key get the same
     // Entry.
     synchronized( entries_ )
        {
         Entry rValue = entries_.get( key );

           if( rValue == null )
           {
               rValue = new Entry( key );
              entries_.put( key, rValue );
              // An unknown key is added as enabled, so any key asked for before setEnabled is
              // traced.
              Debug.println( "Unexpected key: \'" + key + 
                  "\'.  Adding new entry for it." );
           }

           return rValue;
        }
   }

   /**
    * Enables the specified key.
    * @param key the <code>String</code> identifier.
    * @param isEnabled if <code>true</code> the key will be enabled;
    * <code>false</code> otherwise.
    */
   public static void setEnabled( String key, boolean isEnabled )
   {
      Entry entry = getEntry( key );

      // A listener is told only on a real change; setting the same value again does nothing.
      if( entry.isEnabled_ != isEnabled )
      {
         boolean oldValue = entry.isEnabled_;
         entry.isEnabled_ = isEnabled;

         Debug.firePropertyChange( key, oldValue, isEnabled );
      }
   }

   /**
    * Prints the specified message, regardless of whether tracing is enabled.
    * @param theMessage is the string to be printed.
    */
   public static void print( String theMessage )
   {
      // No check on tracing here; this always queues the message.
      TraceItem item = new TraceItem();
      item.message_ = theMessage;
      addItemToTraceQueue( item );
   }


   /**
    * Prints the specified message if the following criteria is met.  The
    * method will only do something if:
    * <ol>
    *    <li>tracing is enabled; and</li>
    *    <li>if the specified key's value is enabled.</li>
    * </ol>
    * @param key the <code>String</code> identifier that must be enabled in
    * order for the method's operation to proceed.
    * @param theMessage the <code>String</code> to be printed.
    */
   public static void print( String key, String theMessage )
   {
      if( isTracingEnabled_ )
      {
         if( isEnabled( key ) )
         {
            print( theMessage );
         }
      }
   }

   /**
    * Prints the specified message terminated with a new line character.
    * @param theMessage the <code>String</code> to be printed.
    */
   public static void println( String theMessage )
   {
      print( theMessage + lineSeparator_ );
   }

   /**
    * Prints the spedified message terminated with a new line character if and
    * only if:
    * <ol>
    *    <li>tracing is enabled; and
    *    <li>if the specified key's value is enabled.
    * </ol>
    * @param key the <code>String</code> identifier that must be enabled in
    * order for the method's operation to proceed.
    * @param theMessage the <code>String</code> to be printed.
    */
   public static void println( String key, String theMessage )
   {
      if( isTracingEnabled_ )
      {
         if( isEnabled( key ) )
         {
            println( theMessage );
         }
      }
   }

   /**
    * Prints the specified throwable.
    * @param theThrowable the <code>Throwable</code> to be printed.
    */
   public static void printStackTrace( Throwable theThrowable )
   {
      TraceItem item = new TraceItem();
      item.throwable_ = theThrowable;
      addItemToTraceQueue( item );
   }

   /**
    * Logs a location stack trace when invoked, if the
    * "Debug.whereAmI" key is enabled.
    */
   public static void whereAmI()
   {
      if( isEnabled( "Debug.whereAmI" ) )
      {
         String msg = "?? Where am I ??";
         log.warn( msg, new Exception( msg ) );
       }
   }
   
   /**
    * Returns the specified <code>Throwable</code> as an array of
    * <code>Strings</code>.
    * @param throwable the <code>Throwable</code> to be converted.
    * @return the <code>String[]</code> containing the specified 
    * <code>Throwable's</code> stack trace information.
    */
   public static String[] throwableToStringArray( Throwable throwable )
   {
      if ( throwable == null ) {
         throw new IllegalArgumentException( "t is null" );
      }
      
      Vector<String> vector = new Vector<String>();

      // Lines are split on "\n" only, so a "\r" from a CRLF separator stays at the end of each
      // line.
      StringTokenizer tok = 
         new StringTokenizer( throwableToString( throwable ), "\n" );

      while ( tok.hasMoreTokens() )
      {
         String tmp = tok.nextToken();
         StringBuffer sb = new StringBuffer( tmp.length() * 2 );

         //
         // Expand all tabs to spaces
         //
         for ( int i = 0, end = tmp.length(); i < end; i += 1 )
         {
            char c = tmp.charAt( i );

            if ( c == '\t' )
            {
               // Each tab becomes three spaces.
               sb.append( "   " );
            }
            else
            {
               sb.append( c );
            }
         }

         vector.addElement( sb.toString() );
      }

      String[] array = new String[ vector.size() ];
      vector.copyInto( array );

      return array;
   }

   /**
    * Returns the specified <code>Throwable</code> as a <code>String</code>.
    * @param throwable the <code>Throwable</code> to be converted.
    * @return the <code>String</code> containing the the specified 
    * <code>Throwable's</code> stack trace information.
    */
   public static String throwableToString( Throwable throwable )
   {
      if ( throwable == null ) {
         throw new IllegalArgumentException( "t is null" );
      }
      
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter( sw );

      throwable.printStackTrace( pw );
      pw.close();

      return sw.toString();
   }

   /**
    * Enables/disables tracing.
    * @param enable if <code>true</code> tracing will be enabled; 
    * <code>false</code> otherwise.
    */
   public static void setTracingEnabled( boolean enable )
   {
      isTracingEnabled_ = enable;
   }

   /**
    * Returns <code>true</code> if tracing is enabled; <code>false</code>
    * otherwise.
    * @return <code>true</code> if tracing is enabled; <code>false</code>
    * otherwise.
    */
   public static boolean isTracingEnabled()
   {
      return isTracingEnabled_;
   }

   /**
    * Adds a property change listener.
    * @param listener the listener to be added.
    */
   public static void addPropertyChangeListener( PropertyChangeListener listener )
   {
     propertyChangeSupport_.addPropertyChangeListener( listener );
   }

  /**
   * Removes a property change listener.
    * @param listener the listener to be removed.
    */
   public static void removePropertyChangeListener(PropertyChangeListener listener)
   {
     propertyChangeSupport_.removePropertyChangeListener(listener);
   }

   /**
    * Fires a property change event.
    * @param key the <code>String</code> containing the key.
    * @param oldValue the old (previous) <code>boolean</code> value.
    * @param newValue the new (current) <code>boolean</code> value.
    */
   public static void firePropertyChange( 
      String key, boolean oldValue, boolean newValue )
   {
      propertyChangeSupport_.firePropertyChange( 
         key, 
         oldValue ? Boolean.TRUE : Boolean.FALSE, 
         newValue ? Boolean.TRUE : Boolean.FALSE );
   }
   
   @Override
   public void run()
   {
      if( log.isDebugEnabled() )
      {
         log.debug( "run()" );
      }
      try
      {
         // The loop runs until dumpMessages clears current_ after shutdown, or an Error breaks
         // out.
         while( current_ != null )
         {
            try
            {
               dumpMessages();
            }
            catch( Exception e )
            {
               // Log exceptions and keep going; errors end the loop.
               log.error( "Exception when printing debug information e=", e );
            }
         }
      }
      catch( Throwable t )
      {
         // This should only occur when the debugging thread is killed
         // or for some other bad reason.
         log.error( "Exception when printing debug information t=", t );
      }
   }
   
   private void dumpMessages()
   {
      if( log.isDebugEnabled() )
      {
         log.debug( "dumpMessages() traceQueue_.size()=" + traceQueue_.size() );
      }
      //
      // Get item from trace queue.
      //
      TraceItem item = null;
      // The first item is read and removed under one lock so no other consumer can take it in
      // between.
      synchronized( traceQueue_ )
      {
         if ( traceQueue_.size() != 0 )
         {
            item = traceQueue_.elementAt( 0 );
            traceQueue_.removeElementAt( 0 );
         }
      }

      //
      // If no item was available...
      //
      if ( item == null )
      {
         //
         // If the debug class is in shutdown mode then set the
         // reference to null as there's nothing left to process.
         //
         if ( shutdown_ )
         {
            current_ = null;
            return;
         }
         //
         // wait for another item to log.
         //
         else
         {
            synchronized( this )
            {
               try
               {
                  // Nothing calls notify, so an empty queue is polled once a second.
                  wait( 1000 );
               }
               catch( InterruptedException e )
               {
                  /* ignore and keep going... */
               }
            }
         }
      }
      else
      {
         dumpTraceElement( item );
      }
   }

   private static void dumpTraceElement( final TraceItem item )
   {
      PrintStream outStream = System.out;
      final StringBuffer prefixBuffer = new StringBuffer();
      
      if ( item.timestamp_ != null )
      {
         // Every line is prefixed with the time, the thread name and ": ", for example "14:03:07
         // main: ".
         prefixBuffer.append( timestampFormat_.format( item.timestamp_ ) ).append( ' ' );
      }

      if( item.thread_ != null )
      {
         try
         {
            String name = item.thread_.getName();
            prefixBuffer.append( name );
         }
         catch( NullPointerException e )
         {
            // Fall back to the hash code if the thread name is unavailable.
            prefixBuffer.append( "Unknown thread[hash=" ).append( item.thread_.hashCode() ).append( ']' );
         }
      }

      prefixBuffer.append( ": " );
      final String prefix = prefixBuffer.toString();
      
      if( item.message_ != null )
      {
         outStream.print( prefix );
         // Messages are printed with print, so a newline appears only if the message holds one, as
         // with println.
         outStream.print( item.message_ );
      }

      if( item.throwable_ != null )
      {
         String[] strings = Debug.throwableToStringArray( item.throwable_ );
         for ( int i = 0; i < strings.length; i++ )
         {
            outStream.print( prefix );
            outStream.println( strings[i] );
         }
      }
   }

   /**
    * Adds the specified item to the trace queue, or prints it directly
    * while shutting down.
    * @param item the <code>TraceItem</code> to be placed in the
    * trace queue.
    */
   private static void addItemToTraceQueue( TraceItem item )
   {
      // The thread and time are taken by the caller, so the prefix shows the thread that logged
      // the item.
      item.thread_ = Thread.currentThread();
      item.timestamp_ = new Date();

      // This means that the debug thread is shutting down...
      // so just display it single-threaded instead.
      if( shutdown_ )
      {
         dumpTraceElement( item );
         System.out.flush();
      }
      // otherwise, post it to another thread for dumping
      // to the console.
      //
      else
      {
         // This uses the queue of the instance current() returns, starting the trace thread on
         // first use.
         Debug.current().traceQueue_.addElement( item );
      }
   }

   /**
    * Gets the Debug instance, creating it and starting its trace thread
    * if needed.
    * @return the current <code>Debug</code> instance, or <code>null</code>
    * once shut down.
    */
   private static Debug current()
   {
      if( current_ == null && !shutdown_ )
      {
         // The double check on current_ makes sure only one trace instance and thread are started.
         synchronized( lineSeparator_ )
         {
            if( current_ == null && !shutdown_ )
            {
               current_ = new Debug();
               new Thread( current_, "DebugTraceThread" ).start();
            }
         }
      }
      return current_;
   }

   /**
    * Shuts down tracing and waits until the trace thread has emptied
    * its queue.
    */
   public static void shutdown()
   {
      // Fire off the death notification to the trace thread.
      shutdown_ = true;

      // If the trace thread is still alive, then sleep a while to give it a 
      // chance to shutdown properly...
      while( current_ != null )
      {
         Util.Sleep( 500 );
      }
   }

   /**
    * Lets queued messages print before the VM exits.
    */
   public static void exit( int status )
   {
      Debug.shutdown();
      System.exit( status );
   }
}
