package org.dratedor.mail;

/**
 * Callback for BayesianFilter.iterateKeys: told the corpus settings first, then given every token
 * with its statistics, then the number of tokens it accepted.
 */
public interface IBayesianIterator {
	/**
	 * @return false to skip the walk (bayesianEnd is then not called)
	 */
	boolean bayesianStart(int tokenCount, int badEmails, int goodEmails, int minBound, int maxBound,
			boolean caseSensitive);

	/**
	 * @return false to end the walk
	 */
	boolean bayesianNext(String token, double probability, Bayesian bayes);

	/**
	 * This is called last, and only when bayesianStart answered true.
	 */
	void bayesianEnd(int count);
}
