package org.dratedor.gui;

/**
 * Defines a simple KeyCommand structure.
 */
public final class KeyCommand
{
   public String method;
   public int key;
   public Object cmdHandler;
   
   public KeyCommand(String meth, int keystroke, Object commandHandler)
   {
      method     = meth;
      key        = keystroke;
      cmdHandler = commandHandler;
   }
   
   /**
    * Handlers match by class name, not identity, so two instances of one handler class compare
    * equal; a null method or handler throws.
    */
   public boolean equals(KeyCommand cmd)
   {
      if (cmd != null) {
         if (cmd.key == key && cmd.method.equals(method)) {
            String className = cmd.cmdHandler.getClass().getName();
            if (className.equals(cmdHandler.getClass().getName()))
               return true;
         }
      }
      return false;
   }
   
   /**
    * Compares for equality.
    * @param obj comparison to make
    * @return <code>true</code> if equal, <code>false</code> if not.
    */
   public boolean equals(Object obj)
   {
      // hashCode is not overridden, so hash-based collections do not follow this equality.
      if (obj instanceof KeyCommand)
         return equals((KeyCommand) obj);
      else return false;
   }
   
}
