package syrevo.spellchecker;

import java.io.IOException;

/**
 *   SpellCheckThread class
 *  This class spawns a thread for the spell check.
 * 
 */

class SpellCheckThread extends Thread {
    
    private SyreVoCheck check;
    
    SpellCheckThread(SyreVoCheck check) {
        super("SyreVoCheck");
        this.check = check;
    }
    
    public void run() {
        setPriority(Thread.NORM_PRIORITY);
        try {
            // An IOException is only printed; the thread ends and callers get no signal.
            check.runSpellCheck();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
