package syrevo.spellchecker;

import java.awt.Point;

/**
 * What the error dialog (SyreVoError) asks of the checker that opened it: remember where the
 * dialog stood, act on the misspelled word, and go on checking or stop.
 */
public interface SyreVoChecker {

    /**
     * Receives the dialog's location before each action, so the next error dialog opens there.
     */
    void setErrPos(Point p);

    void addLearned(String word);

    void addIgnore(String word);

    void resumeChecking();

    void replaceSingle(String orig, String repl);

    void replaceAll(String orig, String repl);

    void setStopped(boolean stopValue);
}
