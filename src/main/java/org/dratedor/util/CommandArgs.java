/*
 * Builds one command line from a command template and a single argument, then splits it into
 * tokens on spaces, keeping double-quoted runs together. If the command contains '%', the last one
 * is replaced by the argument as is; otherwise the argument follows the trimmed command after a
 * space, wrapped in quotes when it holds a space. The joined string backs toString() and the
 * tokens back toArray().
 */
package org.dratedor.util;

import java.util.ArrayList;

public class CommandArgs
{
    /**
     * Command Arguments
     */
    private String commandLine;

    /**
     * Converted Arguments
     */
    private String[] array;

    public CommandArgs(String command, String arg1)
    {
        if((command == null) || (command.trim().length() == 0))
        {
            throw
                    new IllegalArgumentException("The command parameter must not be null or blank.");
        }

        if((arg1 == null) || (arg1.trim().length() == 0))
        {
            throw
                    new IllegalArgumentException("The arg1 parameter must not be null or blank.");
        }

        // Leaves room for the separating space and the two quotes.
        StringBuffer sb = new StringBuffer(command.length() +
                arg1.length() + 4);
        int pos = command.lastIndexOf('%');
        if(pos != -1)
        {
            // Example: 'view %' with 'a b' gives view a b, which splits into three tokens because
            // no quotes are added on this path.
            sb.append(command.substring(0, pos)).
                    append(arg1).append(command.substring(pos + 1));
        }
        else
        {
            sb.append(command.trim()).append(' ');

            boolean needQuotes = arg1.indexOf(' ') != -1;
            if(needQuotes)
            {
                sb.append('"');
            }

            sb.append(arg1);

            if(needQuotes)
            {
                sb.append('"');
            }
        }

        // Trimming means the tokenizer below starts on a non-space character.
        commandLine = sb.toString().trim();

        ArrayList<String> elements = new ArrayList<String>();
        int start = 0;
        int stop = -1;

        while((start >= 0) && (start < commandLine.length()))
        {
            // A token that opens with a double quote runs through the matching quote, quotes
            // included; with no closing quote the rest of the line becomes one token.
            if(commandLine.charAt(start) == '"')
            {
                stop = commandLine.indexOf('"', start + 1);
                if(stop != -1)
                {
                    stop++;
                }
            }
            else
            {
                stop = commandLine.indexOf(' ', start);
            }

            if(stop == -1)
            {
                elements.add(commandLine.substring(start));
                start = -1;
            }
            else
            {
                elements.add(commandLine.substring(start, stop));
                start = stop + 1;
            }

            if(start != -1)
            {
                // Runs of spaces between tokens are skipped, so no empty tokens are produced.
                while((start < commandLine.length()) &&
                        (commandLine.charAt(start) == ' '))
                {
                    start++;
                }
            }
        }

        array = new String[elements.size()];
        elements.toArray(array);
    }

    public String[] toArray()
    {
        return array;
    }

    @Override
    public String toString()
    {
        return commandLine;
    }
}
