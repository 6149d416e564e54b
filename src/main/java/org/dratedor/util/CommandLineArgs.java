package org.dratedor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/****************************************************************************
* Contains command line arguments passed into the program in such a way as to
* allow the arguments to be parsed on any platform.  Allows command line 
* arguments of the style 
*    -option option value
* where the order of the option compared to the value does not matter.
*****************************************************************************/
public class CommandLineArgs
{
    ///////////////////////////////////////////////
    // Protected Data Members.
	///////////////////////////////////////////////
    /**
     * All the valid command arguments and their values.
     */
    protected HashMap<String, String> commandArgs = new HashMap<String, String>();

    /**
     * The command line arguments that are not switch arguments.
     */
    protected StringBuffer nonSwitchedArgs = new StringBuffer();

    /**
     * The command line arguments in their entirety as they were initially
     * passed in to the constructor of the CommandLineArgs class.  Note:
     * this string will not contain any formatted or normalized spacing
     * issues.
     */
    protected StringBuffer originalArgs = new StringBuffer();

    ///////////////////////////////////////////////
    // Public Methods.
	///////////////////////////////////////////////
    /**
     * Constructor that takes an array of strings as will be passed by the 
     * operating system through the possible main( String[] arg ) function
     * declaration.  If the command line arguments are null or length of 0
     * then nothing is initialized.  If the arg is bogus or undetectable then
     * this function should initialize itself in such a manner as to allow
     * the getXxx functions to do default or zero operations.
     *
     * @param cmdLineArgs is the command arguments passed in via the main() function.
     */
    public CommandLineArgs( String[] cmdLineArgs )
    {
        this( cmdLineArgs, null );
    }

    /**
     * Constructor that takes an array of strings as will be passed by the 
     * operating system through the possible main( String[] arg ) function
     * declaration.  If the command line arguments are null or length of 0
     * then nothing is initialized.  If the arg is bogus or undetectable then
     * this function should initialize itself in such a manner as to allow
     * the getXxx functions to do default or zero operations.
     *
     * @param cmdLineArgs is the command arguments passed in via the main() function.
     * @param switchKeywords is a list of known Strings that can be used as a switch.
     */
    public CommandLineArgs( String[] cmdLineArgs, String[] switchKeywords )
    {
        // Special case check to see if the command line arguments array
        // passed in was null.
        //
        if( cmdLineArgs == null )
        {
            // just drop out now.
            return;
        }

        // Iterate across the arguments looking for any command line
        // arguments signaled by a leading dash character '-'.  Such
        // arguments followed by another dash argument or non-dash
        // followed by another dash argument are known as a switch.
        //
        String optionValue = "";
        String optionName = "";
        // Each argument is trimmed first, so one with surrounding blanks is still seen as a switch
        // or a value.
        for( int arg = 0; arg < cmdLineArgs.length; arg++ )
        {
            String argument = cmdLineArgs[arg].trim();

            // Append to original argument string.
            if( arg != 0 )
            {
                originalArgs.append( ' ' );
            }
            originalArgs.append( argument );

            // Determine if this is a switch argument.
            //
            if( argument.startsWith( "-" ) )
            {
                // if the length is 1 character then it is simply a
                // bogus argument so ignore it.  otherwise, we assume
                // it is a switch argument.
                //
                // first, take care of left-over switched arguments.
                if( optionName.length() > 0 )
                {
                    // Slight aside: if this was not a switched argument
                    // but rather a non-switched command argument then
                    // give just the option a deref'able value.
                    commandArgs.put( optionName, optionValue );
                    optionName = "";
                    optionValue = "";
                }

                // A lone "-" still closes a pending switch but does not start a new one.
                if( argument.length() != 1 )
                {
                    optionName = argument.substring( 1 );

                    // Now we ensure this is a valid switch argument as
                    // determined by the array of strings passed in 
                    // via the switchKeywords parameter.
                    if( switchKeywords != null )
                    {
                        // Matching is case-insensitive, but the key is stored in the case the user
                        // typed, and get() is case-sensitive.
                        for( int keyword = 0; 
                             keyword < switchKeywords.length; 
                             keyword++ )
                        {
                            if( optionName.equalsIgnoreCase( 
                                     switchKeywords[keyword] ) )
                            {
                                // we have the value we're looking for...
                                // so just treat it as a switch 
                                // style argument.
                                commandArgs.put( optionName, "" );

                                // also reset for the next loop.
                                optionName = "";
                            }
                        }
                    }

                }
            }
            else if( optionName.length() > 0 )
            {
                // this argument should be the value for the previous
                // argument name.
                commandArgs.put( optionName, argument );

                // reset for next loop.
                optionName = "";
            }
            else
            {
                // this argument is what we call the non-switched 
                // arguments, collected separately from the switches.
                if( nonSwitchedArgs.length() != 0 )
                {
                    nonSwitchedArgs.append( ' ' );
                }
                nonSwitchedArgs.append( argument );

                // also remember it as the value for a following switch
                // that is given without a value of its own.
                optionValue = argument;
            }
        }

        // A switch at the end of the list gets the last non-switch value seen, or "".
        if( optionName.length() > 0 )
        {
            // Slight aside: if this was not a switched argument
            // but rather a non-switched command argument then
            // give just the option a deref'able value.
            commandArgs.put( optionName, optionValue );
            optionValue = "";
        }
    }

