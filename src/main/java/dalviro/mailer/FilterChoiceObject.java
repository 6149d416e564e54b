package dalviro.mailer;

/**
 * One entry of a filter editor choice list: the symbol stored in the filter record and the text
 * shown for it.
 */
public class FilterChoiceObject {
	private final int symbol;
	private final String text;

	public FilterChoiceObject(int symbol, String text) {
		this.symbol = symbol;
		this.text = text;
	}

	public int getSymbol() {
		return symbol;
	}

	public String getText() {
		return text;
	}

	/**
	 * Gives the text, so the entry can be shown as it is in a list or choice.
	 */
	public String toString() {
		return text;
	}
}
