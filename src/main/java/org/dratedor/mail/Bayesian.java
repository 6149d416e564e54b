package org.dratedor.mail;

import org.apache.log4j.Logger;

/**
 * The statistics of one token of the Bayesian spam corpus: how often it was seen in bad (spam)
 * and in good messages, and the probability it gives that a message holding it is spam. The counts
 * are stored as shorts in the corpus file, so they stay between 0 and 32767.
 */
public class Bayesian {
	private static Logger log = Logger.getLogger(Bayesian.class.getName());

	/** Below this weight (good occurrences count twice) a token is too rare to be scored. */
	private static final int MIN_WEIGHT = 5;

	/** Returned when neither side gives any evidence. */
	private static final double NEUTRAL = 0.4d;

	private short bad;
	private short good;

	/**
	 * A token seen once, in a good (BayesianFilter.GOOD) or bad (BayesianFilter.BAD) message.
	 */
	public Bayesian(boolean good) {
		// The other count keeps its default of 0.
		if (good)
			this.good = 1;
		else
			this.bad = 1;
	}

	/**
	 * A token with the counts read from the corpus file.
	 */
	public Bayesian(short bad, short good) {
		// Negative counts read from the file become 0.
		this.bad = (short)Math.max(0, bad);
		this.good = (short)Math.max(0, good);
	}

	public void incrementBad() {
		// The counts stop at 32767 instead of wrapping to a negative short.
		if (bad < Short.MAX_VALUE)
			bad++;
	}

	public void incrementGood() {
		if (good < Short.MAX_VALUE)
			good++;
	}

	public void decrementBad() {
		if (bad > 0)
			bad--;
	}

	public void decrementGood() {
		if (good > 0)
			good--;
	}

	public int getBad() {
		return bad;
	}

	public int getGood() {
		return good;
	}

	/**
	 * The spam probability of the token: its share of the bad messages against its share of the
	 * good ones, with good occurrences counted twice, held between 0.01 and 0.99.
	 *
	 * @param badEmails  number of bad messages in the corpus
	 * @param goodEmails number of good messages in the corpus
	 */
	public double getProbability(int badEmails, int goodEmails) {
		// The share is capped at 1, because a token can be counted more often than there are
		// messages. Example: bad 3 of 10 bad messages gives 0.3, and good 1 of 10 good messages
		// gives 2*1/10 = 0.2, so p = 0.3 / 0.5 = 0.6.
		double badShare = badEmails > 0 ? Math.min(1.0d, (double)bad / badEmails) : 0.0d;
		double goodShare = goodEmails > 0 ? Math.min(1.0d, 2.0d * good / goodEmails) : 0.0d;
		// This holds when both counts are 0 or there are no messages, and it avoids 0/0.
		if (badShare + goodShare == 0.0d) {
			if (log.isDebugEnabled())
				log.debug("no evidence for token with counts " + bad + "/" + good);
			return NEUTRAL;
		}
		double p = badShare / (goodShare + badShare);
		return Math.max(0.01d, Math.min(0.99d, p));
	}

	/**
	 * True when the token was seen too seldom to count.
	 */
	public boolean isIgnored() {
		// Example: good 2 and bad 0 weigh 4, so the token is ignored; good 2 and bad 1 weigh 5, so
		// it is scored.
		return 2 * good + bad < MIN_WEIGHT;
	}
}
