package com.obroren.da;

/**
 * Base of the project's fixed sets of values: each member has an ordinal, a value and a text.
 */
public abstract class ObrorenEnum {
	private final int ordinal;
	private final int value;
	private final String text;

	protected ObrorenEnum(int ordinal, int value, String text) {
		this.ordinal = ordinal;
		this.value = value;
		this.text = text;
	}

	/**
	 * Every member of the set this one belongs to.
	 */
	public abstract ObrorenEnum[] getSupportedEnums();

	public int getValue() {
		return value;
	}

	public String toString() {
		return text;
	}
}