    /**
     * Checks to see if an arguments with the given name is defined or not.
     * 
     * @param optionName The name of the option
     * @return true if the option is defined and false otherwise
     */
    public final boolean defined( String optionName )
    {
        // Assume not found
        boolean rValue = false;

        // Try to find that arg.
        Object arg = commandArgs.get( optionName );
        if( arg != null )
        {
            rValue = true;
        }

        // return whether the arg was found.
        return rValue;
    }

    /**
     * Gets the value for an argument with the given name.
     *
     * @param optionName The name of the option to get the value for.
     * @return The value of the option or null if not found.
     */
    public final String get( String optionName )
    {
        // Assume not found
        String rValue = null;

        // Try to find that arg.
        Object arg = commandArgs.get( optionName );
        if( arg != null )
        {
            rValue = (String)arg;
        }

        // return the arg value or null if not found.
        return rValue;
    }

    /**
     * Returns all the command argument options that were passed to this 
     * constructor as a single string.  The string is put into a normalized
     * form as all leading, trailing, and in-between whitespaces between
     * command arguments/options and their values are set to exactly one
     * space character.  Thus multiple contiguous whitespaces are turned into
     * the same command-line as just one space character.  
     *
     * @return String contains all initial command-line arguments.
     */
    public final String getArguments()
    {
        // Arguments are only trimmed and joined with single spaces; spacing inside an argument is
        // kept as given.
        return originalArgs.toString();
    }

    /**
     * Returns the non-switch arguments that were passed to this constructor
     * call as one long string.  The string is put into a normalized form
     * so all leading, trailing, and in-between whitespaces between arguments
     * passed in are set to exactly one space character.
     * 
     * @return String contains all non-switch arguments found in the original 
     *   command-line arguments.
     */
    public final String getCommandArguments()
    {
        return nonSwitchedArgs.toString();

    }

    /**
     * Gets the Integer value for the given option.
     *
     * @param optionName The name of the option to get the Integer value for.
     * @return the Integer value of the option or 0 if it could not be found
     * or converted into an integer.
     */
    public final int getInteger( String optionName )
    {
        // Assume not found
        int rValue = 0;

        // Try to find that arg.
        Object arg = commandArgs.get( optionName );
        if( arg != null )
        {
            rValue = Numbers.intValue( (String)arg );
        }

        // return the arg value or 0 if not found.
        return rValue;
    }

    /**
     * Gets the names of all arguments that were found.
     *
     * @return the set of argument names.
     */
    public final Set<String> getArgumentNames()
    {
        // This is the live key set of the map, not a copy.
        return commandArgs.keySet();
    }

    ///////////////////////////////////////////////
    // Main Method (for unit test purposes) and Miscellaneous Classes.
	///////////////////////////////////////////////
    /**
     * Main function used for unit testing in isolation.  This test will fail
     * on a problem printing results of the function to validate.  All values
     * will be printed out and it will be up to the user to validate the test.
     *
     * @param args are the arguments passed into the application. 
     */
    public static void main( String[] args )
    {
        try
        {
            // print the supported keyword switches.
            System.out.println(
                    "CommandLineArgs tester supports the keyword " +
                    "switches: -debug and -nologo.\n" );

            // parse with switch keywords.
            String[] keywords = { "debug", "nologo" };
            CommandLineArgs cmdArgs = new CommandLineArgs( args, keywords );

            System.out.println(
                    "All arguments given: '" + cmdArgs.getArguments() +
                    "'\n" );
            System.out.println(
                    "Non-switched arguments given: '" +
                    cmdArgs.getCommandArguments() + "'\n" );

            // loop through and print out all command line arguments that
            // were found.
            Set<String> keys = cmdArgs.getArgumentNames();
            for( Iterator<String> iter = keys.iterator(); iter.hasNext(); )
            {
                String key = iter.next();
                String opt = cmdArgs.get( key );
                System.out.println( "Argument '" + key + "' = '" + opt + "'" );
            }

            // lastly, if an option called "int" was passed, then print
            // out what its intValue made out to be... otherwise, do nothing.
            if( cmdArgs.defined( "int" ) )
            {
                int iValue = cmdArgs.getInteger( "int" );
                System.out.println(
                        "int argument has a value of: " + iValue );
            }

        }
        catch( Throwable e )
        {
            System.out.println(
                "CommandLineArgs tester failed due to: " + e );
            // Any failure, errors included, ends the test with status 1.
            System.exit( 1 );
        }

        System.exit( 0 );
    }
}
